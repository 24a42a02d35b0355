/*
 * Runs a checked select query against the datastore and returns its rows as a list, a single value
 * or a lazy cursor. Every result method goes through datastoreQuery. That method checks the lock
 * mode, flushes, reads the current parameter values and builds a new datastore query from the
 * cached tree and types. Executor failures are rethrown through Exceptions.wrap. The setParameter
 * and getParameter methods share the ParameterBindings object with execution, so each execution
 * sees the bindings as they stand at that moment. The paging, flush and lock fields are set per
 * instance and read again on every execution.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.BralevoQuery;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.cobra.ASTToCobra;
import com.bralevo.jpa.cobra.DatastoreQueryFactoryImpl;
import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.jpa.cobra.ParameterUsageVisitor;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.jpql.parser.antlr.DateParser;
import com.bralevo.jpa.metadata.EntityNameResolverImpl;
import com.bralevo.odbms.common.CodedRuntimeException;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.TopLevelQueryNode;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Parameter;
import javax.persistence.PersistenceException;
import javax.persistence.TemporalType;
import javax.persistence.TransactionRequiredException;

/**
 * A JPQL (or criteria) select query. The query is parsed and checked once, when it is created; each
 * execution binds the parameters, translates the query tree to a datastore query and runs it.
 * The datastore has no paging, so first result and max results are applied to the result here.
 */
public class BralevoQueryImpl<X> implements BralevoQuery<X> {

    /**
     * Supplies the metadata, time zone, batch size, datastores and transaction state to every
     * execution.
     */
    private final BralevoQueryContext context;
    /**
     * This parse-and-check outcome is only read by the query, and getCachedState hands it out so
     * another query can be built from it through the third constructor.
     */
    private final CachedQueryState state;
    /**
     * Built from the checked types, so it knows the query's parameters before any value is bound.
     */
    private final ParameterBindings bindings;
    /**
     * getHints returns this map itself, so callers see later puts and can change it.
     */
    private final Map<String, Object> hints = new HashMap<String, Object>();

    /**
     * The defaults 0 and Integer.MAX_VALUE mean no paging, and getResultList and getResultCursor
     * test for exactly these values to skip copying or wrapping the result.
     */
    private int firstResult = 0;
    private int maxResults = Integer.MAX_VALUE;
    /**
     * Null until set: the entity manager's flush mode applies.
     */
    private FlushModeType flushMode;
    /**
     * NONE needs no transaction; any other mode makes datastoreQuery demand an active one and is
     * passed on to the executor for the reads.
     */
    private LockModeType lockMode = LockModeType.NONE;

    /**
     * Parses with a date parser set to the context's query time zone, so date literals in the JPQL
     * are read in that zone; then checks the tree.
     */
    public BralevoQueryImpl(BralevoQueryContext context, String jpql) {
        this(context, check(context, ASTQueryExecutor.parse(new DateParser(context.getQueryTimeZone()), jpql)));
    }

    public BralevoQueryImpl(BralevoQueryContext context, QueryRootNode ast) {
        this(context, check(context, ast));
    }

    /**
     * Reuses the outcome of an earlier parse and check, as for named queries.
     */
    public BralevoQueryImpl(BralevoQueryContext context, CachedQueryState state) {
        this.context = context;
        this.state = state;
        // Each instance builds its own bindings even when the state is shared, so values bound on
        // one query do not show up in another built from the same state.
        this.bindings = new ParameterBindings(state.astTypes);
    }

    /**
     * A query the type checks reject is an invalid query string, reported as
     * IllegalArgumentException as the JPA API demands.
     */
    @SuppressWarnings("unchecked")
    private static CachedQueryState check(BralevoQueryContext context, TopLevelQueryNode ast) {
        ASTTypes astTypes;
        try {
            // Type-checks the tree against the metadata and the expected result class; the
            // resulting types carry the result type that each execution uses.
            astTypes = ASTQueryExecutor.checkAST(context, ast, context.metaData(), context.getResultClass());
        } catch (ASTTypeException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        // The tree must be a QueryRootNode, or this cast throws ClassCastException. The usage
        // visitor runs only once here, so executions only look up values.
        QueryRootNode root = (QueryRootNode) ast;
        Map<String, InputParameterUsage> usage = (Map<String, InputParameterUsage>) root.accept(new ParameterUsageVisitor());
        return new CachedQueryState(astTypes, root, usage);
    }

    public CachedQueryState getCachedState() {
        return state;
    }

    @Override
    public List<X> getResultList() {
        // A null hint means the context's default query databases, as resolved in datastoreQuery.
        return getResultList(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<X> getResultList(Database[] hint) {
        // Passes batch size 0, whereas the cursor path always passes a positive size.
        DatastoreQuery query = datastoreQuery(hint, 0);
        List<Object> result;
        try {
            // Datastore failures arrive as CodedRuntimeException and are rethrown as whatever
            // Exceptions.wrap builds.
            result = ASTQueryExecutor.getResultList(context, state.astTypes.resultType, query, lockMode);
        } catch (CodedRuntimeException ex) {
            throw Exceptions.wrap(ex);
        }
        // With no paging the executor's list is returned itself, not a copy.
        if (firstResult == 0 && maxResults == Integer.MAX_VALUE) {
            return (List<X>) result;
        }
        // Paging copies rows. For example, firstResult 2 and maxResults 3 over 10 rows skip rows 0
        // and 1 and copy rows 2, 3 and 4. A firstResult past the end, or a maxResults of 0, gives
        // an empty list.
        List<X> page = new ArrayList<X>();
        Iterator<Object> it = result.iterator();
        for (int i = 0; i < firstResult && it.hasNext(); i++) {
            it.next();
        }
        while (page.size() < maxResults && it.hasNext()) {
            page.add((X) it.next());
        }
        return page;
    }

    @Override
    public X getSingleResult() {
        return getSingleResult(null);
    }

    @Override
    public X getSingleResult(Database[] hint) {
        // Paging applies before the size check, so with maxResults 1 extra rows never cause
        // NonUniqueResultException; both messages include the query tree's text.
        Iterator<X> it = getResultList(hint).iterator();
        if (!it.hasNext()) {
            throw new NoResultException("query returned no result: " + state.ast);
        }
        X result = it.next();
        if (it.hasNext()) {
            throw new NonUniqueResultException("query returned more than one result: " + state.ast);
        }
        return result;
    }

    @Override
    public Iterator<X> getResultCursor(int sizeHint) {
        return getResultCursor(null, sizeHint);
    }

    /**
     * @param sizeHint - the number of rows fetched from the datastore at a time; the configured
     *                 query batch size when not positive
     */
    @Override
    @SuppressWarnings("unchecked")
    public Iterator<X> getResultCursor(Database[] hint, int sizeHint) {
        // A size hint of zero or less falls back to the context's query batch size.
        DatastoreQuery query = datastoreQuery(hint, sizeHint > 0 ? sizeHint : context.getQueryBatchSize());
        Iterator<X> cursor;
        try {
            cursor = (Iterator<X>) ASTQueryExecutor.getResultCursor(context, state.astTypes.resultType, query, lockMode);
            // The skipped rows are read at once here, inside the try, so a datastore failure
            // during the skip is wrapped like one from the query itself.
            for (int i = 0; i < firstResult && cursor.hasNext(); i++) {
                cursor.next();
            }
        } catch (CodedRuntimeException ex) {
            throw Exceptions.wrap(ex);
        }
        // Only a finite maxResults wraps the cursor; maxResults 0 gives a cursor that yields no
        // rows.
        return maxResults == Integer.MAX_VALUE ? cursor : limit(cursor, maxResults);
    }

    /**
     * Counts the rows handed out. Once max is reached, hasNext is false and next throws
     * NoSuchElementException even if the wrapped cursor has more; remove goes straight to the
     * wrapped iterator.
     */
    private static <T> Iterator<T> limit(final Iterator<T> it, final int max) {
        return new Iterator<T>() {
            private int count;

            public boolean hasNext() {
                return count < max && it.hasNext();
            }

            public T next() {
                if (count >= max) {
                    throw new NoSuchElementException();
                }
                count++;
                return it.next();
            }

            public void remove() {
                it.remove();
            }
        };
    }

    /**
     * Flushes as the flush mode demands, binds the parameters and translates the query tree.
     */
    private DatastoreQuery datastoreQuery(Database[] hint, int batchSize) {
        // This check runs before the flush, so the flush does not happen when the check fails.
        if (lockMode != LockModeType.NONE && !context.isActive()) {
            throw new TransactionRequiredException("a lock mode other than NONE requires an active transaction");
        }
        // A null flushMode leaves the choice to the context, which applies the entity manager's
        // mode.
        context.flushIfRequired(flushMode);
        // Values are read here, so bindings changed after this call only affect later executions.
        Map<String, Object> values = bindings.bindings(state.parameterUsage);
        DatastoreQueryFactoryImpl factory = new DatastoreQueryFactoryImpl();
        // A new factory and converter per execution translate the tree with the current values,
        // reading dates in the context's time zone and resolving entity names through the
        // metadata.
        DatastoreQuery query = new ASTToCobra(factory).convert(state.ast, state.astTypes, values,
                context.getQueryTimeZone(), new EntityNameResolverImpl(context.metaData()));
        // The same values map feeds both the conversion above and the factory's parameter setting.
        factory.setParameters(query, values);
        // An explicit hint array replaces the default databases completely.
        query.setDatastores(context.getDatastoreInfoForDatabases(hint != null ? hint : context.getDefaultQueryDatabases()));
        query.setBatchSize(batchSize);
        query.setInterleaveResult(context.getQueryInterleaveResults());
        return query;
    }

    /**
     * Bulk update and delete are not supported, so every query is a select query.
     */
    @Override
    public int executeUpdate() {
        throw new IllegalStateException("executeUpdate is not allowed for a select query");
    }

    @Override
    public BralevoQueryImpl<X> setMaxResults(int maxResult) {
        // Zero is accepted and gives empty results; only negative values are rejected.
        if (maxResult < 0) {
            throw new IllegalArgumentException("max results must not be negative: " + maxResult);
        }
        this.maxResults = maxResult;
        return this;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public BralevoQueryImpl<X> setFirstResult(int startPosition) {
        if (startPosition < 0) {
            throw new IllegalArgumentException("first result must not be negative: " + startPosition);
        }
        this.firstResult = startPosition;
        return this;
    }

    @Override
    public int getFirstResult() {
        return firstResult;
    }

    /**
     * No hint is known; hints are kept and otherwise ignored.
     */
    @Override
    public BralevoQueryImpl<X> setHint(String hintName, Object value) {
        hints.put(hintName, value);
        return this;
    }

    @Override
    public Map<String, Object> getHints() {
        return hints;
    }

    @Override
    public <T> BralevoQueryImpl<X> setParameter(Parameter<T> param, T value) {
        bindings.bind(param, value);
        return this;
    }

    @Override
    public BralevoQueryImpl<X> setParameter(Parameter<Calendar> param, Calendar value, TemporalType temporalType) {
        // A Calendar is stored as the Date from getTime, and null stays null; the raw cast lets a
        // Parameter<Calendar> carry that Date. The temporal type is ignored here and in each
        // temporal overload below.
        bindings.bind((Parameter) param, value != null ? value.getTime() : null);
        return this;
    }

    @Override
    public BralevoQueryImpl<X> setParameter(Parameter<Date> param, Date value, TemporalType temporalType) {
        bindings.bind(param, value);
        return this;
    }

    @Override
    public BralevoQueryImpl<X> setParameter(String name, Object value) {
        // Resolves the name first, so an unknown name fails in getParameter with
        // IllegalArgumentException before anything is bound.
        bindings.bind((Parameter<Object>) getParameter(name), value);
        return this;
    }

    @Override
    public BralevoQueryImpl<X> setParameter(String name, Calendar value, TemporalType temporalType) {
        return setParameter(name, value != null ? value.getTime() : null);
    }

    @Override
    public BralevoQueryImpl<X> setParameter(String name, Date value, TemporalType temporalType) {
        return setParameter(name, (Object) value);
    }

    @Override
    public BralevoQueryImpl<X> setParameter(int position, Object value) {
        // Positions are looked up as decimal text, so position 1 uses the key "1".
        bindings.bind((Parameter<Object>) getParameter(position), value);
        return this;
    }

    @Override
    public BralevoQueryImpl<X> setParameter(int position, Calendar value, TemporalType temporalType) {
        return setParameter(position, value != null ? value.getTime() : null);
    }

    @Override
    public BralevoQueryImpl<X> setParameter(int position, Date value, TemporalType temporalType) {
        return setParameter(position, (Object) value);
    }

    @Override
    public Set<Parameter<?>> getParameters() {
        return bindings.parameters();
    }

    /**
     * Only named parameters are found by name.
     */
    @Override
    public Parameter<?> getParameter(String name) {
        Parameter<?> param = bindings.param(name);
        // A parameter whose getName is null, such as a positional one found under its number as
        // text, is rejected, so getParameter("1") does not return positional parameter 1.
        if (param.getName() == null) {
            throw new IllegalArgumentException("Unknown parameter: " + name);
        }
        return param;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Parameter<T> getParameter(String name, Class<T> type) {
        // The requested type is not checked; a wrong T only fails later, where the caller uses the
        // value.
        return (Parameter<T>) getParameter(name);
    }

    @Override
    public Parameter<?> getParameter(int position) {
        // Position 2 is looked up under "2"; unlike the name lookup, no null-name check applies
        // here.
        return bindings.param(String.valueOf(position));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Parameter<T> getParameter(int position, Class<T> type) {
        return (Parameter<T>) getParameter(position);
    }

    @Override
    public boolean isBound(Parameter<?> param) {
        return bindings.isBound(param);
    }

    @Override
    public <T> T getParameterValue(Parameter<T> param) {
        return bindings.binding(param);
    }

    @Override
    public Object getParameterValue(String name) {
        return bindings.binding(getParameter(name));
    }

    @Override
    public Object getParameterValue(int position) {
        return bindings.binding(getParameter(position));
    }

    @Override
    public BralevoQueryImpl<X> setFlushMode(FlushModeType flushMode) {
        this.flushMode = flushMode;
        return this;
    }

    /**
     * AUTO, the entity manager's default, when none was set on the query.
     */
    @Override
    public FlushModeType getFlushMode() {
        return flushMode != null ? flushMode : FlushModeType.AUTO;
    }

    @Override
    public BralevoQueryImpl<X> setLockMode(LockModeType lockMode) {
        // Not checked here; it is tested against the transaction only when the query runs.
        this.lockMode = lockMode;
        return this;
    }

    @Override
    public LockModeType getLockMode() {
        return lockMode;
    }

    @Override
    public <T> T unwrap(Class<T> cls) {
        // Returns this query for any class it is an instance of, such as BralevoQuery or this
        // class itself; any other class throws PersistenceException.
        if (cls.isInstance(this)) {
            return cls.cast(this);
        }
        throw new PersistenceException("cannot unwrap query to " + cls.getName());
    }
}
