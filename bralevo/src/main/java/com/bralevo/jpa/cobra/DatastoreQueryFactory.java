/*
 * Declares how datastore queries are assembled from parts. Comparisons and boolean combinations
 * form the Expression filter, and sub-expressions cover literals, fields, variables, parameters
 * and object references. Projections and order-by terms complete what newQuery receives. Parameter
 * values are bound afterwards with setParameters, and function sub-expressions come from
 * functions().
 */
package com.bralevo.jpa.cobra;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Parameter;
import com.bralevo.odbms.query.Projection;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.query.Variable;

import java.util.Map;
import java.util.Set;

public interface DatastoreQueryFactory {
    /**
     * In DatastoreQueryFactoryImpl, a null expression, orderBy or loids leaves that part unset,
     * and loids becomes the query's candidate object array.
     */
    DatastoreQuery newQuery(String extent, Expression expression, OrderByExpression[] orderBy, Set<Long> loids, Projection... projections);

    Expression newComparison(SubExpression left, Operator operator, SubExpression right);

    SubExpression newDatastoreObjectExpression(DatastoreObject[] referenceArray);

    SubExpression newLiteralSubExpression(Object obj);

    SubExpression newFieldPathSubExpression(Field field);

    SubExpression newVariablePathExpression(Field field, Variable argumentVariable);

    SubExpression newInSubExpression(Variable var, SubExpression subExpression);

    SubExpression newInFieldSubExpression(Variable var, Field field);

    SubExpression newProjectionVariableSubExpression(Variable var, boolean targetObject);

    Expression newOr(Expression left, Expression right);

    Expression newAnd(Expression left, Expression right);

    Expression newNot(Expression expression);

    Expression newQuantificationExpression(SubExpression left, Operator.QuantificationOperator op, Expression expression);

    Projection newProjection(SubExpression subExpression);

    OrderByExpression newOrderBy(SubExpression expr, boolean desc);

    SubExpression newParameterSubExpression(Parameter param);

    void setParameters(DatastoreQuery query, Map<String, Object> bindings);

    DatastoreFunctionFactory functions();
}
