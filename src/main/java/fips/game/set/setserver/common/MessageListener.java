package fips.game.set.setserver.common;

/**
 * Listener for binary messages that other users send through the server.
 */
public interface MessageListener {
	/**
	 * @param fromuser the sender
	 * @param data the message
	 */
	public void receiveMessage(String fromuser, byte[] data) throws Exception;
}
