package fips.game.set.setserver.tcp;

import fips.game.set.common.Card;
import fips.game.set.setserver.common.CardChangeListener;
import fips.game.set.setserver.common.ChatMessageListener;
import fips.game.set.setserver.common.Connection;
import fips.game.set.setserver.common.ConnectionException;
import fips.game.set.setserver.common.MessageListener;
import fips.game.set.setserver.common.TableInfo;
import fips.game.set.setserver.common.TableStatusListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.halfdog.util.ByteArrayUtil;

/**
 * This is a implementation of the Connection interface, which communicates
 * over TCP/IP.
 */
public class TCPConnection implements Connection, Runnable {
  /** This is the version currently supported. */
  public static final String protocolversion="SSI 1.0";

  /** And now the request definitions. */
  public static final int METHOD_FLAG_MASK=0x03;
  /**
   * Every message body starts with an int whose low two bits give its kind. Requests are always
   * sent with 0, and 3 is rejected by the receiver.
   */
  public static final int METHOD_FLAG_REQUEST=0x00;
  public static final int METHOD_FLAG_RESPONSE_OK=0x01;
  public static final int METHOD_FLAG_RESPONSE_FAILED=0x02;

  /**
   * The method code sits above the flag bits, in steps of 0x10, so a method never overlaps a flag.
   * For example, 0x0061 is a successful response to METHOD_JOINTABLE.
   */
  public static final int METHOD_MASK=0xfff0;
  public static final int METHOD_LOGON=0x0000;
  public static final int METHOD_LOGOFF=0x0010;
  public static final int METHOD_LISTTABLES=0x0020;
  public static final int METHOD_USERSATTABLE=0x0030;
  public static final int METHOD_CREATETABLE=0x0040;
  public static final int METHOD_REMOVETABLE=0x0050;
  public static final int METHOD_JOINTABLE=0x0060;
  public static final int METHOD_GETCURRENTTABLE=0x0070;
  public static final int METHOD_ISGAMERUNNING=0x0080;
  public static final int METHOD_WAITFORGAME=0x0090;
  public static final int METHOD_STARTGAME=0x00a0;
  public static final int METHOD_LEAVEGAME=0x00b0;
  public static final int METHOD_GETCARDSONTABLE=0x00c0;
  public static final int METHOD_REMOVESET=0x00d0;
  public static final int METHOD_ADDCARDS=0x00e0;
  public static final int METHOD_SENDCHATMESSAGE=0x00f0;
  public static final int METHOD_SENDMESSAGE=0x0100;

  /**
   * These codes arrive from the server as requests (flag 0) and are handled in run().
   * METHOD_SENDMESSAGE is used in both directions.
   */
  public static final int METHOD_USERSTATECHANGED=0x0110;
  public static final int METHOD_TABLESTATECHANGED=0x0120;
  public static final int METHOD_CARDSCHANGED=0x0130;
  public static final int METHOD_RECEIVECHATMESSAGE=0x0140;

  /**
   * Type word at offset 4 of a METHOD_USERSTATECHANGED or METHOD_TABLESTATECHANGED body.
   */
  protected static final int TABLE_USER_JOINED=0x0000;
  protected static final int TABLE_USER_LEFT=0x0001;
  protected static final int TABLE_USER_STATE_CHANGED=0x0002;

  protected static final int TABLE_GAME_STARTED=0x0003;
  protected static final int TABLE_GAME_ENDED=0x0004;

  /**
   * Type word at offset 4 of a METHOD_CARDSCHANGED body.
   */
  protected static final int CARD_NEWGAME=0x0000;
  protected static final int CARD_ADDED=0x0001;
  protected static final int CARD_ADDFAILED=0x0002;
  protected static final int CARD_SETFOUND=0x0003;
  protected static final int CARD_NONSETFOUND=0x0004;

  /** The socket to use for communication */
  private Socket socket;
  /**
   * close() sets both streams to null. The receiver loop and callMethod treat null as "closed".
   */
  private InputStream socketin;
  private OutputStream socketout;

  /** The next number to assign to requests */
  private int serial;
  /** The thread waiting for receiving messages. This is null if thread
   ** is terminated. */
  private Thread messagethread;
  /** The list of all currently pending requests. */
  private ArrayList requestlist;
  /** Set if we are currently logged on */
  private boolean connected;

  /** All card change listeners to be notified */
  private ArrayList cardchangelisteners;
  /** All table state listeners to be notified */
  private ArrayList tablestatlisteners;
  /** All chat message listeners to be notified */
  private ArrayList chatlisteners;
  /** All message listeners to be notified */
  private ArrayList messagelisteners;

  /** The logger this class is using. */
  private Logger logger;

  /**
   * Create a new TCPConnection to the server given. This does only
   * open the session. No commands will be exchanged with the server.
   */
  public TCPConnection(String host, int port) throws TCPConnectionException {
    try {
      socket=new Socket(host,port);
      socketin=socket.getInputStream();
      socketout=socket.getOutputStream();
    } catch(IOException ioe) {
      throw new TCPConnectionException("Connect failed",ioe);
    }

    requestlist=new ArrayList();
    cardchangelisteners=new ArrayList();
    tablestatlisteners=new ArrayList();
    chatlisteners=new ArrayList();
    messagelisteners=new ArrayList();

    logger=Logger.getLogger(TCPConnection.class.getName());

    // Start listening thread (only if connect was successful)
    serial=0;
    // The thread is started last because run() uses the lists and the logger set up above. A
    // failed connect throws before any thread exists.
    messagethread=new Thread(this);
    messagethread.start();
  }

  /**
   * Log on to the server with the given username and an optional
   * password. Both may be null.
   */
  public void logon(String username,String password)
      throws ConnectionException {
    if(connected) {
      throw new IllegalStateException("Do logoff first");
    }

    // Four bytes for the method plus three 4-byte length prefixes give 16, and each char takes 2
    // bytes. With user "bob" and no password this is (7+3+0)*2+16=36 bytes.
    byte[] data=new byte[(protocolversion.length()+
			  (username==null?0:username.length())+
			  (password==null?0:password.length())
			  <<1)+16];
    int pos;

    // Generate logon request:
    // int method: METHOD_LOGON (== 0)
    // protocol version string: "SSI 1.0"
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_LOGON);
    pos=setString(data,4,protocolversion);

    // Username
    pos=setString(data,pos,username);

    // Now password, if available
    pos=setString(data,pos,password);

    // Logon waits only 10 seconds. The other calls wait 1000*1000 ms, about 16.7 minutes.
    data=callMethod(data,10000);

    if(data==null) {
      throw new TCPConnectionException("Timeout during logon");
    }

    // A successful logon reply carries only the 4-byte method word.
    if(data.length!=4) {
      throw new TCPConnectionException("Illegal response");
    }
    connected=true;
  }

  public void logoff() throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_LOGOFF);
    data=callMethod(data,1000*1000);

    throw new InternalError();
  }

  /**
   * List all available tables.
   */
  public TableInfo[] listTables() throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_LISTTABLES);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during listTables");
    }

    // The reply is the method word, a table count at offset 4, then the entries from offset 8.
    int pos=8;
    int tablecount=ByteArrayUtil.getBytesAsInt(data,4);
    // Each entry needs at least 9 bytes: a 4-byte name prefix, a 4-byte user count and one flag
    // byte. So the count can never claim more entries than the reply can hold.
    if((tablecount<0)||(tablecount>(data.length-pos)/9)) {
      throw new TCPConnectionException("Illegal response");
    }
    TableInfo[] ret=new TableInfo[tablecount];
    TableInfo ti;
    for(int i=0;i<ret.length;i++) {
      ti=new TableInfo(getString(data,pos),0,false);
      // Skips the name prefix plus 2 bytes per char. A null name (prefix -1) takes only the 4
      // bytes.
      pos+=4+(ti.tablename==null?0:ti.tablename.length()<<1);
      ti.tableusers=ByteArrayUtil.getBytesAsInt(data,pos);
      pos+=4;
      ti.gamerunning=(data[pos++]!=0);
      ret[i]=ti;
    }
    return(ret);
  }

  public String[] getUsersAtTable(String tablename)
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    // The buffer is sized from tablename's length, so tablename must not be null here. joinTable
    // accepts null.
    byte[] data=new byte[8+(tablename.length()<<1)];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_USERSATTABLE);
    setString(data,4,tablename);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during getUsersAtTable");
    }

    int count=ByteArrayUtil.getBytesAsInt(data,4);
    // Each name takes at least its 4-byte prefix, which bounds the count before the array is
    // allocated.
    if((count<0)||(count>(data.length-8)>>2)) {
      throw new TCPConnectionException("Invalid response");
    }
    String[] ret=new String[count];
    int pos=8;
    for(int i=0;i<count;i++) {
      ret[i]=getString(data,pos);
      pos+=(ret[i]==null?4:4+(ret[i].length()<<1));
    }
    // The names must fill the reply exactly, with no trailing bytes.
    if(pos!=data.length) {
      throw new TCPConnectionException("Invalid response");
    }
    return(ret);
  }

  /**
   * Create a new table managed by the connected server.
   */
  public void createTable(String tablename)
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[8+(tablename.length()<<1)];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_CREATETABLE);
    setString(data,4,tablename);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during createTable");
    }
  }

  public void removeTable(String tablename) {
    throw new InternalError();
  }

  /**
   * Join the user to the specified table.
   */
  public void joinTable(String tablename)
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[8+((tablename==null?0:tablename.length())<<1)];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_JOINTABLE);
    setString(data,4,tablename);
    data=callMethod(data,1000*1000);

    if(data==null) {
      throw new TCPConnectionException("Timeout during joinTable");
    }
    if(data.length!=4) {
      throw new TCPConnectionException("Illegal response");
    }
  }

  public String getCurrentTable()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_GETCURRENTTABLE);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during getCurrentTable");
    }
    // Returns null if the server sends the null marker -1.
    return(getString(data,4));
  }

  /**
   * Query giving information whether the game is currently running
   * at that table or not.
   */
  public boolean isGameRunning()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_ISGAMERUNNING);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during isGameRunning");
    }
    // The answer is the first byte after the method word.
    return(data[4]!=0);
  }

  /**
   * Add a new listener to get informed about table states changing.
   * @see TableStatusListener
   */
  public void addTableStatusListener(TableStatusListener listener) {
    tablestatlisteners.add(listener);
  }
  public void removeTableStatusListener(TableStatusListener listener) {
    tablestatlisteners.remove(listener);
  }

  /**
   * Wait for a game to be started in the table the user is currently
   * joined.
   */
  public void waitForGame()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_WAITFORGAME);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during waitForGame");
    }
  }

  /**
   * Start a game in the table the user is currently joined.
   */
  public void startGame()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_STARTGAME);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during startGame");
    }
  }

  public void leaveGame()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_LEAVEGAME);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during leaveGame");
    }
  }

  public Card[] getCardsOnTable()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_GETCARDSONTABLE);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during getCardsOnTable");
    }

    // Each card is one int, so the count is bounded by the remaining bytes divided by 4.
    int cardcount=ByteArrayUtil.getBytesAsInt(data,4);
    if((cardcount<0)||(cardcount>(data.length-8)>>2)) {
      throw new TCPConnectionException("Illegal response");
    }
    Card[] cards=new Card[cardcount];
    int ival;
    int pos=8;

    for(int i=0;i<cards.length;i++) {
      ival=ByteArrayUtil.getBytesAsInt(data,pos);
      pos+=4;
      // A negative value is passed on as the first attribute, with the other three set to 0.
      if(ival<0) {
	cards[i]=new Card(new int[] { ival,0,0,0 });
      } else {
	// A card value is four base-3 digits with digit 0 least significant. 11 decodes as 11%3=2,
	// 3%3=0, 1%3=1, 0 giving {2,0,1,0}.
	int[] ibuf=new int[4];
	for(int j=0;j<4;j++) {
	  ibuf[j]=ival%3;
	  ival/=3;
	}
	cards[i]=new Card(ibuf);
      }
    }
    if(pos!=data.length) {
      throw new TCPConnectionException("Illegal response");
    }
    return(cards);
  }

  public boolean removeSet(Card[] cards)
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4+(cards.length<<2)];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_REMOVESET);
    int val;
    for(int i=0;i<cards.length;i++) {
      val=0;
      // Builds the inverse of the decoding in getCardsOnTable by running from digit 3 down.
      // {2,0,1,0} gives ((0*3+1)*3+0)*3+2=11.
      for(int j=3;j>=0;j--) {
	val=val*3+cards[i].getValue(j);
      }
      ByteArrayUtil.setBytesAsInt(data,(i+1)<<2,val);
    }
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during removeSet");
    }

    // The server's answer is the first byte after the method word.
    return(data[4]!=0);
  }

  public boolean addCards()
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    byte[] data=new byte[4];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_ADDCARDS);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during addCards");
    }

    return(data[4]!=0);
  }

  /**
   * Add a new listener to get informed about card changes.
   * @see CardChangeListener
   */
  public void addCardChangeListener(CardChangeListener listener) {
    cardchangelisteners.add(listener);
  }
  public void removeCardChangeListener(CardChangeListener listener) {
    cardchangelisteners.remove(listener);
  }

  /**
   * Send a chat message to a receiver, either a table or a user.
   */
  public void sendChatMessage(String tablename,String username,
			      String message)
      throws ConnectionException {
    if(!connected) {
      throw new TCPConnectionException("Not logged on");
    }

    // 16 is the method word plus three 4-byte prefixes. A null string writes prefix -1 and no
    // chars.
    byte[] data=new byte[16+(((tablename==null?0:tablename.length())+
			      (username==null?0:username.length())+
			      (message==null?0:message.length())
			      )<<1)];
    ByteArrayUtil.setBytesAsInt(data,0,METHOD_SENDCHATMESSAGE);
    int pos=setString(data,4,tablename);
    pos=setString(data,pos,username);
    pos=setString(data,pos,message);
    data=callMethod(data,1000*1000);
    if(data==null) {
      throw new TCPConnectionException("Timeout during addCards");
    }
  }

  /**
   * <p>Add a listener for chat messages send through the server.</p>.
   * @see ChatMessageListener
   */
  public void addChatMessageListener(ChatMessageListener listener) {
    chatlisteners.add(listener);
  }
  public void removeChatMessageListener(ChatMessageListener listener) {
    chatlisteners.remove(listener);
  }

  /**
   * This function allows the sending of binary data to another user.
   * A sendMessage() call never fails; send errors are only logged.
   * There is no way to check if a message was send or not, as no
   * response is awaited.
   *
   * <p>There is no limit to send message size and no additional flow
   * control.</p>
   */
  public void sendMessage(String user,byte[] data,int offset,int length) {
    if(!connected) {
      return;
    }
    // 8 is the method word plus the user prefix, and the payload follows the user name. For user
    // "ann" and 10 payload bytes this is 8+6+10=24.
    byte[] senddata=new byte[8+(user==null?0:user.length()<<1)+length];

    ByteArrayUtil.setBytesAsInt(senddata,0,METHOD_SENDMESSAGE);
    int pos=setString(senddata,4,user);
    System.arraycopy(data,offset,senddata,pos,length);
    try {
      // A zero wait means the request is never registered, so any reply the server sends is
      // ignored in run().
      callMethod(senddata,0);
    } catch(ConnectionException ce) {
      logger.log(Level.SEVERE,"SendMessage to "+user+" failed",ce);
    }
  }

  /**
   * <p>Add a listener for messages send through the server.</p>.
   * @see MessageListener
   */
  public void addMessageListener(MessageListener listener) {
    messagelisteners.add(listener);
  }
  public void removeMessageListener(MessageListener listener) {
    messagelisteners.remove(listener);
  }

  /**
   * This is synchronized on this, like the write in callMethod, so the streams cannot be set to
   * null halfway through a send.
   */
  public synchronized void close() throws ConnectionException {
    try {
      if(socket!=null) {
	// Drop the streams, this also ends the receiver loop
	socketin=null;
	socketout=null;

	// Now close the socket itself
	socket.close();
      }
    } catch(IOException ioe) {
      throw new TCPConnectionException("Close failed",ioe);
    } finally {
      // Once socket is null, a second close() does nothing. finalize() also skips it.
      socket=null;
    }
  }

  public void run() {
    byte[] headerdata=new byte[12];
    int signature;
    int serial;
    int length;
    int i,pos;

    TCPConnectionException ce=null;

    try {
      receive:
      while(socketin!=null) {
	pos=0;
	// A read of 0 bytes just retries, and -1 leaves the receive loop.
	while(pos<headerdata.length) {
	  // Try to read data for header
	  i=socketin.read(headerdata,pos,headerdata.length-pos);
	  if(i>0) {
	    pos+=i;
	    continue;
	  }
	  if(i<0) {
	    // Connection closed by the other side
	    break receive;
	  }
	}
	signature=ByteArrayUtil.getBytesAsInt(headerdata,0);
	// The value must match the signature written in callMethod. Anything else ends the receiver
	// thread.
	if(signature!=0xfeaffeaf) {
	  throw new IllegalArgumentException("Invalid signature");
	}
	serial=ByteArrayUtil.getBytesAsInt(headerdata,4);
	length=ByteArrayUtil.getBytesAsInt(headerdata,8);
	if(length<0) {
	  throw new IllegalArgumentException("Invalid length");
	}

	logger.fine("Received header, serial "+serial);

	// Buffer grows with the data actually received
	ByteArrayOutputStream databuf=
	  new ByteArrayOutputStream(Math.min(length,8192));
	// The buffer is allocated in chunks of at most 8192 bytes, so a large length field alone never
	// allocates a large array.
	byte[] chunk=new byte[Math.min(length,8192)];
	pos=0;
	while(pos<length) {
	  i=socketin.read(chunk,0,Math.min(chunk.length,length-pos));
	  if(i>0) {
	    databuf.write(chunk,0,i);
	    pos+=i;
	    continue;
	  }
	  if(i<0) {
	    // Connection closed by the other side
	    break receive;
	  }
	}
	byte[] data=databuf.toByteArray();
	logger.fine("Received data for header");

	// The body starts with the method word, and the header's length counts the body only.
	int requestmethod=ByteArrayUtil.getBytesAsInt(data,0);
	int method=requestmethod&METHOD_MASK;

	int methodflag=requestmethod&METHOD_FLAG_MASK;
	if(methodflag==METHOD_FLAG_REQUEST) {
	  switch(method) {
	  case METHOD_USERSTATECHANGED:
	    // Handle some remote call
	    int type=ByteArrayUtil.getBytesAsInt(data,4);

	    switch (type) {
	    case TABLE_USER_JOINED:
	    case TABLE_USER_LEFT:
	      String username=getString(data,8);
	      // 12 is the method word, type and name prefix.
	      if(data.length!=12+(username.length()<<1)) {
		throw new IllegalArgumentException();
	      }
	      // Send join/leave notification
	      for(i=0;i<tablestatlisteners.size();i++) {
		TableStatusListener tsl=(TableStatusListener)
		  tablestatlisteners.get(i);
		if(type==TABLE_USER_LEFT) {
		  tsl.userLeftTable(username);
		} else {
		  tsl.userJoinedTable(username);
		}
	      }
	      break;
	    case TABLE_USER_STATE_CHANGED:
	      int oldstate=ByteArrayUtil.getBytesAsInt(data,8);
	      int newstate=ByteArrayUtil.getBytesAsInt(data,12);
	      int usercount=ByteArrayUtil.getBytesAsInt(data,16);
	      // The header is 20 bytes (method, type, old state, new state, count), and each name
	      // needs at least its 4-byte prefix.
	      if((usercount<0)||(usercount>(data.length-20)>>2)) {
		throw new IllegalArgumentException();
	      }
	      String[] users=new String[usercount];
	      pos=20;
	      for(i=0;i<users.length;i++) {
		users[i]=getString(data,pos);
		pos+=4+(users[i].length()<<1);
	      }
	      if(pos!=data.length) {
		throw new IllegalArgumentException();
	      }
	      for(i=0;i<tablestatlisteners.size();i++) {
		TableStatusListener tsl=(TableStatusListener)
		  tablestatlisteners.get(i);
		tsl.userStateChanged(users,oldstate,newstate);
	      }
	      break;
	    default:
	      throw new IllegalArgumentException();
	    }
	    break;
	  case METHOD_TABLESTATECHANGED:
	    type=ByteArrayUtil.getBytesAsInt(data,4);
	    String username=getString(data,8);
	    // 12 is the method word, type and name prefix.
	    if(data.length!=12+(username==null?0:username.length()<<1)) {
	      throw new IllegalArgumentException();
	    }
	    for(i=0;i<tablestatlisteners.size();i++) {
	      TableStatusListener tsl=(TableStatusListener)
		tablestatlisteners.get(i);
	      switch(type) {
	      case TABLE_GAME_STARTED:
		tsl.tableStatusGameStarted(username);
		break;
	      case TABLE_GAME_ENDED:
		tsl.tableStatusGameEnded(username);
		break;
	      default:
		throw new InternalError("Illegal table state type "+type);
	      }
	    }
	    break;
	  case METHOD_CARDSCHANGED:
	    logger.fine("Decoding cardschanged");

	    type=ByteArrayUtil.getBytesAsInt(data,4);
	    String changername=getString(data,8);
	    // The first card list starts after the changer name: 12 header bytes plus 2 per char.
	    pos=12+(changername.length()<<1);
	    Card[] acards=null;
	    Card[] bcards=null;
	    Card[] cs;
	    int ival;
	    // The body holds two card lists, each an int count followed by one base-3 encoded int per
	    // card.
	    for(i=0;i<2;i++) {
	      length=ByteArrayUtil.getBytesAsInt(data,pos);
	      pos+=4;
	      // A count of 0 leaves that array null, so listeners receive null rather than an empty
	      // array.
	      if(length==0) {
		continue;
	      }
	      if((length<0)||(length>(data.length-pos)>>2)) {
		throw new IllegalArgumentException();
	      }
	      cs=new Card[length];
	      for(int j=0;j<length;j++) {
		ival=ByteArrayUtil.getBytesAsInt(data,pos);
		pos+=4;
		if(ival<0) {
		  cs[j]=new Card(new int[] { ival,0,0,0 });
		} else {
		  int[] ibuf=new int[4];
		  for(int k=0;k<4;k++) {
		    ibuf[k]=ival%3;
		    ival/=3;
		  }
		  cs[j]=new Card(ibuf);
		}
	      }
	      if(i==0) {
		acards=cs;
	      } else {
		bcards=cs;
	      }
	    }
	    logger.fine("Sending to listeners");

	    // Only CARD_SETFOUND passes the second list. An exception from any listener here ends the
	    // receiver thread.
	    for(i=0;i<cardchangelisteners.size();i++) {
	      CardChangeListener ccl=(CardChangeListener)
		cardchangelisteners.get(i);
	      switch(type) {
	      case CARD_NEWGAME:
		ccl.cardChangeNewGame(acards,changername);
		break;
	      case CARD_ADDED:
		ccl.cardChangeAddCards(acards,changername);
		break;
	      case CARD_ADDFAILED:
		ccl.cardChangeAddCardsFailed(changername);
		break;
	      case CARD_SETFOUND:
		logger.fine("Sending setRemoved to "+ccl.getClass());
		ccl.cardChangeSetRemoved(acards,changername,bcards);
		logger.fine("Sent setRemoved");
		break;
	      case CARD_NONSETFOUND:
		ccl.cardChangeSetRemoveFailed(acards,changername);
		break;
	      default:
		throw new IllegalArgumentException("Illegal message code "+
						   type+" in CARDS_CHANGED");
	      }
	    }
	    break;
	  case METHOD_RECEIVECHATMESSAGE:
	    logger.fine("Decoding receivechatmessage");

	    String fromusername=getString(data,4);
	    pos=8+(fromusername==null?0:fromusername.length()<<1);
	    String message=getString(data,pos);
	    pos+=4+(message==null?0:message.length()<<1);
	    if(pos!=data.length) {
	      throw new IllegalArgumentException();
	    }
	    for(i=0;i<chatlisteners.size();i++) {
	      ((ChatMessageListener)chatlisteners.get(i)).
		receiveChatMessage(fromusername,message);
	    }
	    break;
	  case METHOD_SENDMESSAGE:
	    String fromuser=getString(data,4);

	    pos=8+(fromuser==null?0:fromuser.length()<<1);
	    // The payload is everything after the sender name, up to the end of the frame.
	    byte[] msgdata=new byte[data.length-pos];
	    System.arraycopy(data,pos,msgdata,0,msgdata.length);

	    // Each listener is guarded on its own, so one failing listener affects neither the others
	    // nor the receiver.
	    for(i=0;i<messagelisteners.size();i++) {
	      try {
		((MessageListener)messagelisteners.get(i)).
		  receiveMessage(fromuser,msgdata);
	      } catch(Throwable t) {
		logger.log(Level.SEVERE,"Binary message send failed",t);
	      }
	    }
	    break;
	  default:
	    throw new IllegalArgumentException("Invalid request 0x"+
					       Integer.toHexString
					       (requestmethod));
	  }
	} else if(methodflag==METHOD_FLAG_RESPONSE_OK) {
	  // Got a response
	  Request req=locateRequest(serial);
	  // A reply whose request is gone, because it timed out or was never registered, is dropped.
	  if(req!=null) {
	    req.response=data;
	    // Notify waiting callMethod
	    synchronized(req) {
	      req.notifyAll();
	    }
	  }
	} else if(methodflag==METHOD_FLAG_RESPONSE_FAILED) {
	  // Got a failed response
	  String message=getString(data,4);
	  pos=8+(message==null?0:message.length()<<1);
	  String stacktrace=getString(data,pos);
	  pos+=4+(stacktrace==null?0:stacktrace.length()<<1);
	  if(pos!=data.length) {
	    throw new IllegalArgumentException();
	  }
	  // The failure text reaches the waiting caller as an exception. If no caller is waiting, it
	  // is only logged.
	  Request req=locateRequest(serial);
	  if(req!=null) {
	    if(stacktrace!=null) {
	      req.exception=new TCPConnectionException(message+"\n"+
					     stacktrace);
	    } else {
	      req.exception=new TCPConnectionException(message);
	    }
	    // Notify waiting callMethod
	    synchronized(req) {
	      req.notifyAll();
	    }
	  } else {
	    logger.severe("Failed response: "+message+"\n"+stacktrace);
	  }
	} else {
	  // Both flag bits set is not a valid kind.
	  throw new InternalError("Invalid request 0x"+
				  Integer.toHexString(requestmethod));
	}

	logger.fine("Decoded the request");
      }
    } catch(IOException ioe) {
      ce=new TCPConnectionException("Error in message receiver thread",ioe);
      logger.log(Level.SEVERE,"Error in message receiver thread",ioe);
    } catch(IllegalArgumentException iae) {
      ce=new TCPConnectionException("Request decoding failed",iae);
      logger.log(Level.SEVERE,"Request decoding failed",iae);
    } catch(Throwable t) {
      // Any other error, including one thrown by a listener, also ends the receiver thread and
      // closes the connection.
      ce=new TCPConnectionException("TCPConnection decoder failure",t);
      logger.log(Level.SEVERE,"Unexpected exception",t);
    } finally {
      messagethread=null;

      // A null socketin means close() ended the loop. Otherwise the peer closed the connection.
      if(ce==null) {
	// If no exception defined yet, probably because of close()
	if(socketin==null) {
	  ce=new TCPConnectionException("Connection closed");
	} else {
	  ce=new TCPConnectionException("Connection broken");
	}
      }

      // Clear all still existing pending requests
      synchronized(requestlist) {
	// Every waiting caller is released with the connection's exception, so none waits out its full
	// timeout.
	Request req;
	for(i=requestlist.size()-1;i>=0;i--) {
	  req=(Request)requestlist.get(i);
	  req.exception=ce;
	  // Notify waiting callMethod
	  synchronized(req) {
	    req.notifyAll();
	  }
	}
	requestlist.clear();

	// Now shutdown connection
	try {
	  // The lock order here is requestlist, then this. callMethod never holds both at once, so the
	  // two cannot deadlock.
	  close();
	} catch(ConnectionException ce2) {
	  logger.log(Level.SEVERE,"Connection shutdown failed",ce2);
	}
      }
    }
  }

  /**
   * Get string from data array. The following format is
   * expected:<BR>
   * signed int length<BR>
   * byte[length*2] /16 bit Unicode/
   */
  public static String getString(byte[] data,int pos) {
    int length=ByteArrayUtil.getBytesAsInt(data,pos);
    // Only -1 means null. The length counts chars, 2 bytes each.
    if(length==-1) {
      return(null);
    }

    return(ByteArrayUtil.getBytesAsStringChars(data,pos+4,length));
  }

  /**
   * Set string to data array. For the format used, see
   * getString.
   *
   * @see #getString
   */
  public static int setString(byte[] data,int pos,String str) {
    // Null is written as length -1 with no chars, taking 4 bytes.
    if(str==null) {
      ByteArrayUtil.setBytesAsInt(data,pos,-1);
      return(pos+4);
    }
    ByteArrayUtil.setBytesAsInt(data,pos,str.length());

    // Callers use the returned position as the next write offset. "ab" written at 4 returns
    // 4+4+4=12.
    return(ByteArrayUtil.setBytesAsStringChars(data,pos+4,str));
  }

  /**
   * This method is used by the methods sending a TCP request to the
   * other side. You will give a complete request array to it and
   * it will create the header for it, send to other side and waits
   * for the response.
   *
   * @param data completely filled request data buffer
   * @param  replywait milliseconds to wait for a response
   */
  private byte[] callMethod(byte[] data,long replywait)
      throws TCPConnectionException {
    logger.fine("callMethod entered");

    // Create the new request, with a serial of its own
    Request req;
    // The serial is taken and the request registered before sending, so a fast reply already finds
    // it in the list.
    synchronized(requestlist) {
      req=new Request(serial++);

      // If we do expect a response, add the request to the
      // pending list
      if(replywait>0) {
	// Registering on a closed connection would wait out the whole timeout, since no receiver is
	// left to answer.
	if(socket==null) {
	  throw new TCPConnectionException("Not connected");
	}

	requestlist.add(req);
      }
    }

    byte[] headerdata=new byte[12];
    ByteArrayUtil.setBytesAsInt(headerdata,0,0xfeaffeaf);
    ByteArrayUtil.setBytesAsInt(headerdata,4,req.serial);
    ByteArrayUtil.setBytesAsInt(headerdata,8,data.length);

    // Now send the data to other side
    synchronized(this) {
      // Header and body are written under one lock, so frames from concurrent callers never
      // interleave.
      try {
	if(socketout==null) {
	  throw new TCPConnectionException("Not connected");
	}
	socketout.write(headerdata);
	socketout.write(data);
      } catch(IOException ioe) {
	throw new TCPConnectionException("Send failed",ioe);
      }
    }
    logger.finer("Waiting for response");

    // In case of no return, just get out immediately
    synchronized(req) {
      if(replywait>0) {
	long endtime=System.currentTimeMillis()+replywait;
	// If now plus replywait overflows to a negative value, endtime is clamped to the largest
	// value.
	if(endtime<replywait) {
	  endtime=Long.MAX_VALUE;
	}

	// The loop tests the fields rather than relying on the notify alone. A reply that arrived
	// before the wait is therefore not missed, and spurious wakeups just wait again.
	while((req.response==null)&&(req.exception==null)) {
	  long stime=endtime-System.currentTimeMillis();
	  if(stime<=0) {
	    break;
	  }
	  try {
	    req.wait(stime);
	  } catch(InterruptedException ie) {
	    // Keep the interrupt for the caller and wait no longer
	    Thread.currentThread().interrupt();
	    break;
	  }
	}
      }
    }

    logger.finest("Got response");

    // Remove request from pending list, not holding the request's lock
    // as the receiver thread takes both in the other order
    synchronized(requestlist) {
      // The request is removed here on every path. This includes timeouts, after which a late
      // reply is ignored.
      requestlist.remove(req);
    }

    if(req.exception!=null) {
      throw new TCPConnectionException(req.exception.getMessage(),
				       req.exception);
    }
    // Null means no reply arrived in time or the wait was interrupted. Callers report this as a
    // timeout.
    return(req.response);
  }

  private Request locateRequest(int serial) {
    Request req;
    synchronized(requestlist) {
      // Searches from the newest entry, and the first entry with a matching serial wins.
      for(int i=requestlist.size()-1;i>=0;i--) {
	req=(Request)requestlist.get(i);
	if(req.serial==serial) {
	  return(req);
	}
      }
    }

    return(null);
  }

  public void finalize() {
    // Releases the socket if close() was never called.
    if(socket!=null) {
      try {
	close();
      } catch(Throwable t) {
	logger.log(Level.SEVERE,"Failed to close connection during finalize",
		   t);
      }
    }
  }


}
