/*
 * Builds metadata for Item by hand, then takes a query, parsed from JPQL or converted from a
 * criteria query, through the support check, type resolution and both type checks. It collects the
 * query's parameter usage and translates it with ASTToCobra. The factory override captures the
 * candidate id set and the remaining condition in two fields, which each test reads right after
 * translate. The tests show comparisons on the id becoming candidate ids, and always-false
 * criteria giving an empty candidate set.
 */
package com.bralevo.jpa.jpql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.cobra.ASTToCobra;
import com.bralevo.jpa.cobra.DatastoreQueryFactoryImpl;
import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.jpa.cobra.ParameterUsageVisitor;
import com.bralevo.jpa.core.query.BralevoQueryContext;
import com.bralevo.jpa.criteria.BralevoCriteriaBuilder;
import com.bralevo.jpa.criteria.BralevoCriteriaQuery;
import com.bralevo.jpa.criteria.BralevoCriteriaToAstVisitor;
import com.bralevo.jpa.jpql.parser.antlr.AntlrJpqlParser;
import com.bralevo.jpa.jpql.parser.antlr.DateParser;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.EntityNameResolverImpl;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Projection;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.check.ASTTypeChecker;
import com.bralevo.query.ast.check.TypeSupportChecker;
import com.bralevo.query.ast.resolve.ASTTypeResolver;
import com.bralevo.query.ast.support.SupportCheckingVisitor;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.junit.Test;

/**
 * Runs queries through the checks and the translation to a datastore query, in the order the
 * query implementation uses, over metadata for one entity, Item.
 */
public class JpqlQueryTranslationTest {

    /**
     * Carries no annotations; its metadata comes from the constructor.
     */
    public static class Item {
        long id;
        String name;
        int qty;
    }

    private static final TimeZone ZONE = TimeZone.getTimeZone("UTC");

    private final MetaDataImpl metaData = new MetaDataImpl(Item.class.getClassLoader());

    /**
     * Records the candidate ids and the condition that the translation hands to newQuery.
     */
    private final DatastoreQueryFactoryImpl factory = new DatastoreQueryFactoryImpl() {
        // Copies the candidate ids before delegating; null stays null, which the tests read as no
        // restriction on candidates.
        @Override
        public DatastoreQuery newQuery(String extent, Expression expression, OrderByExpression[] orderBy, Set<Long> loids, Projection... projections) {
            candidates = loids == null ? null : new HashSet<Long>(loids);
            condition = expression;
            return super.newQuery(extent, expression, orderBy, loids, projections);
        }
    };

    /**
     * Overwritten by every translate call, so each assertion refers to the latest translation.
     */
    private Set<Long> candidates;
    private Expression condition;

    /**
     * Registers Item under the entity name Item with id as its id attribute; each attribute gets
     * its type before init.
     */
    public JpqlQueryTranslationTest() {
        ClassMetaDataImpl item = new ClassMetaDataImpl(Item.class.getName());
        item.setEntityName("Item");
        item.setRuntimeInfo(Item.class);
        item.setIdAttribute(attribute(item, "id", long.class));
        attribute(item, "name", String.class);
        attribute(item, "qty", int.class);
        metaData.rememberClass(item);
    }

    private static AttributeMetaDataImpl attribute(ClassMetaDataImpl cm, String name, Class<?> type) {
        AttributeMetaDataImpl attribute = cm.createAttribute(name);
        attribute.setType(type);
        attribute.init();
        return attribute;
    }

    private QueryRootNode parse(String jpql) throws Exception {
        return (QueryRootNode) new AntlrJpqlParser(new DateParser(ZONE)).parse(jpql);
    }

    /**
     * Same order as the query implementation: support check, type resolution, then the type checks
     * that need the resolved types.
     */
    private ASTTypes check(QueryRootNode root) {
        SupportCheckingVisitor.check(root);
        EntityNameResolverImpl names = new EntityNameResolverImpl(metaData);
        ASTTypes astTypes = new ASTTypeResolver(metaData, names).resolve(root);
        ASTTypeChecker.check(root, astTypes, names);
        TypeSupportChecker.check(root, astTypes);
        return astTypes;
    }

    @SuppressWarnings("unchecked")
    private DatastoreQuery translate(QueryRootNode root, Map<String, Object> bindings) {
        ASTTypes astTypes = check(root);
        // The bindings must name exactly the parameters the query uses.
        Map<String, InputParameterUsage> usage = (Map<String, InputParameterUsage>) root.accept(new ParameterUsageVisitor());
        assertEquals(bindings.keySet(), usage.keySet());
        // Dates are converted in UTC.
        return new ASTToCobra(factory).convert(root, astTypes, bindings, ZONE, new EntityNameResolverImpl(metaData));
    }

    @Test
    public void typeCheckerRejectsUnknownFieldsAndMixedParameters() throws Exception {
        // A path to a field Item lacks is rejected by type checking with a message naming it.
        try {
            check(parse("SELECT i FROM Item i WHERE i.weight = 1"));
            fail();
        } catch (ASTTypeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("'weight' does not exist"));
        }
        // Named and positional parameters in one query are rejected.
        try {
            check(parse("SELECT i FROM Item i WHERE i.name = :name AND i.qty = ?1"));
            fail();
        } catch (ASTTypeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Mixed input parameters"));
        }
    }

    @Test
    public void idComparisonsWithIntegersSelectByLoid() throws Exception {
        // An integer literal compared with the long id yields candidate 5L; the LIKE remains as
        // condition.
        translate(parse("SELECT i FROM Item i WHERE i.id = 5 AND i.name LIKE 'a%'"), Collections.<String, Object>emptyMap());
        assertEquals(Collections.singleton(5L), candidates);
        assertNotNull(condition);

        // IN (1, 2) and :id bound to 2 narrow the candidates to {2}; with nothing else left the
        // condition is null.
        translate(parse("SELECT i FROM Item i WHERE i.id IN (1, 2) AND i.id = :id"), Collections.<String, Object>singletonMap("id", 2));
        assertEquals(Collections.singleton(2L), candidates);
        assertNull(condition);
    }

    @Test
    public void emptyDisjunctionSelectsNothing() throws Exception {
        CriteriaBuilder cb = new BralevoCriteriaBuilder();
        BralevoCriteriaQuery<Item> cq = (BralevoCriteriaQuery<Item>) cb.createQuery(Item.class);
        Root<Item> item = cq.from(Item.class);
        // disjunction() is an always-false predicate, so or(false, and(false, qty = 3)) is false
        // and the candidate set is empty.
        cq.where(cb.or(cb.disjunction(), cb.and(cb.disjunction(), cb.equal(item.get("qty"), 3))));
        translate(BralevoCriteriaToAstVisitor.convert(cq, context()), Collections.<String, Object>emptyMap());
        assertEquals(Collections.<Long>emptySet(), candidates);

        Predicate qty = cb.greaterThan(item.<Integer>get("qty"), 3);
        // Several where predicates are joined by and: not(false) is true and or(false, qty > 3)
        // reduces to qty > 3, so no candidate set remains and the condition stays.
        cq.where(cb.not(cb.disjunction()), cb.or(cb.disjunction(), qty));
        translate(BralevoCriteriaToAstVisitor.convert(cq, context()), Collections.<String, Object>emptyMap());
        assertNull(candidates);
        assertNotNull(condition);
    }

    /**
     * Answers only fullyQualifiedEntityNames, with false; any other call throws, so the conversion
     * may use nothing else from the context.
     */
    private static BralevoQueryContext context() {
        return (BralevoQueryContext) Proxy.newProxyInstance(BralevoQueryContext.class.getClassLoader(),
                new Class<?>[] { BralevoQueryContext.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (!method.getName().equals("fullyQualifiedEntityNames")) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        return false;
                    }
                });
    }
}
