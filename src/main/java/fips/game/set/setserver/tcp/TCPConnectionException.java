/*
 * Carries TCP connection failures as a package-private ConnectionException, with or without an
 * underlying cause.
 */
package fips.game.set.setserver.tcp;

import fips.game.set.setserver.common.ConnectionException;

/**
 * Exception for TCP connection errors.
 */
class TCPConnectionException extends ConnectionException {

    public TCPConnectionException(String message) {
        // Passes a null cause so both constructors go through the two-argument one.
        this(message, null);
    }

    public TCPConnectionException(String message, Throwable e) {
        super(message, e);
    }
}
