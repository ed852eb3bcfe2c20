/*
 * Stand-in for the Set server, which is not part of this project: a plain
 * server that keeps its tables and games in memory, with no accounts,
 * passwords or persistence. It speaks the protocol as TCPConnection writes
 * and reads it; StubSOAPService answers SOAPConnection on the same state.
 * Start: StubSetServer [tcpport [soapport]] (defaults 1666 and 1667).
 */
package fips.game.set.setserver.tcp;

import fips.game.set.common.Card;
import fips.game.set.common.CardGroup;
import fips.game.set.setserver.soap.StubSOAPService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.halfdog.util.ByteArrayUtil;

public class StubSetServer {
  /**
   * A logged on user. Events are handed to deliver() in the form
   * SOAPConnection reads them from getMessage.
   */
  public abstract static class User {
    String name;
    Table table;
    /** 0 watching, 1 waiting, 2 playing */
    int state;

    protected abstract void deliver(Object[] event);
  }

  static class Table {
    String name;
    Vector users=new Vector();
    boolean running;
    Vector stack=new Vector();
    Vector cards=new Vector();

    Table(String name) {
      this.name=name;
    }
  }

  private Hashtable users=new Hashtable();
  private Vector tables=new Vector();

  public StubSetServer() {
    tables.add(new Table("Lobby"));
  }

  public static void main(String[] args) throws Exception {
    StubSetServer server=new StubSetServer();
    int tcpport=args.length>0?Integer.parseInt(args[0]):1666;
    int soapport=args.length>1?Integer.parseInt(args[1]):1667;
    server.serve(new ServerSocket(tcpport));
    StubSOAPService.start(server,soapport);
    System.out.println("Set server stand-in: tcp://localhost:"+tcpport+
		       " soap://localhost:"+soapport+"/setserver");
  }

  /** Accepts TCP clients on the socket in a thread of its own. */
  public void serve(final ServerSocket serversocket) {
    new Thread() {
      public void run() {
	try {
	  while(true) {
	    new Thread(new TCPUser(serversocket.accept())).start();
	  }
	} catch(IOException ioe) {
	  ioe.printStackTrace();
	}
      }
    }.start();
  }

  public synchronized void logon(User user,String name) throws Exception {
    if(name==null||users.containsKey(name)) {
      throw new Exception("Username already in use: "+name);
    }
    user.name=name;
    users.put(name,user);
  }

  /** The user leaves its table and the server. */
  public synchronized void logoff(User user) {
    if(user.name!=null&&users.get(user.name)==user) {
      leaveTable(user);
      users.remove(user.name);
    }
  }

  /** @return name, user count and running flag of each table in turn */
  public synchronized Object[] listTables(User user) {
    Object[] list=new Object[tables.size()*3];
    for(int i=0;i<tables.size();i++) {
      Table t=(Table)tables.get(i);
      list[3*i]=t.name;
      list[3*i+1]=new Integer(t.users.size());
      list[3*i+2]=Boolean.valueOf(t.running);
    }
    return(list);
  }

  /** @return "state name" for each user at the table */
  public synchronized String[] getUsersAtTable(User user,String tablename)
      throws Exception {
    Vector tableusers=table(tablename).users;
    String[] ret=new String[tableusers.size()];
    for(int i=0;i<ret.length;i++) {
      User u=(User)tableusers.get(i);
      ret[i]=u.state+" "+u.name;
    }
    return(ret);
  }

  /** Adds a table of that name, if there is none. */
  public synchronized void createTable(User user,String tablename) {
    if(findTable(tablename)==null) {
      tables.add(new Table(tablename));
    }
  }

  /** Moves the user to the table, null for the server's first table. */
  public synchronized void joinTable(User user,String tablename)
      throws Exception {
    Table t=tablename==null?(Table)tables.get(0):table(tablename);
    if(t==user.table) {
      return;
    }
    leaveTable(user);
    user.table=t;
    user.state=0;
    t.users.add(user);
    tellTable(t,TCPConnection.TABLE_USER_JOINED,user);
  }

  public synchronized String getCurrentTable(User user) {
    return(user.table.name);
  }

  public synchronized Boolean isGameRunning(User user) {
    return(Boolean.valueOf(user.table.running));
  }

  public synchronized void waitForGame(User user) {
    setState(user,1);
  }

  public synchronized void leaveGame(User user) {
    setState(user,0);
  }

  /** The waiting users become players and get 12 cards of a new stack. */
  public synchronized void startGame(User user) throws Exception {
    Table t=user.table;
    if(t.running) {
      throw new Exception("Game already running");
    }
    Vector players=new Vector();
    for(Iterator i=t.users.iterator();i.hasNext();) {
      User u=(User)i.next();
      if(u.state==1) {
	u.state=2;
	players.add(u.name);
      }
    }
    tell(t,new Object[] { "TABLE_STATE_MESSAGE",
			  new Integer(TCPConnection.TABLE_USER_STATE_CHANGED),
			  players.toArray(new String[players.size()]),
			  new Integer(1),new Integer(2) });
    t.running=true;
    tellTable(t,TCPConnection.TABLE_GAME_STARTED,user);
    t.stack=new Vector(Arrays.asList(Card.getAllCards(4,3)));
    Collections.shuffle(t.stack);
    t.cards.clear();
    tellCards(t,TCPConnection.CARD_NEWGAME,user,deal(t,12),null);
  }

  public synchronized int[] getCardsOnTable(User user) {
    return(codes(user.table.cards));
  }

  /**
   * Removes three cards that lie on the table and form a set, and refills
   * the table to 12 cards while the stack lasts.
   */
  public synchronized Boolean removeSet(User user,int[] cardcodes) {
    Table t=user.table;
    Vector cards=new Vector();
    for(int i=0;i<cardcodes.length;i++) {
      int[] values=new int[4];
      for(int j=0,code=cardcodes[i];j<4;j++,code/=3) {
	values[j]=code%3;
      }
      cards.add(new Card(values));
    }
    Card[] group=(Card[])cards.toArray(new Card[cards.size()]);
    int before=t.cards.size();
    if(group.length==3&&t.cards.containsAll(cards)&&
       new CardGroup(group).isSet()) {
      t.cards.removeAll(cards);
    }
    if(t.cards.size()!=before-3) {
      tellCards(t,TCPConnection.CARD_NONSETFOUND,user,cardcodes,null);
      return(Boolean.FALSE);
    }
    tellCards(t,TCPConnection.CARD_SETFOUND,user,cardcodes,
	      deal(t,12-t.cards.size()));
    return(Boolean.TRUE);
  }

  /**
   * Adds three cards when no set lies on the table; with the stack empty
   * the game ends.
   */
  public synchronized Boolean addCards(User user) {
    Table t=user.table;
    Card[] cards=(Card[])t.cards.toArray(new Card[t.cards.size()]);
    if(new CardGroup(cards).hasSet()) {
      tellCards(t,TCPConnection.CARD_ADDFAILED,user,null,null);
      return(Boolean.FALSE);
    }
    int[] added=deal(t,3);
    tellCards(t,TCPConnection.CARD_ADDED,user,added,null);
    if(added==null) {
      endGame(t,user);
    }
    return(Boolean.TRUE);
  }

  /** Ends the running game when no player is left at the table. */
  private void endGameWithoutPlayers(Table t,User user) {
    for(Iterator i=t.users.iterator();i.hasNext();) {
      if(((User)i.next()).state==2) {
	return;
      }
    }
    if(t.running) {
      endGame(t,user);
    }
  }

  /** Ends the table's game; its players wait for the next one. */
  private void endGame(Table t,User user) {
    t.running=false;
    for(Iterator i=t.users.iterator();i.hasNext();) {
      User u=(User)i.next();
      if(u.state==2) {
	u.state=1;
      }
    }
    tellTable(t,TCPConnection.TABLE_GAME_ENDED,user);
  }

  /**
   * Sends a chat message to one user, the users at a table, or (tablename
   * null) every logged on user.
   */
  public synchronized void sendChatMessage(User user,String tablename,
					   String username,String message)
      throws Exception {
    Object[] event=new Object[] { "CHAT_MESSAGE",user.name,message };
    if(username!=null) {
      user(username).deliver(event);
    } else if(tablename!=null) {
      tell(table(tablename),event);
    } else {
      for(Iterator i=users.values().iterator();i.hasNext();) {
	((User)i.next()).deliver(event);
      }
    }
  }

  public synchronized void sendMessage(User user,String username,
				       byte[] data) throws Exception {
    user(username).deliver(new Object[] { "BINARY_MESSAGE",data,user.name });
  }

  private User user(String name) throws Exception {
    User u=(User)users.get(name);
    if(u==null) {
      throw new Exception("No such user: "+name);
    }
    return(u);
  }

  private Table findTable(String tablename) {
    for(int i=0;i<tables.size();i++) {
      if(((Table)tables.get(i)).name.equals(tablename)) {
	return((Table)tables.get(i));
      }
    }
    return(null);
  }

  private Table table(String tablename) throws Exception {
    Table t=findTable(tablename);
    if(t==null) {
      throw new Exception("No such table: "+tablename);
    }
    return(t);
  }

  private void leaveTable(User user) {
    Table t=user.table;
    if(t!=null) {
      t.users.remove(user);
      user.table=null;
      tellTable(t,TCPConnection.TABLE_USER_LEFT,user);
      endGameWithoutPlayers(t,user);
    }
  }

  private void setState(User user,int state) {
    if(user.state!=state) {
      tell(user.table,new Object[] { "TABLE_STATE_MESSAGE",
	  new Integer(TCPConnection.TABLE_USER_STATE_CHANGED),
	  new String[] { user.name },new Integer(user.state),
	  new Integer(state) });
      user.state=state;
      endGameWithoutPlayers(user.table,user);
    }
  }

  /** Moves up to count cards from the stack to the table, null if none. */
  private int[] deal(Table t,int count) {
    Vector dealt=new Vector();
    while(count-->0&&!t.stack.isEmpty()) {
      dealt.add(t.stack.remove(0));
    }
    t.cards.addAll(dealt);
    return(dealt.isEmpty()?null:codes(dealt));
  }

  /** Each card as the int v0+3*v1+9*v2+27*v3. */
  private static int[] codes(Vector cards) {
    int[] codes=new int[cards.size()];
    for(int i=0;i<codes.length;i++) {
      for(int j=3;j>=0;j--) {
	codes[i]=codes[i]*3+((Card)cards.get(i)).getValue(j);
      }
    }
    return(codes);
  }

  private void tellCards(Table t,int type,User user,int[] cards,
			 int[] newcards) {
    tell(t,new Object[] { "CARDS_CHANGED",new Integer(type),user.name,
			  cards,newcards });
  }

  /** Tells the table that the user joined or left it, or started or ended the game. */
  private void tellTable(Table t,int type,User user) {
    tell(t,new Object[] { "TABLE_STATE_MESSAGE",new Integer(type),user.name });
  }

  private void tell(Table t,Object[] event) {
    for(int i=0;i<t.users.size();i++) {
      ((User)t.users.get(i)).deliver(event);
    }
  }

  /** Writes a value as TCPConnection reads it. */
  static void put(ByteArrayOutputStream out,Object o) {
    byte[] b;
    if(o instanceof Integer) {
      b=new byte[4];
      ByteArrayUtil.setBytesAsInt(b,0,((Integer)o).intValue());
    } else if(o instanceof Boolean) {
      b=new byte[] { (byte)(((Boolean)o).booleanValue()?1:0) };
    } else if(o instanceof byte[]) {
      b=(byte[])o;
    } else if(o instanceof int[]) {
      int[] v=(int[])o;
      put(out,new Integer(v.length));
      for(int i=0;i<v.length;i++) {
	put(out,new Integer(v[i]));
      }
      return;
    } else if(o instanceof Object[]) {
      Object[] v=(Object[])o;
      put(out,new Integer(v.length));
      for(int i=0;i<v.length;i++) {
	put(out,v[i]);
      }
      return;
    } else {
      String s=(String)o;
      b=new byte[4+(s==null?0:s.length()<<1)];
      TCPConnection.setString(b,0,s);
    }
    out.write(b,0,b.length);
  }

  /** A user connected over TCP: answers its requests, writes its events. */
  class TCPUser extends User implements Runnable {
    private Socket socket;
    private OutputStream out;

    TCPUser(Socket socket) throws IOException {
      this.socket=socket;
      out=socket.getOutputStream();
    }

    public void run() {
      try {
	DataInputStream in=new DataInputStream(socket.getInputStream());
	byte[] header=new byte[12];
	while(true) {
	  in.readFully(header);
	  byte[] data=new byte[ByteArrayUtil.getBytesAsInt(header,8)];
	  in.readFully(data);
	  answer(ByteArrayUtil.getBytesAsInt(header,4),data);
	}
      } catch(IOException ioe) {
	// the client is gone
      } finally {
	logoff(this);
      }
    }

    /** Returns the index-th string of the request, starting at 4. */
    private String arg(byte[] data,int index) {
      int pos=4;
      for(int i=0;i<index;i++) {
	int length=ByteArrayUtil.getBytesAsInt(data,pos);
	pos+=4+(length<0?0:length<<1);
      }
      return(TCPConnection.getString(data,pos));
    }

    private void answer(int serial,byte[] data) throws IOException {
      int method=ByteArrayUtil.getBytesAsInt(data,0)&TCPConnection.METHOD_MASK;
      ByteArrayOutputStream reply=new ByteArrayOutputStream();
      put(reply,new Integer(method|TCPConnection.METHOD_FLAG_RESPONSE_OK));
      try {
	switch(method) {
	case TCPConnection.METHOD_LOGON:
	  logon(this,arg(data,1));
	  break;
	case TCPConnection.METHOD_LISTTABLES:
	  Object[] list=listTables(this);
	  put(reply,new Integer(list.length/3));
	  for(int i=0;i<list.length;i++) {
	    put(reply,list[i]);
	  }
	  break;
	case TCPConnection.METHOD_USERSATTABLE:
	  put(reply,getUsersAtTable(this,arg(data,0)));
	  break;
	case TCPConnection.METHOD_CREATETABLE:
	  createTable(this,arg(data,0));
	  break;
	case TCPConnection.METHOD_JOINTABLE:
	  joinTable(this,arg(data,0));
	  break;
	case TCPConnection.METHOD_GETCURRENTTABLE:
	  put(reply,getCurrentTable(this));
	  break;
	case TCPConnection.METHOD_ISGAMERUNNING:
	  put(reply,isGameRunning(this));
	  break;
	case TCPConnection.METHOD_WAITFORGAME:
	  waitForGame(this);
	  break;
	case TCPConnection.METHOD_STARTGAME:
	  startGame(this);
	  break;
	case TCPConnection.METHOD_LEAVEGAME:
	  leaveGame(this);
	  break;
	case TCPConnection.METHOD_GETCARDSONTABLE:
	  put(reply,getCardsOnTable(this));
	  break;
	case TCPConnection.METHOD_REMOVESET:
	  int[] cards=new int[(data.length-4)>>2];
	  for(int i=0;i<cards.length;i++) {
	    cards[i]=ByteArrayUtil.getBytesAsInt(data,(i+1)<<2);
	  }
	  put(reply,removeSet(this,cards));
	  break;
	case TCPConnection.METHOD_ADDCARDS:
	  put(reply,addCards(this));
	  break;
	case TCPConnection.METHOD_SENDCHATMESSAGE:
	  sendChatMessage(this,arg(data,0),arg(data,1),arg(data,2));
	  break;
	case TCPConnection.METHOD_SENDMESSAGE:
	  String to=arg(data,0);
	  int pos=8+(to==null?0:to.length()<<1);
	  byte[] message=new byte[data.length-pos];
	  System.arraycopy(data,pos,message,0,message.length);
	  sendMessage(this,to,message);
	  // sendMessage awaits no answer
	  return;
	default:
	  throw new Exception("Unknown method 0x"+Integer.toHexString(method));
	}
      } catch(Exception e) {
	reply.reset();
	put(reply,new Integer(method|TCPConnection.METHOD_FLAG_RESPONSE_FAILED));
	put(reply,String.valueOf(e.getMessage()));
	put(reply,null);
      }
      send(serial,reply.toByteArray());
    }

    protected void deliver(Object[] event) {
      ByteArrayOutputStream push=new ByteArrayOutputStream();
      if("CHAT_MESSAGE".equals(event[0])) {
	put(push,new Integer(TCPConnection.METHOD_RECEIVECHATMESSAGE));
	put(push,event[1]);
	put(push,event[2]);
      } else if("BINARY_MESSAGE".equals(event[0])) {
	put(push,new Integer(TCPConnection.METHOD_SENDMESSAGE));
	put(push,event[2]);
	put(push,event[1]);
      } else if("CARDS_CHANGED".equals(event[0])) {
	put(push,new Integer(TCPConnection.METHOD_CARDSCHANGED));
	put(push,event[1]);
	put(push,event[2]);
	put(push,event[3]==null?new int[0]:event[3]);
	put(push,event[4]==null?new int[0]:event[4]);
      } else if(((Integer)event[1]).intValue()==TCPConnection.TABLE_USER_STATE_CHANGED) {
	put(push,new Integer(TCPConnection.METHOD_USERSTATECHANGED));
	put(push,event[1]);
	put(push,event[3]);
	put(push,event[4]);
	put(push,event[2]);
      } else {
	int type=((Integer)event[1]).intValue();
	put(push,new Integer(type<TCPConnection.TABLE_USER_STATE_CHANGED?
			     TCPConnection.METHOD_USERSTATECHANGED:
			     TCPConnection.METHOD_TABLESTATECHANGED));
	put(push,event[1]);
	put(push,event[2]);
      }
      try {
	send(0,push.toByteArray());
      } catch(IOException ioe) {
	// the reading thread finds the client gone
      }
    }

    private void send(int serial,byte[] data) throws IOException {
      // header and data in one write, so that no delayed ACK holds the data
      byte[] frame=new byte[12+data.length];
      ByteArrayUtil.setBytesAsInt(frame,0,0xfeaffeaf);
      ByteArrayUtil.setBytesAsInt(frame,4,serial);
      ByteArrayUtil.setBytesAsInt(frame,8,data.length);
      System.arraycopy(data,0,frame,12,data.length);
      synchronized(out) {
	out.write(frame);
      }
    }
  }
}
