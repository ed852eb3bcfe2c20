package fips.game.set.setserver.common;

import fips.game.set.common.Card;

/**
 * Listener for changes of the cards on the current table.
 */
public interface CardChangeListener {
	public void cardChangeNewGame(Card[] cards, String user);

	/**
	 * @param cards the added cards, null if none were left and the game is finished
	 * @param user the user who added them
	 */
	public void cardChangeAddCards(Card[] cards, String user);

	public void cardChangeAddCardsFailed(String user);

	/**
	 * @param cards the removed set
	 * @param user the user who found it
	 * @param newcards the cards put on the table instead, or null
	 */
	public void cardChangeSetRemoved(Card[] cards, String user, Card[] newcards);

	public void cardChangeSetRemoveFailed(Card[] cards, String user);
}
