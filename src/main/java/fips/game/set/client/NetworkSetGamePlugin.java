package fips.game.set.client;

import fips.game.set.common.Card;
import fips.game.set.setserver.common.CardChangeListener;
import fips.game.set.setserver.common.ChatMessageListener;
import fips.game.set.setserver.common.Connection;
import fips.game.set.setserver.common.ConnectionException;
import fips.game.set.setserver.common.MDLoader;
import fips.game.set.setserver.common.TableInfo;
import fips.game.set.setserver.common.TableStatusListener;
import fips.game.set.setserver.soap.SOAPConnection;
import fips.game.set.setserver.tcp.TCPConnection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.ConnectException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

public class NetworkSetGamePlugin implements ActionListener, AdjustmentListener, CardClickListener, GameModePlugin, KeyListener, MouseListener, ChatMessageListener, TableStatusListener, CardChangeListener
{
	private JSplitPane gamecomponent;
	private SetGameCanvas setgamecanvas;
	private int selectedcardcount;

	private JTextArea chatlog;
	private JScrollPane chatscroll;
	// the maximum of the chat log's scroll bar at its last adjustment
	private int chatscrollmax;
	private int chatloglines;
	private int chatlogmaxlines;
	private JComboBox chatnames;
	private JTextField chatinput;

	private String defaultaddress;

	private String username;
	private Connection connection;
	// 0 = not interested, 1 = interested (waiting for game), 2 = playing
	private int myuserstate;
	private boolean gamerunning;
	private String tablename;
	private String[] tableusers;

	private ResourceBundle resources;

	private Logger logger = Logger.getLogger(NetworkSetGamePlugin.class.getName());

	public void init(Hashtable parameters)
	{
		resources = ResourceBundle.getBundle(getClass().getName(), Locale.getDefault());
		defaultaddress = SetGame.getStringParameter(parameters, "NetworkSetGame.DefaultAddress", "");
		setgamecanvas = new SetGameCanvas(5, 3);
		setgamecanvas.addCardClickListener(this);
		setgamecanvas.addKeyListener(this);
		setgamecanvas.setFocusable(true);
		setgamecanvas.setRequestFocusEnabled(true);
		selectedcardcount = 0;

		chatlog = new JTextArea();
		chatlog.setEditable(false);
		chatlogmaxlines = SetGame.getIntegerParameter(parameters, "NetworkSetGame.ChatLogLength", 100);
		chatlog.setRows(5);
		chatscroll = new JScrollPane(chatlog, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		chatscroll.getVerticalScrollBar().addAdjustmentListener(this);
		addChatMessage(resources.getString("ChatWindowInitText"));
		chatinput = new JTextField();
		chatinput.addActionListener(this);
		chatnames = new JComboBox();

		JPanel chatpanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		chatpanel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		chatpanel.add(chatscroll, gbc);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		chatpanel.add(new JLabel(resources.getString("ChatSendToLabel") + ":"), gbc);
		gbc.gridx++;
		chatpanel.add(chatnames, gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		chatpanel.add(chatinput, gbc);

		gamecomponent = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, setgamecanvas, chatpanel);

		gamecomponent.addMouseListener(this);
		setgamecanvas.addMouseListener(this);
		chatpanel.addMouseListener(this);
		chatlog.addMouseListener(this);
	}

	public JComponent getComponent()
	{
		return gamecomponent;
	}

	public JMenu getGameOptions()
	{
		return null;
	}

	public void destroy()
	{
		disconnect();
	}

	private void reset()
	{
		setgamecanvas.removeAllCards();
		if (connection == null)
			return;
		try
		{
			joinTable(null);
			connection.leaveGame();
		}
		catch (ConnectionException ce)
		{
			ce.printStackTrace();
		}
	}

	private void connect()
	{
		disconnect();
		JPanel panel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		panel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		panel.add(new JLabel(resources.getString("ConnectPopupMessage")), gbc);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel("Address:"), gbc);
		gbc.gridy++;
		panel.add(new JLabel("Username:"), gbc);
		gbc.gridy++;
		panel.add(new JLabel("Password:"), gbc);
		gbc.gridy = 1;
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JTextField urltextfield = new JTextField(20);
		urltextfield.setText(defaultaddress);
		urltextfield.setToolTipText(resources.getString("ConnectPopupAddressToolTip"));
		panel.add(urltextfield, gbc);
		JTextField nametextfield = new JTextField();
		nametextfield.setText(System.getProperty("user.name", "your-username"));
		gbc.gridy++;
		panel.add(nametextfield, gbc);
		gbc.gridy++;
		gbc.weighty = 1.0;
		JPasswordField passwdtextfield = new JPasswordField();
		panel.add(passwdtextfield, gbc);
		while (true)
		{
			int stat = JOptionPane.showConfirmDialog(gamecomponent, panel, resources.getString("ConnectPopupTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (stat != JOptionPane.OK_OPTION)
				break;
			String urlstr = urltextfield.getText().trim();
			int i = urlstr.indexOf("://");
			if (i < 0)
			{
				logger.fine("Protocol missing");
				continue;
			}
			String protocolstr = urlstr.substring(0, i);
			int n = urlstr.indexOf(':', i + 3);
			String host = null;
			int port = -1;
			if (n < 0)
			{
				n = urlstr.indexOf('/', i + 3);
				if (n < 0)
					n = urlstr.length();
				host = urlstr.substring(i + 3, n);
				i = n;
			}
			else
			{
				host = urlstr.substring(i + 3, n);
				i = n + 1;
				n = urlstr.indexOf('/', i);
				if (n < 0)
					n = urlstr.length();
				try
				{
					port = Integer.parseInt(urlstr.substring(i, n));
					i = n;
				}
				catch (NumberFormatException nfe)
				{
					continue;
				}
			}
			String path = null;
			if (i < urlstr.length())
				path = urlstr.substring(i);
			username = nametextfield.getText().trim();
			if ("soap".equals(protocolstr))
			{
				try
				{
					connection = new SOAPConnection("http://" + host + ":" + port + (path == null ? "" : path));
				}
				catch (IllegalArgumentException iae)
				{
					continue;
				}
			}
			else if ("tcp".equals(protocolstr))
			{
				if (port < 0)
					port = 1666;
				try
				{
					connection = new TCPConnection(host, port);
				}
				catch (ConnectionException ce)
				{
					logger.log(Level.SEVERE, "Connection to " + host + ":" + port + " failed", ce);
					if (ce.getCause() instanceof ConnectException)
					{
						ConnectException nce = (ConnectException) ce.getCause();
						if (nce.getMessage().indexOf("Connection refused") >= 0)
						{
							JOptionPane.showMessageDialog(gamecomponent, resources.getString("ConnectErrorConnectionRefused"), resources.getString("ConnectErrorTitle"), JOptionPane.ERROR_MESSAGE);
							continue;
						}
					}
					JOptionPane.showMessageDialog(gamecomponent, resources.getString("ConnectErrorUnknown") + ": " + ce.getMessage(), resources.getString("ConnectErrorTitle"), JOptionPane.ERROR_MESSAGE);
					continue;
				}
			}
			else
			{
				logger.info("Invalid protocol " + protocolstr);
				continue;
			}
			try
			{
				connection.logon(username, new String(passwdtextfield.getPassword()));
				joinTable(null);
				connection.addChatMessageListener(this);
				connection.addTableStatusListener(this);
				connection.addCardChangeListener(this);
				connection.addMessageListener(new MDLoader(connection));
				gamerunning = connection.isGameRunning();
				addChatMessage("Login successful");
			}
			catch (ConnectionException ce)
			{
				if (ce.getMessage().indexOf("Username already in use") != -1)
				{
					JOptionPane.showMessageDialog(gamecomponent, resources.getString("ConnectErrorUsernameInUse"), resources.getString("ConnectErrorTitle"), JOptionPane.ERROR_MESSAGE);
				}
				else if (ce.getMessage().indexOf("Error opening socket: Connection refused") != -1)
				{
					JOptionPane.showMessageDialog(gamecomponent, resources.getString("ConnectErrorConnectionRefused"), resources.getString("ConnectErrorTitle"), JOptionPane.ERROR_MESSAGE);
				}
				else
					ce.printStackTrace();
				disconnect();
				continue;
			}
			break;
		}
		reset();
	}

	private void joinTable(String name) throws ConnectionException
	{
		connection.joinTable(name);
		tablename = name == null ? connection.getCurrentTable() : name;
		myuserstate = 0;
		updateTableUsers();
		gamerunning = connection.isGameRunning();
		if (gamerunning)
		{
			Card[] cards = connection.getCardsOnTable();
			setgamecanvas.removeAllCards();
			addCards(cards);
		}
	}

	private void errorDisconnect(ConnectionException ce)
	{
		addChatMessage("Lost connection: " + ce.getMessage());
		disconnect();
	}

	private void disconnect()
	{
		setgamecanvas.removeAllCards();
		if (connection != null)
		{
			chatnames.removeAllItems();
			connection.removeChatMessageListener(this);
			try
			{
				connection.close();
			}
			catch (ConnectionException ce)
			{
				ce.printStackTrace();
			}
			finally
			{
				connection = null;
			}
		}
	}

	private JMenuItem createMenuItem(String text, String cmd, boolean enabled)
	{
		JMenuItem mi = new JMenuItem(resources.getString(text));
		mi.setActionCommand(cmd);
		mi.addActionListener(this);
		mi.setEnabled(enabled);
		return mi;
	}

	private void updateTableUsers() throws ConnectionException
	{
		String[] users = connection.getUsersAtTable(tablename);
		chatnames.removeAllItems();
		chatnames.addItem("all tables");
		chatnames.addItem("current table (" + tablename + ")");
		if (users == null)
			tableusers = null;
		else
		{
			tableusers = new String[users.length];
			for (int ucnt = 0; ucnt < tableusers.length; ucnt++)
			{
				tableusers[ucnt] = users[ucnt].substring(users[ucnt].indexOf(' ') + 1);
				chatnames.addItem(tableusers[ucnt]);
			}
		}
	}

	private void addChatMessage(String message)
	{
		if ((message == null) || (message.length() == 0))
			return;
		int pos = 0;
		int lines = 0;
		while ((pos < message.length()) && ((pos = message.indexOf('\n', pos)) >= 0))
		{
			pos++;
			lines++;
		}
		if (message.charAt(message.length() - 1) != '\n')
			lines++;
		else
			message = message.substring(0, message.length() - 1);

		int removelines = chatloglines + lines - chatlogmaxlines;
		if (removelines > 0)
		{
			try
			{
				chatlog.replaceRange("", 0, chatlog.getLineStartOffset(removelines));
				chatloglines -= removelines;
			}
			catch (BadLocationException ble)
			{
				ble.printStackTrace();
			}
		}
		if (chatloglines == 0)
			chatlog.append(message);
		else
			chatlog.append("\n" + message);
		chatloglines += lines;
		if (chatlog.getLineCount() != chatloglines)
			logger.severe("Line missmatch " + chatloglines + " vs " + chatlog.getLineCount());
	}

	private void addCards(Card[] cards)
	{
		synchronized(setgamecanvas)
		{
			for (int cpos = 0; cpos < cards.length; cpos++)
			{
				int fpos[] = setgamecanvas.getFreePosition(true);
				if (fpos == null)
				{
					setgamecanvas.setCardLayout(setgamecanvas.getGridWidth() + 1, setgamecanvas.getGridHeight());
					fpos = setgamecanvas.getFreePosition(true);
				}
				// cards with a negative value are shown face down
				setgamecanvas.setCard(fpos[0], fpos[1], cards[cpos], cards[cpos].getValue(0) >= 0 ? SetGameCanvas.CARD_STATE_NORMAL : SetGameCanvas.CARD_STATE_HIDDEN);
			}
		}
	}

	private void removeCardsBlinking(Card[] cards)
	{
		synchronized(setgamecanvas)
		{
			for(int ccnt = 0; ccnt < cards.length; ccnt++)
			{
				int[] pos = setgamecanvas.getCardPosition(0, 0, cards[ccnt]);
				if(pos != null)
				{
					// a selected card that another player's set takes is no longer selected
					if((setgamecanvas.getCardState(pos[0], pos[1]) & 1) == 1)
						selectedcardcount--;
					setgamecanvas.setCardState(pos[0], pos[1], setgamecanvas.getCardState(pos[0], pos[1]) | 1);
				}
			}
			try
			{
				Thread.sleep(800);
			}
			catch(InterruptedException ie){}
			removeCards(cards);
		}
	}

	private void removeCards(Card[] cards)
	{
		synchronized(setgamecanvas)
		{
			for(int ccnt = 0; ccnt < cards.length; ccnt++)
			{
				int[] pos = setgamecanvas.getCardPosition(0, 0, cards[ccnt]);
				if(pos != null)
					setgamecanvas.setCard(pos[0], pos[1], null, SetGameCanvas.CARD_STATE_NORMAL);
			}
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		String command = ae.getActionCommand();
		if (ae.getSource() == chatinput)
		{
			String message = chatinput.getText();
			if (connection == null)
				chatinput.setText("");
			else if (message.trim().length() != 0)
			{
				String sendtable = null;
				String senduser = null;
				int i = chatnames.getSelectedIndex();
				if (i == 1)
				{
					//Current table
					sendtable = tablename;
				}
				else if (i > 1)
				{
					//Single user
					sendtable = tablename;
					senduser = tableusers[i - 2];
				}
				try
				{
					connection.sendChatMessage(sendtable, senduser, message);
					chatinput.setText("");
				}
				catch (ConnectionException ce)
				{
					ce.printStackTrace();
					errorDisconnect(ce);
				}
			}
		}
		else if ("menu_connect".equals(command))
			connect();
		else
		{
			try
			{
				if ("menu_createtable".equals(command))
				{
					String str = (String) JOptionPane.showInputDialog(gamecomponent, resources.getString("CreateTablePopupMessage") + ":", resources.getString("CreateTablePopupTitle"), JOptionPane.QUESTION_MESSAGE, null, null, null);
					if (str != null)
						connection.createTable(str.trim());
				}
				else if ("menu_jointable".equals(command))
				{
					TableInfo[] tables = connection.listTables();
					String[] tablelist = new String[tables.length];
					for (int i = 0; i < tables.length; i++)
						tablelist[i] = tables[i].tablename + " (" + tables[i].tableusers + " users" + (tables[i].gamerunning ? ", game running)" : ")");
					String str = (String) JOptionPane.showInputDialog(gamecomponent, resources.getString("JoinTablePopupMessage") + ":", resources.getString("JoinTablePopupTitle"), JOptionPane.QUESTION_MESSAGE, null, tablelist, null);
					if (str != null)
					{
						int pos = 0;
						for (; pos < tables.length && !str.equals(tablelist[pos]); pos++);
						joinTable(tables[pos].tablename);
					}
				}
				else if ("menu_waitforgame".equals(command))
					connection.waitForGame();
				else if ("menu_startgame".equals(command))
					connection.startGame();
				else if ("menu_leavegame".equals(command))
					connection.leaveGame();
				else if ("menu_addcards".equals(command))
					connection.addCards();
				else
					throw new InternalError("Unknown action command " + command);
				return;
			}
			catch (ConnectionException ce)
			{
				ce.printStackTrace();
				errorDisconnect(ce);
			}
		}
	}

	public void cardClicked(SetGameCanvas sgc, int x, int y)
	{
		if (myuserstate != 2)
			return;
		Card[] cards = null;
		synchronized(setgamecanvas)
		{
			if(setgamecanvas.getCard(x, y) == null)
				return;

			logger.fine("Card clicked, state " + setgamecanvas.getCardState(x, y));
			// state bit 1 marks a selected card
			if ((setgamecanvas.getCardState(x, y) & 1) == 1)
			{
				setgamecanvas.setCardState(x, y, sgc.getCardState(x, y) & ~1);
				selectedcardcount--;
			}
			else
			{
				selectedcardcount++;
				if (selectedcardcount != 3)
					sgc.setCardState(x, y, sgc.getCardState(x, y) ^ 1);
				else
				{
					cards = new Card[3];
					int cc = 0;
					for (int lx = 0; lx < sgc.getGridWidth(); lx++)
					{
						for (int ly = 0; ly < sgc.getGridHeight(); ly++)
						{
							if ((sgc.getCardState(lx, ly) & 1) == 1)
							{
								cards[cc++] = setgamecanvas.getCard(lx, ly);
								sgc.setCardState(lx, ly, sgc.getCardState(lx, ly) & ~1);
							}
						}
					}
					if (cc != 2)
						throw new InternalError();
					cards[cc] = setgamecanvas.getCard(x, y);
					selectedcardcount = 0;
				}
			}
		}
		try
		{
			if(cards != null && connection.removeSet(cards))
				removeCards(cards);
		}
		catch(ConnectionException ce)
		{
			logger.log(Level.SEVERE, "Failed to remove set", ce);
			errorDisconnect(ce);
		}
	}

	public void mouseClicked(MouseEvent me)
	{
	}

	public void mousePressed(MouseEvent me)
	{
		setgamecanvas.requestFocus();
		if((me.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
		{
			JPopupMenu menu = new JPopupMenu();
			if (connection != null)
			{
				menu.add(createMenuItem("MenuItemCreateTable", "menu_createtable", true));
				menu.add(createMenuItem("MenuItemJoinTable", "menu_jointable", true));
				menu.add(createMenuItem("MenuItemWaitForGame", "menu_waitforgame", true));
				menu.add(createMenuItem("MenuItemStartGame", "menu_startgame", !gamerunning && myuserstate == 1));
				menu.add(createMenuItem("MenuItemLeaveGame", "menu_leavegame", true));
				JMenuItem mi = createMenuItem("MenuItemAddCards", "menu_addcards", gamerunning && myuserstate == 2);
				mi.setMnemonic(KeyEvent.VK_A);
				menu.add(mi);
				menu.addSeparator();
			}
			menu.add(createMenuItem("MenuItemConnect", "menu_connect", true));
			menu.pack();
			menu.show(me.getComponent(), me.getX(), me.getY());
		}
	}

	public void mouseReleased(MouseEvent me)
	{
	}

	public void mouseEntered(MouseEvent me)
	{
	}

	public void mouseExited(MouseEvent me)
	{
	}

	public void userJoinedTable(String username)
	{
		addChatMessage(username + " joined table");
		if (tableusers == null)
			tableusers = new String[0];
		int ipos = 0;
		for (; ipos < tableusers.length && !tableusers[ipos].equals(username); ipos++) ;
		if (ipos == tableusers.length)
		{
			//New user
			chatnames.addItem(username);
			String[] s = new String[tableusers.length + 1];
			System.arraycopy(tableusers, 0, s, 0, tableusers.length);
			s[tableusers.length] = username;
			tableusers = s;
		}
	}

	public void userLeftTable(String username)
	{
		addChatMessage(username + " left table");
		chatnames.removeItem(username);
		if (tableusers != null)
		{
			int ipos = 0;
			for (; ipos < tableusers.length && !tableusers[ipos].equals(username); ipos++) ;
			if (ipos < tableusers.length)
			{
				String[] s = new String[tableusers.length - 1];
				System.arraycopy(tableusers, 0, s, 0, ipos);
				System.arraycopy(tableusers, ipos + 1, s, ipos, tableusers.length - ipos - 1);
				tableusers = s;
			}
		}
	}

	public void userStateChanged(String[] usernames, int fromstate, int tostate)
	{
		for(int i = 0; i < usernames.length; i++)
		{
			if(this.username.equals(usernames[i]))
			{
				myuserstate = tostate;
				break;
			}
		}
		StringBuffer sbuf = new StringBuffer();
		for(int i = 0; i < usernames.length; i++)
		{
			if(i > 0)
				sbuf.append(", ");
			sbuf.append(usernames[i]);
		}
		switch(tostate)
		{
			case 0:
				if(fromstate == 2)
					sbuf.append(" gave up");
				else if(fromstate == 1)
					sbuf.append(" likes watching better than playing");
				addChatMessage(sbuf.toString());
				break;
			case 1:
				if (fromstate == 0)
					sbuf.append(" wants to play");
				else
					sbuf.append(" gave up");
				addChatMessage(sbuf.toString());
				break;
			case 2:	sbuf.append(" started game");
				if(myuserstate == 1)
					myuserstate = 2;
				addChatMessage(sbuf.toString());
				break;
			default: throw new InternalError("Illegal new userstate " + tostate);
		}
	}

	public void tableStatusGameStarted(String player)
	{
		gamerunning = true;
		addChatMessage("Game started by " + player);
	}

	public void tableStatusGameEnded(String player)
	{
		gamerunning = false;
		addChatMessage("Game ended, waiting for players...");
		if(myuserstate == 2)
			myuserstate = 1;
	}

	public void receiveChatMessage(String fromuser, String message)
	{
		if (fromuser == null)
			addChatMessage(message);
		else
			addChatMessage(fromuser + "> " + message);
	}

	public void cardChangeNewGame(Card[] cards, String user)
	{
		selectedcardcount = 0;
		setgamecanvas.removeAllCards();
		addCards(cards);
	}

	public void cardChangeAddCards(Card[] cards, String user)
	{
		if(cards != null)
		{
			addCards(cards);
			addChatMessage(user + " added cards");
		}
		else
			addChatMessage(user + " finished the game");
	}

	public void cardChangeAddCardsFailed(String user)
	{
		addChatMessage(user + " failed to see set before adding cards");
	}

	public void cardChangeSetRemoved(Card[] cards, String user, Card[] newcards)
	{
		addChatMessage(user + " found a set");
		if(username.equals(user))
			removeCards(cards);
		else
			removeCardsBlinking(cards);
		if(newcards != null)
			addCards(newcards);
	}

	public void cardChangeSetRemoveFailed(Card[] cards, String user)
	{
		addChatMessage(user + " tried to select nonset");
	}

	public void adjustmentValueChanged(AdjustmentEvent ae)
	{
		JScrollBar bar = chatscroll.getVerticalScrollBar();
		// follow new lines only when the end of the log was shown, else keep the user's position
		if (bar.getMaximum() != chatscrollmax && bar.getValue() + bar.getVisibleAmount() == chatscrollmax)
			bar.setValue(bar.getMaximum());
		chatscrollmax = bar.getMaximum();
	}

	public void keyTyped(KeyEvent ke)
	{
	}

	public void keyReleased(KeyEvent ke)
	{
	}

	public void keyPressed(KeyEvent ke)
	{
		char c = ke.getKeyChar();
		if((c == 'A' || c == 'a') && gamerunning && myuserstate == 2)
		{
			try
			{
				connection.addCards();
			}
			catch (ConnectionException ce)
			{
				ce.printStackTrace();
				errorDisconnect(ce);
			}
		}
	}
}
