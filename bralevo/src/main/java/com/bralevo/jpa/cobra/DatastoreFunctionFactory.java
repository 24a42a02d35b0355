/*
 * Declares builders that turn datastore sub-expressions into string, arithmetic and current date
 * or time sub-expressions, each returning a SubExpression.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.odbms.query.SubExpression;

import java.util.TimeZone;

public interface DatastoreFunctionFactory {
    SubExpression toUpperCase(SubExpression exp);

    SubExpression toLowerCase(SubExpression exp);

    /**
     * The implementation in DatastoreQueryFactoryImpl folds args onto exp from left to right.
     */
    SubExpression concat(SubExpression exp, SubExpression... args);

    SubExpression mod(SubExpression exp, SubExpression rhs);

    SubExpression abs(SubExpression exp);

    SubExpression currentDate(TimeZone timeZone);

    SubExpression currentTime(TimeZone timeZone);

    SubExpression currentTimestamp(TimeZone timeZone);

    SubExpression minus(SubExpression exp);

    SubExpression add(SubExpression exp, SubExpression rhs);

    SubExpression subtract(SubExpression exp, SubExpression rhs);

    SubExpression multiply(SubExpression exp, SubExpression rhs);

    SubExpression divide(SubExpression exp, SubExpression rhs);
}
