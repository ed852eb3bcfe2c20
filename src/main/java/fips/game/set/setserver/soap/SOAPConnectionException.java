package fips.game.set.setserver.soap;

import fips.game.set.setserver.common.ConnectionException;

/**
 * Exception for SOAP connection errors.
 */
public class SOAPConnectionException extends ConnectionException {
	public SOAPConnectionException(String message) {
		this(message, null);
	}

	public SOAPConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
