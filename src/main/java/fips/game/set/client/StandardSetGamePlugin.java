package fips.game.set.client;

import fips.game.set.common.Card;
import fips.game.set.common.CardGroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * GameModePlugin that plays the common set game. Each set gives some points,
 * each time an invalid set is selected a penalty point count is summed up.
 * delays are penalized with penalty points.
 */
public class StandardSetGamePlugin implements ActionListener, CardClickListener, GameModePlugin {
	/**
	 * actual displayable plugin component.
	 */
	private JPanel gamecomponent;
	
	/**
	 * the SetGameCanvas "playground".
	 */
	private SetGameCanvas setgamecanvas;
	
	/**
	 * formatter used for scores.
	 */
	private DecimalFormat scoreformatter = new DecimalFormat("0.00");
	
	/**
	 * Random number generator to pick up cards from random positions in the card stack.
	 */
	private Random random;
	
	/**
	 * Cardstack. The cards already used on the screen are moved to the beginning
	 * of this array so we can easily pick some card from the remaining cards
	 * and check if there are any more cards left.
	 */
	private Card[] cards;
	
	/**
	 * number of cards already displayed on the canvas, or already
	 * removed from the stack.
	 */
	private int showedcards;
	
	/**
	 * time when game started.
	 */
	private long gamestarttime;
	
	/**
	 * time the game took to finish, set to a negative value when the game has not been finished yet.
	 */
	private long gametime;
	
	/**
	 * score gained for the current finished or running game, penalty points are negative.
	 */
	private double gamescore;
	
	/**
	 * number of cards to display at game startup.
	 */
	private int startcardcount = 12;
	
	/**
	 * number of cards to add on user request.
	 */
	private int addcardcount = 3;
	
	/**
	 * true to allow adding the cards even if there is
	 * still a valid set displayed. This makes it harder to select
	 * correct sets and may surprise users, so would typically not be enabled.
	 */
	private boolean cardaddallowedwithsets = false;
	
	/**
	 * Limit of cards to display automatically.
	 */
	private int autocardlimit = 12;
	
	/**
	 * true to show the last card plainly on the game grid, false to
	 * show it turned so the final game card is not too easy to recognize.
	 */
	private boolean lastcardshow = true;
	
	/**
	 * score gained when a valid set has been selected on the game grid.
	 */
	private double setbonus = 200;
	
	/**
	 * penalty points issued if the user tries to add cards with valid sets left.
	 */
	private double setignorepenalty = -500;
	
	/**
	 * Penalty points issued if the user selected three cards that are no set.
	 */
	private double nonsetselectpenalty = -500;
	
	/**
	 * score that is summed up per millisecond the game takes, this should
	 * be a negative value.
	 */
	private double timepenaltyfactor = -0.01;
	
	/**
	 * create game. Don't access the set game canvas here, and only
	 * use ResourceBundle resources for the GUI strings as we can't tell when
	 * init() is being called.
	 */
	public StandardSetGamePlugin() {
	}
	
	/**
	 * @see GameModePlugin#init(Hashtable) for terms of use.
	 */
	public void init(Hashtable parameters) {
		
		// build plugin component
		gamecomponent = new JPanel();
		// The parameters are read before resetGame() below, so the first deal uses the configured
		// startcardcount.
		gamecomponent.setLayout(new BorderLayout());
		setgamecanvas = new SetGameCanvas(5,3);
		gamecomponent.add(setgamecanvas,BorderLayout.CENTER);
		
		JPanel buttonpanel = new JPanel();
		buttonpanel.setLayout(new FlowLayout());
		buttonpanel.add(SetGame.createButton(ResourceBundleUtil.getResourceString("AddCards"),"addcards_game_command",true,this));
		buttonpanel.add(SetGame.createButton(ResourceBundleUtil.getResourceString("Reset"),"reset_game_command",true,this));
		gamecomponent.add(buttonpanel,BorderLayout.SOUTH);
	
		random = new Random();
		// don't generate sorted cards to easily show everything to the player
		// just giving him a stack of shuffled cards he has to sort.
		cards = Card.getAllCards(4, 3);
	
		// listen to card clicks.
		setgamecanvas.addCardClickListener(this);
	
		// reconfigure game parameters.
		startcardcount = SetGame.getIntegerParameter(parameters, "StandardSetGame.StartCardCount", 12);
		addcardcount = SetGame.getIntegerParameter(parameters, "StandardSetGame.CardAddCount", 3);
		cardaddallowedwithsets = SetGame.getBooleanParameter(parameters, "StandardSetGame.CardAddAllowedWithSets", false);
		autocardlimit = SetGame.getIntegerParameter(parameters, "StandardSetGame.AutoCardAddLimit", 12);
		lastcardshow = SetGame.getBooleanParameter(parameters, "StandardSetGame.LastCardShow", true);
		setbonus = SetGame.getDoubleParameter(parameters, "StandardSetGame.SetBonus", 200);
		setignorepenalty = SetGame.getDoubleParameter(parameters, "StandardSetGame.SetIgnorePenalty", -500);
		nonsetselectpenalty = SetGame.getDoubleParameter(parameters, "StandardSetGame.NonSetSelectPenalty", -500);
		timepenaltyfactor = SetGame.getDoubleParameter(parameters, "StandardSetGame.TimePenaltyFactor", -0.01);
		
		resetGame();
	}

	/**
	 * @see GameModePlugin#getComponent() for terms of use.
	 */
	public JComponent getComponent() {
		return(gamecomponent);
	}

	/**
	 * @see GameModePlugin#getGameOptions() for terms of use.
	 */
	public JMenu getGameOptions() {
		return(null);
	}
	
	/**
	 * @see GameModePlugin#destroy() for terms of use.
	 */
	public void destroy() {

	}
	
	/**
	 * Reset game. 
	 */
	public void resetGame() {
		setgamecanvas.removeAllCards();
		// Clearing the count makes the whole stack drawable again; the order left by the previous
		// game is simply drawn from at random.
		showedcards = 0;
		addCards(startcardcount);
		gamescore = 0;
		gamestarttime = System.currentTimeMillis();
		// A negative value means the game is running; getGameTime then reports the elapsed time
		// instead.
		gametime = -1;
	}
	
	/**
	 * Show more cards.
	 */
	public void addCards() {
		// prevent new cards when game has actually finished.
		if(gametime > 0) return;

		// just add cards, if there is no set left.
		if((new CardGroup(setgamecanvas.getCards())).hasSet()) {
			// The penalty is charged whenever a set is still visible, including when
			// cardaddallowedwithsets lets the cards be dealt anyway.
			gamescore += setignorepenalty;
			if(! cardaddallowedwithsets) {
				// don't add cards if there are still sets on the screen.
				return;
			}
		}
		else {
			// the game is finished when no sets are left and the card stack is empty.
			if(showedcards == cards.length) {
				// A positive gametime marks the game as finished for isGameOver and for the early
				// return above. With the default factor, 197005 ms adds -1970.05 points.
				gametime = System.currentTimeMillis() - gamestarttime;
				gamescore += gametime * timepenaltyfactor;
				return;
			}
		}
		
		// otherwise add cards to the grid.
		addCards(addcardcount);
	}
	
	/**
	 * @return the actual time the game took to finish, 3 minutes 17 seconds and 5 milliseconds are returned
	 * as 197005. This value changes as long as the game is not finished.
	 */
	public long getGameTime() {
		return(gametime > 0 ? gametime : (System.currentTimeMillis() - gamestarttime));
	}
	
	/**
	 * @return true if the game has been finished by successfully solving the puzzle.
	 */
	public boolean isGameOver() {
		return(gametime > 0);
	}
		
	/**
	 * @return the score value. The higher the value, the better the result.
	 */
	public double getScore() {
		return(gamescore);
	}

	/**
	 * inform user if a set has been found.
	 */
	public void cardClicked(SetGameCanvas canvas,int x,int y) {
		// states 0 and 2 are unselected (plain and turned), 1 and 3 their selected variants.
		int state = canvas.getCardState(x,y);
		// Selected states are the odd ones, so subtracting one deselects both plain and turned
		// cards.
		if(state != SetGameCanvas.CARD_STATE_NORMAL && state != SetGameCanvas.CARD_STATE_HIDDEN) {
			// deselect.
			canvas.setCardState(x,y,state-1);
		}
		else {
			// select from a non selected card.
			canvas.setCardState(x,y,state+1);

			// scan for marked cards.
			int[] coords = new int[6];
			int ccount = 0;
			ArrayList selcardlist = new ArrayList();
			// The parameters x and y are reused as scan indices, so they no longer hold the
			// clicked position after this loop.
			for(y = 0; y < canvas.getGridHeight(); y++) {
				for(x = 0; x < canvas.getGridWidth(); x++) {
					state = canvas.getCardState(x,y);
					if(canvas.getCard(x,y) != null && 
						(state == SetGameCanvas.CARD_STATE_SHADOW || state == SetGameCanvas.CARD_STATE_HIDDENSHADOW)
						) {
						// This holds at most three x/y pairs. The third selection is always
						// resolved below by removing or deselecting all three cards, so a fourth
						// card never stays selected and six slots suffice.
						coords[ccount++] = x;
						coords[ccount++] = y;
						selcardlist.add(canvas.getCard(x,y));
					}
				}
			}
			
			// test if selected three!
			if(ccount == 6) {
				CardGroup cg = new CardGroup((Card)selcardlist.get(0),(Card)selcardlist.get(1),(Card)selcardlist.get(2));
				if(cg.isSet()) {
					gamescore += setbonus;
					// yes, remove valid cards from screen.
					for(int i = 0; i < ccount; i += 2) {
						canvas.setCard(coords[i],coords[i+1],null,SetGameCanvas.CARD_STATE_NORMAL);
					}
					
					// autoaddcards() if we have less than autocardlimit cards displayed.
					int autocards = autocardlimit - canvas.getCardCount();
					if(autocards > 0) addCards(autocards);
				}
				else {
					gamescore += nonsetselectpenalty;
					// notify user we haven't found a valid set.
					for(int i = 0; i < ccount; i += 2) {
						// Subtracting one turns each selected state back into its unselected
						// variant, so a turned card stays turned.
						canvas.setCardState(coords[i],coords[i+1],canvas.getCardState(coords[i],coords[i+1])-1);
					}
				}
			}
		}		
	}

	/**
	 * add a number of cards taken from the stack to the grid.
	 */
	private void addCards(int count) {
		while(showedcards != cards.length && count > 0) {
			// pick random card in the not already shown cards at the end of the stack.
			int cardpos = random.nextInt(cards.length - showedcards) + showedcards;
			Card card = cards[cardpos];

			// suppress system array copy if unnecessary.
			if(cardpos != showedcards) {
				// This moves the picked card to index showedcards by shifting the unshown cards
				// before it one slot right, so cards[0..showedcards) always holds the cards
				// already dealt. For example, with showedcards 2 and cardpos 5, entries 2..4 move
				// to 3..5 and the picked card lands at 2.
				System.arraycopy(cards, showedcards, cards, showedcards + 1, cardpos - showedcards);
				cards[showedcards] = card;
			}
			
			// search for a free grid location to show the card.
			int[] freepos = setgamecanvas.getFreePosition(true);
			if(freepos == null) {
				// insert new column at the right border.
				freepos = new int[] { setgamecanvas.getGridWidth(),0 };
				setgamecanvas.setCardLayout(setgamecanvas.getGridWidth()+1,setgamecanvas.getGridHeight());
			}
			
			// special handling if it is the last card, show turned if configured.
			if(showedcards + 1 == cards.length && ! lastcardshow) {
				setgamecanvas.setCard(freepos[0],freepos[1],card,SetGameCanvas.CARD_STATE_HIDDEN);
			}
			else {
				setgamecanvas.setCard(freepos[0],freepos[1],card,SetGameCanvas.CARD_STATE_NORMAL);
			}

			showedcards++;
			count--;
		}
	}

	/**
	 * @see GameModePlugin#destroyGame() for terms of use.
	 */
	public void destroyGame() {
		setgamecanvas.removeCardClickListener(this);
	}

	/**
	 * Add cards if user pressed addcards_game_command.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if("addcards_game_command".equals(command)) {
			addCards();
			// A press after the game has ended still reaches here, because addCards returns early,
			// and shows the same result again without changing the score.
			if(isGameOver()) {
				// notify the user we finished the game by presenting a stat.
				String statresults = "Finished game in " + getGameTime() + 
					"ms, score " + scoreformatter.format(getScore());
				
				System.out.println(statresults);
		
				JOptionPane.showMessageDialog(gamecomponent,statresults);
			}
		}
		else if("reset_game_command".equals(command)) {
			resetGame();
		}
		else {
			// Only the commands of the two buttons created in init are expected.
			throw(new InternalError("Unexpected command " + command));
		}
	}
}
