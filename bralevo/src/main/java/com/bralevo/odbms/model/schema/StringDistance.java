package com.bralevo.odbms.model.schema;

/**
 * Edit distance between two names, used to match a renamed field to its old
 * name.
 */
final class StringDistance {

    private StringDistance() {
    }

    /**
     * Returns the least number of single character insertions, deletions and
     * substitutions that turn one string into the other, so "name" and "names"
     * give 1 and equal strings give 0.
     */
    static int compute(final String s, final String t) {
        // Only two rows of the distance matrix are kept.
        int[] previous = new int[t.length() + 1];
        int[] current = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                final int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + cost);
            }
            final int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[t.length()];
    }
}
