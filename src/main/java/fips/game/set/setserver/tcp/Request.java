package fips.game.set.setserver.tcp;

/**
 * Internal class that is used to transport the response of a request,
 * or the exception that occurred instead.
 */
class Request {

    int serial;
    TCPConnectionException exception;
    byte[] response;

    /**
     * Only the serial is set here; exception and response start null.
     */
    public Request(int serial) {
        this.serial = serial;
    }
}
