package fips.game.set.client;

import static org.junit.Assert.*;

import fips.game.set.common.Card;
import fips.game.set.common.CardGroup;

import java.awt.event.InputEvent;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class StandardSetGamePluginTest {
	private StandardSetGamePlugin plugin;
	private SetGameCanvas canvas;

	@Before
	public void setUp() {
		ResourceBundleUtil.initResources(SetGame.class.getName());
	}

	private void start(Hashtable parameters) {
		plugin = new StandardSetGamePlugin();
		plugin.init(parameters);
		canvas = (SetGameCanvas)SwingTestUtil.find(plugin.getComponent(), SetGameCanvas.class);
	}

	/** Returns the x/y positions of three cards that are (or are not) a set, or null. */
	private int[] findGroup(boolean set) {
		int w = canvas.getGridWidth(), n = w * canvas.getGridHeight();
		for (int a = 0; a < n; a++)
			for (int b = a + 1; b < n; b++)
				for (int c = b + 1; c < n; c++) {
					Card ca = canvas.getCard(a % w, a / w), cb = canvas.getCard(b % w, b / w), cc = canvas.getCard(c % w, c / w);
					if (ca != null && cb != null && cc != null && new CardGroup(ca, cb, cc).isSet() == set)
						return new int[] { a % w, a / w, b % w, b / w, c % w, c / w };
				}
		return null;
	}

	private void clickGroup(int[] pos) {
		for (int i = 0; i < 6; i += 2)
			SwingTestUtil.clickCard(canvas, pos[i], pos[i + 1], InputEvent.BUTTON1_MASK);
	}

	@Test
	public void selectsSetsAndNonsetsAndPenalizesAddingCardsWithASet() {
		start(new Hashtable());
		while (findGroup(true) == null)
			SwingTestUtil.clickButton(plugin.getComponent(), "Reset");
		assertEquals(12, canvas.getCardCount());

		// select and deselect one card
		SwingTestUtil.clickCard(canvas, 0, 0, InputEvent.BUTTON1_MASK);
		assertEquals(SetGameCanvas.CARD_STATE_SHADOW, canvas.getCardState(0, 0));
		SwingTestUtil.clickCard(canvas, 0, 0, InputEvent.BUTTON1_MASK);
		assertEquals(SetGameCanvas.CARD_STATE_NORMAL, canvas.getCardState(0, 0));

		// "Add cards" with a set on the table costs points and adds nothing
		SwingTestUtil.clickButton(plugin.getComponent(), "Add cards");
		assertEquals(-500, plugin.getScore(), 0);
		assertEquals(12, canvas.getCardCount());

		int[] set = findGroup(true);
		Card[] setcards = { canvas.getCard(set[0], set[1]), canvas.getCard(set[2], set[3]), canvas.getCard(set[4], set[5]) };
		clickGroup(set);
		assertEquals(-300, plugin.getScore(), 0);
		assertEquals(12, canvas.getCardCount());
		for (int i = 0; i < 3; i++)
			assertNull(canvas.getCardPosition(0, 0, setcards[i]));

		int[] nonset = findGroup(false);
		Card nonsetcard = canvas.getCard(nonset[0], nonset[1]);
		clickGroup(nonset);
		assertEquals(-800, plugin.getScore(), 0);
		assertNotNull(canvas.getCardPosition(0, 0, nonsetcard));
		for (int i = 0; i < 6; i += 2)
			assertEquals(SetGameCanvas.CARD_STATE_NORMAL, canvas.getCardState(nonset[i], nonset[i + 1]));

		SwingTestUtil.clickButton(plugin.getComponent(), "Reset");
		assertEquals(0, plugin.getScore(), 0);
		assertEquals(12, canvas.getCardCount());
	}

	@Test
	public void playsToTheEndWithTheLastCardFaceDown() throws Exception {
		Hashtable parameters = new Hashtable();
		parameters.put("StandardSetGame.LastCardShow", Boolean.FALSE);
		start(parameters);
		HashSet dealt = new HashSet();
		boolean lastcardhidden = false;
		String result = null;
		while (result == null) {
			Card[] cards = canvas.getCards();
			for (int i = 0; i < cards.length; i++)
				dealt.add(cards[i]);
			for (int x = 0; x < canvas.getGridWidth(); x++)
				for (int y = 0; y < canvas.getGridHeight(); y++)
					lastcardhidden |= canvas.getCard(x, y) != null && canvas.getCardState(x, y) == SetGameCanvas.CARD_STATE_HIDDEN;
			int[] set = findGroup(true);
			if (set != null) {
				clickGroup(set);
			} else if (dealt.size() < 81) {
				int before = canvas.getCardCount();
				int width = canvas.getGridWidth();
				SwingTestUtil.clickButton(plugin.getComponent(), "Add cards");
				assertEquals(before + Math.min(3, 81 - dealt.size()), canvas.getCardCount());
				// a new column only when the free fields of the grid do not take the new cards
				assertEquals(canvas.getCardCount() <= width * canvas.getGridHeight() ? width : width + 1, canvas.getGridWidth());
			} else {
				result = SwingTestUtil.dialogText(new Runnable() {
					public void run() {
						SwingTestUtil.clickButton(plugin.getComponent(), "Add cards");
					}
				});
			}
		}
		assertTrue(lastcardhidden);
		assertTrue(plugin.isGameOver());
		assertTrue(result, result.matches("Finished game in \\d+ms, score -?[\\d.,]+"));
	}
}
