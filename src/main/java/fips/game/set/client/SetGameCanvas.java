package fips.game.set.client;

import fips.game.set.common.Card;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A component that shows the current card layout and informs
 * listeners about occuring events (e.g. mouse click on a card)
 */
public class SetGameCanvas extends JComponent implements MouseListener
{
	/**
	 * normal card image
	 */
	public static final int CARD_STATE_NORMAL=0;

	/**
	 * shadowed card image
	 */
	public static final int CARD_STATE_SHADOW=1;

	/**
	 * hidden card image
	 */
	public static final int CARD_STATE_HIDDEN=2;

	/**
	 * hidden shadowed card image
	 */
	public static final int CARD_STATE_HIDDENSHADOW=3;

	/**
	 * the current layout of the cards, each field contains a valid card object
	 * or null
	 */
	private Card[] cards;

	/**
	 * Cells are stored row by row, so cell (x,y) is at index x+y*gridwidth in every per-cell
	 * array.
	 */
	private int gridwidth;
	private int gridheight;

	/**
	 * Each state is one of the CARD_STATE constants and also indexes cardbackgrounds.
	 */
	private int[] cardstates;
	/**
	 * Render cache: cardimages holds the image last drawn for a cell, oldcards holds the toString
	 * of its card and oldcardstates its state; paint rebuilds an image only when these differ.
	 */
	private BufferedImage[] cardimages;
	private String[] oldcards;
	private int[] oldcardstates; 


	// the size of a card
	private int cardwidth;
	private int cardheight;

	/** the border around the cards */
	private int cardspacing;

	/** the colors to use for painting the card symbols */
	private Color[] cardcolors;

	/** the background colors of the cards */
	private Color[] cardbackgrounds;

	/** a list of card click listener objects */
	private ArrayList cardclicklisteners;

	/**
	 * Construct a canvas with a card layout with width colums and height rows
	 * @param width	the capacity of a row (horz. orientation)
	 * @param height the capacity of a coloumn(vert. orientation)
	 */
	public SetGameCanvas(int width,int height)
	{
		// Fixed pixel sizes. A 4x3 grid has a preferred size of 4*120+20 = 500 by 3*170+20 = 530.
		cardwidth=100;
		cardheight=150;
		cardspacing=20;
		gridwidth=width;
		gridheight=height;
		// All per-cell arrays are parallel and hold width*height entries.
		cards=new Card[width*height];
		cardstates=new int[cards.length];
		cardimages=new BufferedImage[cards.length];
		oldcards=new String[cards.length];
		oldcardstates=new int[cards.length];
		cardclicklisteners=new ArrayList();
		addMouseListener(this);
		initCards();
	}

	/**
	 * Adds a card to the layout and displays it.
	 * @param x	a value from 0 to gridwidth-1
	 * @param y a value from 0 to gridheight-1
	 * @param card the card to display
	 * @param state the state of the card
	 */
	public void setCard(int x,int y,Card card,int state)
	{
		// x is not checked against gridwidth, so x == gridwidth addresses (0, y+1). Only this
		// card's rectangle is repainted, e.g. for x=2, y=1 that is 260,190 at a size of 100x150.
		cards[x+y*gridwidth]=card;
		cardstates[x+y*gridwidth]=state;
		repaint(cardspacing+x*(cardwidth+cardspacing),
						cardspacing+y*(cardheight+cardspacing),cardwidth,cardheight);
	}

	/**
	 * Sets the state of a card in the layout and displays the card.
	 * @param x	a value from 0 to gridwidth-1
	 * @param y a value from 0 to gridheight-1
	 * @param state the new state of the card
	 */
	public void setCardState(int x,int y,int state)
	{
		cardstates[x+y*gridwidth]=state;
		repaint(cardspacing+x*(cardwidth+cardspacing),
						cardspacing+y*(cardheight+cardspacing),cardwidth,cardheight);
	}

	/**
	 * Returns the number of cards that are currently displayed in this canvas
	 * @return number of cards
	 */
	public int getCardCount()
	{
		int cardcnt=0;
		for(int i=0;i<cards.length;i++){
			if(cards[i]!=null)
				cardcnt++;
		}
		return cardcnt;
	}

	/**
	 * Returns the card at position (x/y) in the layout
	 * @param x	a value from 0 to gridwidth-1
	 * @param y a value from 0 to gridheight-1
	 * @return the card or null if no card is at this position
	 */
	public Card getCard(int x,int y)
	{
		return cards[x+y*gridwidth];
	}

	/**
	 * Returns the card state
	 * @param x	a value from 0 to gridwidth-1
	 * @param y a value from 0 to gridheight-1
	 * @return the card state
	 */
	public int getCardState(int x,int y)
	{
		return cardstates[x+y*gridwidth];
	}

	/**
	 * Returns all cards that are currently displayed in this canvas
	 * @return an array of all cards
	 */
	public Card[] getCards()
	{
		ArrayList al=new ArrayList();
		for(int i=0;i<cards.length;i++)
			if(cards[i]!=null)
				al.add(cards[i]);
		Card[] ret=new Card[al.size()];
		al.toArray(ret);
		return ret;
	}

	/**
	 * Return the position of the specified card in the layout 
	 * @param card the card to search
	 * @return an array with two elements, containing the x, and the y value of the card in
	 *         that order or null if the card is not in this layout
	 */
	public int[] getCardPosition(int startx,int starty,Card card)
	{
		// Scans column by column. starty is applied in every column, so rows above starty are
		// skipped in later columns too. card must not be null.
		int[] ret=new int[2];
		for(ret[0]=startx;ret[0]<gridwidth;ret[0]++){
			for(ret[1]=starty;ret[1]<gridheight;ret[1]++){
				if(card.equals(cards[ret[0]+ret[1]*gridwidth]))
					return ret;
			}
		}
		return null;
	}

	/**
	 * Returns the position of the first free field in this canvas
	 * @param searchvertfirst true to search column by column, false to search
	 *        row by row
	 * @return an array with the x and y value of the free field or null if there is none
	 */
	public int[] getFreePosition(boolean searchvertfirst)
	{
		// The same array is filled by the loop counters and returned as soon as an empty cell is
		// found.
		int[] ret=new int[2];
		if(searchvertfirst)
		{
			for(ret[0]=0;ret[0]<gridwidth;ret[0]++)
				for(ret[1]=0;ret[1]<gridheight;ret[1]++)
					if(cards[ret[0]+ret[1]*gridwidth]==null)
						return ret;
		}
		else
		{
			for(ret[1]=0;ret[1]<gridheight;ret[1]++)
				for(ret[0]=0;ret[0]<gridwidth;ret[0]++)
					if(cards[ret[0]+ret[1]*gridwidth]==null)
						return ret;
		}
		return null;
	}

	/**
	 * Removes all cards from the layout and repaints the canvas
	 */
	public void removeAllCards()
	{
		// The image cache is kept; paint rebuilds an image when a new card or state differs from
		// the cached one.
		for(int i=0;i<cards.length;i++){
			cards[i]=null;
			cardstates[i]=CARD_STATE_NORMAL;
		}
		repaint();
	}

	/**
	 * Returns the width of the layout (capacity of a row)
	 * @return the width
	 */
	public int getGridWidth()
	{
		return gridwidth;
	}

	/**
	 * Returns the height of the layout (capacity of a coloumn)
	 */
	public int getGridHeight()
	{
		return gridheight;
	}

	/**
	 * Sets a new card layout format. The current layout is converted to the new
	 * format
	 * @param width the capacity of a row (horz. orientation)
	 * @param height the capacity of a coloumn(vert. orientation
	 */
	public void setCardLayout(int width,int height)
	{
		// create the new layout
		int nw=Math.min(width,gridwidth);
		int nh=Math.min(height,gridheight);
		// Only the top-left overlap of the old and new grids is kept. Going from 4x3 to 3x4 keeps
		// 3x3 cells, drops the fourth column and leaves the fourth row empty.
		Card[] ncards=new Card[width*height];
		int[] ncardstates=new int[ncards.length];
		BufferedImage[] ncardimages=new BufferedImage[ncards.length];
		String[] noldcards=new String[ncards.length];
		int[] noldcardstates=new int[ncards.length];
		for(int y=0;y<nh;y++){
			for(int x=0;x<nw;x++){
				// Reads with the old gridwidth, so gridwidth is updated only after copying.
				ncards[x+y*width]=cards[x+y*gridwidth];
				ncardstates[x+y*width]=cardstates[x+y*gridwidth];
				ncardimages[x+y*width]=cardimages[x+y*gridwidth];
				noldcards[x+y*width]=oldcards[x+y*gridwidth];
				noldcardstates[x+y*width]=oldcardstates[x+y*gridwidth];
			}
		}
		// set the new layout
		cards=ncards;
		cardstates=ncardstates;
		cardimages=ncardimages;
		oldcards=noldcards;
		oldcardstates=noldcardstates;
		gridwidth=width;
		gridheight=height;
		// repaint
		repaint();
	}

	/**
	 * Returns the preferred size of this component. 
	 * @return Dimension the preferred size
	 */
	public Dimension getPreferredSize(){
		// Every cell takes its card size plus one spacing, and one more spacing closes the right
		// and bottom edges.
		return new Dimension(gridwidth*(cardwidth+cardspacing)+cardspacing,
							gridheight*(cardheight+cardspacing)+cardspacing);
	}
	
	/**
	 * Overridden method for painting. Called by Swing. The current set of cards is displayed
	 * @param graphics the graphics context
	 */
	public void paint(Graphics graphics)
	{
		// clear area
		Rectangle clip=graphics.getClipBounds();
		graphics.setColor(Color.white);
		// Clears only the dirty region; cells in it are then redrawn from the cache.
		graphics.fillRect(clip.x,clip.y,clip.width,clip.height);
		// calculate subgrid
		int xstart=(clip.x-cardspacing)/(cardwidth+cardspacing);
		int ystart=(clip.y-cardspacing)/(cardheight+cardspacing);
		if(xstart<0)
			xstart=0;
		if(ystart<0)
			ystart=0;
		// With clip.x=0 and width=500, (0+500+99)/120 = 4; the end index is clamped to the grid.
		int xend=(clip.x+clip.width+cardwidth-1)/(cardwidth+cardspacing);
		int yend=(clip.y+clip.height+cardheight-1)/(cardheight+cardspacing);
		if(xend>gridwidth)
			xend=gridwidth;
		if(yend>gridheight)
			yend=gridheight;
		graphics.setColor(Color.black);
		for(int gridy=ystart;gridy<yend;gridy++)
			for(int gridx=xstart;gridx<xend;gridx++)
			{
				int cardpos=gridy*gridwidth+gridx;
				if(cards[cardpos]!=null)
				{
					// update image if changed
					if(!cards[cardpos].equals(oldcards[cardpos])||
							cardstates[cardpos]!=oldcardstates[cardpos])
					{
						BufferedImage cardimage=new BufferedImage(cardwidth,cardheight,
															BufferedImage.TYPE_INT_RGB);
						createCard(cardimage,cards[cardpos],cardstates[cardpos]);
						oldcards[cardpos]=cards[cardpos].toString();
						cardimages[cardpos]=cardimage;
						oldcardstates[cardpos]=cardstates[cardpos];
					}
					// draw image
					graphics.drawImage(
							cardimages[cardpos],
							cardspacing+gridx*(cardwidth+cardspacing),
							cardspacing+gridy*(cardheight+cardspacing),null);
				}
			}
	}

	/**
	 * Registers a card click listener
	 * @param l
	 */
	public void addCardClickListener(CardClickListener l){
		cardclicklisteners.add(l);
	}

	/**
	 * Unregisters a card click listener
	 * @param l
	 */
	public void removeCardClickListener(CardClickListener l){
		cardclicklisteners.remove(l);
	}

	public void mousePressed(MouseEvent me){
	}
	public void mouseReleased(MouseEvent me){
	}
	public void mouseClicked(MouseEvent me){
		// Clicks in the spacing before a card are ignored, e.g. x=130 gives 130%120 = 10 < 20.
		// Clicks to the right of or below the grid can yield gx or gy outside the grid when the
		// component is larger than its preferred size.
		if((me.getX()%(cardwidth+cardspacing))<cardspacing
				||(me.getY()%(cardheight+cardspacing))<cardspacing)
			return;
		int gx=me.getX()/(cardwidth+cardspacing);
		int gy=me.getY()/(cardheight+cardspacing);
		// fire event
		for(int lpos=0;lpos<cardclicklisteners.size();lpos++){
			((CardClickListener)cardclicklisteners.get(lpos)).cardClicked(this,gx,gy);
		}
	}
	public void mouseEntered(MouseEvent me){
	}
	public void mouseExited(MouseEvent me){
	}

	/**
	 * Creates an image of the specified card with the given state
	 * @param image the image to draw the card to
	 * @param card the value of the card to display. It's recommended
	 * 		  to maintain an array of cards that are used for displaying, 
	 * 		  so that all image generation must be done only once.
	 * @param cardstate the state of the card (one of the CARD_STATE constants)
	 */
	private void createCard(BufferedImage image,Card card,int cardstate)
	{
		// The corner arc is a quarter of the card width: 25 px for a 100 px card.
		int arcwidth=cardwidth/4;
		Graphics2D graphics=(Graphics2D)image.getGraphics();
		graphics.setStroke(new BasicStroke(1));
		// fill background
		graphics.setColor(Color.white);
		graphics.fillRect(0,0,cardwidth,cardheight);
		// set background
		if(cardstate!=CARD_STATE_NORMAL){
			// The NORMAL state keeps the plain white fill; every other state must be 0..3 to index
			// cardbackgrounds.
			graphics.setColor(cardbackgrounds[cardstate]);
			graphics.fillRoundRect(0,0,cardwidth-1,cardheight-1,arcwidth,arcwidth);
		}
		// draw borders
		graphics.setColor(Color.black);
		graphics.drawRoundRect(0,0,cardwidth-1,cardheight-1,arcwidth,arcwidth);
		// Hidden states show only the card back, with no symbols.
		if(cardstate==CARD_STATE_HIDDEN||cardstate==CARD_STATE_HIDDENSHADOW){
			graphics.dispose();
			return;
		}
		graphics.setStroke(new BasicStroke(cardwidth/50));
		if(cardstate==CARD_STATE_SHADOW)
			graphics.setColor(cardcolors[card.getValue(0)].darker());
		else
			graphics.setColor(cardcolors[card.getValue(0)]);
		// init fillpattern
		BufferedImage fillpattern=new BufferedImage(cardwidth,cardheight,BufferedImage.TYPE_INT_RGB);
		Graphics2D fpg=(Graphics2D)fillpattern.getGraphics();
		fpg.setColor(Color.white);
		fpg.fillRect(0,0,cardwidth,cardheight);
		fpg.setColor(graphics.getColor());
		// The pattern takes the symbol colour, including the darker shadow shade. Diagonal lines
		// every 4 px run up to width+height so they cover the whole image.
		for(int i=0;i<cardheight+cardwidth;i+=4){
			fpg.drawLine(0,i,i,0);
		}
		fpg.dispose();
		// get card parameters
		int symbolcnt=card.getValue(1)+1;
		int symbolfill=card.getValue(2);
		int symboltype=card.getValue(3);
		// draw symbols
		// init symbol constants
		int symwidth=cardwidth-cardwidth/5;
		int symheight=cardheight/5;
		int symsep=cardheight/15;
		int symoffsx=(cardwidth-symwidth)>>1;
		// Centres the symbols vertically. For a 150 px card, 3 symbols start at (150-90-20)/2 = 20
		// and 1 symbol starts at 60.
		int symoffsy=(cardheight-symheight*symbolcnt-symsep*(symbolcnt-1))>>1;
		for(int spos=0;spos<symbolcnt;spos++){
			// reset symbol clipping
			graphics.setClip(null);
			switch(symboltype){
				case 0: //Rectangle
					if(symbolfill==2){
						graphics.fillRect(symoffsx,symoffsy,symwidth,symheight);
					}else{
						// draw symbol
						if(symbolfill==1){
							// fill symbol
							Area fillarea=new Area(new Rectangle(symoffsx,symoffsy,symwidth,symheight));
							graphics.setClip(fillarea);
							// The pattern is drawn over the whole card; the clip limits it to the
							// symbol shape.
							graphics.drawImage(fillpattern,0,0,null);
						}
						graphics.drawRect(symoffsx,symoffsy,symwidth,symheight);
					}
					break;
				case 1: //Oval
					if(symbolfill==2){
						graphics.fillOval(symoffsx,symoffsy,symwidth,symheight);
					}else{
						if(symbolfill==1){
							// fill symbol
							GeneralPath ovalpath=createOvalPath(symoffsx,symoffsy,symwidth/2,
							               symheight/2,20);
							Area fillarea=new Area(ovalpath);
							graphics.setClip(fillarea);
							graphics.drawImage(fillpattern,0,0,null);
						}
						// draw symbol
						graphics.setClip(null);
						graphics.drawOval(symoffsx,symoffsy,symwidth,symheight);
					}
					break;
				case 2: //Wave
					GeneralPath wavepath=createWavePath(symoffsx,symoffsy,symwidth,
							symheight);
					if(symbolfill==2){
						graphics.fill(wavepath);
					}else{
						// fill symbol
						if(symbolfill==1){
							Area fillarea=new Area(wavepath);
							graphics.setClip(fillarea);
							graphics.drawImage(fillpattern,0,0,null);
						}
						graphics.setClip(null);
					}
					graphics.draw(wavepath);
					break;
				default:
					// Shape values other than 0..2 are rejected.
					throw new InternalError();
			}
			// Steps down one symbol height plus the gap, e.g. 30+10 = 40 px.
			symoffsy+=symheight+symsep;
		}
		graphics.dispose();
	}
    
    /**
     * Creates a general path for an oval that starts at the left point (ox/oy+b)
     * @param ox the upper left corner value
     * @param oy the upper left corner value
     * @param a the half width 
     * @param b the half height
     * @param points the number of points to approximate the oval
     * @return a GeneralPath for an oval
     */
    private GeneralPath createOvalPath(int ox,int oy,double a,double b,int points){
    	GeneralPath ovalpath=new GeneralPath();
		// The path starts at the left point and then runs over the top, the right and the bottom
		// inside the box ox..ox+2a, oy..oy+2b.
		ovalpath.moveTo(ox,(float)(oy+b));
		for(int i=0;i<points;i++){
			double angle=(double)i/points;
			double sina=Math.sin(2.0*Math.PI*angle);
			sina*=sina;
			// Solves x²/a²+y²/b²=1 for the point at this angle. At angle 0 the point is (0,b), the
			// left point; at angle 0.25 it is (a,0), the top.
			double y=Math.sqrt(sina*a*a/(1.0-sina+(sina*a*a/(b*b))));
			double x=Math.sqrt(a*a*(b*b-y*y)/(b*b));
			y=(angle<0.5)?b-y:b+y;
			x=(angle>0.25&&angle<0.75)?a+x:a-x;
			ovalpath.lineTo((float)(ox+x),(float)(oy+y));
		}
		// Returns to the starting point so the outline is closed.
		ovalpath.lineTo(ox,(float)(oy+b));
		return ovalpath;
    }
    
    /**
     * The outline points of one half of a wave symbol (x,y pairs relative to the symbol size)
     */
    private static double[] waveshapepnts=new double[]{
    	0.0,0.75,0.017,0.416,0.068,0.206,0.126,0.055,0.258,0.006,
        0.399,0.044,0.497,0.121,0.584,0.200,0.655,0.239,0.732,0.233,0.800,0.150,
        0.859,0.044,0.923,0.0,0.965,0.016,0.986,0.095,0.996,0.250,1.0,0.250};
    
      private GeneralPath createWavePath(int ox,int oy,int width,int height){
		GeneralPath path=new GeneralPath();

		path.moveTo((float)(ox+waveshapepnts[0]*width),(float)(oy+waveshapepnts[1]*height));
		// The table must contain an even number of values, in x,y order.
		for(int i=2;i<waveshapepnts.length;i+=2){
			path.lineTo((float)(ox+waveshapepnts[i]*width),(float)(oy+waveshapepnts[i+1]*height));
		}
		// The second half is the first half mirrored through the centre (1-x,1-y). Index 0 is
		// skipped because its mirror (1.0,0.25) is the last point already added, and the final
		// mirrored point is the start again.
		for(int i=2;i<waveshapepnts.length;i+=2){
			path.lineTo((float)(ox+width*(1-waveshapepnts[i])),
							(float)(oy+height*(1-waveshapepnts[i+1])));
		}
		path.closePath();
		return path;		
    }

	
	/**
	 * Initializes some arrays (cardcolors, cardbackgrounds).
	 */
	private void initCards()
	{
		// cardcolors is indexed by card value 0, and cardbackgrounds by the CARD_STATE constants.
		cardcolors=new Color[3];
		cardcolors[0]=new Color(0xFF0000);
		cardcolors[1]=new Color(0x1DAA2D);
		cardcolors[2]=new Color(0x642A72);
		cardbackgrounds=new Color[4];
		cardbackgrounds[CARD_STATE_NORMAL]=Color.white;
		cardbackgrounds[CARD_STATE_SHADOW]=new Color(0xBFBFBF);
		cardbackgrounds[CARD_STATE_HIDDEN]=new Color(0x0000FF);
		cardbackgrounds[CARD_STATE_HIDDENSHADOW]=new Color(0xBFBFFF);
	}
}
