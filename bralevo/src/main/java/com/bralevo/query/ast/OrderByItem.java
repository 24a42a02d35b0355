/*
 * Pairs a field path with a sort direction for one ORDER BY entry; two items are equal only when
 * both path and direction match.
 */
package com.bralevo.query.ast;

/**
 * Path plus direction.
 *
 */
public class OrderByItem {

    public final FieldPath path;
    public final OrderByDirection direction;

    public OrderByItem(FieldPath path, OrderByDirection direction) {
        this.path = path;
        this.direction = direction;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        OrderByItem other = (OrderByItem) obj;
        return this.path.equals(other.path) && this.direction == other.direction;
    }

    @Override
    public int hashCode() {
        // The path hash is multiplied by 23 before the direction hash is added, so the same path
        // with another direction usually hashes differently.
        return this.path.hashCode() * 23 + this.direction.hashCode();
    }


    @Override
    public String toString() {
        // Prints as the path, a space, then the direction's own text.
        return path + " " + direction;
    }
}
