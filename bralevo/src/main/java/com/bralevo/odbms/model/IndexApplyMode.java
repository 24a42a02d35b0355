package com.bralevo.odbms.model;

/**
 * Which classes, fields do we apply an Index For
 */

public enum IndexApplyMode {

    /**
     * Normal index application
     */
    Default,

    /**
     * Index is inherited from superclass
     */
    Inherited,

    /**
     *Force propagation of this index to the subclasses - always apply the index to all subclasses
     */
    Propagate
}
