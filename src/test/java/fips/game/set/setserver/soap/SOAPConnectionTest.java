package fips.game.set.setserver.soap;

import static org.junit.Assert.*;

import fips.game.set.common.Card;
import fips.game.set.setserver.common.ConnectionException;
import fips.game.set.setserver.common.Recorder;
import fips.game.set.setserver.tcp.StubSetServer;
import fips.game.set.setserver.tcp.TCPConnection;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class SOAPConnectionTest {
	@Test
	public void playsWithATCPUserAtTheSameTable() throws Exception {
		StubSetServer server = new StubSetServer();
		ServerSocket serversocket = new ServerSocket(0);
		server.serve(serversocket);
		ServerSocket free = new ServerSocket(0);
		int soapport = free.getLocalPort();
		free.close();
		StubSOAPService.start(server, soapport);
		String router = "http://localhost:" + soapport + "/setserver";

		SOAPConnection alice = new SOAPConnection(router);
		alice.logon("alice", "");
		alice.joinTable(null);
		Recorder alicelog = Recorder.on(alice);
		try {
			new SOAPConnection(router).logon("alice", "");
			fail();
		} catch (ConnectionException ce) {
			assertTrue(ce.getMessage(), ce.getMessage().indexOf("Username already in use") >= 0);
		}
		TCPConnection bob = new TCPConnection("localhost", serversocket.getLocalPort());
		bob.logon("bob", "");
		bob.joinTable(null);
		Recorder boblog = Recorder.on(bob);
		assertEquals("joined bob", alicelog.await("joined bob"));
		assertEquals("Lobby", alice.getCurrentTable());
		assertEquals(Arrays.asList(new String[] { "0 alice", "0 bob" }), Arrays.asList(alice.getUsersAtTable("Lobby")));
		assertEquals(2, alice.listTables()[0].tableusers);

		bob.sendChatMessage(null, "alice", "hello");
		assertEquals("chat bob> hello", alicelog.await("chat"));
		alice.sendChatMessage("Lobby", null, "hi");
		assertEquals("chat alice> hi", boblog.await("chat"));

		alice.waitForGame();
		assertEquals("state [alice] 0->1", alicelog.await("state"));
		alice.startGame();
		assertEquals("started alice", alicelog.await("started"));
		assertEquals("newgame alice 12", alicelog.await("newgame"));
		assertTrue(alice.isGameRunning());
		assertEquals(Arrays.asList(alicelog.newgamecards), Arrays.asList(bob.getCardsOnTable()));

		Card[] cards = alicelog.newgamecards;
		Card[] nonset = { cards[0], cards[1], cards[0] };
		assertFalse(alice.removeSet(nonset));
		assertEquals("nonset alice " + Arrays.asList(nonset), alicelog.await("nonset"));
		Card[] set = Recorder.findSet(cards);
		if (set == null) {
			assertTrue(alice.addCards());
			assertEquals("added alice 3", alicelog.await("added"));
		} else {
			assertFalse(alice.addCards());
			assertEquals("addfailed alice", alicelog.await("addfailed"));
			assertTrue(alice.removeSet(set));
			assertEquals("setfound alice " + Arrays.asList(set) + " 3", alicelog.await("setfound"));
			assertEquals("setfound alice " + Arrays.asList(set) + " 3", boblog.await("setfound"));
		}
		alice.leaveGame();
		assertEquals("state [alice] 2->0", boblog.await("state"));
	}
}
