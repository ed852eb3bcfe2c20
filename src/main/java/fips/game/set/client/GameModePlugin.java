package fips.game.set.client;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * A game mode that SetGame shows in its main window.
 */
public interface GameModePlugin {
	/**
	 * Initializes the game mode; called each time the mode is chosen.
	 * @param parameters the game parameters
	 */
	public void init(Hashtable parameters);

	/**
	 * Returns the component that shows the game.
	 * @return the game component
	 */
	public JComponent getComponent();

	/**
	 * Returns a menu with options of this game mode.
	 * @return the menu or null if there are no options
	 */
	public JMenu getGameOptions();

	/**
	 * Called when the game mode is left.
	 */
	public void destroy();
}
