/*
 * Base for combining the results of several sources, one slot per source, into a single array,
 * with the order left to subclasses. Each slot holds an Object[] of rows and is filled by
 * setSource or a subclass constructor. The helpers report the column count of the first non-empty
 * source and the total row count across all sources.
 */
package com.bralevo.odbms;

public abstract class ResultAggregator {

    protected Object[] partialResults;

    protected ResultAggregator(int sourceCount) {
        this.partialResults = new Object[sourceCount];
    }

    /**
     * The index must be below the sourceCount given to the constructor.
     */
    public void setSource(int index, Object[] source) {
        this.partialResults[index] = source;
    }

    public abstract Object[] aggregate();

    /**
     * Reads the length of the first row of the first non-empty source, assuming rows are Object[].
     * Returns 0 when every source is null or empty.
     */
    protected final int columnCount() {
        for (Object list : partialResults) {
            Object[] result = (Object[]) list;
            if (result != null && result.length > 0) {
                Object[] row = (Object[]) result[0];
                return row.length;
            }
        }
        return 0;
    }

    /**
     * Requires every slot to be set, since each slot is dereferenced.
     */
    protected final int resultSize() {
        int resultSize = 0;
        for (int i = 0; i < this.partialResults.length; i++) {
            resultSize += ((Object[]) this.partialResults[i]).length;
        }
        return resultSize;
    }

    /**
     * Concatenates sources in slot order.
     */
    public static final class SimpleResultAggregator extends ResultAggregator {

        public SimpleResultAggregator(int sourceCount) {
            super(sourceCount);
        }

        public final Object[] aggregate() {
            Object[] result = new Object[resultSize()];
            int start = 0;
            for (int i = 0; i < this.partialResults.length; i++) {
                Object[] row = (Object[]) this.partialResults[i];
                System.arraycopy(row, 0, result, start, row.length);
                start += row.length;
            }
            return result;
        }
    }

    /**
     * Takes rows round-robin across sources. For example, [a1,a2,a3] and [b1] give a1, b1, a2, a3.
     */
    public static final class InterleavedResultAggregator extends ResultAggregator {

        public InterleavedResultAggregator(int sourceCount) {
            super(sourceCount);
        }

        public final Object[] aggregate() {
            Object[] result = new Object[resultSize()];
            int resultIdx = 0;
            int[] cursors = new int[partialResults.length];
            // Each pass takes at least one row while rows remain, so the loop ends once the total
            // is reached.
            while (resultIdx < result.length) {
                for (int i = 0; i < partialResults.length; i++) {
                    if (cursors[i] < ((Object[]) partialResults[i]).length) {
                        result[resultIdx++] = (((Object[]) partialResults[i])[cursors[i]++]);
                    }
                }
            }
            return result;
        }
    }
}
