/*
 * A three-valued flag that adds UNDEFINED to true and false, with one check per constant that
 * matches only that constant.
 */
package com.bralevo.jpa.foundation;

/**
 * A 3 valued logic system that can handle undefined Booleans.
 */
public enum TernaryBoolean {
    TRUE,
    FALSE,
    UNDEFINED;

    /**
     * Never yields UNDEFINED; that value has to be chosen explicitly.
     */
    public static TernaryBoolean fromBoolean(boolean flag) {
        return flag ? TRUE : FALSE;
    }

    public boolean definitelyTrue() {
        return (this == TRUE);
    }

    public boolean notSure() {
        return (this == UNDEFINED);
    }

    public boolean definitelyFalse() {
        return (this == FALSE);
    }
}
