/*
 * Builds datastore query objects by handing each factory call to a SubExpression or Expression
 * constructor or to a method on the operand. newQuery assembles the DatastoreQuery from filter,
 * order, candidate ids and projections. functions() returns one shared nested factory. Its string
 * and arithmetic builders likewise delegate to SubExpression, and its current date and time
 * builders evaluate the value at the moment they are called.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.jpa.util.DateUtil;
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

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DatastoreQueryFactoryImpl implements DatastoreQueryFactory {
    /**
     * Holds no state, so one static instance serves every factory and every query.
     */
    private static final DatastoreFunctionFactory FUNCTIONS = new DatastoreFunctionFactoryImpl();
    @Override
    public DatastoreQuery newQuery(String extent, Expression expression, OrderByExpression[] orderBy, Set<Long> loids, Projection... projections) {
        // Each optional part is set only when non-null, so passing null skips that setter
        // entirely.
        DatastoreQuery query = new DatastoreQuery(extent);
        if (expression != null) {
            query.setExpression(expression);
        }
        if (orderBy != null) {
            query.setOrderByExpression(orderBy);
        }
        if (loids != null) {
            if (loids.isEmpty()) { // keep the candidate array non-empty
                // The caller's set is modified here: an empty set gains -1, so it must allow add.
                loids.add(-1l);
            }
            // The array follows the set's iteration order; loids {5, 9} gives a two-element array,
            // and an empty set gives [-1].
            long[] loidsArr = new long[loids.size()];
            Iterator<Long> iter = loids.iterator();
            int loidIdx = 0;
            while (iter.hasNext()) {
                loidsArr[loidIdx] = iter.next();
                loidIdx += 1;
            }
            query.setCandidateObjects(loidsArr);
        }
        // Projections are set on every path, even when the varargs array is empty.
        query.setProjection(projections);
        return query;
    }

    @Override
    public Expression newComparison(SubExpression left, Operator operator, SubExpression right) {
        return new Expression(left, operator, right);
    }

    @Override
    public SubExpression newLiteralSubExpression(Object obj) {
        return new SubExpression(obj);
    }

    @Override
    public SubExpression newFieldPathSubExpression(Field field) {
        return new SubExpression(field);
    }

    @Override
    public Expression newOr(Expression left, Expression right) {
        return left.or(right);
    }

    @Override
    public Expression newAnd(Expression left, Expression right) {
        return left.and(right);
    }

    @Override
    public Expression newNot(Expression expression) {
        return expression.negate();
    }

    @Override
    public Projection newProjection(SubExpression subExpression) {
        return new Projection(subExpression);
    }

    @Override
    public SubExpression newProjectionVariableSubExpression(Variable var, boolean isProjection) {
        return new SubExpression(var, isProjection);
    }

    @Override
    public SubExpression newVariablePathExpression(Field field, Variable var) {
        return new SubExpression(field, var);
    }

    @Override
    public SubExpression newInSubExpression(Variable var, SubExpression exp) {
        return new SubExpression(var, exp);
    }

    @Override
    public SubExpression newInFieldSubExpression(Variable var, Field field) {
        // Shorthand: the field is wrapped as a path sub-expression first, then bound to var as in
        // newInSubExpression.
        return newInSubExpression(var, newFieldPathSubExpression(field));
    }

    @Override
    public Expression newQuantificationExpression(SubExpression left, Operator.QuantificationOperator op, Expression right) {
        // The quantified condition is wrapped as a SubExpression so it can stand as the right
        // operand of an Expression.
        return new Expression(left, op, new SubExpression(right));
    }

    @Override
    public OrderByExpression newOrderBy(SubExpression expr, boolean desc) {
        return new OrderByExpression(expr, desc);
    }

    @Override
    public SubExpression newParameterSubExpression(Parameter param) {
        return new SubExpression(param);
    }

    @Override
    public void setParameters(DatastoreQuery query, Map<String, Object> bindings) {
        query.setParameters(bindings);
    }

    @Override
    public DatastoreFunctionFactory functions() {
        return FUNCTIONS;
    }

    /**
     * Stateless helper behind functions(); each method forwards to the matching SubExpression
     * operation or, for current date and time, to DateUtil.
     */
    private static class DatastoreFunctionFactoryImpl implements DatastoreFunctionFactory {
        @Override
        public SubExpression toUpperCase(SubExpression exp) {
            return exp.toUpperCase();
        }

        @Override
        public SubExpression concat(SubExpression exp, SubExpression... args) {
            // Folds left to right: concat(a, b, c) yields a.concat(b).concat(c), and with no args
            // exp is returned unchanged.
            for (SubExpression tbc : args) {
                exp = exp.concat(tbc);
            }
            return exp;
        }

        @Override
        public SubExpression toLowerCase(SubExpression exp) {
            return exp.toLowerCase();
        }

        @Override
        public SubExpression mod(SubExpression exp, SubExpression rhs) {
            return exp.modulo(rhs);
        }

        @Override
        public SubExpression abs(SubExpression exp) {
            return exp.abs();
        }

        @Override
        public SubExpression currentDate(TimeZone timeZone) {
            // DateUtil is called now, so the sub-expression carries the date fixed when the query
            // is built, not when it runs.
            return new SubExpression(DateUtil.currentDate(timeZone));
        }

        @Override
        public SubExpression currentTime(TimeZone timeZone) {
            return new SubExpression(DateUtil.currentTime(timeZone));
        }

        @Override
        public SubExpression currentTimestamp(TimeZone timeZone) {
            return new SubExpression(DateUtil.currentTimestamp(timeZone));
        }

        @Override
        public SubExpression minus(SubExpression exp) {
            return exp.minus();
        }

        @Override
        public SubExpression add(SubExpression exp, SubExpression rhs) {
            return exp.add(rhs);
        }

        @Override
        public SubExpression subtract(SubExpression exp, SubExpression rhs) {
            return exp.subtract(rhs);
        }

        @Override
        public SubExpression multiply(SubExpression exp, SubExpression rhs) {
            return exp.multiply(rhs);
        }

        @Override
        public SubExpression divide(SubExpression exp, SubExpression rhs) {
            return exp.divide(rhs);
        }
    }

    @Override
    public SubExpression newDatastoreObjectExpression(DatastoreObject[] references) {
        return new SubExpression(references);
    }
}
