/*
 * Holds a selection list and a DISTINCT flag as final fields, with value equality over both.
 */
package com.bralevo.jpa.jpql.parser.antlr;

import com.bralevo.query.ast.Selectable;

import java.util.Arrays;
import java.util.List;

class SelectSpec {
    public final List<Selectable> select;
    public final boolean distinct;

    /**
     * Arrays.asList wraps the array, so the resulting list is fixed-size and backed by that array.
     */
    public SelectSpec(boolean distinct, Selectable... select) {
        this(distinct, Arrays.asList(select));
    }

    public SelectSpec(boolean distinct, List<Selectable> select) {
        this.select = select;
        this.distinct = distinct;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        SelectSpec other = (SelectSpec) obj;

        return select.equals(other.select) && distinct == other.distinct;
    }

    @Override
    public int hashCode() {
        // Negating for distinct gives the same list a different hash for each flag value, unless
        // the list's hash is zero.
        return select.hashCode() * (distinct ? -1 : 1);
    }

    @Override
    public String toString() {
        return select + ", " + "DISTINCT: " + distinct;
    }
}
