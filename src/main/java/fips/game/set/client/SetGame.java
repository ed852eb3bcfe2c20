package fips.game.set.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.AccessControlException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * <p>Title: Java SET</p>
 * <p>Description: A Java client for playing the game of Set</p>
 */
public class SetGame implements ActionListener,WindowListener{
	/** game mode constant for standard game mode */
	public static final String GAME_MODE_STANDARD="ClassicSet";
	/** game mode constant for verify-set-game mode */
	public static final String GAME_MODE_VERIFYSET="VerifySet";
	/** game mode constant for network-set-game mode */
	public static final String GAME_MODE_NETWORK="NetworkSet";

	/** the top level frame */
	private JFrame frame;

	/** the menu bar */
	private JMenuBar menubar;

	/** the current game mode */
	private String gamemode;

	/** a hash table containing game parameters */
	private Hashtable gameparameters;

	/** the current plugin */
	private GameModePlugin plugin;

	/** a map containing available plugins with game mode as key */
	private Hashtable plugins;

	/** a logger to use */
	private Logger logger;
	

	/**
	 * Starts the game.
	 * @param args optional command line parameters. Options are -gamemode = to set standard, verifyset or network mode
	 */
	public static void main(String[] args){
		// Command line options are collected into one table that is passed to the constructor;
		// keys are "GameMode" and the option name without its leading dash.
		Hashtable gameparameters=new Hashtable();
		for(int argcnt=0;argcnt<args.length;argcnt++){
			if("-gamemode".equals(args[argcnt])){
				// The mode name is the next argument; if the option is last, the program exits
				// with status 1.
				argcnt++;
				if(argcnt==args.length)
					exitProgramOnError("Missing game mode, use -help");
				if("standard".equals(args[argcnt])){
					gameparameters.put("GameMode", SetGame.GAME_MODE_STANDARD);
				}else if("verifyset".equals(args[argcnt])){
					gameparameters.put("GameMode", SetGame.GAME_MODE_VERIFYSET);
				}else if("network".equals(args[argcnt])){
					gameparameters.put("GameMode", SetGame.GAME_MODE_NETWORK);
				}else{
					exitProgramOnError("Unknown gamemmode \""+args[argcnt]+"\", use -help");
				}
			}else if(argcnt+1==args.length&&("-StandardSetGame.LastCardShow".equals(args[argcnt])||"-NetworkSetGame.DefaultAddress".equals(args[argcnt]))){
				// Only reached when a value option is the last argument; it must be tested before
				// the two branches below, which read args[argcnt+1].
				exitProgramOnError("Missing value for "+args[argcnt]+", use -help");
			}else if("-StandardSetGame.LastCardShow".equals(args[argcnt])){
				// Stored as a Boolean so that getBooleanParameter can cast it; Boolean(String)
				// gives true only for "true" in any case, so any other text means false.
				gameparameters.put(args[argcnt].substring(1), new Boolean(args[argcnt+1]));
				argcnt++;
			}else if("-NetworkSetGame.DefaultAddress".equals(args[argcnt])){
				// Stored as a String, to be read with getStringParameter.
				gameparameters.put(args[argcnt].substring(1), args[argcnt+1]);
				argcnt++;
			}else{
				System.err.println("Unknown argument "+args[argcnt]);
				System.exit(1);
			}
		}
		// init the resource bundle
		try{
			// Must run before the constructor, which reads resource strings for the frame title
			// and the menu labels.
			ResourceBundleUtil.initResources(SetGame.class.getName());
		}catch(MissingResourceException mre){
			// terminate if resources could not be initialized
			System.err.println("No setgame properties available");
			System.exit(1);
		}
		// create instance of SetGame
		new SetGame(gameparameters);
	}

	/**
	 * Prints a message to the standard error stream and exits the program.
	 * @param message
	 */
	private static void exitProgramOnError(String message){
		System.err.println(message);
		System.exit(1);
	}

	/**
	 * Creates the menu bar and assigns the GameModePlugin instances to their names in plugins 
	 * A menu bar item is created for each entry in plugins 
	 * @param gameparameters the game parameters, including the initial game mode
	 */
	public SetGame(Hashtable gameparameters){
		// The caller's table is kept, not copied, so setParameter changes it and every plugin
		// receives this same table in init.
		this.gameparameters=gameparameters;
		// init the logger
		logger=Logger.getLogger("fips.game.set");
		// Replaces any inherited or earlier handlers with one console handler, so each record is
		// printed exactly once.
		try{
			// disable parent handlers, as they set up a console handler by default
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.INFO);
			// remove all handler to be sure that there are no handlers
			Handler[] h=logger.getHandlers();
			for(int i=0;i<h.length;i++){
				logger.removeHandler(h[i]);
			}
			Handler loghandler=new ConsoleHandler();
			loghandler.setFormatter(new SimpleFormatter());
			loghandler.setLevel(Level.ALL);
			logger.addHandler(loghandler);
		}catch(AccessControlException ace){
			// it is possible that the game is started sandboxed (e.g. os webstart)
			logger.log(Level.SEVERE,"Failed to init toplevel logger (perhaps application is running in sandbox environment).", ace);
		}
		frame=new JFrame("JSetGame "+ResourceBundleUtil.getResourceString("SetGameVersion"));
		// Hiding instead of disposing leaves the shutdown to windowClosing, which destroys the
		// plugin and then exits.
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.addWindowListener(this);
		// add menu to the frame
		menubar=new JMenuBar();
		frame.setJMenuBar(menubar);
		JMenu menu=new JMenu(ResourceBundleUtil.getResourceString("MenuGame"));
		menubar.add(menu);
		// add registered game modes
		plugins=new Hashtable();
		// Each plugin key must be the GAME_MODE constant that actionPerformed passes to initGame
		// for the matching menu command.
		plugins.put(GAME_MODE_STANDARD,new StandardSetGamePlugin());
		menu.add(createMenuItem(ResourceBundleUtil.getResourceString("MenuGameModeStd"),"menu_game_standardmode",true));
		plugins.put(GAME_MODE_VERIFYSET,new VerifySetGamePlugin()); 
		menu.add(createMenuItem(ResourceBundleUtil.getResourceString("MenuGameModeVerifySet"),"menu_game_verifysetmode",true)); 
		plugins.put(GAME_MODE_NETWORK,new NetworkSetGamePlugin()); 
		menu.add(createMenuItem(ResourceBundleUtil.getResourceString("MenuGameModeNetwork"),"menu_game_networkmode",true)); 
		// add quit button
		menu.addSeparator();
		menu.add(createMenuItem(ResourceBundleUtil.getResourceString("Quit"),"exit",true));
		// add components related to the current plugin
		initGame(getStringParameter(gameparameters,"GameMode",GAME_MODE_STANDARD));
		frame.setVisible(true);
	}

	/**
	 * Initializes the game using the specified game mode. If newmode equals the current game mode, simply
	 * return, otherwise destroy the current plugin and initialize the new plugin 
	 * @param newmode the new game mode
	 */
	public void initGame(String newmode){
		// gamemode is null until the first call, so the first call always initializes; choosing
		// the current mode again from the menu does not restart it.
		if(newmode.equals(gamemode))
			return;
		if(plugin!=null){
			// The old plugin is destroyed before the new one is initialized.
			plugin.destroy();
			plugin=null;
		}
		gamemode=newmode;
		// newmode must be one of the keys registered in the constructor, or plugin becomes null
		// here.
		plugin=(GameModePlugin)plugins.get(newmode);
		plugin.init(gameparameters);
		// set content of the frame		
		frame.setContentPane(plugin.getComponent());
		// Repacks because each plugin supplies a component of a different size.
		frame.pack();
	}

	/**
	 * Bind a parameter to a key in the parameter field
	 * @param key game parameter
	 * @param o the value to bind to the key
	 */
	public void setParameter(String key,Object o){
		gameparameters.put(key, o);
	}


	/**
	 * Returns a parameter object or the default value if no value is bound to the key
	 * @param key the  game parameter to return
	 * @param defaultval the default value to return if there is no object bound to key
	 * @return a parameter object for the specified key or the default value if there is no binding
	 */
	public Object getParameter(String key,Object defaultval){
		Object o=gameparameters.get(key);
		// A Hashtable cannot hold null values, so null here always means no binding.
		return (o==null)?defaultval:o;
	}

	/**
	 * Returns a string parameter object or the default value if no value is bound to the key
	 * @param params the Hashtable containing the parameters
	 * @param key the game parameter to return
	 * @param defaultval the default value to return if there is no object bound to key
	 * @return a parameter object for the specified key or the default value if there is no binding
	 */
	public static String getStringParameter(Hashtable params,String key,String defaultval){
		Object o=(params==null)?null:params.get(key);
		// The stored value must already be a String; a value of another type makes the cast throw.
		// A null table gives the default.
		return (o!=null)?(String)o:defaultval;
	}

	/**
	 * Returns a integer parameter object or the default value if no value is bound to the key
	 * @param params the Hashtable containing the parameters
	 * @param key the game parameter to return
	 * @param defaultval the default value to return if there is no object bound to key
	 * @return a parameter object for the specified key or the default value if there is no binding
	 */
	public static int getIntegerParameter(Hashtable params,String key,int defaultval){
		Object o=(params==null)?null:params.get(key);
		// The value must be stored as an Integer; a String such as "3" is not parsed and makes the
		// cast throw.
		return (o!=null)?((Integer)o).intValue():defaultval;
	}

	/**
	 * Returns a boolean parameter object or the default value if no value is bound to the key
	 * @param params the Hashtable containing the parameters
	 * @param key the game parameter to return
	 * @param defaultval the default value to return if there is no object bound to key
	 * @return a parameter object for the specified key or the default value if there is no binding
	 */
	public static boolean getBooleanParameter(Hashtable params,String key,boolean defaultval){
		Object o=(params==null)?null:params.get(key);
		return (o!=null)?((Boolean)o).booleanValue():defaultval;
	}

	/**
	 * Returns a double parameter object or the default value if no value is bound to the key
	 * @param params the Hashtable containing the parameters
	 * @param key the game parameter to return
	 * @param defaultval the default value to return if there is no object bound to key
	 * @return a parameter object for the specified key or the default value if there is no binding
	 */
	public static double getDoubleParameter(Hashtable params,String key,double defaultval){
		Object o=(params==null)?null:params.get(key);
		return (o!=null)?((Double)o).doubleValue():defaultval;
	}

	private void exit(){
		System.out.println("It was nice knowing you");
		// Status 0 for a normal quit; error paths in main exit with 1.
		System.exit(0);
	}

	/**
	 * Reacts on the following events: "exit" = call exit, "menu_game_standardmode" = standard game mode,
	 * "menu_game_networkmode" = network game mode, "menu_game_verifysetmode" = verify-set game mode
	 */
	public void actionPerformed(ActionEvent ae){
		String command = ae.getActionCommand();
		// exit() never returns, so no return statement is needed here.
		if("exit".equals(command))
			exit();
		if("menu_game_standardmode".equals(command)){
			initGame(GAME_MODE_STANDARD);
			return;
		}
		if("menu_game_networkmode".equals(command)){
			initGame(GAME_MODE_NETWORK);
			return;
		}
		if("menu_game_verifysetmode".equals(command)){
			initGame(GAME_MODE_VERIFYSET);
			return;
		}
		// unknown command
		logger.severe("Unknown command " + command);
	}


	public void windowActivated(WindowEvent we){
	}

	public void windowClosing(WindowEvent we){
		// plugin is never null here, because the constructor ran initGame before showing the
		// frame.
		plugin.destroy();
		exit();
	}

	public void windowClosed(WindowEvent we){
	}

	public void windowDeactivated(WindowEvent we){
	}

	public void windowDeiconified(WindowEvent we){
	}

	public void windowIconified(WindowEvent we){
	}

	public void windowOpened(WindowEvent we){
	}

	/**
	 * Shared helper; the caller chooses the listener, unlike createMenuItem, which always reports
	 * to this SetGame.
	 */
	public static JButton createButton(String name,String command,boolean enabled,ActionListener listener){
		JButton button=new JButton(name);
		button.setActionCommand(command);
		button.setEnabled(enabled);
		button.addActionListener(listener);
		return button;
	}

	private JMenuItem createMenuItem(String name,String command,boolean enabled){
		JMenuItem item=new JMenuItem(name);
		item.setActionCommand(command);
		item.setEnabled(enabled);
		item.addActionListener(this);
		return item;
	}



}
