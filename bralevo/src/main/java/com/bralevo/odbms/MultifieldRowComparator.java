/*
 * Orders rows by their trailing order-by columns using a chain of comparators, one per column. A
 * tie on one column passes to the next link in the chain. In ascending order nulls come before
 * non-null values, and descending order negates every non-tie result. Values must implement
 * Comparable, otherwise a DatastoreException is thrown.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.query.OrderByExpression;

import java.util.Comparator;

public final class MultifieldRowComparator implements Comparator<Object[]> {

    private int fieldIndex;
    private boolean ascending;
    private MultifieldRowComparator nextFieldComparator;

    /**
     * Builds the chain from the last expression backwards. For example, with 5 columns and 2
     * expressions, expression 1 gets column 4, then expression 0 gets column 3 and links to it, so
     * the head compares column 3 first. Returns null when columnCount is 0 or there are no
     * expressions.
     */
    public static Comparator<Object[]> newInstance(int columnCount, OrderByExpression[] orderByExpressions) {
        if (columnCount == 0) {
            return null;
        }
        MultifieldRowComparator comparator = null;
        OrderByExpression e;
        // order-by columns are the trailing columns of each row
        for (int currentExpression = orderByExpressions.length - 1; currentExpression >= 0; ) {
            e = orderByExpressions[currentExpression--];
            comparator = new MultifieldRowComparator(--columnCount, !e.isDesc(), comparator);
        }
        return comparator;
    }

    private MultifieldRowComparator(int fieldIndex, boolean ascending, MultifieldRowComparator nextFieldComparator) {
        this.fieldIndex = fieldIndex;
        this.ascending = ascending;
        this.nextFieldComparator = nextFieldComparator;
    }

    public final int compare(Object[] row1, Object[] row2) {
        Object o1 = row1[this.fieldIndex];
        Object o2 = row2[this.fieldIndex];

        // Two nulls count as a tie and fall through to the next column. A single null sorts first
        // ascending and last descending.
        if (o1 == null) {
            return o2 == null ? compareNextField(row1, row2) : result(-1);
        }
        if (o2 == null) {
            return result(1);
        }
        // Only o1 is checked for Comparable, so o2 must be of a type o1's compareTo accepts.
        if (o1 instanceof Comparable) {
            int result = ((Comparable) o1).compareTo(o2);
            return result == 0 ? compareNextField(row1, row2) : result(result);
        }
        throw new DatastoreException(
                "Multiple DB OrderBy queries only support fields that implement Comparable.");
    }

    private final int result(int res) {
        return this.ascending ? res : -res;
    }

    private final int compareNextField(Object[] row1, Object[] row2) {
        return this.nextFieldComparator == null ? 0 : this.nextFieldComparator.compare(row1, row2);
    }
}
