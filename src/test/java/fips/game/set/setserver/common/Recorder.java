package fips.game.set.setserver.common;

import static org.junit.Assert.fail;

import fips.game.set.common.Card;
import fips.game.set.common.CardGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Records what a connection tells its listeners, as short strings.
 */
public class Recorder implements ChatMessageListener, TableStatusListener, CardChangeListener {
	private ArrayList events = new ArrayList();
	/** the cards of the last new game */
	public Card[] newgamecards;

	/** Registers a recorder for all events of the connection. */
	public static Recorder on(Connection connection) {
		Recorder recorder = new Recorder();
		connection.addChatMessageListener(recorder);
		connection.addTableStatusListener(recorder);
		connection.addCardChangeListener(recorder);
		return recorder;
	}

	/** Waits for the next event that starts with prefix, dropping the events before it. */
	public synchronized String await(String prefix) throws InterruptedException {
		long endtime = System.currentTimeMillis() + 10000;
		while (true) {
			while (!events.isEmpty()) {
				String event = (String)events.remove(0);
				if (event.startsWith(prefix))
					return event;
			}
			if (System.currentTimeMillis() >= endtime)
				fail("No event " + prefix);
			wait(100);
		}
	}

	/** Returns three cards that form a set, or null. */
	public static Card[] findSet(Card[] cards) {
		for (int a = 0; a < cards.length; a++)
			for (int b = a + 1; b < cards.length; b++)
				for (int c = b + 1; c < cards.length; c++)
					if (new CardGroup(cards[a], cards[b], cards[c]).isSet())
						return new Card[] { cards[a], cards[b], cards[c] };
		return null;
	}

	private synchronized void add(String event) {
		events.add(event);
		notifyAll();
	}

	public void receiveChatMessage(String fromuser, String message) {
		add("chat " + fromuser + "> " + message);
	}

	public void userJoinedTable(String username) {
		add("joined " + username);
	}

	public void userLeftTable(String username) {
		add("left " + username);
	}

	public void userStateChanged(String[] usernames, int fromstate, int tostate) {
		add("state " + Arrays.asList(usernames) + " " + fromstate + "->" + tostate);
	}

	public void tableStatusGameStarted(String player) {
		add("started " + player);
	}

	public void tableStatusGameEnded(String player) {
		add("ended " + player);
	}

	public void cardChangeNewGame(Card[] cards, String user) {
		newgamecards = cards;
		add("newgame " + user + " " + cards.length);
	}

	public void cardChangeAddCards(Card[] cards, String user) {
		add("added " + user + " " + (cards == null ? "none" : String.valueOf(cards.length)));
	}

	public void cardChangeAddCardsFailed(String user) {
		add("addfailed " + user);
	}

	public void cardChangeSetRemoved(Card[] cards, String user, Card[] newcards) {
		add("setfound " + user + " " + Arrays.asList(cards) + " " + (newcards == null ? 0 : newcards.length));
	}

	public void cardChangeSetRemoveFailed(Card[] cards, String user) {
		add("nonset " + user + " " + Arrays.asList(cards));
	}
}
