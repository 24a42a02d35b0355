/*
 * Maps CascadeType values to int bit flags, one bit per type, and ORs an array of them together.
 */
package com.bralevo.jpa.metadata;

import javax.persistence.CascadeType;

public class CascadeBitmap {
    public static final int DO_NOT_CASCADE = 0x00;
    public static final int PERSIST = 0x01;
    public static final int REMOVE = 0x02;
    public static final int REFRESH = 0x04;
    public static final int DETACH = 0x08;
    public static final int MERGE = 0x10;
    /**
     * All five bits set: 0x01|0x02|0x04|0x08|0x10.
     */
    public static final int ALL = 0x1F;

    /**
     * A null array gives 0, and duplicates change nothing. Example: {PERSIST, MERGE} gives
     * 0x01|0x10 = 0x11. A null element throws NullPointerException in the switch.
     */
    public static int typesToBitmap(CascadeType[] types) {
        int bitmap = 0;
        if (types != null) {
            for (CascadeType c : types) {
                bitmap = bitmap|typeToBitmap(c);
            }
        }
        return bitmap;
    }

    public static int typeToBitmap(CascadeType type) {
        switch (type) {
            case ALL:
                return ALL;
            case DETACH:
                return DETACH;
            case MERGE:
                return MERGE;
            case PERSIST:
                return PERSIST;
            case REFRESH:
                return REFRESH;
            case REMOVE:
                return REMOVE;
            default:
                return DO_NOT_CASCADE;
        }
    }
}
