package fips.game.set.client;

import fips.game.set.common.Card;
import fips.game.set.common.CardGroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Gameplay where the user can verify if a group of three
 * random cards forms a Set or not, this client is thought to
 * gather timing information of the human cognition process while
 * cards are processed.
 */
public class VerifySetGamePlugin implements ActionListener, MouseListener, GameModePlugin {
	/**
	 * Number of rounds to do if the game was reseted.
	 */
	private int gamerounds = 100;

	/**
	 * The probability of changing one component of a set card to create
	 * a negative nonset puzzle.
	 */
	private double componentmodifyprobability = 0.159;
	
	/**
	 * actual displayable plugin component.
	 */
	private JPanel gamecomponent;
	
	/**
	 * the SetGameCanvas "playground".
	 */
	private SetGameCanvas setgamecanvas;
	
	/**
	 * Random number generator to pick up cards from random positions in the card stack.
	 */
	private Random random;
	
	/**
	 * Cardstack the displayed cards are picked from.
	 */
	private Card[] cards;
	
	/**
	 * number already played rounds.
	 */
	private int roundcount;
	
	/**
	 * time when cards were displayed.
	 */
	private long carddisplaytime;
	
	/**
	 * time set for each round.
	 */
	private long[] roundtimes;
	
	/**
	 * result wrt. correct classification of the user for each set, the first bit
	 * holds the card set classification, the second bit the user input.
	 * Here class '0' is card group is nonset, class '1' stands for set.
	 */
	private int[] roundresults;
	
	/**
	 * store all groups shown to the user, this array has exactly the same size like roundtimes and
	 * roundresults. It is required to find out the properties the user had problems of classifying.
	 * We are only interested in user misclassifications for this data.
	 */
	private CardGroup[] groups;

	/**
	 * @see GameModePlugin#init(Hashtable) for terms of use.
	 */
	public void init(Hashtable parameters) {
		// This replaces the field initializer: without the parameter the game runs 3 rounds, not
		// 100. It must be read before reset() sizes the round arrays.
		gamerounds = SetGame.getIntegerParameter(parameters,"VerifySetGame.GameRounds",3);
		componentmodifyprobability = SetGame.getDoubleParameter(parameters,"VerifySetGame.ComponentModifyProbability",0.159);
		
		// build plugin component
		gamecomponent = new JPanel();
		gamecomponent.setLayout(new BorderLayout());
		setgamecanvas = new SetGameCanvas(3,1);
		gamecomponent.add(setgamecanvas,BorderLayout.CENTER);
		
		JPanel buttonpanel = new JPanel();
		buttonpanel.setLayout(new FlowLayout());
		buttonpanel.add(SetGame.createButton(ResourceBundleUtil.getResourceString("Set"),"set_confirm_command",true,this));
		buttonpanel.add(SetGame.createButton(ResourceBundleUtil.getResourceString("NonSet"),"nonset_confirm_command",true,this));
		buttonpanel.add(SetGame.createButton(ResourceBundleUtil.getResourceString("Reset"),"reset_game_command",true,this));
		gamecomponent.add(buttonpanel,BorderLayout.SOUTH);
	
		random = new Random();
		cards = Card.getAllCards(4, 3);
	
		// listen to card clicks.
		setgamecanvas.addMouseListener(this);
	
		reset();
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
	 * Reset statistics.
	 */
	public void reset() {
		setgamecanvas.removeAllCards();
		// The arrays are reallocated only when the round count changed. Old entries stay, but only
		// indices below roundcount are ever read. A gamerounds of 0 leaves no slot for the first
		// answer.
		if(roundtimes == null || roundtimes.length != gamerounds) {
			roundtimes = new long[gamerounds];
			roundresults = new int[gamerounds];
			groups = new CardGroup[gamerounds];
		}
		roundcount = 0;
		
		showNextCards();
	}
	
	/**
	 * Handle user confirmation if cards belong to a set. This handling includes
	 * collecting the statistics information and preparing the next round.
	 *
	 * @param decision true if the user classified the three cards as a set.
	 */
	private void doCardVerification(boolean decision) {
		// collect data.
		roundtimes[roundcount] = System.currentTimeMillis() - carddisplaytime;
		
		CardGroup group = new CardGroup(setgamecanvas.getCard(0,0),setgamecanvas.getCard(1,0),setgamecanvas.getCard(2,0));
		// Bit 0 is the true class and bit 1 the user's answer. Code 0 is a correct nonset, 1 a set
		// answered nonset (false negative), 2 a nonset answered set (false positive), and 3 a
		// correct set. These codes index the per-outcome arrays in StandardStatistics and match
		// the labels in toString.
		roundresults[roundcount] = (group.isSet() ? 1 : 0) | (decision ? 2 : 0);
		groups[roundcount] = group;
		roundcount++;

		// if round limit has been used, reinit the statistics and show data to user.
		if(roundcount == roundtimes.length) {
			setgamecanvas.setCard(0,0,null,SetGameCanvas.CARD_STATE_NORMAL);
			setgamecanvas.setCard(1,0,null,SetGameCanvas.CARD_STATE_NORMAL);
			setgamecanvas.setCard(2,0,null,SetGameCanvas.CARD_STATE_NORMAL);
			// The statistics are shown before reset() because reset() clears roundcount, which
			// showStatistics reads.
			showStatistics();
			reset();
		}
		else {
			// we are still inside the rounds, so show new stuff.
			showNextCards();
		}
	}

	/**
	 * display a JOptionPane with statistics data, also issue both English and tab separated
	 * information on System.out.
	 */
	private void showStatistics() {
		JOptionPane.showMessageDialog(gamecomponent,new JTextArea(toString()));
		System.out.println(toString());
		System.out.println("\n\n");
		System.out.println(toTabDBString());
	}
	
	/**
	 * @return string of game statistic data that can be put into a tab separated
	 * database. The string is built up as follows without the line breaks:
	 * sumrounds sumtime avgtime nonsets-count nsc-sumtime nsc-avgtime nsc-stdev fn-count fn-sumtime fn-avgtime fn-stdev fp-count fp-sumtime fp-avgtime fp-stdev sets-count s-sumtime s-avgtime s-stdev
	 * scd0 scd1 scd2 scd3 nscd0 nscd1 nscd2 nscd3
	 */
	public String toTabDBString() {
		StringBuffer sbuf = new StringBuffer();
		StandardStatistics stdstat = new StandardStatistics();
		sbuf.append(stdstat.sumrounds).append('\t').append(stdstat.sumtime).append('\t').append(stdstat.avgtime).append('\t');
		// Outcomes 0 to 3 give nonsets, false negatives, false positives and sets in that order.
		// Every field, including the last, is followed by a tab.
		for(int outcome = 0; outcome < 4; outcome++) {
			sbuf.append(stdstat.rounds[outcome]).append('\t').append(stdstat.sumtimes[outcome]).append('\t').
			append(stdstat.avgtimes[outcome]).append('\t').append(stdstat.stddevtimes[outcome]).append('\t');
		}
		for(int i = 0; i < 4; i++) {
			sbuf.append(stdstat.setclassificationerrordigits[i]).append('\t');
		}
		for(int i = 0; i < 4; i++) {
			sbuf.append(stdstat.nsclassificationerrordigits[i]).append('\t');
		}
		return(sbuf.toString());
	}

	/**
	 * @return statistics string representation.
	 */
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("VerifySetGame: ");
		if(roundcount == 0) {
			sbuf.append("not started");
		}
		else {
			// This is equal only just before reset() in doCardVerification, so "final" appears
			// only in the end-of-game report.
			if(roundcount == roundtimes.length) {
				sbuf.append("final ");
			}
			sbuf.append("results after ").append(roundcount).append(" rounds\n");

			StandardStatistics stdstat = new StandardStatistics();
			sbuf.append("Played ").append(stdstat.sumrounds).append(" rounds in ").append(stdstat.sumtime).append("ms (").append(stdstat.avgtime).append(" ms average)\n");
			for(int outcome = 0; outcome < 4; outcome++) {
				switch(outcome) {
				case 0:
					sbuf.append("Identified nonsets "); break;
				case 1:
					sbuf.append("Falsenegatives     "); break;
				case 2:
					sbuf.append("Falsepositives     "); break;
				case 3:
					sbuf.append("Identified sets    "); break;
				}
				sbuf.append(stdstat.rounds[outcome]);
				if(stdstat.rounds[outcome] > 0) {
					sbuf.append(" time ").append(stdstat.sumtimes[outcome]).append("ms (average ").append(stdstat.avgtimes[outcome]).append("ms, stdev ").append(stdstat.stddevtimes[outcome]).append("ms)\n");
				}
				else {
					sbuf.append('\n');
				}
			}
			
			sbuf.append("Properties that promoted misclassification (color-number-fill-shape):\n  Misclassified digits when classified as set: ");
			for(int i = 0; i < 4; i++) {
				if(i > 0) sbuf.append('-');
				sbuf.append(stdstat.setclassificationerrordigits[i]);
			}
			sbuf.append("\n  Digits differing between cards when classified as nonset: ");
			for(int i = 0; i < 4; i++) {
				if(i > 0) sbuf.append('-');
				sbuf.append(stdstat.nsclassificationerrordigits[i]);
			}
		}
		return(sbuf.toString());
	}

	/**
	 * show two random cards plus either the card completing them to a set or
	 * a nonset card with some values shifted.
	 */
	private void showNextCards() {
		// pick two different cards
		int cpos1 = random.nextInt(cards.length);
		// The offset from cpos1 runs from 1 to length-1 modulo length, so cpos2 never equals
		// cpos1. For example, with length 9, cpos1 8 and a draw of 0, cpos2 is 0.
		int cpos2 = (cpos1 + 1 + random.nextInt(cards.length - 1)) % cards.length;
		int[] cvals1 = cards[cpos1].getValues();
		int[] cvals2 = cards[cpos2].getValues();
		int[] cvals3 = new int[cvals1.length];
		
		// Iterate this procedure on duplicate cards, required to handle rare conditions
		// where the shifted card equals one of the two randomly chosen cards.
		Card ncard;
		// A shifted card can coincide with one of the two shown cards, so the shifts are redrawn
		// from the unshifted set values until the third card differs from both.
		do {
			// compute set cards, then shift some values to create nonsets.
			for(int i = 0; i < cvals1.length; i++) {
				// This is the value that completes a set in this property: a + b + c ≡ 0 (mod 3),
				// i.e. c ≡ 2b - a. The +3 keeps the operand non-negative for values 0 to 2. For
				// example, a=2 and b=0 give (0-2+3)%3 = 1, so all three differ.
				cvals3[i] = ((cvals2[i] << 1) - cvals1[i] + 3) % 3;
				if(random.nextDouble() < componentmodifyprobability) {
					// Adding 1 or 2 always changes the value, and any changed property breaks the
					// set, so a group is a set only if no property was shifted. With the four
					// properties the statistics count, the default 0.159 gives 0.841^4 ≈ 0.50, so
					// about half the rounds are sets.
					cvals3[i] = (cvals3[i] + 1 + random.nextInt(2)) % 3;
				}
			}
			ncard = new Card(cvals3);
		} while(ncard.equals(cards[cpos1]) || ncard.equals(cards[cpos2]));
		
		// setup canvas and record round start time.
		setgamecanvas.setCard(0,0,cards[cpos1],SetGameCanvas.CARD_STATE_NORMAL);
		setgamecanvas.setCard(1,0,cards[cpos2],SetGameCanvas.CARD_STATE_NORMAL);
		setgamecanvas.setCard(2,0,ncard,SetGameCanvas.CARD_STATE_NORMAL);
		carddisplaytime = System.currentTimeMillis();
	}
	
	/**
	 * Compute some standard statistic data based on the common values required
	 * to research the behaviour of users playing this game.
	 */
	class StandardStatistics {
		/**
		 * number of rounds analyzed in sumrounds, high values yield better estimates of
		 * the normal behaviour. Low values reflect the behaviour of new users that was
		 * not perfectly trained on the set card handling.
		 */
		int sumrounds;
		
		/**
		 * time elapsed in sumrounds rounds the user had to find and confirm a set. Values
		 * are higher if the user decided slower or has low trust in his classification 
		 * decisions, or if it is a fresh player that does not have a well trained cognitive 
		 * scanning process for set cards.
		 */
		long sumtime;
		
		/**
		 * average time for each round, gives an overview how long each user needs in average to
		 * process the cards. This value can be used to detect learning effects if plotted against
		 * the time.
		 */
		double avgtime;
		
		/**
		 * number of played rounds for each group.
		 */
		int[] rounds;
		
		/**
		 * Sum of all round times for each group.
		 */
		long[] sumtimes;
		
		/**
		 * Average time we need for classifying cards, reflects not only the time used for
		 * cognitive processing but also user fitness and distractions.
		 */
		double[] avgtimes;
		
		/**
		 * Deviation from average times, reflects the trust in the cognitive processing process
		 * and common error sources. For very small numbers on certain groups this value is not
		 * properly estimated, it is NaN for groups without any analyzed round.
		 */
		double[] stddevtimes;
		
		/**
		 * property digits of cards that were misclassified as set.
		 */
		int setclassificationerrordigits[];
		
		/**
		 * property digits of cards that were differing among the cards while classified as nonset.
		 */
		int nsclassificationerrordigits[];
		
		/**
		 * create all statistic data required by the user sided display.
		 */
		public StandardStatistics() {
			// compute simple statistics first.
			sumrounds = roundcount;
			rounds = new int[4];
			sumtime = 0;
			sumtimes = new long [4];
			setclassificationerrordigits = new int[4];
			nsclassificationerrordigits = new int[4];
			for(int i = 0; i < roundcount; i++) {
				int rresult = roundresults[i];
				rounds[rresult]++;
				sumtime += roundtimes[i];
				sumtimes[rresult] += roundtimes[i];
				
				// collect classification errors.
				if(rresult != 0 && rresult != 3) {
					for(int digit = 0; digit < 4; digit++) {
						// This applies only to false positives. It counts the properties where 2a
						// - b - c is not a multiple of 3, i.e. the properties that break the set
						// rule.
						if(rresult == 2 && (((groups[i].getCard(0).getValue(digit) << 1) - 
							groups[i].getCard(1).getValue(digit) - 
							groups[i].getCard(2).getValue(digit) + 3) % 3) != 0) {
							setclassificationerrordigits[digit]++;
						}
						// This applies only to false negatives. In a set, a property either
						// matches on all cards or differs on all of them, so comparing the first
						// two cards finds the properties that differ.
						if(rresult == 1 && groups[i].getCard(0).getValue(digit) != groups[i].getCard(1).getValue(digit)) {
							nsclassificationerrordigits[digit]++;
						}
					}
				}
			}
			// The average is NaN rather than a division by zero when no round has been answered.
			avgtime = roundcount == 0 ? Double.NaN : ((double)sumtime / roundcount);

			avgtimes = new double[4];
			stddevtimes = new double[4];
			for(int i = 0; i < 4; i++) {
				if(rounds[i] == 0) {
					avgtimes[i] = Double.NaN; 
				}
				else {
					avgtimes[i] = (double)sumtimes[i] / rounds[i];
				}
				stddevtimes[i] = 0.0;
			}
			
			// compute variances.
			for(int i = 0; i < roundcount; i++) {
				double d = avgtimes[roundresults[i]] - roundtimes[i];
				// Outcomes without rounds never appear here, so their NaN average is never added.
				stddevtimes[roundresults[i]] += d * d;
			}

			// convert variances to standard deviations.
			for(int i = 0; i < 4; i++) {
				if(rounds[i] == 0) {
					stddevtimes[i] = Double.NaN;
				}
				else {
					// This divides by the round count, not the count minus one, so a single round
					// gives 0.
					stddevtimes[i] = Math.sqrt(stddevtimes[i] / rounds[i]);
				}
			}
		}
	}

	/**
	 * Evaluate the set, nonset and reset buttons.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if("set_confirm_command".equals(command)) {
			doCardVerification(true);
		}
		else if("nonset_confirm_command".equals(command)) {
			doCardVerification(false);
		}
		else if("reset_game_command".equals(command)) {
			// Partial results are shown only when at least one round has been answered.
			if(roundcount != 0) {
				showStatistics();
			}	
			reset();
		}
		else {
			throw(new InternalError("Unexpected command " + command));
		}
	}

	/**
	 * @see MouseListener#mousePressed(MouseEvent) for terms of use.
	 */
	public void mousePressed(MouseEvent me) {
	}
	
	/**
	 * @see MouseListener#mouseReleased(MouseEvent) for terms of use.
	 */
	public void mouseReleased(MouseEvent me) {
	}
	
	/**
	 * Mappings from mouse buttons to accept or discard Set cards to
	 * be efficient. Using the left mouse button if the three displayed
	 * cards build a Set or the right mouse button for nonsets.
	 */
	public void mouseClicked(MouseEvent me) {
		// The left button answers set and the right button nonset; other buttons are ignored. A
		// click anywhere on the canvas counts.
		if((me.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
			doCardVerification(true);
		}
		else if((me.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
			doCardVerification(false);
		}
	}

	/**
	 * @see MouseListener#mouseEntered(MouseEvent) for terms of use.
	 */
	public void mouseEntered(MouseEvent me) {
	}

	/**
	 * @see MouseListener#mouseExited(MouseEvent) for terms of use.
	 */
	public void mouseExited(MouseEvent me) {
	}
}
