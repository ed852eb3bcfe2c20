package fips.game.set.setserver.soap;

import fips.game.set.common.Card;
import fips.game.set.setserver.common.CardChangeListener;
import fips.game.set.setserver.common.ChatMessageListener;
import fips.game.set.setserver.common.Connection;
import fips.game.set.setserver.common.ConnectionException;
import fips.game.set.setserver.common.MessageListener;
import fips.game.set.setserver.common.TableInfo;
import fips.game.set.setserver.common.TableStatusListener;
import fips.util.ExceptionUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.soap.Fault;
import org.apache.soap.Header;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

/**
 * A soap connection to the set server.
 */
public class SOAPConnection implements Connection, Runnable {
	public final static String version = "SSI 1.0";
	public final static String serviceurn = "urn:SOAPSetService";

	/**
	 * Codes carried in field 1 of a TABLE_STATE_MESSAGE. They must match the numbering the server
	 * sends.
	 */
	protected final static int TABLE_USER_JOINED = 0;
	protected final static int TABLE_USER_LEFT = 1;
	protected final static int TABLE_USER_STATE_CHANGED = 2;
	protected final static int TABLE_GAME_STARTED = 3;
	protected final static int TABLE_GAME_ENDED = 4;

	/**
	 * Codes carried in field 1 of a CARDS_CHANGED message. They must match the numbering the
	 * server sends.
	 */
	protected final static int CARD_NEWGAME = 0;
	protected final static int CARD_ADDED = 1;
	protected final static int CARD_ADDFAILED = 2;
	protected final static int CARD_SETFOUND = 3;
	protected final static int CARD_NONSETFOUND = 4;

	private final static QName vername = new QName(serviceurn, 
	"Version");
	private final static QName sessionname = new QName(serviceurn, 
	"Session");

	private URL router;
	private String sessionkey;
	private Thread messagethread;
	private ArrayList cardchangelisteners;
	private ArrayList tablestatlisteners;
	private ArrayList chatlisteners;
	private ArrayList messagelisteners;
	private Logger logger;

	/**
	 * Creates a soap connection to the given set server router.
	 * @param router the router (an URL as a string)
	 * @exception IllegalArgumentException if the router as an invalid url
	 */
	public SOAPConnection(String router) {
		// Any exception from parsing the router string becomes an IllegalArgumentException.
		try {
			this.router = new URL(router);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid router "+e);
		}
		cardchangelisteners = new ArrayList();
		tablestatlisteners = new ArrayList();
		chatlisteners = new ArrayList();
		messagelisteners = new ArrayList();
		logger = Logger.getLogger(SOAPConnection.class.getName());
	}

	/**
	 * Logon to the server.
	 * @param username the username to logon with
	 * @param password the password to logon with
	 * @exception IllegalStateException if logon has already succeded
	 * @exception ConnectionException if logon fails
	 */
	public void logon(String username, String password)
	throws ConnectionException {
		// A non-null session key is what every other call checks as "logged on", and execute puts
		// it in the header. A second logon is therefore refused.
		if (sessionkey != null) {
			throw new IllegalStateException("Do logoff first");
		}

		Vector params = new Vector();
		params.addElement(new Parameter("username", String.class, username, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		params.addElement(new Parameter("password", String.class, password, 
			"http://schemas.xmlsoap.org/soap/encoding/"));

		// Sent without a session header because sessionkey is still null here. A null return means
		// the credentials were rejected, and the poll thread starts only once a key is held.
		sessionkey = (String)execute("logon", params);
		if (sessionkey == null) {
			throw new SOAPConnectionException("Invalid username or password");
		}
		messagethread = new Thread(this);
		messagethread.start();
	}

	/**
	 * Logoff from server. Not supported, always throws an InternalError.
	 */
	public void logoff() {
		throw new InternalError();
	}

	/**
	 * Returns a list of all active tables
	 * @return a list of all active tables
	 * @exception ConnectionException if some error occured
	 */
	public TableInfo[] listTables()throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}

		Object[] list = (Object[])execute("listTables", null);
		// The server returns a flat array of triples (name, Integer, Boolean), one triple per
		// table. Example: 6 entries give (6+2)/3 = 2 tables.
		TableInfo[] ret = new TableInfo[(list.length+2)/3];
		for (int pos = 0; pos < list.length; pos += 3) {
			ret[pos/3] = new TableInfo((String)list[pos],
			(Integer)list[pos+1], (Boolean)list[pos+2]);
		}
		return ret;
	}

	/**
	 * Returns a list of the seated users at the given table
	 * @param tablename the table for which the seated users are returned
	 * @return a list of the seated users at the given table
	 * @exception ConnectionException if some error occured
	 */
	public String[] getUsersAtTable(String tablename) throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}

		Vector params = new Vector();
		params.addElement(new Parameter("tablename", String.class, tablename, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		return (String[])execute("getUsersAtTable", params);
	}

	/**
	 * Creates a new table
	 * @param tablename the name of the table
	 * @exception ConnectionException if some error occured
	 */
	public void createTable(String tablename) throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		Vector params = new Vector();
		params.addElement(new Parameter("tablename", String.class, tablename, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		execute("createTable", params);
	}

	/**
	 * Remove a table. Not supported, always throws an InternalError.
	 */
	public void removeTable(String tablename) {
		throw new InternalError();
	}

	/**
	 * Joins a table.
	 * @param tablename the table to join
	 * @exception ConnectionException if some error occured
	 */
	public void joinTable(String tablename) throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		Vector params = new Vector();
		params.addElement(new Parameter("tablename", String.class, tablename, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		execute("joinTable", params);
	}

	/**
	 * Returns the current table that this connection is on.
	 * @return the table that this connection is on
	 * @exception ConnectionException if some error occured
	 */
	public String getCurrentTable() throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		return (String)execute("getCurrentTable", null);
	}

	/**
	 * Checks if the current table has a game in progres
	 * @return true if the current table has a game in progres
	 * @exception ConnectionException if some error occured
	 */
	public boolean isGameRunning() throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		// The server answers with a Boolean, which is unboxed here.
		return ((Boolean)execute("isGameRunning", null)).booleanValue();
	}

	/**
	 * Add a new listener for table status changes. 
	 * @param listener the callback interface
	 */
	public void addTableStatusListener(TableStatusListener listener){
		tablestatlisteners.add(listener);
	}

	/**
	 * Remove a listener for table status changes. 
	 * @param listener the callback interface
	 */
	public void removeTableStatusListener(TableStatusListener listener){
		tablestatlisteners.remove(listener);
	}

	/**
	 * Asks the server to wait for a game at the current table.
	 * @exception ConnectionException if some error occured
	 */
	public void waitForGame() throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		execute("waitForGame", null); 
	}

	/**
	 * Starts a new game.
	 * @exception ConnectionException if some error occured
	 */
	public void startGame() throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		execute("startGame", null); 
	}

	/**
	 * Leave the game and table.
	 * @exception ConnectionException if some error occured
	 */
	public void leaveGame() throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		execute("leaveGame", null);
	}

	/** 
	 * Returns the cards currently on the table.
	 * Not supported, always throws an InternalError.
	 */
	public Card[] getCardsOnTable() {
		throw new InternalError();
	}

	/**
	 * Remove a set from the table. 
	 * Each card is sent as a base 3 number built from its four values.
	 * @param cards cards to remove
	 * @return true if the removal of the set succeeded
	 * @exception ConnectionException if some error occured
	 */
	public boolean removeSet(Card[] cards) throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}

		int[] ivals = new int[cards.length];
		for (int i = 0; i < cards.length; i++) {
			for (int j = 3; j >= 0; j--) {
				// Horner's rule in base 3 with value 3 as the most significant digit, so value j
				// weighs 3^j; ivals[i] starts at 0 from array initialisation. Example: values 0..3
				// = 1,2,0,1 give ((1*3+0)*3+2)*3+1 = 34.
				ivals[i] = ivals[i]*3+cards[i].getValue(j);
			}
		}

		Vector params = new Vector();
		params.addElement(new Parameter("cards", ivals.getClass(), ivals, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		// The server's Boolean answer says whether the set was accepted.
		return ((Boolean)execute("removeSet", params)).booleanValue();
	}

	/** 
	 * Add cards to the table.
	 * @return true if adding the cards suceeded
	 * @exception ConnectionException if some error occured
	 */
	public boolean addCards() throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		return ((Boolean)execute("addCards", null)).booleanValue();
	}

	/**
	 * Add a card change listener
	 * @param listener the card change listener
	 */
	public void addCardChangeListener(CardChangeListener listener) {
		cardchangelisteners.add(listener);
	}

	/**
	 * Remove a card change listener
	 * @param listener the card change listener
	 */
	public void removeCardChangeListener(CardChangeListener listener) {
		cardchangelisteners.remove(listener);
	}

	/**
	 * Sends a chat message.
	 * @param tablename the table name
	 * @param username the sending user
	 * @param message the chat message
	 * @exception ConnectionException if some error occured
	 */
	public void sendChatMessage(String tablename, String username, 
		String message) throws ConnectionException {
		if (sessionkey == null) {
			throw new SOAPConnectionException("Not logged on");
		}
		Vector params = new Vector();
		params.addElement(new Parameter("tablename", String.class, tablename, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		params.addElement(new Parameter("username", String.class, username, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		params.addElement(new Parameter("message", String.class, message, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		execute("sendChatMessage", params);
	}

	/**
	 * Add a chat message listener
	 * @param listener the chat message listener
	 */
	public void addChatMessageListener(ChatMessageListener listener) {
		chatlisteners.add(listener);
	}

	/**
	 * Remove a chat message listener
	 * @param listener the chat message listener
	 */
	public void removeChatMessageListener(ChatMessageListener listener) {
		chatlisteners.remove(listener);
	}

	/**
	 * Sends a message to the given user. Does nothing when not logged on;
	 * failures are logged, not thrown.
	 * @param user the user to send to
	 * @param data the array of bytes.
	 * @param offset start of data send
	 * @param length length of data to send
	 */
	public void sendMessage(String user, byte[] data, int offset, int length){
		if (sessionkey == null) {
			return;
		}

		byte[] buf = data;
		// Copies only when a slice of the array is requested; for the whole array the caller's
		// array is sent as is. Example: offset 2 with length 3 sends a new 3 byte array.
		if (offset != 0 || length != data.length) {
			buf = new byte[length];
			System.arraycopy(data,offset,buf,0,length);
		}

		Vector params = new Vector();
		params.addElement(new Parameter("user", String.class, user, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		params.addElement(new Parameter("data", byte[].class, buf, 
			"http://schemas.xmlsoap.org/soap/encoding/"));
		// Failures are logged rather than thrown, since this method declares no checked exception.
		try {
			execute("sendMessage", params);
		} catch(ConnectionException ce) {
			logger.log(Level.SEVERE, 
				"SendMessage to "+user+" failed", ce);
		}
	}

	/**
	 * Add a message listener
	 * @param listener the MessageListener
	 * @see #sendMessage
	 * @see #removeMessageListener
	 */
	public void addMessageListener(MessageListener listener) {
		messagelisteners.add(listener);
	}

	/**
	 * Remove a message listener
	 * @param listener the MessageListener
	 * @see #addMessageListener
	 */
	public void removeMessageListener(MessageListener listener) {
	messagelisteners.remove(listener);
	}

	/**
	 * Close the connection. Does nothing.
	 * @see #logoff
	 */
	public void close() {
	}

	/*** Run loop: polls the server for messages and dispatches them ***/
	public void run() {
		Vector params = new Vector();
		params.addElement(new Parameter("timeout", Long.class, 
			new Long(60000), "http://schemas.xmlsoap.org/soap/encoding/"));
		Object[] message;
		boolean succeedflag = true;
		Call call = null;

		// Polls for as long as a session key is held. logon sets the key before it starts this
		// thread.
		while (sessionkey != null) {
			try {
				// The getMessage call is built once, with the session header current at that time,
				// and is reused for every poll together with the same timeout parameter of 60000.
				if (call == null) {
					call = prepareCall("getMessage");
				}

				message = (Object[])executeCall(call, params);
				succeedflag = true;

				// A null return means nothing arrived, so the loop polls again straight away.
				if (message == null) {
					continue;
				}

				if ("CHAT_MESSAGE".equals(message[0])) {
					for (int i = 0; i < chatlisteners.size(); i++) {
						((ChatMessageListener)chatlisteners.get(i)).
						receiveChatMessage((String)message[1],
						(String)message[2]);
					}
					continue;
				}

				// Field 1 is the byte data and field 2 is the name passed first to receiveMessage.
				// Each listener is guarded, so one that throws neither skips the rest nor stops
				// the poll loop.
				if ("BINARY_MESSAGE".equals(message[0])) {
					for (int i = 0; i < messagelisteners.size(); i++) {
						try {
							((MessageListener)messagelisteners.get(i)).
							receiveMessage((String)message[2],
								(byte[])message[1]);
						} catch (Throwable t) {
							logger.log(Level.SEVERE, 
								"Binary message send failed", t);
						}
					}
					continue;
				}

				// Field 1 selects one of the TABLE_* codes. Field 2 is a user name, except for
				// state changes, where it is a String[] and fields 3 and 4 hold the from and to
				// states.
				if ("TABLE_STATE_MESSAGE".equals(message[0])) {
					int type = ((Integer)message[1]).intValue();

					switch(type) {
						case TABLE_USER_JOINED:
						case TABLE_USER_LEFT:
							for (int i = 0; i < 
							tablestatlisteners.size(); i++) {
								// Each listener is guarded, so one that throws does not keep the
								// others from being told.
								try {
									TableStatusListener tsl 
									= (TableStatusListener) 
									tablestatlisteners.get(i);
									if (type == TABLE_USER_JOINED) {
										tsl.userJoinedTable(
										(String)message[2]);
									} else {
										tsl.userLeftTable(
											(String)message[2]);
									}
								} catch (Throwable t) {
									logger.log(Level.SEVERE, 
										"Table state message error",t);
								}
							}
							break;
						case TABLE_USER_STATE_CHANGED:
							int fromstate = 
								((Integer)message[3]).intValue();
							int tostate = 
								((Integer)message[4]).intValue();

							for (int i = 0; i < 
							tablestatlisteners.size(); i++) {
								((TableStatusListener) tablestatlisteners.
								get(i)).userStateChanged(
								(String[])message[2],fromstate,
								tostate);
							}
							break;
						case TABLE_GAME_STARTED:
							for (int i = 0; i < 
							tablestatlisteners.size(); i++) {
								((TableStatusListener) tablestatlisteners.
								get(i)).tableStatusGameStarted(
								(String)message[2]);
							}
							break;
						case TABLE_GAME_ENDED:
							for (int i = 0; i < 
							tablestatlisteners.size(); i++) {
								((TableStatusListener) tablestatlisteners.
								get(i)).tableStatusGameEnded(
								(String)message[2]);
							}
							break;
						// An unknown table state type throws InternalError, which this loop does
						// not catch, so it ends the message thread.
						default:
							throw new InternalError(
							"Illegal table state type "+type);
					}
					continue;
				}

				if ("CARDS_CHANGED".equals(message[0])) {
					int[] ivals;
					Card[] acards = null;
					Card[] bcards = null;

					// Fields 3 and 4 each carry an optional array of card codes. Field 3 becomes
					// acards and field 4 becomes bcards. A null field leaves that array null for
					// the listeners.
					for (int mccnt = 3; mccnt < 5; mccnt++) {
						if (message[mccnt] != null) {
							ivals = (int[])message[mccnt];
							Card[] mcards = new Card[ivals.length];

							for (int i = 0; i < mcards.length; i++) {
								// Negative codes are not decoded; the raw number is kept as the
								// first value with the other three set to zero.
								if (ivals[i] < 0) {
									mcards[i] = new Card(new int[] {ivals[i], 0, 0, 0});
								} else {
									int []ibuf = new int[4];
									int x = ivals[i];
									// Inverse of the encoding in removeSet: the least significant
									// base 3 digit is value 0. Example: 34 gives 34%3=1, 11%3=2,
									// 3%3=0, 1%3=1, so values 1,2,0,1.
									for (int j = 0; j < 4; j++) {
										ibuf[j] = x % 3;
										x /= 3;
									}
									mcards[i] = new Card(ibuf);
								}
							}

							if (mccnt == 3) {
								acards = mcards;
							} else {
								bcards = mcards;
							}
						}
					}

					switch (((Integer)message[1]).intValue()) {
						case CARD_NEWGAME:
							for (int i = 0; i < 
							cardchangelisteners.size(); i++) {
								((CardChangeListener) 
								cardchangelisteners.get(i)).
								cardChangeNewGame(acards,
								(String)message[2]);
							}
							break;
						case CARD_ADDED:
							for (int i = 0; i < 
							cardchangelisteners.size(); i++) {
								((CardChangeListener) 
								cardchangelisteners.get(i)).
								cardChangeAddCards(acards,
								(String)message[2]);
							}
							break;
						case CARD_ADDFAILED:
							for (int i = 0; i < 
							cardchangelisteners.size(); i++) {
								((CardChangeListener) 
								cardchangelisteners.get(i)).
								cardChangeAddCardsFailed(
								(String)message[2]);
							}
							break;
						case CARD_SETFOUND:
							for (int i = 0; i < 
							cardchangelisteners.size(); i++) {
								((CardChangeListener) 
								cardchangelisteners.get(i)).
								cardChangeSetRemoved(acards,
								(String)message[2],bcards);
							}
							break;
						case CARD_NONSETFOUND:
							for (int i = 0; i < 
							cardchangelisteners.size(); i++) {
								((CardChangeListener) 
								cardchangelisteners.get(i)).
								cardChangeSetRemoveFailed(acards,
								(String)message[2]);
							}
							break;
						// Unknown card change codes are only logged, and polling goes on.
						default:
							logger.severe("Illegal message code "+
							message[1]+" in CARDS_CHANGED");
							break;
					}
					continue;
				}

				logger.severe("Received illegal message of type \"" + 
				message[0] + "\".");
			} catch (SOAPConnectionException sce) {
				// Only the first failure in a row is logged, and the poll is retried at once.
				// Later consecutive failures are silent and wait 1000 ms first, so a failing
				// server is not polled in a tight loop. A successful poll resets the flag.
				if (succeedflag) {
					logger.log(Level.SEVERE, "getMessage call failed", sce);
				} else {
					try {
						// sleep is static, so it pauses the calling thread, which here is the
						// message thread.
						messagethread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				}
				succeedflag = false;
			}
		}
		// Cleared once the loop ends because the session key is gone.
		messagethread = null;
	}

	/**
	 * Builds a fresh Call for each request. It always sets the Version header, and adds the
	 * Session header once logged on. Returns the return value, or null when the response carries
	 * none. A SOAP fault becomes a SOAPConnectionException with the fault code, the fault string
	 * and the entries in its message and no cause. A SOAPException is wrapped as the cause.
	 */
	private Object execute(String method, Vector params)
	throws SOAPConnectionException {
		Call call = null;
		try {
			call = new Call();
		} catch (FactoryConfigurationError fce) {
			fce.printStackTrace();
			fce.getException().printStackTrace();
			throw new InternalError();
		}

		call.setSOAPMappingRegistry(new SOAPMappingRegistry());
		call.setTargetObjectURI(serviceurn);

		// Header attributes need a header object with an entry vector, so one is created if the
		// new Call has none.
		if (call.getHeader() == null) {
			call.setHeader(new Header());
			call.getHeader().setHeaderEntries(new Vector());
		}
		call.getHeader().setAttribute(vername, version);
		if (sessionkey != null) {
			call.getHeader().setAttribute(sessionname, sessionkey);
		}
		call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
		call.setMethodName(method);
		call.setParams(params);

		StringBuffer sbuf;
		Response resp;
		sbuf = new StringBuffer();
		sbuf.append("Soap call to "+call.getMethodName()+
			" failed\n");
		try {
			resp = call.invoke(router, "");
			if (!resp.generatedFault()) {
				Parameter ret = resp.getReturnValue();
				if (ret == null) {
					return null;
				}
				return ret.getValue();
			}

			Fault fault = resp.getFault();
			sbuf.append("SOAPfault (").append(fault.
			getFaultCode()).append("): ").append(fault.
			getFaultString()).append('\n');

			Vector vect = fault.getFaultEntries();
			if (vect != null) {
				sbuf.append("Adding ").append(vect.size()).
				append(" fault entries\n");
				for (int i = 0; i < vect.size(); i++) {
					sbuf.append("Fault entry ").append(i).
					append(": ").append(vect.elementAt(i)).
					append('\n');
				}
			}

			vect = fault.getDetailEntries();
			if (vect != null) {
				sbuf.append("Adding ").append(vect.size()).
				append(" detail entries\n");
				for (int i = 0; i < vect.size(); i++) {
					sbuf.append("Detail entry ").append(i).
					append(": ").append(vect.elementAt(i)).
					append('\n');
				}
			}
		} catch (SOAPException e) {
			Throwable t;
			sbuf.append("SOAP-call failed: Fault code ").
			append(e.getFaultCode()).append('\n').
			append(ExceptionUtil.exceptionToString(e));
			if ((t = e.getRootException()) != null) {
				sbuf.append("\nRoot Exception:\n").
				append(ExceptionUtil.exceptionToString(t));
			}
			if ((t = e.getTargetException()) != null) {
				sbuf.append("\nTarget Exception:\n").
				append(ExceptionUtil.exceptionToString(t));
			}

			throw new SOAPConnectionException(sbuf.toString(), e);
		}

		throw new SOAPConnectionException(sbuf.toString(), null);
	}

	/**
	 * Same setup as execute but without parameters, so that executeCall can reuse the Call. The
	 * session header holds the key current at preparation time.
	 */
	private Call prepareCall(String method) throws SOAPConnectionException {
		Call call = null;
		try {
			call = new Call();
		} catch (FactoryConfigurationError fce) {
			fce.printStackTrace();
			fce.getException().printStackTrace();
			throw new InternalError();
		}

		call.setSOAPMappingRegistry(new SOAPMappingRegistry());
		call.setTargetObjectURI(serviceurn);

		if (call.getHeader() == null) {
			call.setHeader(new Header());
			call.getHeader().setHeaderEntries(new Vector());
		}
		call.getHeader().setAttribute(vername, version);
		if (sessionkey != null) {
			call.getHeader().setAttribute(sessionname, sessionkey);
		}
		call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
		call.setMethodName(method);

		return call;
	}

	/**
	 * Sets the parameters on the given Call on every invocation. Results and failures are handled
	 * as in execute.
	 */
	private Object executeCall(Call call, Vector params)
	throws SOAPConnectionException {
		call.setParams(params);

		StringBuffer sbuf;
		Response resp;
		sbuf = new StringBuffer();
		sbuf.append("Soap call to "+call.getMethodName()+
			" failed\n");
		try {
			resp = call.invoke(router, "");
			if (!resp.generatedFault()) {
				Parameter ret = resp.getReturnValue();
				if (ret == null) {
					return null;
				}
				return ret.getValue();
			}

			Fault fault = resp.getFault();
			sbuf.append("SOAPfault (").append(fault.
			getFaultCode()).append("): ").append(fault.
			getFaultString()).append('\n');

			Vector vect = fault.getFaultEntries();
			if (vect != null) {
				sbuf.append("Adding ").append(vect.size()).
				append(" fault entries\n");
				for (int i = 0; i < vect.size(); i++) {
					sbuf.append("Fault entry ").append(i).
					append(": ").append(vect.elementAt(i)).
					append('\n');
				}
			}

			vect = fault.getDetailEntries();
			if (vect != null) {
				sbuf.append("Adding ").append(vect.size()).
				append(" detail entries\n");
				for (int i = 0; i < vect.size(); i++) {
					sbuf.append("Detail entry ").append(i).
					append(": ").append(vect.elementAt(i)).
					append('\n');
				}
			}
		} catch (SOAPException e) {
			Throwable t;
			sbuf.append("SOAP-call failed: Fault code ").
			append(e.getFaultCode()).append('\n').
			append(ExceptionUtil.exceptionToString(e));
			if ((t = e.getRootException()) != null) {
				sbuf.append("\nRoot Exception:\n").
				append(ExceptionUtil.exceptionToString(t));
			}
			if ((t = e.getTargetException()) != null) {
				sbuf.append("\nTarget Exception:\n").
				append(ExceptionUtil.exceptionToString(t));
			}

			throw new SOAPConnectionException(sbuf.toString(), e);
		}

		throw new SOAPConnectionException(sbuf.toString(), null);
	}
}
