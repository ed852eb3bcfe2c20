package fips.game.set.setserver.tcp;

import static org.junit.Assert.*;

import fips.game.set.common.Card;
import fips.game.set.setserver.common.ConnectionException;
import fips.game.set.setserver.common.MDLoader;
import fips.game.set.setserver.common.MDLoaderProbe;
import fips.game.set.setserver.common.Recorder;
import fips.game.set.setserver.common.TableInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class TCPConnectionTest {
	private int port;

	@Before
	public void startServer() throws Exception {
		ServerSocket serversocket = new ServerSocket(0);
		port = serversocket.getLocalPort();
		new StubSetServer().serve(serversocket);
	}

	private TCPConnection logon(String name) throws Exception {
		TCPConnection connection = new TCPConnection("localhost", port);
		connection.logon(name, "");
		connection.joinTable(null);
		return connection;
	}

	@Test
	public void refusesANameInUseAndAPortWithoutServer() throws Exception {
		logon("alice");
		TCPConnection second = new TCPConnection("localhost", port);
		try {
			second.logon("alice", "");
			fail();
		} catch (ConnectionException ce) {
			assertTrue(ce.getMessage(), ce.getMessage().indexOf("Username already in use") >= 0);
		}
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			new TCPConnection("localhost", closed.getLocalPort());
			fail();
		} catch (ConnectionException ce) {
			assertTrue(ce.getCause() instanceof ConnectException);
		}
	}

	@Test
	public void playsAGameToTheEnd() throws Exception {
		TCPConnection alice = logon("alice");
		TCPConnection bob = logon("bob");
		Recorder alicelog = Recorder.on(alice);
		Recorder boblog = Recorder.on(bob);
		assertEquals("Lobby", alice.getCurrentTable());
		assertEquals(Arrays.asList(new String[] { "0 alice", "0 bob" }), Arrays.asList(alice.getUsersAtTable("Lobby")));
		alice.waitForGame();
		assertEquals("state [alice] 0->1", boblog.await("state"));
		bob.waitForGame();
		alice.startGame();
		assertEquals("state [alice, bob] 1->2", boblog.await("state [alice, bob]"));
		assertEquals("started alice", boblog.await("started"));
		assertEquals("newgame alice 12", boblog.await("newgame"));
		assertTrue(bob.isGameRunning());
		assertEquals(Arrays.asList(boblog.newgamecards), Arrays.asList(bob.getCardsOnTable()));

		while (Recorder.findSet(alice.getCardsOnTable()) == null)
			assertTrue(alice.addCards());
		Card[] cards = alice.getCardsOnTable();
		assertFalse(bob.addCards());
		assertEquals("addfailed bob", alicelog.await("addfailed"));
		Card[] nonset = { cards[0], cards[1], cards[0] };
		assertFalse(bob.removeSet(nonset));
		assertEquals("nonset bob " + Arrays.asList(nonset), alicelog.await("nonset"));
		Card[] set = Recorder.findSet(cards);
		assertTrue(bob.removeSet(set));
		assertEquals("setfound bob " + Arrays.asList(set) + " " + (cards.length > 12 ? 0 : 3), alicelog.await("setfound"));
		Card[] left = alice.getCardsOnTable();
		assertEquals(Math.max(12, cards.length - 3), left.length);
		for (int i = 0; i < 3; i++)
			assertFalse(Arrays.asList(left).contains(set[i]));

		// find sets and add cards until the stack is empty
		while (alice.isGameRunning()) {
			set = Recorder.findSet(alice.getCardsOnTable());
			if (set != null)
				assertTrue(alice.removeSet(set));
			else
				assertTrue(alice.addCards());
		}
		assertEquals("added alice none", boblog.await("added alice none"));
		assertEquals("ended alice", boblog.await("ended"));
		assertEquals("1 alice", alice.getUsersAtTable("Lobby")[0]);
	}

	@Test
	public void chatsAndMovesBetweenTablesAndRelaysClassesToMDLoader() throws Exception {
		TCPConnection alice = logon("alice");
		TCPConnection bob = logon("bob");
		TCPConnection carol = logon("carol");
		Recorder alicelog = Recorder.on(alice);
		Recorder boblog = Recorder.on(bob);
		Recorder carollog = Recorder.on(carol);
		bob.addMessageListener(new MDLoader(bob));

		alice.createTable("second");
		TableInfo[] tables = alice.listTables();
		assertEquals(2, tables.length);
		assertEquals("second", tables[1].tablename);
		carol.joinTable("second");
		assertEquals("left carol", alicelog.await("left"));
		assertEquals(1, alice.listTables()[1].tableusers);

		bob.sendChatMessage("Lobby", null, "to the table");
		assertEquals("chat bob> to the table", alicelog.await("chat"));
		bob.sendChatMessage(null, null, "to everybody");
		assertEquals("chat bob> to everybody", carollog.await("chat"));
		assertEquals("chat bob> to everybody", alicelog.await("chat"));
		carol.sendChatMessage("Lobby", "alice", "to alice");
		assertEquals("chat carol> to alice", alicelog.await("chat"));
		assertEquals("chat bob> to everybody", boblog.await("chat bob> to every"));

		InputStream in = MDLoaderProbe.class.getResourceAsStream("MDLoaderProbe.class");
		ByteArrayOutputStream classfile = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			classfile.write(b);
		alice.sendMessage("bob", classfile.toByteArray(), 0, classfile.size());
		assertEquals("chat bob> loaded by MDLoader", alicelog.await("chat"));
		boblog.await("chat bob> loaded");

		bob.close();
		assertEquals("left bob", alicelog.await("left"));
		// a closed connection only logs that it cannot send
		bob.sendMessage("alice", classfile.toByteArray(), 0, classfile.size());
	}
}
