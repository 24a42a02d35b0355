/*
 * Wraps one FieldPath of a GROUP BY clause. Equality, hash and string form all come from the path,
 * so two items over the same path are interchangeable as set members or map keys.
 */
package com.bralevo.query.ast;

/**
 * Path of a GROUP BY clause.
 *
 */
public class GroupByItem {

    public final FieldPath path;

    public GroupByItem(FieldPath path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return path.equals(((GroupByItem) obj).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
