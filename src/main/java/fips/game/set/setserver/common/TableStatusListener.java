package fips.game.set.setserver.common;

/**
 * Listener for changes at the current table.
 */
public interface TableStatusListener {
	public void userJoinedTable(String username);

	public void userLeftTable(String username);

	/**
	 * @param usernames the users whose state changed
	 * @param fromstate the old state (0 watching, 1 waiting, 2 playing)
	 * @param tostate the new state
	 */
	public void userStateChanged(String[] usernames, int fromstate, int tostate);

	public void tableStatusGameStarted(String player);

	public void tableStatusGameEnded(String player);
}
