package fips.game.set.setserver.common;

/**
 * Loads the classes that other users send as binary messages: each message
 * holds one class file, whose class is defined and created through its
 * public constructor taking a Connection.
 */
public class MDLoader extends ClassLoader implements MessageListener {
	/** the connection handed to the loaded classes */
	private Connection connection;

	/**
	 * @param connection the connection handed to the loaded classes
	 */
	public MDLoader(Connection connection) {
		// the loaded classes see the classes of the program, e.g. Connection
		super(MDLoader.class.getClassLoader());
		this.connection = connection;
	}

	/**
	 * Defines the class in data and creates an instance of it.
	 */
	public void receiveMessage(String fromuser, byte[] data) throws Exception {
		Class loaded = defineClass(null, data, 0, data.length);
		loaded.getConstructor(new Class[] { Connection.class }).newInstance(new Object[] { connection });
	}
}
