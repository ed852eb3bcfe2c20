package fips.game.set.client;

import static org.junit.Assert.*;

import fips.game.set.common.CardGroup;

import java.awt.event.InputEvent;
import java.util.Hashtable;

import org.junit.Test;

public class VerifySetGamePluginTest {
	private VerifySetGamePlugin plugin;
	private SetGameCanvas canvas;

	private boolean shownIsSet() {
		return new CardGroup(canvas.getCard(0, 0), canvas.getCard(1, 0), canvas.getCard(2, 0)).isSet();
	}

	@Test
	public void showsStatisticsAfterTheRoundsAndStartsAnew() throws Exception {
		ResourceBundleUtil.initResources(SetGame.class.getName());
		plugin = new VerifySetGamePlugin();
		plugin.init(new Hashtable());
		canvas = (SetGameCanvas)SwingTestUtil.find(plugin.getComponent(), SetGameCanvas.class);
		int[] outcomes = new int[4];

		// round 1: right answer with the buttons
		boolean set = shownIsSet();
		outcomes[set ? 3 : 0]++;
		SwingTestUtil.clickButton(plugin.getComponent(), set ? "Set" : "NonSet");
		// round 2: wrong answer with the mouse (left button: set, right button: nonset)
		set = shownIsSet();
		outcomes[set ? 1 : 2]++;
		SwingTestUtil.clickCard(canvas, 1, 0, set ? InputEvent.BUTTON3_MASK : InputEvent.BUTTON1_MASK);
		assertTrue(plugin.toString().startsWith("VerifySetGame: results after 2 rounds\n"));
		// round 3 ends the series
		set = shownIsSet();
		outcomes[set ? 3 : 0]++;
		final String answer = set ? "Set" : "NonSet";
		String statistics = SwingTestUtil.dialogText(new Runnable() {
			public void run() {
				SwingTestUtil.clickButton(plugin.getComponent(), answer);
			}
		});

		assertTrue(statistics, statistics.startsWith("VerifySetGame: final results after 3 rounds\nPlayed 3 rounds in "));
		assertTrue(statistics, statistics.contains("Identified nonsets " + outcomes[0]));
		assertTrue(statistics, statistics.contains("Falsenegatives     " + outcomes[1]));
		assertTrue(statistics, statistics.contains("Falsepositives     " + outcomes[2]));
		assertTrue(statistics, statistics.contains("Identified sets    " + outcomes[3]));
		assertTrue(statistics, statistics.contains("Misclassified digits when classified as set: "));
		assertEquals("VerifySetGame: not started", plugin.toString());
		assertEquals(3, canvas.getCardCount());

		// Reset shows the statistics of a started series only
		SwingTestUtil.clickButton(plugin.getComponent(), "Set");
		statistics = SwingTestUtil.dialogText(new Runnable() {
			public void run() {
				SwingTestUtil.clickButton(plugin.getComponent(), "Reset");
			}
		});
		assertTrue(statistics, statistics.startsWith("VerifySetGame: results after 1 rounds"));
		assertEquals("VerifySetGame: not started", plugin.toString());
	}
}
