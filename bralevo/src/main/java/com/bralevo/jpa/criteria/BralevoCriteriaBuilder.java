/*
 * Turns JPA criteria calls into a tree of comparison and combined predicates over this package's
 * expressions, for a BralevoCriteriaQuery that the builder also creates. Every comparison goes
 * through compare, which checks that the left operand was made by this builder and wraps a plain
 * right-hand value as a literal. The and, or and not methods go through predicate, which turns a
 * bare boolean expression into a comparison with true. Negated forms such as notLike and
 * isNotMember call the positive method and then not on its result. Every other criteria construct
 * throws NotSupportedException built by notSupported, so a query using one fails while it is being
 * built.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Tuple;
import javax.persistence.criteria.CompoundSelection;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;

/**
 * Builds criteria queries from comparisons (equal, notEqual, the ordering comparisons, between,
 * like, isMember) of paths and literals, combined with and, or and not. The other criteria
 * constructs have no counterpart in the query tree and throw NotSupportedException.
 */
public class BralevoCriteriaBuilder implements CriteriaBuilder {

    /**
     * Operands must come from this builder.
     */
    static BralevoExpression<?> expression(Expression<?> x) {
        // Only this package's expressions carry what the comparison tree needs, so an expression
        // built elsewhere, or null, is rejected here with NotSupportedException.
        if (!(x instanceof BralevoExpression)) {
            throw new NotSupportedException("expression not created by this criteria builder: " + x);
        }
        return (BralevoExpression<?>) x;
    }

    /**
     * A boolean expression that is not a predicate, such as a boolean path, becomes x = true.
     */
    static Predicate predicate(Expression<Boolean> x) {
        BralevoExpression<?> exp = expression(x);
        // Predicates, both comparisons and combinations, pass through unchanged; only
        // non-predicate booleans get wrapped.
        if (exp instanceof Predicate) {
            return (Predicate) exp;
        }
        // Example: a boolean path active becomes active EQUALS true, the same shape that isTrue
        // builds.
        return new BralevoComparisonPredicate(exp, BralevoComparisonOperator.EQUALS, new BralevoLiteral<Boolean>(true));
    }

    private static BralevoExpression<?> operand(Object value) {
        // A plain value such as 42 or "x" becomes a literal, while an Expression passed as Object
        // still goes through the origin check in expression; this lets the Expression and Object
        // overloads of each comparison share compare.
        return value instanceof Expression ? expression((Expression<?>) value) : new BralevoLiteral<Object>(value);
    }

    private static Predicate compare(Expression<?> x, BralevoComparisonOperator op, Object y) {
        // The left operand is always checked; the right may be an expression or a plain value,
        // e.g. greaterThan(age, 18) gives age GREATER literal 18.
        return new BralevoComparisonPredicate(expression(x), op, operand(y));
    }

    private static Predicate combine(Predicate.BooleanOperator op, List<? extends Expression<Boolean>> restrictions) {
        // Each restriction is normalized with predicate, so and(activePath, p) holds activePath
        // EQUALS true and then p, in the order given; an empty varargs call yields a combined
        // predicate with no members.
        List<Predicate> predicates = new ArrayList<Predicate>(restrictions.size());
        for (Expression<Boolean> restriction : restrictions) {
            predicates.add(predicate(restriction));
        }
        return new BralevoCombinedPredicate(op, predicates);
    }

    private static NotSupportedException notSupported(String construct) {
        // The exception is returned rather than thrown so callers can write throw
        // notSupported(...) and each non-void method ends in a throw; the message is the construct
        // plus a fixed suffix, e.g. "AVG is not supported in criteria queries".
        return new NotSupportedException(construct + " is not supported in criteria queries");
    }

    // Queries

    @Override
    public CriteriaQuery<Object> createQuery() {
        // The untyped query uses Object.class as its result class.
        return new BralevoCriteriaQuery<Object>(Object.class);
    }

    @Override
    public <T> CriteriaQuery<T> createQuery(Class<T> resultClass) {
        // The result class is only stored; nothing here checks it against the later selection.
        return new BralevoCriteriaQuery<T>(resultClass);
    }

    @Override
    public CriteriaQuery<Tuple> createTupleQuery() {
        // Tuple, constructor and array results would need compound selections, which the query
        // cannot hold because its select accepts only a path.
        throw notSupported("tuple queries");
    }

    @Override
    public <Y> CompoundSelection<Y> construct(Class<Y> resultClass, Selection<?>... selections) {
        throw notSupported("constructor selections");
    }

    @Override
    public CompoundSelection<Tuple> tuple(Selection<?>... selections) {
        throw notSupported("tuple selections");
    }

    @Override
    public CompoundSelection<Object[]> array(Selection<?>... selections) {
        throw notSupported("array selections");
    }

    @Override
    public Order asc(Expression<?> x) {
        // Ordering is rejected here as well as in the query's orderBy, so no Order object can
        // reach a query.
        throw notSupported("ordering");
    }

    @Override
    public Order desc(Expression<?> x) {
        throw notSupported("ordering");
    }

    // Aggregates and subqueries

    @Override
    public <N extends Number> Expression<Double> avg(Expression<N> x) {
        // All aggregate functions throw; greatest and least report as MAX and MIN, and both count
        // variants report as COUNT.
        throw notSupported("AVG");
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<N> x) {
        throw notSupported("SUM");
    }

    @Override
    public Expression<Long> sumAsLong(Expression<Integer> x) {
        throw notSupported("SUM");
    }

    @Override
    public Expression<Double> sumAsDouble(Expression<Float> x) {
        throw notSupported("SUM");
    }

    @Override
    public <N extends Number> Expression<N> max(Expression<N> x) {
        throw notSupported("MAX");
    }

    @Override
    public <N extends Number> Expression<N> min(Expression<N> x) {
        throw notSupported("MIN");
    }

    @Override
    public <X extends Comparable<? super X>> Expression<X> greatest(Expression<X> x) {
        throw notSupported("MAX");
    }

    @Override
    public <X extends Comparable<? super X>> Expression<X> least(Expression<X> x) {
        throw notSupported("MIN");
    }

    @Override
    public Expression<Long> count(Expression<?> x) {
        throw notSupported("COUNT");
    }

    @Override
    public Expression<Long> countDistinct(Expression<?> x) {
        throw notSupported("COUNT");
    }

    @Override
    public Predicate exists(Subquery<?> subquery) {
        // Subquery operators throw, matching the query's subquery method, which also throws.
        throw notSupported("EXISTS");
    }

    @Override
    public <Y> Expression<Y> all(Subquery<Y> subquery) {
        throw notSupported("ALL");
    }

    @Override
    public <Y> Expression<Y> some(Subquery<Y> subquery) {
        throw notSupported("SOME");
    }

    @Override
    public <Y> Expression<Y> any(Subquery<Y> subquery) {
        throw notSupported("ANY");
    }

    // Boolean combinations

    @Override
    public Predicate and(Expression<Boolean> x, Expression<Boolean> y) {
        // The two-argument and varargs forms of and and or all go through combine, so every
        // operand is normalized by predicate.
        return combine(Predicate.BooleanOperator.AND, Arrays.asList(x, y));
    }

    @Override
    public Predicate and(Predicate... restrictions) {
        return combine(Predicate.BooleanOperator.AND, Arrays.asList(restrictions));
    }

    @Override
    public Predicate or(Expression<Boolean> x, Expression<Boolean> y) {
        return combine(Predicate.BooleanOperator.OR, Arrays.asList(x, y));
    }

    @Override
    public Predicate or(Predicate... restrictions) {
        return combine(Predicate.BooleanOperator.OR, Arrays.asList(restrictions));
    }

    @Override
    public Predicate not(Expression<Boolean> restriction) {
        // Negation is left to the predicate itself; for a comparison this yields a new copy with
        // the flag flipped, so the predicate passed in is unchanged.
        return predicate(restriction).not();
    }

    @Override
    public Predicate conjunction() {
        // JPA has conjunction stand for true and disjunction for false; here each is a combined
        // predicate with no members, and that meaning rests on whoever reads the tree.
        return new BralevoCombinedPredicate(Predicate.BooleanOperator.AND, Collections.<Predicate>emptyList());
    }

    @Override
    public Predicate disjunction() {
        return new BralevoCombinedPredicate(Predicate.BooleanOperator.OR, Collections.<Predicate>emptyList());
    }

    @Override
    public Predicate isTrue(Expression<Boolean> x) {
        // true is autoboxed to Boolean and wrapped as a literal by operand, giving x EQUALS true;
        // isFalse builds x EQUALS false rather than negating isTrue.
        return compare(x, BralevoComparisonOperator.EQUALS, true);
    }

    @Override
    public Predicate isFalse(Expression<Boolean> x) {
        return compare(x, BralevoComparisonOperator.EQUALS, false);
    }

    // Comparisons

    @Override
    public Predicate isNull(Expression<?> x) {
        // Null tests throw because the comparison operators have no null check.
        throw notSupported("IS NULL");
    }

    @Override
    public Predicate isNotNull(Expression<?> x) {
        throw notSupported("IS NOT NULL");
    }

    @Override
    public Predicate equal(Expression<?> x, Expression<?> y) {
        // The Expression and Object overloads are identical because operand tells expressions and
        // plain values apart at run time.
        return compare(x, BralevoComparisonOperator.EQUALS, y);
    }

    @Override
    public Predicate equal(Expression<?> x, Object y) {
        return compare(x, BralevoComparisonOperator.EQUALS, y);
    }

    @Override
    public Predicate notEqual(Expression<?> x, Expression<?> y) {
        return compare(x, BralevoComparisonOperator.NOT_EQUALS, y);
    }

    @Override
    public Predicate notEqual(Expression<?> x, Object y) {
        return compare(x, BralevoComparisonOperator.NOT_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Expression<? extends Y> y) {
        // The ordering comparisons map to GREATER, GREATER_EQUALS, SMALLER and SMALLER_EQUALS; the
        // Comparable bound only limits callers at compile time, and no check is done here.
        return compare(x, BralevoComparisonOperator.GREATER, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThan(Expression<? extends Y> x, Y y) {
        return compare(x, BralevoComparisonOperator.GREATER, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Expression<? extends Y> y) {
        return compare(x, BralevoComparisonOperator.GREATER_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate greaterThanOrEqualTo(Expression<? extends Y> x, Y y) {
        return compare(x, BralevoComparisonOperator.GREATER_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Expression<? extends Y> y) {
        return compare(x, BralevoComparisonOperator.SMALLER, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThan(Expression<? extends Y> x, Y y) {
        return compare(x, BralevoComparisonOperator.SMALLER, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Expression<? extends Y> y) {
        return compare(x, BralevoComparisonOperator.SMALLER_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate lessThanOrEqualTo(Expression<? extends Y> x, Y y) {
        return compare(x, BralevoComparisonOperator.SMALLER_EQUALS, y);
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Expression<? extends Y> x, Expression<? extends Y> y) {
        // Inclusive at both ends, with v as the left operand of each half: between(age, lo, hi)
        // becomes age GREATER_EQUALS lo AND age SMALLER_EQUALS hi.
        return and(greaterThanOrEqualTo(v, x), lessThanOrEqualTo(v, y));
    }

    @Override
    public <Y extends Comparable<? super Y>> Predicate between(Expression<? extends Y> v, Y x, Y y) {
        // The value overload builds the same AND of two comparisons, with x and y wrapped as
        // literals by compare, e.g. between(age, 18, 65) gives age >= literal 18 AND age <=
        // literal 65.
        return and(compare(v, BralevoComparisonOperator.GREATER_EQUALS, x), compare(v, BralevoComparisonOperator.SMALLER_EQUALS, y));
    }

    @Override
    public Predicate gt(Expression<? extends Number> x, Expression<? extends Number> y) {
        // gt, ge, lt and le are the Number variants of the ordering comparisons and build the same
        // operators.
        return compare(x, BralevoComparisonOperator.GREATER, y);
    }

    @Override
    public Predicate gt(Expression<? extends Number> x, Number y) {
        return compare(x, BralevoComparisonOperator.GREATER, y);
    }

    @Override
    public Predicate ge(Expression<? extends Number> x, Expression<? extends Number> y) {
        return compare(x, BralevoComparisonOperator.GREATER_EQUALS, y);
    }

    @Override
    public Predicate ge(Expression<? extends Number> x, Number y) {
        return compare(x, BralevoComparisonOperator.GREATER_EQUALS, y);
    }

    @Override
    public Predicate lt(Expression<? extends Number> x, Expression<? extends Number> y) {
        return compare(x, BralevoComparisonOperator.SMALLER, y);
    }

    @Override
    public Predicate lt(Expression<? extends Number> x, Number y) {
        return compare(x, BralevoComparisonOperator.SMALLER, y);
    }

    @Override
    public Predicate le(Expression<? extends Number> x, Expression<? extends Number> y) {
        return compare(x, BralevoComparisonOperator.SMALLER_EQUALS, y);
    }

    @Override
    public Predicate le(Expression<? extends Number> x, Number y) {
        return compare(x, BralevoComparisonOperator.SMALLER_EQUALS, y);
    }

    // Arithmetic and conversions

    @Override
    public <N extends Number> Expression<N> neg(Expression<N> x) {
        // Arithmetic throws; neg, every sum, prod and diff overload, and quot share the message
        // "arithmetic", while ABS, MOD and SQRT name themselves.
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> abs(Expression<N> x) {
        throw notSupported("ABS");
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<? extends N> x, Expression<? extends N> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> sum(Expression<? extends N> x, N y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> sum(N x, Expression<? extends N> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> prod(Expression<? extends N> x, Expression<? extends N> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> prod(Expression<? extends N> x, N y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> prod(N x, Expression<? extends N> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> diff(Expression<? extends N> x, Expression<? extends N> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> diff(Expression<? extends N> x, N y) {
        throw notSupported("arithmetic");
    }

    @Override
    public <N extends Number> Expression<N> diff(N x, Expression<? extends N> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public Expression<Number> quot(Expression<? extends Number> x, Expression<? extends Number> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public Expression<Number> quot(Expression<? extends Number> x, Number y) {
        throw notSupported("arithmetic");
    }

    @Override
    public Expression<Number> quot(Number x, Expression<? extends Number> y) {
        throw notSupported("arithmetic");
    }

    @Override
    public Expression<Integer> mod(Expression<Integer> x, Expression<Integer> y) {
        throw notSupported("MOD");
    }

    @Override
    public Expression<Integer> mod(Expression<Integer> x, Integer y) {
        throw notSupported("MOD");
    }

    @Override
    public Expression<Integer> mod(Integer x, Expression<Integer> y) {
        throw notSupported("MOD");
    }

    @Override
    public Expression<Double> sqrt(Expression<? extends Number> x) {
        throw notSupported("SQRT");
    }

    @Override
    public Expression<Long> toLong(Expression<? extends Number> number) {
        // Every numeric and character conversion throws with one shared message, whatever the
        // target type.
        throw notSupported("type conversions");
    }

    @Override
    public Expression<Integer> toInteger(Expression<? extends Number> number) {
        throw notSupported("type conversions");
    }

    @Override
    public Expression<Float> toFloat(Expression<? extends Number> number) {
        throw notSupported("type conversions");
    }

    @Override
    public Expression<Double> toDouble(Expression<? extends Number> number) {
        throw notSupported("type conversions");
    }

    @Override
    public Expression<BigDecimal> toBigDecimal(Expression<? extends Number> number) {
        throw notSupported("type conversions");
    }

    @Override
    public Expression<BigInteger> toBigInteger(Expression<? extends Number> number) {
        throw notSupported("type conversions");
    }

    @Override
    public Expression<String> toString(Expression<Character> character) {
        throw notSupported("type conversions");
    }

    // Literals and parameters

    /**
     * The value must not be null.
     */
    @Override
    public <T> Expression<T> literal(T value) {
        // A literal made here is the only kind of pattern that like accepts in its
        // Expression-pattern overload.
        return new BralevoLiteral<T>(value);
    }

    @Override
    public <T> Expression<T> nullLiteral(Class<T> resultClass) {
        throw notSupported("NULL literals");
    }

    @Override
    public <T> ParameterExpression<T> parameter(Class<T> paramClass) {
        // Parameters throw, so no query built with this builder has parameters, matching the empty
        // set returned by the query's getParameters.
        throw notSupported("parameters");
    }

    @Override
    public <T> ParameterExpression<T> parameter(Class<T> paramClass, String name) {
        throw notSupported("parameters");
    }

    // Collections

    @Override
    public <C extends Collection<?>> Predicate isEmpty(Expression<C> collection) {
        // Collection tests other than membership throw; only isMember and isNotMember map to an
        // operator.
        throw notSupported("IS EMPTY");
    }

    @Override
    public <C extends Collection<?>> Predicate isNotEmpty(Expression<C> collection) {
        throw notSupported("IS NOT EMPTY");
    }

    @Override
    public <C extends Collection<?>> Expression<Integer> size(Expression<C> collection) {
        throw notSupported("SIZE");
    }

    @Override
    public <C extends Collection<?>> Expression<Integer> size(C collection) {
        throw notSupported("SIZE");
    }

    @Override
    public <E, C extends Collection<E>> Predicate isMember(Expression<E> elem, Expression<C> collection) {
        // The collection is an Expression, so operand inside compare routes it through the origin
        // check; the result is elem IN collection.
        return compare(elem, BralevoComparisonOperator.IN, collection);
    }

    @Override
    public <E, C extends Collection<E>> Predicate isMember(E elem, Expression<C> collection) {
        // Here the element is a plain value that operand wraps as a literal on the left, while the
        // collection must still be this builder's expression; e.g. isMember("admin", roles) gives
        // literal admin IN roles.
        return new BralevoComparisonPredicate(operand(elem), BralevoComparisonOperator.IN, expression(collection));
    }

    @Override
    public <E, C extends Collection<E>> Predicate isNotMember(Expression<E> elem, Expression<C> collection) {
        // Non-membership is the membership comparison negated, NOT elem IN collection, not a
        // separate operator; the value overload below does the same.
        return isMember(elem, collection).not();
    }

    @Override
    public <E, C extends Collection<E>> Predicate isNotMember(E elem, Expression<C> collection) {
        return isMember(elem, collection).not();
    }

    @Override
    public <V, M extends Map<?, V>> Expression<Collection<V>> values(M map) {
        // Map keys and values have no counterpart in the tree and throw.
        throw notSupported("VALUE");
    }

    @Override
    public <K, M extends Map<K, ?>> Expression<Set<K>> keys(M map) {
        throw notSupported("KEY");
    }

    // Strings

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern) {
        // Only a literal pattern can be unwrapped to a string, so a path or any other expression
        // pattern is rejected even when this builder made it.
        if (!(pattern instanceof BralevoLiteral)) {
            throw notSupported("LIKE with a pattern that is not a literal");
        }
        // The cast is unchecked: the literal's value is taken as the pattern string, and the call
        // goes on to the String overload.
        return like(x, ((BralevoLiteral<String>) pattern).getValue());
    }

    @Override
    public Predicate like(Expression<String> x, String pattern) {
        // The pattern goes on the right as a like-pattern operand, not as a plain literal, so only
        // the left operand is checked by expression; e.g. like(name, "A%") gives name LIKE pattern
        // A%.
        return new BralevoComparisonPredicate(expression(x), BralevoComparisonOperator.LIKE, new BralevoLikePattern(pattern));
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
        // Every like and notLike overload that takes an escape character throws.
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate like(Expression<String> x, Expression<String> pattern, char escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate like(Expression<String> x, String pattern, Expression<Character> escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate like(Expression<String> x, String pattern, char escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern) {
        // notLike negates the like predicate, so it inherits the literal-only rule for Expression
        // patterns.
        return like(x, pattern).not();
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern) {
        return like(x, pattern).not();
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern, Expression<Character> escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate notLike(Expression<String> x, Expression<String> pattern, char escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern, Expression<Character> escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Predicate notLike(Expression<String> x, String pattern, char escapeChar) {
        throw notSupported("LIKE with ESCAPE");
    }

    @Override
    public Expression<String> concat(Expression<String> x, Expression<String> y) {
        // String functions throw: CONCAT, SUBSTRING, TRIM, LOWER, UPPER, LENGTH and LOCATE, in all
        // their overloads.
        throw notSupported("CONCAT");
    }

    @Override
    public Expression<String> concat(Expression<String> x, String y) {
        throw notSupported("CONCAT");
    }

    @Override
    public Expression<String> concat(String x, Expression<String> y) {
        throw notSupported("CONCAT");
    }

    @Override
    public Expression<String> substring(Expression<String> x, Expression<Integer> from) {
        throw notSupported("SUBSTRING");
    }

    @Override
    public Expression<String> substring(Expression<String> x, int from) {
        throw notSupported("SUBSTRING");
    }

    @Override
    public Expression<String> substring(Expression<String> x, Expression<Integer> from, Expression<Integer> len) {
        throw notSupported("SUBSTRING");
    }

    @Override
    public Expression<String> substring(Expression<String> x, int from, int len) {
        throw notSupported("SUBSTRING");
    }

    @Override
    public Expression<String> trim(Expression<String> x) {
        throw notSupported("TRIM");
    }

    @Override
    public Expression<String> trim(Trimspec ts, Expression<String> x) {
        throw notSupported("TRIM");
    }

    @Override
    public Expression<String> trim(Expression<Character> t, Expression<String> x) {
        throw notSupported("TRIM");
    }

    @Override
    public Expression<String> trim(Trimspec ts, Expression<Character> t, Expression<String> x) {
        throw notSupported("TRIM");
    }

    @Override
    public Expression<String> trim(char t, Expression<String> x) {
        throw notSupported("TRIM");
    }

    @Override
    public Expression<String> trim(Trimspec ts, char t, Expression<String> x) {
        throw notSupported("TRIM");
    }

    @Override
    public Expression<String> lower(Expression<String> x) {
        throw notSupported("LOWER");
    }

    @Override
    public Expression<String> upper(Expression<String> x) {
        throw notSupported("UPPER");
    }

    @Override
    public Expression<Integer> length(Expression<String> x) {
        throw notSupported("LENGTH");
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, Expression<String> pattern) {
        throw notSupported("LOCATE");
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, String pattern) {
        throw notSupported("LOCATE");
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, Expression<String> pattern, Expression<Integer> from) {
        throw notSupported("LOCATE");
    }

    @Override
    public Expression<Integer> locate(Expression<String> x, String pattern, int from) {
        throw notSupported("LOCATE");
    }

    @Override
    public Expression<Date> currentDate() {
        // The current date, timestamp and time functions also throw.
        throw notSupported("CURRENT_DATE");
    }

    @Override
    public Expression<Timestamp> currentTimestamp() {
        throw notSupported("CURRENT_TIMESTAMP");
    }

    @Override
    public Expression<Time> currentTime() {
        throw notSupported("CURRENT_TIME");
    }

    // IN, CASE, COALESCE, NULLIF, functions

    @Override
    public <T> In<T> in(Expression<? extends T> expression) {
        // The IN builder throws; membership in a collection expression is only available through
        // isMember, which uses the IN operator.
        throw notSupported("IN");
    }

    @Override
    public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Expression<? extends Y> y) {
        // COALESCE, NULLIF and both CASE forms throw.
        throw notSupported("COALESCE");
    }

    @Override
    public <Y> Expression<Y> coalesce(Expression<? extends Y> x, Y y) {
        throw notSupported("COALESCE");
    }

    @Override
    public <Y> Expression<Y> nullif(Expression<Y> x, Expression<?> y) {
        throw notSupported("NULLIF");
    }

    @Override
    public <Y> Expression<Y> nullif(Expression<Y> x, Y y) {
        throw notSupported("NULLIF");
    }

    @Override
    public <T> Coalesce<T> coalesce() {
        throw notSupported("COALESCE");
    }

    @Override
    public <C, R> SimpleCase<C, R> selectCase(Expression<? extends C> expression) {
        throw notSupported("CASE");
    }

    @Override
    public <R> Case<R> selectCase() {
        throw notSupported("CASE");
    }

    @Override
    public <T> Expression<T> function(String name, Class<T> type, Expression<?>... args) {
        // The message names the requested function, e.g. "function upper is not supported in
        // criteria queries".
        throw notSupported("function " + name);
    }
}
