package fips.game.set.common;

/**
 * A group of cards, checked for the sets it holds.
 */
public class CardGroup {
	/** the cards of this group */
	private Card[] cards;

	/**
	 * Creates a group of the given cards.
	 * @param cards the cards
	 */
	public CardGroup(Card[] cards) {
		this.cards = cards;
	}

	/**
	 * Creates a group of three cards.
	 */
	public CardGroup(Card card0, Card card1, Card card2) {
		this(new Card[] { card0, card1, card2 });
	}

	/**
	 * Returns a card of this group.
	 * @param pos the position of the card in the group
	 * @return the card
	 */
	public Card getCard(int pos) {
		return cards[pos];
	}

	/**
	 * Tells if the group is a set: three cards where each property is
	 * either equal on all cards or different on all cards.
	 * @return true if the group is a set
	 */
	public boolean isSet() {
		return cards.length == 3 && isSet(cards[0], cards[1], cards[2]);
	}

	/**
	 * Tells if any three cards of this group form a set.
	 * @return true if the group holds a set
	 */
	public boolean hasSet() {
		for (int i = 0; i < cards.length; i++)
			for (int j = i + 1; j < cards.length; j++)
				for (int k = j + 1; k < cards.length; k++)
					if (isSet(cards[i], cards[j], cards[k]))
						return true;
		return false;
	}

	private static boolean isSet(Card card0, Card card1, Card card2) {
		for (int i = 0; i < card0.getValues().length; i++) {
			int v0 = card0.getValue(i), v1 = card1.getValue(i), v2 = card2.getValue(i);
			boolean allequal = v0 == v1 && v1 == v2;
			boolean alldifferent = v0 != v1 && v1 != v2 && v0 != v2;
			if (!allequal && !alldifferent)
				return false;
		}
		return true;
	}
}
