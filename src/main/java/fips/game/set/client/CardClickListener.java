package fips.game.set.client;

/**
 * Listener for clicks on the cards of a SetGameCanvas.
 */
public interface CardClickListener {
	/**
	 * Called when a card field of the canvas was clicked.
	 * @param canvas the canvas that was clicked
	 * @param x the column of the field
	 * @param y the row of the field
	 */
	public void cardClicked(SetGameCanvas canvas, int x, int y);
}
