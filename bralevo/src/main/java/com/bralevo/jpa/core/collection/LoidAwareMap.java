package com.bralevo.jpa.core.collection;

import com.bralevo.jpa.foundation.Pair;

/**
 * A map that can extract its keys and values as arrays
 * <p>
 *
 * @see LoidAwareCollection
 */
public interface LoidAwareMap {
    /**
     * Get the ordered list of key's and values
     *
     * @return Pair&lt;Object[],Object[]&gt;
     */
    Pair<Object, Object> extractKeyValueArrays();
}
