package fips.game.set.client;

import static org.junit.Assert.*;

import fips.game.set.common.Card;
import fips.game.set.common.CardGroup;
import fips.game.set.setserver.common.Recorder;
import fips.game.set.setserver.tcp.StubSetServer;
import fips.game.set.setserver.tcp.TCPConnection;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.halfdog.util.ByteArrayUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetworkSetGamePluginTest {
	private NetworkSetGamePlugin plugin;
	private SetGameCanvas canvas;
	private JTextArea chatlog;

	@Before
	public void setUp() {
		plugin = new NetworkSetGamePlugin();
		plugin.init(new Hashtable());
		canvas = (SetGameCanvas)SwingTestUtil.find(plugin.getComponent(), SetGameCanvas.class);
		chatlog = (JTextArea)SwingTestUtil.find(plugin.getComponent(), JTextArea.class);
	}

	@After
	public void tearDown() {
		plugin.destroy();
	}

	private void command(String command) {
		plugin.actionPerformed(new ActionEvent(this, 0, command));
	}

	private void connect(int port, String user, String password) throws Exception {
		SwingTestUtil.answerDialogs(new Runnable() {
			public void run() {
				command("menu_connect");
			}
		}, new String[] { "tcp://localhost:" + port, user, password });
	}

	private void awaitLog(String text) throws InterruptedException {
		for (int i = 0; i < 200 && chatlog.getText().indexOf(text) < 0; i++)
			Thread.sleep(50);
		assertTrue(chatlog.getText(), chatlog.getText().indexOf(text) >= 0);
	}

	private void click(Card card) {
		int[] pos = canvas.getCardPosition(0, 0, card);
		SwingTestUtil.clickCard(canvas, pos[0], pos[1], InputEvent.BUTTON1_MASK);
	}

	@Test
	public void sendsThePasswordOnLogon() throws Exception {
		final ServerSocket serversocket = new ServerSocket(0);
		final String[] logon = new String[3];
		new Thread() {
			public void run() {
				try {
					Socket socket = serversocket.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					byte[] data = new byte[12];
					in.readFully(data);
					data = new byte[ByteArrayUtil.getBytesAsInt(data, 8)];
					in.readFully(data);
					// protocol version, user name and password follow the method
					for (int i = 0, pos = 4; i < 3; pos += 4 + logon[i++].length() * 2)
						logon[i] = TCPConnection.getString(data, pos);
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		connect(serversocket.getLocalPort(), "alice", "secret");
		assertEquals("alice", logon[1]);
		assertEquals("secret", logon[2]);
	}

	@Test
	public void selectsThreeCardsAfterAnotherPlayerTookASelectedOne() throws Exception {
		ServerSocket serversocket = new ServerSocket(0);
		new StubSetServer().serve(serversocket);
		connect(serversocket.getLocalPort(), "alice", "");
		awaitLog("Login successful");
		TCPConnection bob = new TCPConnection("localhost", serversocket.getLocalPort());
		bob.logon("bob", "");
		bob.joinTable(null);
		command("menu_waitforgame");
		bob.waitForGame();
		bob.startGame();
		Card[] cards = bob.getCardsOnTable();
		while (Recorder.findSet(cards) == null) {
			bob.addCards();
			cards = bob.getCardsOnTable();
		}
		for (int i = 0; i < 200 && canvas.getCardCount() != cards.length; i++)
			Thread.sleep(50);
		Card[] set = Recorder.findSet(cards);

		// alice selects a card of the set that bob takes
		click(set[0]);
		assertTrue(bob.removeSet(set));
		awaitLog("bob found a set");
		for (int i = 0; i < 200 && canvas.getCardPosition(0, 0, set[0]) != null; i++)
			Thread.sleep(50);

		// three more cards are a selection of three, here a nonset
		cards = canvas.getCards();
		int third = new CardGroup(cards[0], cards[1], cards[2]).isSet() ? 3 : 2;
		click(cards[0]);
		click(cards[1]);
		click(cards[third]);
		awaitLog("alice tried to select nonset");
	}

	@Test
	public void chatLogTakesJoinsWithoutAUserListAndKeepsTheScrollPosition() throws Exception {
		// not connected: the plugin has no user list of the table
		plugin.userJoinedTable("bob");
		assertTrue(chatlog.getText().endsWith("bob joined table"));

		JFrame frame = new JFrame();
		frame.setContentPane(plugin.getComponent());
		frame.pack();
		frame.setVisible(true);
		for (int i = 0; i < 30; i++)
			plugin.receiveChatMessage("bob", "line " + i);
		final JScrollBar bar = ((JScrollPane)SwingTestUtil.find(plugin.getComponent(), JScrollPane.class)).getVerticalScrollBar();
		for (int i = 0; i < 200 && bar.getValue() == 0; i++)
			Thread.sleep(50);
		assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount());

		// the user scrolls up to read older lines, and a new line keeps them there
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bar.setValue(0);
			}
		});
		plugin.receiveChatMessage("bob", "one more line");
		Thread.sleep(500);
		assertEquals(0, bar.getValue());
		frame.dispose();
	}
}
