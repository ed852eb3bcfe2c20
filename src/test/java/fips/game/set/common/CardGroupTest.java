package fips.game.set.common;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;

public class CardGroupTest {
	private static Card card(int color, int number, int fill, int shape) {
		return new Card(new int[] { color, number, fill, shape });
	}

	@Test
	public void allCardsAreDistinct() {
		Card[] cards = Card.getAllCards(4, 3);
		assertEquals(81, new HashSet(Arrays.asList(cards)).size());
	}

	@Test
	public void setNeedsEachPropertyAllEqualOrAllDifferent() {
		assertTrue(new CardGroup(card(0, 0, 0, 0), card(1, 1, 1, 1), card(2, 2, 2, 2)).isSet());
		assertTrue(new CardGroup(card(0, 1, 2, 0), card(0, 1, 1, 1), card(0, 1, 0, 2)).isSet());
		assertFalse(new CardGroup(card(0, 0, 0, 0), card(0, 0, 0, 1), card(0, 0, 0, 1)).isSet());
		assertFalse(new CardGroup(card(0, 1, 2, 0), card(1, 1, 1, 1), card(2, 1, 0, 1)).isSet());
		assertFalse(new CardGroup(new Card[] { card(0, 0, 0, 0), card(1, 1, 1, 1) }).isSet());
	}

	@Test
	public void hasSetLooksAtEveryTriple() {
		Card[] noset = { card(0, 0, 0, 0), card(0, 0, 0, 1), card(0, 0, 1, 0), card(0, 0, 1, 1) };
		assertFalse(new CardGroup(noset).hasSet());
		Card[] withset = { card(0, 0, 0, 0), card(0, 0, 0, 1), card(0, 0, 1, 0), card(0, 0, 1, 1), card(0, 0, 2, 2) };
		assertTrue(new CardGroup(withset).hasSet());
		assertFalse(new CardGroup(new Card[0]).hasSet());
	}
}
