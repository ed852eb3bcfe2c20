package fips.game.set.setserver.common;

/**
 * What the server tells about one of its tables.
 */
public class TableInfo {
	/** the name of the table */
	public String tablename;
	/** the number of users at the table */
	public int tableusers;
	/** true if a game is running at the table */
	public boolean gamerunning;

	public TableInfo(String tablename, int tableusers, boolean gamerunning) {
		this.tablename = tablename;
		this.tableusers = tableusers;
		this.gamerunning = gamerunning;
	}
}
