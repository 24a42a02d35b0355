/*
 * Lists the join kinds, each carrying the text printed before a join path.
 */
package com.bralevo.query.ast;

public enum JoinType {
    NONE(""),
    INNER("INNER JOIN"),
    OUTER("LEFT OUTER JOIN");

    public final String text;

    JoinType(String text) {
        this.text = text;
    }

}
