package fips.game.set.setserver.common;

/**
 * Thrown when a call to the Set server fails.
 */
public class ConnectionException extends Exception {
	/**
	 * @param message what failed
	 * @param cause the cause of the failure, or null
	 */
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
