package com.bralevo.jpa.criteria;

/**
 * Implemented by every criteria object that can be converted to the query tree.
 */
public interface BralevoCriteriaVisitable {
    <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context);
}
