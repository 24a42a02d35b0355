/*
 * Merges several already sorted lists of Object[] rows into one ordered sequence, one row at a
 * time. The constructor builds a chain of column comparators from the order-by expressions.
 * nextAndRemove removes and returns the smallest head row across all lists. The caller's lists are
 * used directly and shrink as rows are taken, so hasNext should be checked before each
 * nextAndRemove.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.query.OrderByExpression;

import java.util.List;

public class DatastoreOrderByMerger {

    private final List<Object>[] partialResults;
    private final MultifieldRowComparator comparator;

    public DatastoreOrderByMerger(List<Object>[] partialResults, OrderByExpression[] orderByExpressions) {

        this.partialResults = partialResults;

        comparator = initializeComparator(partialResults, orderByExpressions);

    }


    /**
     * Order-by expressions map to the last columns of a row, and the chain is built backwards so
     * its head compares the first expression. For rows of length 5 and two expressions, expression
     * 1 gets column 4 and expression 0 gets column 3. The head sorts by column 3 and breaks ties
     * on column 4.
     */
    private static MultifieldRowComparator initializeComparator(List<Object>[] partialResults, OrderByExpression[] orderByExpressions) {

        int columnCount = columnCount(partialResults);

        // With every list empty there is no row to take a width from, so no comparator is built.
        if (columnCount == 0)
            return null;

        MultifieldRowComparator comparator = null;

        for (int currentExpression = orderByExpressions.length - 1; currentExpression >= 0; ) {
            columnCount -= 1;
            comparator = new MultifieldRowComparator(columnCount, !orderByExpressions[currentExpression--].isDesc(), comparator);
        }

        return comparator;

    }


    private static int columnCount(List<Object>[] partialResults) {

        for (List<Object> list : partialResults) {
            if (!list.isEmpty()) {
                Object[] row = (Object[]) list.get(0);
                return row.length;
            }
        }
        return 0;
    }

    private static final class MultifieldRowComparator {
        private int fieldIndex;
        private boolean ascending;
        private MultifieldRowComparator nextFieldComparator;

        public MultifieldRowComparator(
                int fieldIndex,
                boolean ascending,
                MultifieldRowComparator nextFieldCmp) {
            this.fieldIndex = fieldIndex;
            this.ascending = ascending;
            this.nextFieldComparator = nextFieldCmp;
        }

        public final int compare(Object[] row1, Object[] row2) {
            Object o1 = row1[fieldIndex];
            Object o2 = row2[fieldIndex];
            // A null sorts below any value, so nulls come first ascending and last descending,
            // because result negates them too.
            if (o1 == null) {
                if (o2 == null) {
                    return compareNextField(row1, row2);
                } else {
                    return result(-1);
                }
            } else if (o2 == null) {
                return result(1);
            } else if (o1 instanceof Comparable) {
                int result = ((Comparable) o1).compareTo(o2);
                if (result == 0) {
                    return compareNextField(row1, row2);
                }
                return result(result);
            } else {
                throw new DatastoreException(
                        "Multiple DB OrderBy queries only support fields that implement Comparable.");
            }
        }

        private final int result(int res) {
            return ascending ? res : -res;
        }

        private final int compareNextField(Object[] row1, Object[] row2) {
            return nextFieldComparator == null ? 0 : nextFieldComparator.compare(row1, row2);
        }

    }

    public Object[] nextAndRemove() {

        int currentIndex = 0;
        Object[] currentHead = null;

        for (int i = 0; i < partialResults.length; i++) {
            if (!partialResults[i].isEmpty()) {
                Object[] compareHead = (Object[]) partialResults[i].get(0);
                // The strict greater-than keeps the earliest list on ties, so equal rows are taken
                // in list order.
                if (currentHead == null || comparator.compare(currentHead, compareHead) > 0) {
                    currentHead = compareHead;
                    currentIndex = i;
                }

            }
        }

        // If every list is empty this removes from an empty list, so hasNext must be true first.
        return (Object[]) partialResults[currentIndex].remove(0);

    }

    public boolean hasNext() {

        for (int i = 0; i < partialResults.length; i++) {
            if (!partialResults[i].isEmpty()) {
                return true;
            }
        }

        return false;

    }

}
