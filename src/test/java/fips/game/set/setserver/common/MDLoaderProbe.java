package fips.game.set.setserver.common;

/**
 * Sent as a class file to another user, whose MDLoader creates it: it then
 * tells every user over that user's connection.
 */
public class MDLoaderProbe implements Runnable {
	private Connection connection;

	public MDLoaderProbe(Connection connection) {
		this.connection = connection;
		// the connection's receiver thread calls this constructor, so answers must be awaited elsewhere
		new Thread(this).start();
	}

	public void run() {
		try {
			connection.sendChatMessage(null, null, "loaded by " + getClass().getClassLoader().getClass().getSimpleName());
		} catch (ConnectionException ce) {
			ce.printStackTrace();
		}
	}
}
