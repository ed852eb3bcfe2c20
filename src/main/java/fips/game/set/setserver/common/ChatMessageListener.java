package fips.game.set.setserver.common;

/**
 * Listener for chat messages sent through the server.
 */
public interface ChatMessageListener {
	/**
	 * @param fromuser the sender, or null for a message of the server
	 * @param message the message
	 */
	public void receiveChatMessage(String fromuser, String message);
}
