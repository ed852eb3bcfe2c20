package fips.game.set.common;

/**
 * A Set card, given by the values of its properties
 * (color, number, fill and shape, each 0 to 2 in the classic game).
 */
public class Card {
	/** the property values of this card */
	private int[] values;

	/**
	 * Creates a card with the given property values. The values are kept as given.
	 * @param values the property values
	 */
	public Card(int[] values) {
		this.values = values;
	}

	/**
	 * Returns the value of one property.
	 * @param property the index of the property
	 * @return the value of the property
	 */
	public int getValue(int property) {
		return values[property];
	}

	/**
	 * Returns the values of all properties.
	 * @return the property values
	 */
	public int[] getValues() {
		return values;
	}

	/**
	 * Creates all cards with the given number of properties and values.
	 * @param properties the number of properties of a card
	 * @param values the number of values of each property
	 * @return all values^properties cards
	 */
	public static Card[] getAllCards(int properties, int values) {
		int cardcnt = 1;
		for (int i = 0; i < properties; i++)
			cardcnt *= values;
		Card[] cards = new Card[cardcnt];
		for (int c = 0; c < cardcnt; c++) {
			int[] cardvalues = new int[properties];
			for (int i = 0, rest = c; i < properties; i++, rest /= values)
				cardvalues[i] = rest % values;
			cards[c] = new Card(cardvalues);
		}
		return cards;
	}

	/**
	 * Cards are equal when all their property values are equal.
	 */
	public boolean equals(Object o) {
		return (o instanceof Card) && java.util.Arrays.equals(values, ((Card)o).values);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(values);
	}

	public String toString() {
		return "Card" + java.util.Arrays.toString(values);
	}
}
