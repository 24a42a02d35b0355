/*
 * Merges per-database results that are each already sorted into one sorted array. It runs a k-way
 * merge in which SortedResultCursor picks the smallest head row across all sources at each step.
 * Every row carries its order-by values as trailing columns, and these are stripped before output.
 * A row left with a single column is unwrapped to that bare value. Sources must be filled through
 * a constructor or setSource before aggregate.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.query.OrderByExpression;

import java.util.Comparator;
import java.util.List;

public final class OrderByResultAggregator extends ResultAggregator {

    private final OrderByExpression[] orderByExps;

    public OrderByResultAggregator(int sourceCount, OrderByExpression[] orderByExps) {
        super(sourceCount);
        this.orderByExps = orderByExps;
    }

    /**
     * Each list becomes an Object[] source in argument order, and that order decides ties between
     * sources.
     */
    public OrderByResultAggregator(OrderByExpression[] orderByExps, List<Object[]>... databaseData) {
        this(databaseData.length, orderByExps);
        for (int i = 0; i < databaseData.length; i++) {
            this.partialResults[i] = databaseData[i].toArray();
        }
    }

    /**
     * The result array is sized to the total row count, and the loop fills it exactly because each
     * next call consumes one row.
     */
    public final Object[] aggregate() {
        Object[] result = new Object[resultSize()];
        int resultIdx = 0;
        SortedResultCursor iter = new SortedResultCursor(
                MultifieldRowComparator.newInstance(columnCount(), this.orderByExps));
        while (iter.hasNext()) {
            Object[] rowWithOrderByColumns = iter.next();
            // For example, a row [name, age, key] with one order-by expression becomes [name,
            // age], while [name, key] becomes just name.
            Object[] resultRow = new Object[rowWithOrderByColumns.length - this.orderByExps.length];
            System.arraycopy(rowWithOrderByColumns, 0, resultRow, 0,
                    rowWithOrderByColumns.length - this.orderByExps.length);
            if (resultRow.length == 1) {
                result[resultIdx++] = resultRow[0];
            } else {
                result[resultIdx++] = resultRow;
            }
        }
        return result;
    }

    /**
     * Keeps one read position per source. The output is only sorted if each source is already
     * sorted by the same comparator.
     */
    class SortedResultCursor {

        private final Comparator<Object[]> comparator;
        private final int[] cursors = new int[partialResults.length];

        SortedResultCursor(Comparator<Object[]> comparator) {
            this.comparator = comparator;
        }

        /**
         * The strict > keeps the earlier source's row on ties, so equal rows keep their source
         * order. Callers must check hasNext first.
         */
        public Object[] next() {
            int currentIndex = 0;
            Object[] currentHead = null, compareHead;
            for (int i = 0; i < partialResults.length; i++) {
                if (hasNext(i)) {
                    compareHead = (Object[]) ((Object[]) partialResults[i])[cursors[i]];
                    if (currentHead == null || comparator.compare(currentHead, compareHead) > 0) {
                        currentHead = compareHead;
                        currentIndex = i;
                    }
                }
            }
            cursors[currentIndex]++;
            return currentHead;
        }

        public boolean hasNext() {
            for (int i = 0; i < partialResults.length; i++) {
                if (hasNext(i)) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasNext(int i) {
            return cursors[i] < ((Object[]) partialResults[i]).length;
        }
    }

}
