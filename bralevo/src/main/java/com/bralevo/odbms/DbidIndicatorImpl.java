/*
 * Keeps a table of 65536 rows, one per database id taken from the top 16 bits of a loid. Each row
 * is a lazily created array holding one flag per connection index. Tracking is live only when more
 * than one database is open; otherwise add ignores its input and get returns null.
 */
package com.bralevo.odbms;

public class DbidIndicatorImpl implements DbidIndicator {
    private static final int MAX_DBID = 65536;

    private boolean[][] dbHints;
    private final int dbNum;
    private boolean active;

    /**
     * The unsigned shift keeps the result in 0..65535 even for negative loids; for example,
     * 0x0003000000000001L gives 3.
     */
    private int DbidFromLoid(long loid) {
        //zero fill right shift directly with dbid part of loid
        return (int) (loid >>> 48);
    }

    public DbidIndicatorImpl(int dbNum, boolean active) {
        if(dbNum < 1) {
            throw new IndexOutOfBoundsException("dbNum needs to be > 0");
        }
        dbHints = new boolean[MAX_DBID][];
        this.dbNum = dbNum;
        // With a single database there is nothing to tell apart, so active stays false regardless
        // of the argument.
        this.active = active && dbNum>1;
    }

    public void add(long loid, int conIdx) {
        if(!active) return;
        final int dbid = DbidFromLoid(loid);
        if(dbHints[dbid] == null) {
            dbHints[dbid] = new boolean[dbNum];
        }
        // conIdx must be below dbNum, the row length, or the array store throws.
        dbHints[dbid][conIdx] = true;
    }

    public boolean[] get(long loid){
        if(!active) return null;
        final int dbid = DbidFromLoid(loid);
        // Returns null when inactive or when nothing was added for this dbid; otherwise returns
        // the table's own row, not a copy.
        return dbHints[dbid];
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean activate) {
        this.active = activate && dbNum>1;
    }
}
