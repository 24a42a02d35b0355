/*
 * Translates a criteria query into a query AST using the visitor pattern. convert creates a
 * visitor bound to a query context and hands it to the query's accept. The query visit then sends
 * the selection, the roots and the restriction back through the same visitor, so paths, literals
 * and patterns nest inside comparisons and boolean combinations. The context is read only when
 * writing entity names in the from clause, and the visitor keeps no other state between calls.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.query.BralevoQueryContext;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperand;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.Condition;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.QueryNodeFactory;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.StaticCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Visitor converting instances of {@link BralevoCriteriaQuery} to instances of {@link QueryRootNode}.
 */
public class BralevoCriteriaToAstVisitor implements BralevoCriteriaVisitor<Void, Object> {

    /**
     * An instance of {@link BralevoCriteriaQuery} is converted to a {@link QueryRootNode}.
     *
     * @param <R> the type of the query result
     * @param query to convert
     * @param context used to decide how entity names are written
     * @return the converted query
     */
    public static <R> QueryRootNode convert(final BralevoCriteriaQuery<R> query, BralevoQueryContext context) {
        // The null argument fills the unused Void visitor context, and the cast assumes the query
        // dispatches to the visit method that returns a QueryRootNode.
        return (QueryRootNode) query.accept(new BralevoCriteriaToAstVisitor(context), null);
    }

    /**
     * Only entityName reads this, and every nested visit of one conversion shares it.
     */
    private final BralevoQueryContext context;

    /**
     * Private, so instances come only from convert.
     */
    private BralevoCriteriaToAstVisitor(BralevoQueryContext context) {
        this.context = context;
    }

    @Override
    public QueryRootNode visit(BralevoCriteriaQuery<?> query, Void context) {

        // With several roots, the order they were added in decides which root becomes the default
        // selection and the order of the from variables.
        Set<Root<?>> roots = new LinkedHashSet<Root<?>>(query.getRoots());

        // Take result type class as the query from class if missing
        if (roots.isEmpty()) {
            // The implicit root is named after the result class, so a result class com.x.Order
            // gives the root variable "order".
            roots.add(new BralevoRoot<>(varName(query.resultClass()), query.resultClass()));
        }

        // The first root serves as the default selection
        BralevoRoot<?> baseRoot = (BralevoRoot<?>) roots.iterator().next();

        // Collect the from variables
        List<FromVariable> from = new ArrayList<FromVariable>();
        for (Root<?> root : roots) {
            BralevoRoot<?> vRoot = (BralevoRoot<?>) root;
            // For example, with fully qualified names off, an Order root aliased "o" becomes the
            // range variable ("Order", "o").
            from.add(QueryNodeFactory.rangeVar(entityName(vRoot.extentClass()), vRoot.getFieldName()));
        }

        // Selection
        Selectable selection;
        if (query.getSelection() == null) {
            // Without an explicit selection, the query selects the whole first root.
            selection = (Selectable) baseRoot.accept(this, null);
        } else {
            selection = (Selectable) ((BralevoCriteriaVisitable) query.getSelection()).accept(this, null);
        }

        // Condition
        BralevoCriteriaVisitable predicate = (BralevoCriteriaVisitable) query.getRestriction();
        // The Void context of this visit is passed on unchanged to every nested predicate.
        Condition where = predicate == null ? StaticCondition.TRUE : (Condition) predicate.accept(this, context);

        return QueryNodeFactory.root(selection, from, where);
    }

    @Override
    public FieldPath visit(BralevoPath<?> path, Void context) {

        BralevoPath<?> curPath = path;
        LinkedList<String> pathElements = new LinkedList<String>();
        // The walk climbs parent links to the top path and puts each field name at the front, so
        // elements run from the root to the leaf. For example, o.customer.name gives the head "o"
        // and the elements ["customer", "name"].
        while (curPath.getParentPath() != null) {
            pathElements.addFirst(curPath.getFieldName());
            curPath = (BralevoPath<?>) curPath.getParentPath();
        }

        // The top path's own field name is the head and is never among the elements, so a bare
        // root yields an empty element array.
        return QueryNodeFactory.fieldPath(curPath.getFieldName(), pathElements.toArray(new String[pathElements.size()]));
    }

    @Override
    public Condition visit(BralevoComparisonPredicate predicate, Void context) {
        ComparisonOperand left = (ComparisonOperand) predicate.getLeft().accept(this, context);
        ComparisonOperand right = (ComparisonOperand) predicate.getRight().accept(this, context);
        ComparisonOperator astOp = toComparisonOperator(predicate.getBralevoOperator());
        Comparison cmd = QueryNodeFactory.cmp(left, astOp, right);
        // Negation wraps the comparison in NOT instead of swapping the operator.
        return predicate.isNegated() ? QueryNodeFactory.not(cmd) : cmd;
    }

    private ComparisonOperator toComparisonOperator(BralevoComparisonOperator operator) {
        switch (operator) {
            case EQUALS:
                return ComparisonOperator.EQUALS;
            case GREATER:
                return ComparisonOperator.GREATER;
            case GREATER_EQUALS:
                return ComparisonOperator.GREATER_EQUALS;
            case SMALLER:
                return ComparisonOperator.SMALLER;
            case SMALLER_EQUALS:
                return ComparisonOperator.SMALLER_EQUALS;
            case NOT_EQUALS:
                return ComparisonOperator.NOT_EQUALS;
            case LIKE:
                return ComparisonOperator.LIKE;
            case IN:
                return ComparisonOperator.IN;
            // Any operator constant not listed above ends up here and stops the conversion with an
            // exception.
            default:
                throw new IllegalArgumentException("Dont know: " + operator);
        }
    }

    @Override
    public Literal<?> visit(BralevoLiteral<?> literal, Void context) {
        Object value = literal.getValue();
        // The literal's type comes from the value's runtime class, not a declared type, so the
        // value must be non-null.
        return new Literal<Object>((Class<Object>) value.getClass(), value);
    }

    @Override
    public Condition visit(BralevoCombinedPredicate predicate, Void context) {

        Iterator<Expression<Boolean>> it = predicate.getExpressions().iterator();
        boolean and = predicate.getOperator() == Predicate.BooleanOperator.AND;

        // An empty AND is true and an empty OR is false, matching the identity of each operator.
        // Negation flips the constant.
        if (!it.hasNext()) {
            // For example, an empty AND that is not negated gives TRUE, and an empty OR that is
            // negated also gives TRUE.
            return and != predicate.isNegated() ? StaticCondition.TRUE : StaticCondition.FALSE;
        }

        Condition left = (Condition) ((BralevoCriteriaVisitable) it.next()).accept(this, context);

        // The fold is left-deep, so a, b and c joined by AND become and(and(a, b), c), keeping the
        // order of the operands.
        while (it.hasNext()) {
            Condition right = (Condition) ((BralevoCriteriaVisitable) it.next()).accept(this, context);
            left = and ? QueryNodeFactory.and(left, right) : QueryNodeFactory.or(left, right);
        }

        // A single NOT wraps the whole fold, not each operand.
        return predicate.isNegated() ? QueryNodeFactory.not(left) : left;
    }

    @Override
    public Object visit(BralevoLikePattern predicate, Void context) {
        // Only the pattern string reaches the AST node.
        return QueryNodeFactory.like(predicate.getPattern());
    }

    private String entityName(Class<?> clazz) {
        // For example, com.x.Order is written as "com.x.Order" when fully qualified names are on,
        // and as "Order" otherwise.
        return context.fullyQualifiedEntityNames() ? clazz.getName() : clazz.getSimpleName();
    }

    private String varName(Class<?> clazz) {
        // Lowercasing the whole simple name also affects inner capitals, so OrderItem gives
        // "orderitem".
        return clazz.getSimpleName().toLowerCase();
    }
}
