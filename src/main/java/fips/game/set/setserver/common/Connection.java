package fips.game.set.setserver.common;

import fips.game.set.common.Card;

/**
 * A connection to a Set server.
 */
public interface Connection {
	public void logon(String username, String password) throws ConnectionException;

	public void logoff() throws ConnectionException;

	public TableInfo[] listTables() throws ConnectionException;

	public String[] getUsersAtTable(String tablename) throws ConnectionException;

	public void createTable(String tablename) throws ConnectionException;

	public void removeTable(String tablename) throws ConnectionException;

	/**
	 * @param tablename the table to join, null for the server's table
	 */
	public void joinTable(String tablename) throws ConnectionException;

	public String getCurrentTable() throws ConnectionException;

	public boolean isGameRunning() throws ConnectionException;

	public void addTableStatusListener(TableStatusListener listener);

	public void removeTableStatusListener(TableStatusListener listener);

	public void waitForGame() throws ConnectionException;

	public void startGame() throws ConnectionException;

	public void leaveGame() throws ConnectionException;

	public Card[] getCardsOnTable() throws ConnectionException;

	/**
	 * @return true if the cards were a set and are removed
	 */
	public boolean removeSet(Card[] cards) throws ConnectionException;

	/**
	 * @return true if cards were added
	 */
	public boolean addCards() throws ConnectionException;

	public void addCardChangeListener(CardChangeListener listener);

	public void removeCardChangeListener(CardChangeListener listener);

	/**
	 * @param tablename the table, null for all tables
	 * @param username the user, null for all users at the table
	 */
	public void sendChatMessage(String tablename, String username, String message) throws ConnectionException;

	public void addChatMessageListener(ChatMessageListener listener);

	public void removeChatMessageListener(ChatMessageListener listener);

	/**
	 * Sends binary data to another user; failures are not reported.
	 */
	public void sendMessage(String user, byte[] data, int offset, int length);

	public void addMessageListener(MessageListener listener);

	public void removeMessageListener(MessageListener listener);

	public void close() throws ConnectionException;
}
