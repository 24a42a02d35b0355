package com.bralevo.jpa.criteria;

/**
 * One method per kind of criteria object; roots are visited as paths.
 */
public interface BralevoCriteriaVisitor<C, R> {
    R visit(BralevoCriteriaQuery<?> query, C context);

    R visit(BralevoPath<?> path, C context);

    R visit(BralevoComparisonPredicate predicate, C context);

    R visit(BralevoLiteral<?> literal, C context);

    R visit(BralevoCombinedPredicate predicate, C context);

    R visit(BralevoLikePattern pattern, C context);
}
