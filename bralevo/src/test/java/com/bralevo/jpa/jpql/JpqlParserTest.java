/*
 * Parses JPQL strings with the ANTLR-based parser and compares the resulting trees with ones built
 * through QueryNodeFactory. The tests cover select lists, from clauses, condition precedence,
 * predicates, arithmetic and functions, literal typing, date escapes, ORDER BY and parameters.
 * They also check that constructs the support checker rejects still parse, and that malformed
 * input surfaces as JpqlParserException.
 */
package com.bralevo.jpa.jpql;

import static com.bralevo.query.ast.QueryNodeFactory.absFunction;
import static com.bralevo.query.ast.QueryNodeFactory.addFunction;
import static com.bralevo.query.ast.QueryNodeFactory.and;
import static com.bralevo.query.ast.QueryNodeFactory.cmp;
import static com.bralevo.query.ast.QueryNodeFactory.collVar;
import static com.bralevo.query.ast.QueryNodeFactory.concatFunction;
import static com.bralevo.query.ast.QueryNodeFactory.currentDate;
import static com.bralevo.query.ast.QueryNodeFactory.divFunction;
import static com.bralevo.query.ast.QueryNodeFactory.fieldPath;
import static com.bralevo.query.ast.QueryNodeFactory.fromList;
import static com.bralevo.query.ast.QueryNodeFactory.inList;
import static com.bralevo.query.ast.QueryNodeFactory.like;
import static com.bralevo.query.ast.QueryNodeFactory.likePattern;
import static com.bralevo.query.ast.QueryNodeFactory.list;
import static com.bralevo.query.ast.QueryNodeFactory.lit;
import static com.bralevo.query.ast.QueryNodeFactory.lowerFunction;
import static com.bralevo.query.ast.QueryNodeFactory.minusFunction;
import static com.bralevo.query.ast.QueryNodeFactory.modFunction;
import static com.bralevo.query.ast.QueryNodeFactory.multFunction;
import static com.bralevo.query.ast.QueryNodeFactory.not;
import static com.bralevo.query.ast.QueryNodeFactory.nullLit;
import static com.bralevo.query.ast.QueryNodeFactory.or;
import static com.bralevo.query.ast.QueryNodeFactory.orderBy;
import static com.bralevo.query.ast.QueryNodeFactory.param;
import static com.bralevo.query.ast.QueryNodeFactory.rangeVar;
import static com.bralevo.query.ast.QueryNodeFactory.root;
import static com.bralevo.query.ast.QueryNodeFactory.subtFunction;
import static com.bralevo.query.ast.QueryNodeFactory.upperFunction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.jpql.parser.JpqlParserException;
import com.bralevo.jpa.jpql.parser.antlr.AntlrJpqlParser;
import com.bralevo.jpa.jpql.parser.antlr.DateParser;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.Condition;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.OrderByDirection;
import com.bralevo.query.ast.QueryNode;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.TopLevelQueryNode;
import com.bralevo.query.ast.UpdateStatement;
import com.bralevo.query.ast.support.SupportCheckingVisitor;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class JpqlParserTest {

    /**
     * A fixed zone of GMT+01:00, which literals() reuses for its expected dates, so date escapes
     * map to the same instants on any machine.
     */
    private final AntlrJpqlParser parser = new AntlrJpqlParser(new DateParser(TimeZone.getTimeZone("GMT+01:00")));

    private QueryRootNode select(String jpql) throws JpqlParserException {
        return (QueryRootNode) parser.parse(jpql);
    }

    /**
     * Wraps a bare condition in a fixed query and returns only its where tree.
     */
    private QueryNode where(String condition) throws JpqlParserException {
        return select("SELECT e FROM Employee e WHERE " + condition).where;
    }

    @Test
    public void selectFromAndConditions() throws Exception {
        // Keywords in mixed case, AS, and IN(...) declaring a collection member variable.
        QueryRootNode query = select("select e.name, e.address.city FROM com.x.Employee AS e, In(e.projects) p "
                + "Where p.budget > 10 and Not (e.age <= 18 OR e.active <> true) OR e.age = 30");

        assertEquals(list((Selectable) fieldPath("e", "name"), fieldPath("e", "address", "city")), query.select);
        assertEquals(fromList(rangeVar("com.x.Employee", "e"), collVar(fieldPath("e", "projects"), "p")), query.from);
        // AND binds tighter than OR and NOT covers the parenthesised group: A and Not(B OR C) OR D
        // becomes or(and(A, not(or(B, C))), D).
        Condition expected = or(
                and(cmp(fieldPath("p", "budget"), ComparisonOperator.GREATER, lit(10)),
                        not(or(cmp(fieldPath("e", "age"), ComparisonOperator.SMALLER_EQUALS, lit(18)),
                                cmp(fieldPath("e", "active"), ComparisonOperator.NOT_EQUALS, lit(true))))),
                cmp(fieldPath("e", "age"), ComparisonOperator.EQUALS, lit(30)));
        assertEquals(expected, query.where);
        // OBJECT(e) gives the same node as a bare e, and a query without WHERE gets
        // StaticCondition.TRUE.
        assertEquals(root(list((Selectable) fieldPath("e")), fromList(rangeVar("Employee", "e")), StaticCondition.TRUE),
                select("SELECT OBJECT(e) FROM Employee e"));
    }

    @Test
    public void predicates() throws Exception {
        // BETWEEN expands to a >= and <= pair joined by and.
        assertEquals(and(cmp(fieldPath("e", "age"), ComparisonOperator.GREATER_EQUALS, lit(1)),
                        cmp(fieldPath("e", "age"), ComparisonOperator.SMALLER_EQUALS, param("max"))),
                where("e.age BETWEEN 1 AND :max"));
        // NOT LIKE becomes not around a LIKE comparison; the pattern stays as written and the
        // escape is kept as a char.
        assertEquals(not(cmp(fieldPath("e", "name"), ComparisonOperator.LIKE, like(likePattern(lit("a!_%")), '!'))),
                where("e.name NOT LIKE 'a!_%' ESCAPE '!'"));
        // Without ESCAPE the escape char is null; a positional parameter may serve as the pattern.
        assertEquals(cmp(fieldPath("e", "name"), ComparisonOperator.LIKE, like(likePattern(param(1)), null)),
                where("e.name LIKE ?1"));
        // IN list items keep their literal types: -1 an int, 2L a long, :p a parameter.
        InLiteralList in = new InLiteralList(Arrays.<LiteralPrimary>asList(lit(-1), lit(2L), param("p")));
        assertEquals(cmp(fieldPath("e", "id"), ComparisonOperator.IN, in), where("e.id IN (-1, 2L, :p)"));
        assertEquals(not(cmp(fieldPath("e", "name"), ComparisonOperator.IN, param("names"))), where("e.name NOT IN :names"));
        // MEMBER OF becomes IN with the member on the left and the collection path on the right;
        // OF may be left out.
        assertEquals(and(cmp(param("p"), ComparisonOperator.IN, fieldPath("e", "projects")),
                        not(cmp(fieldPath("e", "boss"), ComparisonOperator.IN, fieldPath("e", "staff")))),
                where(":p MEMBER OF e.projects AND e.boss NOT MEMBER e.staff"));
        // IS NULL is an equality with a null literal, IS NOT NULL its negation.
        assertEquals(and(cmp(fieldPath("e", "boss"), ComparisonOperator.EQUALS, nullLit()),
                        not(cmp(fieldPath("e", "boss"), ComparisonOperator.EQUALS, nullLit()))),
                where("e.boss IS NULL AND e.boss IS NOT NULL"));
        // An escape of more than one character is a parse error.
        try {
            where("e.name LIKE 'a' ESCAPE 'ab'");
            fail();
        } catch (JpqlParserException expected) {
        }
    }

    @Test
    public void expressionsAndFunctions() throws Exception {
        // Multiplication and division bind tighter than addition and group left to right, so 2 *
        // (e.b - 1) / 3 is div(mult(2, subt(e.b, 1)), 3); a leading minus becomes minusFunction.
        assertEquals(cmp(addFunction(fieldPath("e", "a"), divFunction(multFunction(lit(2), subtFunction(fieldPath("e", "b"), lit(1))), lit(3))),
                        ComparisonOperator.EQUALS, minusFunction(fieldPath("e", "c"))),
                where("e.a + 2 * (e.b - 1) / 3 = -e.c"));
        // Function names match case-insensitively, and CONCAT takes more than two arguments.
        assertEquals(cmp(upperFunction(fieldPath("e", "name")), ComparisonOperator.EQUALS,
                        concatFunction(lowerFunction(fieldPath("e", "first")), lit(" "), fieldPath("e", "last"))),
                where("UPPER(e.name) = CONCAT(lower(e.first), ' ', e.last)"));
        assertEquals(and(cmp(modFunction(fieldPath("e", "a"), lit(2)), ComparisonOperator.EQUALS, absFunction(fieldPath("e", "b"))),
                        cmp(fieldPath("e", "start"), ComparisonOperator.SMALLER, currentDate())),
                where("MOD(e.a, 2) = ABS(e.b) AND e.start < CURRENT_DATE"));
    }

    @Test
    public void literals() throws Exception {
        // A doubled quote is one quote; -2147483648 still fits an int but 2147483648 becomes a
        // long; l or L gives a long, F a float, D or a plain decimal a double; booleans ignore
        // case.
        assertEquals(Arrays.<LiteralPrimary>asList(lit("it's"), lit(-2147483648), lit(2147483648L), lit(7L), lit(1.5), lit(2.5f),
                        lit(3.0), lit(true), lit(false)),
                ((InLiteralList) ((Comparison) where(
                        "e.value IN ('it''s', -2147483648, 2147483648, 7l, 1.5, 2.5F, 3D, TRUE, false)")).right).literals);

        // Expected values built in the parser's zone: {d} gives midnight of that day, {t} that
        // time on 1970-01-01, and {ts} keeps the fraction .5 as 500000000 nanos.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        Timestamp ts = new Timestamp(format.parse("2020-01-02 03:04:05").getTime());
        ts.setNanos(500000000);
        assertEquals(and(and(cmp(fieldPath("e", "d"), ComparisonOperator.EQUALS, lit(format.parse("2020-01-02 00:00:00"))),
                                cmp(fieldPath("e", "t"), ComparisonOperator.EQUALS, lit(format.parse("1970-01-01 03:04:05")))),
                        cmp(fieldPath("e", "ts"), ComparisonOperator.EQUALS, lit((Date) ts))),
                where("e.d = {d '2020-01-02'} AND e.t = {t '03:04:05'} AND e.ts = {ts '2020-01-02 03:04:05.5'}"));
    }

    @Test
    public void orderByAndParameters() throws Exception {
        // Positional parameter ?2 keeps its number; an ORDER BY item without direction becomes
        // ASC.
        QueryRootNode query = select("SELECT e FROM Employee e WHERE e.name = :name AND e.age > ?2 ORDER BY e.name DESC, e.age");
        assertEquals(and(cmp(fieldPath("e", "name"), ComparisonOperator.EQUALS, param("name")),
                cmp(fieldPath("e", "age"), ComparisonOperator.GREATER, param(2))), query.where);
        assertEquals(Arrays.asList(orderBy(fieldPath("e", "name"), OrderByDirection.DESC), orderBy(fieldPath("e", "age"), OrderByDirection.ASC)),
                query.orderBy);
    }

    /**
     * What the checks reject must still parse, so the user learns that it is not supported.
     */
    @Test
    public void unsupportedConstructsParseAndAreRejectedByName() throws Exception {
        // Each must parse yet fail the support check; indices 7 and 8 are the DELETE and UPDATE
        // checked below.
        String[] rejected = {
                "SELECT DISTINCT e FROM Employee e",
                "SELECT e FROM Employee e JOIN e.projects p",
                "SELECT e FROM Employee e GROUP BY e.dept HAVING COUNT(e) > 1",
                "SELECT NEW com.x.Dto(e.name) FROM Employee e",
                "SELECT e FROM Employee e WHERE e.age > (SELECT AVG(x.age) FROM Employee x)",
                "SELECT e FROM Employee e WHERE LENGTH(e.name) > 2",
                "SELECT COALESCE(e.name, 'x') FROM Employee e",
                "DELETE FROM Employee e WHERE e.age > 60",
                "UPDATE Employee e SET e.age = e.age + 1, e.boss = NULL",
                "SELECT e FROM Employee e WHERE EXISTS (SELECT x FROM Employee x)",
                "SELECT e FROM Employee e WHERE e.projects IS EMPTY",
        };
        for (String jpql : rejected) {
            try {
                // fail(jpql) names the query that got past the check.
                SupportCheckingVisitor.check(parser.parse(jpql));
                fail(jpql);
            } catch (NotSupportedException expected) {
            }
        }
        // DELETE and UPDATE parse to their own statement types, not to QueryRootNode.
        assertTrue(parser.parse(rejected[7]) instanceof DeleteStatement);
        assertTrue(parser.parse(rejected[8]) instanceof UpdateStatement);
    }

    @Test
    public void errorsSurfaceAsJpqlParserException() {
        // Incomplete condition, two conditions without an operator, an unknown character, month 13
        // in a date escape, and an integer above the long range.
        String[] invalid = {
                "SELECT e FROM Employee e WHERE",
                "SELECT e FROM Employee e WHERE e.a = 1 e.b = 2",
                "SELECT e FROM Employee e WHERE e.a # 1",
                "SELECT e FROM Employee e WHERE e.d = {d '2020-13-01'}",
                "SELECT e FROM Employee e WHERE e.n = 99999999999999999999",
        };
        for (String jpql : invalid) {
            try {
                // The node is kept only to show in the failure message.
                TopLevelQueryNode node = parser.parse(jpql);
                fail(jpql + " gave " + node);
            } catch (JpqlParserException expected) {
            }
        }
    }
}
