/*
 * Holds the parts of a query on one class's objects (condition, candidate LOIDs, projections and
 * sort order) together with state that callers record on it: cursor ids, result shape, lock modes
 * and progress over a list of datastores. setParameters walks the expression trees and binds
 * parameter nodes in place, so it has to run before compile, which throws PARAMETER_NOT_BOUND for
 * any unbound parameter it writes. compile hands the trees to a fresh Compiler, which writes a
 * big-endian byte stream in this order: header, class LOIDs, candidate LOIDs, condition,
 * projections and sort keys. It also records the column class names that getColumnClass answers
 * with. nextDatastore steps through the chosen datastores, while the fetched-row counters track
 * how many rows came before the current one.
 */
package com.bralevo.odbms.query;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaClass;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;
import com.bralevo.odbms.net.CompiledQuery;
import com.bralevo.odbms.net.Types;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A query on the objects of one class (the extent) and, unless switched
 * off, its subclasses: an optional condition, optional candidate objects,
 * projections and sort order.  Before each execution the query is compiled
 * against the schema of the datastore it runs on
 * ({@link #compile(SchemaEditor, DatastoreInfo)}); the datastore manager then
 * records the result shape and cursor state on it.</p>
 *
 * @see com.bralevo.odbms.net.CompiledQuery
 */
public class DatastoreQuery {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreQuery.class.getName();

    /**
     * Node kinds of the compiled query, see CompiledQuery.
     */
    private static final int AND = 1;
    private static final int OR = 2;
    private static final int CMP = 4;
    private static final int FIELD = 5;
    private static final int LITERAL = 6;
    private static final int NULL = 7;
    private static final int THIS = 8;
    private static final int BINARY = 9;
    private static final int UNARY = 10;
    /**
     * Each of these constants is written as the first byte of a node in the compiled stream, so
     * changing a value changes the byte format that compile produces.
     */
    private static final int LIST = 13;
    private static final int QUANT = 14;
    private static final int VAR = 15;

    /**
     * Query literal type of GenericEnumTranscriber, which cannot encode values; such literals
     * take the transcriber of the field they are compared with.
     */
    private static final int GENERIC_ENUM_LITERAL_TYPE = -2;

    /**
     * Classes of the transcribers of BigDecimal and BigInteger fields, which are stored as text: a
     * number compared with such a field takes the field's transcriber, which writes it as text.
     */
    private static final List<Class<?>> BIG_NUMBER_TRANSCRIBERS = Arrays.<Class<?>>asList(
            TranscriberAdapterFactory.getAdapter(BigDecimal.class).newTranscriber(BigDecimal.class, false, false, true).getClass(),
            TranscriberAdapterFactory.getAdapter(BigInteger.class).newTranscriber(BigInteger.class, false, false, true).getClass());

    /**
     * Resolved only when compile calls Compiler.findClass; it is also the fallback answer of
     * getColumnClass.
     */
    private final String _candidateClassName;

    private Expression _expression;

    /**
     * Defaults to true, so a new query covers subclasses unless setSubClasses(false) is called;
     * compile then sets FLAG_SUBCLASSES and addClass walks the subclass tree.
     */
    private boolean _subClasses = true;

    /**
     * Null means no restriction, and compile writes a count of 0. The array reference is stored as
     * given, so changes the caller makes to it show up in the next compile.
     */
    private long[] _candidateObjects;

    private OrderByExpression[] _orderBy;

    private Projection[] _projection;

    /**
     * Empty means all datastores.
     */
    private DatastoreInfo[] _datastores = new DatastoreInfo[0];

    /**
     * Index of the datastore last returned by nextDatastore, -1 before the first call.
     */
    private int _datastoreIndex = -1;

    /**
     * compile takes the UTF-8 setting from the datastore's schema model, not from this field.
     */
    private boolean _utf8;

    /**
     * A positive batch size makes this a cursor query.
     */
    private int _batchSize;

    /**
     * Cursor ids on the primary [0] and secondary [1] server, -1 for none.
     */
    private int[] _resultId;

    /**
     * This field and the three below are stored and returned unchanged; nothing in this class
     * reads them.
     */
    private int[] _properties;

    private int[] _repFactors;

    private int[] _typeIds;

    private int _numColumns;

    /**
     * Class names of the result columns, filled by compile.
     */
    private String[] _columnClasses;

    private UserSchemaClass[] _projectionClasses;

    /**
     * Rows fetched over all datastores, and those of them fetched before the current datastore.
     */
    private int _numFetched;

    private int _numFetchedOtherDatabases;

    /**
     * Both lock modes start at NOLOCK.
     */
    private DataStoreLockMode _lock = DataStoreLockMode.NOLOCK;

    private DataStoreLockMode _classLock = DataStoreLockMode.NOLOCK;

    private int _options;

    private short _instanceLock;

    private boolean _executedOnSecondary;

    private boolean _interleaveResult;

    /**
     * @param extentClassName - the name of the class whose objects are queried
     */
    public DatastoreQuery(String extentClassName) {
        // The name is not checked here; an unknown class only shows up when compile calls
        // findClass, which throws CLASS_NOT_FOUND.
        _candidateClassName = extentClassName;
    }

    public String getCandidateClassName() {
        return _candidateClassName;
    }

    public DatastoreQuery setExpression(Expression expression) {
        // Returns this so the call can be chained, as setSubClasses and setDatastores also do; the
        // void setters cannot be chained.
        _expression = expression;
        return this;
    }

    /**
     * @param subClasses - false to query the objects of the extent class only
     */
    public DatastoreQuery setSubClasses(boolean subClasses) {
        _subClasses = subClasses;
        return this;
    }

    /**
     * Restricts the query to the given objects.
     */
    public void setCandidateObjects(long[] loids) {
        _candidateObjects = loids;
    }

    public void setOrderByExpression(OrderByExpression[] orderBy) {
        _orderBy = orderBy;
    }

    public OrderByExpression[] getOrderByExpression() {
        return _orderBy;
    }

    public boolean isOrderByQuery() {
        // An empty array counts as no sort order, and compile then writes 0 sort keys.
        return _orderBy != null && _orderBy.length > 0;
    }

    public void setProjection(Projection[] projection) {
        _projection = projection;
    }

    public Projection[] getProjection() {
        return _projection;
    }

    public boolean isProjectionQuery() {
        // An empty array is not a projection query: compile then writes 0 projections, and the
        // single column takes the extent's class name.
        return _projection != null && _projection.length > 0;
    }

    /**
     * Binds the parameters of the condition, projections and sort criteria by name. A
     * DatastoreObject, or an array or list of them, is compared by LOID; parameters without an
     * entry keep their value.
     */
    public void setParameters(Map<String, Object> bindings) {
        // The three kinds of tree are walked separately with the same map, so a parameter used in
        // both the condition and a sort key gets the same value.
        if (_expression != null) {
            bind(_expression.getNode(), bindings);
        }
        if (_projection != null) {
            for (Projection projection : _projection) {
                bind(projection.getExpressionNode(), bindings);
            }
        }
        if (_orderBy != null) {
            for (OrderByExpression orderBy : _orderBy) {
                bind(orderBy.getExpressionNode(), bindings);
            }
        }
    }

    /**
     * Descends only through operator, expression and collection-iterator nodes; every other kind
     * is a leaf with nothing to bind. For a quantification, the iterator's collection is reached
     * through the operator's lhs and the quantified condition through its rhs.
     */
    private static void bind(Node node, Map<String, Object> bindings) {
        if (node == null) {
            return;
        }
        switch (node.getType()) {
            case Node.OPERATOR_NODE:
                bind(((OperatorNode) node).lhs(), bindings);
                bind(((OperatorNode) node).rhs(), bindings);
                break;
            case Node.EXPRESSION_NODE:
                bind(((ExpressionNode) node).getExpression(), bindings);
                break;
            case Node.COLLECTION_ITERATOR_NODE:
                bind(((CollectionIteratorNode) node).getCollection(), bindings);
                break;
            case Node.PARAMETER_NODE:
                ParameterNode parameterNode = (ParameterNode) node;
                String name = parameterNode.getParameter().getName();
                // containsKey rather than get, so a key mapped to null still binds, to whatever
                // SubExpression.toLiteral returns for null; a missing key leaves the earlier
                // binding in place.
                if (bindings.containsKey(name)) {
                    parameterNode.bind(SubExpression.toLiteral(bindings.get(name)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the datastores to run on and restarts the iteration over them; none means all.
     */
    public DatastoreQuery setDatastores(DatastoreInfo... datastores) {
        // A null varargs array becomes empty. Resetting the index and both counters restarts the
        // iteration, so currentDatastore returns null until nextDatastore is called.
        _datastores = (datastores != null) ? datastores : new DatastoreInfo[0];
        _datastoreIndex = -1;
        _numFetched = 0;
        _numFetchedOtherDatabases = 0;
        return this;
    }

    public DatastoreInfo[] getDatastores() {
        return _datastores;
    }

    /**
     * Moves to the next datastore; null when there is none left. The rows fetched so far then
     * count as fetched from other datastores.
     */
    public DatastoreInfo nextDatastore() {
        // The index stops at length, one past the end, so calls past the end keep returning null.
        // With two datastores the index goes -1, 0 (first), 1 (second), 2 (null), 2 (null); with
        // an empty array the first call already returns null.
        if (_datastoreIndex < _datastores.length) {
            _datastoreIndex++;
        }
        // Takes a snapshot, so getNumFetchedOtherDatabases counts only the rows of earlier
        // datastores. For example, after 10 rows from the first datastore and a move to the
        // second, it reports 10 while _numFetched keeps growing.
        _numFetchedOtherDatabases = _numFetched;
        return currentDatastore();
    }

    public DatastoreInfo currentDatastore() {
        if (_datastoreIndex < 0 || _datastoreIndex >= _datastores.length) {
            return null;
        }
        return _datastores[_datastoreIndex];
    }

    public void increaseNumFetched(int count) {
        // The count is added as given, without checks.
        _numFetched += count;
    }

    public int getNumFetchedOtherDatabases() {
        return _numFetchedOtherDatabases;
    }

    public void setUTF8(boolean utf8) {
        _utf8 = utf8;
    }

    public boolean isUTF8() {
        return _utf8;
    }

    public void setBatchSize(int batchSize) {
        _batchSize = batchSize;
    }

    public int getBatchSize() {
        return _batchSize;
    }

    public boolean isCursorQuery() {
        // A zero or negative batch size means a plain query; compile sets FLAG_CURSOR only when
        // this is true.
        return _batchSize > 0;
    }

    /**
     * @param resultId - the cursor ids on primary and secondary, or null for none
     */
    public void setResultId(int[] resultId) {
        _resultId = resultId;
    }

    public int[] getResultId() {
        return _resultId;
    }

    public boolean hasResultId() {
        // True if any slot is non-negative, so {-1, 5} still counts as having a cursor, on the
        // secondary only. Null, or every slot negative, means none.
        if (_resultId == null) {
            return false;
        }
        for (int id : _resultId) {
            if (id >= 0) {
                return true;
            }
        }
        return false;
    }

    public void setProperties(int[] properties) {
        _properties = properties;
    }

    public int[] getProperties() {
        return _properties;
    }

    public void setRepFactors(int[] repFactors) {
        _repFactors = repFactors;
    }

    public int[] getRepFactors() {
        return _repFactors;
    }

    public void setTypeIds(int[] typeIds) {
        _typeIds = typeIds;
    }

    public int[] getTypeIds() {
        return _typeIds;
    }

    public void setNumColumns(int numColumns) {
        _numColumns = numColumns;
    }

    public int getNumColumns() {
        return _numColumns;
    }

    /**
     * The name of the class of the objects in a result column, as recorded by the last compile;
     * the candidate class name when unknown.
     */
    public String getColumnClass(int column) {
        // Falls back to the candidate class name before any compile, for a column index out of
        // range, and for value columns, where columnClass recorded null.
        if (_columnClasses != null && column >= 0 && column < _columnClasses.length
                && _columnClasses[column] != null) {
            return _columnClasses[column];
        }
        return _candidateClassName;
    }

    public void setProjectionClasses(UserSchemaClass[] classes) {
        _projectionClasses = classes;
    }

    public UserSchemaClass[] getProjectionClasses() {
        return _projectionClasses;
    }

    public void setLock(DataStoreLockMode lock) {
        _lock = lock;
    }

    public DataStoreLockMode getLock() {
        return _lock;
    }

    public void setClassLock(DataStoreLockMode classLock) {
        _classLock = classLock;
    }

    public DataStoreLockMode getClassLock() {
        return _classLock;
    }

    public void setOptions(int options) {
        _options = options;
    }

    public int getOptions() {
        return _options;
    }

    public void setInstanceLock(short instanceLock) {
        _instanceLock = instanceLock;
    }

    public short getInstanceLock() {
        return _instanceLock;
    }

    public void setExecutedOnSecondary() {
        // There is no way to clear this flag once it is set.
        _executedOnSecondary = true;
    }

    public boolean getExecutedOnSecondary() {
        return _executedOnSecondary;
    }

    public boolean getInterleaveResult() {
        return _interleaveResult;
    }

    public void setInterleaveResult(boolean interleaveResult) {
        _interleaveResult = interleaveResult;
    }

    /**
     * Resolves the query against the schema of one datastore: classes and fields become LOIDs,
     * storage offsets and type codes, parameters their bound values.
     *
     * @throws QueryException if a class, field, parameter value or operator does not fit
     */
    public CompiledQuery compile(SchemaEditor editor, DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "compile", new Object[] {this, info});
        }
        // The UTF-8 flag is passed both to the Compiler, which encodes literals with it, and to
        // the resulting CompiledQuery.
        boolean utf8 = editor.getDatastoreSchemaModel(info).isUTF8Database();
        Compiler compiler = new Compiler(editor, info, utf8);
        // The extent is resolved before anything is written, so a missing class throws with no
        // output. The Compiler needs it as the class that "this" fields resolve against.
        DatastoreSchemaClass extent = compiler.findClass(_candidateClassName);
        compiler._extent = extent;

        int flags = (_subClasses ? CompiledQuery.FLAG_SUBCLASSES : 0)
                | (isCursorQuery() ? CompiledQuery.FLAG_CURSOR : 0)
                | (utf8 ? CompiledQuery.FLAG_UTF8 : 0);
        // Header: magic, flags and batch size, each as 4 big-endian bytes.
        compiler.writeInt(CompiledQuery.MAGIC);
        compiler.writeInt(flags);
        compiler.writeInt(_batchSize);

        // LinkedHashSet keeps insertion order and drops repeats, so the extent's LOID comes first
        // and a class reachable twice through the subclass graph is written once.
        Set<Long> classLoids = new LinkedHashSet<Long>();
        compiler.addClass(extent, _subClasses, classLoids);
        compiler.writeInt(classLoids.size());
        for (Long loid : classLoids) {
            compiler.writeLong(loid.longValue());
        }

        // Null candidates are written as a count of 0, the same as an empty array.
        long[] loids = (_candidateObjects != null) ? _candidateObjects : new long[0];
        compiler.writeInt(loids.length);
        for (long loid : loids) {
            compiler.writeLong(loid);
        }

        // A presence byte, 1 or 0, comes before the condition tree.
        if (_expression != null) {
            compiler.writeByte(1);
            compiler.node(_expression.getNode());
        } else {
            compiler.writeByte(0);
        }

        String[] columnClasses;
        // Each projection's tree is written and its column class recorded. Without projections,
        // the single column is the extent object itself.
        if (isProjectionQuery()) {
            columnClasses = new String[_projection.length];
            compiler.writeInt(_projection.length);
            for (int i = 0; i < _projection.length; i++) {
                Node node = _projection[i].getExpressionNode();
                compiler.node(node);
                columnClasses[i] = compiler.columnClass(node);
            }
        } else {
            columnClasses = new String[] {extent.getName()};
            compiler.writeInt(0);
        }

        // Each sort key is written as its tree followed by one direction byte, 1 for descending.
        int numOrderBy = isOrderByQuery() ? _orderBy.length : 0;
        compiler.writeInt(numOrderBy);
        for (int i = 0; i < numOrderBy; i++) {
            compiler.node(_orderBy[i].getExpressionNode());
            compiler.writeByte(_orderBy[i].isDesc() ? 1 : 0);
        }

        // Set only after the whole stream is written, so a QueryException thrown midway leaves the
        // column classes of the previous compile in place.
        _columnClasses = columnClasses;
        CompiledQuery compiled = new CompiledQuery(compiler._out.toByteArray(), utf8);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "compile", new Integer(compiled.getBytes().length));
        }
        return compiled;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null class name into "null" rather than throwing.
        StringBuilder buffer = new StringBuilder(String.valueOf(_candidateClassName));
        if (!_subClasses) {
            buffer.append(" (no subclasses)");
        }
        if (_candidateObjects != null) {
            buffer.append(" [").append(_candidateObjects.length).append(" candidates]");
        }
        if (_expression != null) {
            buffer.append(" where ").append(_expression);
        }
        if (isProjectionQuery()) {
            buffer.append(" select");
            for (Projection projection : _projection) {
                buffer.append(' ').append(projection.getExpressionNode());
            }
        }
        if (isOrderByQuery()) {
            buffer.append(" order by");
            for (OrderByExpression orderBy : _orderBy) {
                buffer.append(' ').append(orderBy);
            }
        }
        return buffer.toString();
    }

    /**
     * A variable bound by a quantification: its number in the compiled query and the class of
     * the objects it stands for.
     */
    private static final class Binding {

        /**
         * Written into the stream as the variable's byte. Numbering starts at 1 because FIELD
         * nodes use 0 for the candidate object.
         */
        final int _index;

        final DatastoreSchemaClass _class;

        Binding(int index, DatastoreSchemaClass cls) {
            _index = index;
            _class = cls;
        }
    }

    /**
     * Writes the compiled form of one query for one datastore.
     */
    private static final class Compiler {

        private final SchemaEditor _editor;

        private final DatastoreInfo _info;

        private final boolean _utf8;

        private final ByteArrayOutputStream _out = new ByteArrayOutputStream(256);

        /**
         * Maps each variable name to its binding for the quantifications currently open; an inner
         * binding of the same name shadows the outer one and is undone when its scope ends.
         */
        private final Map<String, Binding> _variables = new HashMap<String, Binding>();

        /**
         * Counts every quantification in this compile and is never decremented, so sibling scopes
         * also get distinct indexes.
         */
        private int _numVariables;

        /**
         * Set by compile right after construction; fields without a bound variable resolve against
         * this class.
         */
        private DatastoreSchemaClass _extent;

        Compiler(SchemaEditor editor, DatastoreInfo info, boolean utf8) {
            _editor = editor;
            _info = info;
            _utf8 = utf8;
        }

        /**
         * The system classes "class" and "attribute" are known by name without the datastore.
         */
        DatastoreSchemaClass findClass(String name) {
            DatastoreSchemaClass cls = null;
            // These two names are checked before the datastore lookup, so they resolve without the
            // editor; a null name skips the lookup and reaches the exception.
            if (SystemSchemaClass.CLASS.getName().equals(name)) {
                cls = SystemSchemaClass.CLASS;
            } else if (SystemSchemaClass.ATTRIBUTE.getName().equals(name)) {
                cls = SystemSchemaClass.ATTRIBUTE;
            } else if (name != null) {
                cls = _editor.findClass(name, _info);
            }
            if (cls == null) {
                throw PackageHelper.logException(LOGNAME, "compile",
                        new QueryException(QueryException.CLASS_NOT_FOUND, new Object[] {name, _info}));
            }
            return cls;
        }

        void addClass(DatastoreSchemaClass cls, boolean subClasses, Set<Long> loids) {
            // A false return from add means the class was already collected, which stops repeats
            // and cycles. The class's own LOID is added even when subclasses are switched off.
            if (!loids.add(new Long(cls.getLOID())) || !subClasses) {
                return;
            }
            long[] subClassLoids = cls.getSubClasses();
            if (subClassLoids == null) {
                return;
            }
            for (long loid : subClassLoids) {
                DatastoreSchemaClass subClass = _editor.findClass(loid, _info);
                if (subClass != null) {
                    addClass(subClass, true, loids);
                } else {
                    // A subclass LOID that the editor cannot resolve is still included, but its
                    // own subclasses are not followed.
                    loids.add(new Long(loid));
                }
            }
        }

        /**
         * Dispatch for every node that may stand as a value or a condition. Collection iterators
         * are handled only inside quantification, so here they fall to the default and throw
         * INVALID_EXPRESSION like any other unknown kind.
         */
        void node(Node node) {
            switch (node.getType()) {
                case Node.OPERATOR_NODE:
                    operator((OperatorNode) node);
                    break;
                case Node.FIELD_NODE:
                    field((FieldNode) node);
                    break;
                case Node.VARIABLE_NODE:
                    // Writes THIS for the candidate object and VAR with its index for a
                    // quantification variable.
                    object(binding(((VariableNode) node).getVariable()));
                    break;
                case Node.EXPRESSION_NODE:
                    node(((ExpressionNode) node).getExpression());
                    break;
                case Node.LITERAL_NODE:
                    // Outside an operand position, no operator check and no field transcriber
                    // apply.
                    literal(((LiteralNode) node).getLiteral(), null, null);
                    break;
                case Node.PARAMETER_NODE:
                    literal(value((ParameterNode) node), null, null);
                    break;
                default:
                    throw invalid(node);
            }
        }

        private void operator(OperatorNode node) {
            Operator operator = node.operator();
            // AND and OR write their byte and both sides, with no operator type code.
            if (operator == Operator.AND || operator == Operator.OR) {
                writeByte(operator == Operator.AND ? AND : OR);
                node(node.lhs());
                node(node.rhs());
            } else if (operator instanceof Operator.QuantificationOperator) {
                quantification(node);
            } else if (node.lhs() == null) {
                writeByte(UNARY);
                writeInt(operator.getQueryTypeCode());
                node(node.rhs());
            } else {
                // Comparisons and other binary operators differ only in the kind byte; both write
                // the operator's type code and then the two operands.
                writeByte(operator.isComparison() ? CMP : BINARY);
                writeInt(operator.getQueryTypeCode());
                // An array on the right of "in" is tested element by element for equality.
                Operator check = (operator == Operator.INTERSECTS || operator == Operator.NOT_INTERSECTS)
                        ? Operator.EQUALS : operator;
                // Each side's literal is typed against the field on the other side, so in "price >
                // 10" the 10 is checked and transcribed with the transcriber of price. Both fields
                // are resolved before either operand is written.
                DatastoreSchemaField lhsField = lastField(node.lhs());
                DatastoreSchemaField rhsField = lastField(node.rhs());
                operand(node.lhs(), check, rhsField);
                operand(node.rhs(), check, lhsField);
            }
        }

        /**
         * Writes <code>var in collection</code>, then the condition with the variable bound.
         */
        private void quantification(OperatorNode node) {
            // The lhs has to be the "var in collection" part; anything else is an invalid
            // expression.
            if (!(node.lhs() instanceof CollectionIteratorNode)) {
                throw invalid(node);
            }
            CollectionIteratorNode iterator = (CollectionIteratorNode) node.lhs();
            Variable variable = iterator.getVariable();
            DatastoreSchemaClass cls;
            if (variable.getClassName() != null) {
                cls = findClass(variable.getClassName());
            } else {
                // Without a declared class, the variable takes the domain class of the collection
                // field; the collection must then be a field path to a non-primitive datastore
                // class.
                DatastoreSchemaField collection = lastField(iterator.getCollection());
                if (collection == null || !(collection.getDomain() instanceof DatastoreSchemaClass)
                        || collection.getDomain().isPrimitive()) {
                    throw invalid(iterator);
                }
                cls = (DatastoreSchemaClass) collection.getDomain();
            }
            // Pre-increment, so the first quantification gets index 1.
            int index = ++_numVariables;
            writeByte(QUANT);
            writeInt(node.operator().getQueryTypeCode());
            writeByte(index);
            // The collection is written before the variable is registered, so it resolves in the
            // outer scope; the condition that follows sees the variable.
            node(iterator.getCollection());
            Binding outer = _variables.put(variable.getName(), new Binding(index, cls));
            node(node.rhs());
            // Restores an outer binding of the same name, or removes the name, so the variable is
            // not visible after its scope ends.
            if (outer != null) {
                _variables.put(variable.getName(), outer);
            } else {
                _variables.remove(variable.getName());
            }
        }

        private void operand(Node node, Operator check, DatastoreSchemaField other) {
            if (node.getType() == Node.LITERAL_NODE) {
                literal(((LiteralNode) node).getLiteral(), check, other);
            } else if (node.getType() == Node.PARAMETER_NODE) {
                literal(value((ParameterNode) node), check, other);
            } else {
                node(node);
            }
        }

        private Literal value(ParameterNode node) {
            Literal value = node.getValue();
            // A parameter that setParameters never bound has a null value and stops compilation
            // here.
            if (value == null) {
                throw PackageHelper.logException(LOGNAME, "compile",
                        new QueryException(QueryException.PARAMETER_NOT_BOUND, new Object[] {
                                node.getParameter().getName()}));
            }
            return value;
        }

        /**
         * @param check - the operator the literal must support, or null
         * @param other - the field the literal is compared with, or null
         */
        private void literal(Literal literal, Operator check, DatastoreSchemaField other) {
            // A null literal is written as the NULL byte alone, with no operator check.
            if (literal.isNull()) {
                writeByte(NULL);
                return;
            }
            // An array becomes a LIST of its elements, and each element is checked and transcribed
            // like a single literal. For example, an array {1, 2} compared with a BigDecimal field
            // writes LIST, 2, and then two literals that each use that field's transcriber.
            if (literal.isArray()) {
                List<Literal> elements = elements(literal);
                writeByte(LIST);
                writeInt(elements.size());
                for (Literal element : elements) {
                    literal(element, check, other);
                }
                return;
            }
            // A LongLiteral is rewrapped as an ObjectLiteral holding a Long, so that it can carry
            // the field's transcriber, which writes it as text.
            boolean number = literal instanceof LongLiteral
                    || literal instanceof ObjectLiteral && ((ObjectLiteral) literal).getLiteral() instanceof Number;
            if (number && other != null && other.getTranscriber() != null
                    && BIG_NUMBER_TRANSCRIBERS.contains(other.getTranscriber().getClass())) {
                if (literal instanceof LongLiteral) {
                    literal = new ObjectLiteral(Long.valueOf(((LongLiteral) literal).getLiteral()));
                }
                ((ObjectLiteral) literal).setTranscriber(other.getTranscriber());
            }
            // A generic-enum literal cannot encode itself, so it borrows the transcriber of the
            // field it is compared with; without such a field it keeps none.
            if (other != null && literal instanceof ObjectLiteral
                    && literal.getQueryTypeCode() == GENERIC_ENUM_LITERAL_TYPE) {
                ((ObjectLiteral) literal).setTranscriber(other.getTranscriber());
            }
            // The literal's supported operators are looked up by the operator's query type code.
            // For "in", the check is EQUALS, as chosen in operator.
            if (check != null && !literal.getSupportedOperators().get(check.getQueryTypeCode())) {
                throw PackageHelper.logException(LOGNAME, "compile",
                        new QueryException(QueryException.UNSUPPORTED_OPERATOR, new Object[] {
                                check, literal}));
            }
            // Layout: the LITERAL byte, the type code, the byte length, and then the encoded
            // bytes.
            byte[] bytes = literal.toBytes(_utf8);
            writeByte(LITERAL);
            writeInt(literal.getQueryTypeCode());
            writeInt(bytes.length);
            _out.write(bytes, 0, bytes.length);
        }

        /**
         * A LOID array becomes LoidLiterals; any other array is read through reflection, so
         * primitive arrays work too, and each element goes through SubExpression.toLiteral.
         */
        private static List<Literal> elements(Literal literal) {
            List<Literal> elements = new ArrayList<Literal>();
            if (literal instanceof LoidLiteralArray) {
                for (long loid : ((LoidLiteralArray) literal).getLiteral()) {
                    elements.add(new LoidLiteral(loid));
                }
            } else {
                Object array = ((ObjectLiteral) literal).getLiteral();
                int length = Array.getLength(array);
                for (int i = 0; i < length; i++) {
                    elements.add(SubExpression.toLiteral(Array.get(array, i)));
                }
            }
            return elements;
        }

        private void field(FieldNode node) {
            Binding binding = binding(node.getVariable());
            String path = node.getField().getName();
            // An empty field name stands for the object itself and is written as THIS or VAR.
            if (path == null || path.length() == 0) {
                object(binding);
                return;
            }
            List<DatastoreSchemaField> steps = resolve(binding == null ? _extent : binding._class, path);
            writeByte(FIELD);
            // A variable byte of 0 means the candidate object; quantification variables are
            // numbered from 1.
            writeByte(binding == null ? 0 : binding._index);
            writeByte(steps.size());
            for (DatastoreSchemaField field : steps) {
                // Writes the LOID of the datastore base field where there is one, otherwise the
                // field's own LOID.
                DatastoreSchemaField base = field.getDatastoreBaseField();
                writeLong(base != null ? base.getLOID() : field.getLOID());
                writeInt(field.getStorageOffset());
                writeInt(field.getStorageLength());
                writeByte(typeCode(field));
                writeInt(field.getCardinality());
                SchemaField nullField = field.getSyntheticField(1);
                // Each step ends with the storage offset of synthetic field 1, or -1 when there is
                // none.
                writeInt(nullField != null ? ((DatastoreSchemaField) nullField).getStorageOffset() : -1);
            }
        }

        private void object(Binding binding) {
            if (binding == null) {
                writeByte(THIS);
            } else {
                writeByte(VAR);
                writeByte(binding._index);
            }
        }

        /**
         * Null for the candidate object ("this").
         */
        private Binding binding(Variable variable) {
            // A null variable and the name "this" both mean the candidate object; any other name
            // has to be bound by an enclosing quantification.
            if (variable == null || "this".equals(variable.getName())) {
                return null;
            }
            Binding binding = _variables.get(variable.getName());
            if (binding == null) {
                throw PackageHelper.logException(LOGNAME, "compile",
                        new QueryException(QueryException.VARIABLE_NOT_BOUND, new Object[] {
                                variable.getName()}));
            }
            return binding;
        }

        /**
         * The field a path ends in, null when the node is no field path.
         */
        private DatastoreSchemaField lastField(Node node) {
            // Only non-empty field paths have a field; variables, literals and bare "this" give
            // null, so the other side's literal gets no transcriber.
            if (node == null || node.getType() != Node.FIELD_NODE) {
                return null;
            }
            FieldNode fieldNode = (FieldNode) node;
            String path = fieldNode.getField().getName();
            if (path == null || path.length() == 0) {
                return null;
            }
            Binding binding = binding(fieldNode.getVariable());
            List<DatastoreSchemaField> steps = resolve(binding == null ? _extent : binding._class, path);
            return steps.get(steps.size() - 1);
        }

        /**
         * Splits a dotted path into fields, left to right. At each step the longest run of names
         * that is a field of the current class is taken, so "address.city" may be a member of an
         * embedded object; otherwise the step must be a reference leading to the next class.
         */
        private List<DatastoreSchemaField> resolve(DatastoreSchemaClass cls, String path) {
            // Example: for "address.city.name", where "address.city" is a single-valued reference
            // field, the first tries are "address.city.name" (miss) and then "address.city" (hit).
            // The walk then looks up "name" in that field's domain class.
            String[] names = path.split("\\.");
            List<DatastoreSchemaField> steps = new ArrayList<DatastoreSchemaField>();
            int start = 0;
            while (start < names.length) {
                int end = names.length;
                DatastoreSchemaField field = cls.findField(join(names, start, end));
                // end drops by one on each miss but never reaches start, so a single name is the
                // last try.
                while (field == null && --end > start) {
                    field = cls.findField(join(names, start, end));
                }
                if (field == null) {
                    throw fieldNotFound(path, cls);
                }
                steps.add(field);
                start = end;
                if (start < names.length) {
                    SchemaClass domain = field.getDomain();
                    // Only a single-valued reference to a non-primitive datastore class can be
                    // followed; a collection or a primitive in the middle of a path gives
                    // FIELD_NOT_FOUND.
                    if (field.getCardinality() != 1 || !(domain instanceof DatastoreSchemaClass)
                            || domain.isPrimitive()) {
                        throw fieldNotFound(path, cls);
                    }
                    cls = (DatastoreSchemaClass) domain;
                }
            }
            return steps;
        }

        private static String join(String[] names, int start, int end) {
            StringBuilder buffer = new StringBuilder(names[start]);
            for (int i = start + 1; i < end; i++) {
                buffer.append('.').append(names[i]);
            }
            return buffer.toString();
        }

        private static byte typeCode(DatastoreSchemaField field) {
            SchemaClass domain = field.getDomain();
            // A primitive domain gives its own type code; every other domain, references included,
            // is written as LOID.
            if (domain instanceof PrimitiveSchemaClass) {
                return ((PrimitiveSchemaClass) domain).getTypeCode();
            }
            return Types.LOID;
        }

        /**
         * The class name of the objects in a projection column, null for values.
         */
        String columnClass(Node node) {
            // Variable columns name the variable's class; field columns name the domain class of
            // the last field, or the owner object's class when the path is empty.
            if (node.getType() == Node.VARIABLE_NODE) {
                return objectClass(((VariableNode) node).getVariable());
            }
            if (node.getType() == Node.FIELD_NODE) {
                FieldNode fieldNode = (FieldNode) node;
                DatastoreSchemaField field = lastField(fieldNode);
                if (field == null) {
                    return objectClass(fieldNode.getVariable());
                }
                SchemaClass domain = field.getDomain();
                // Primitive field columns give null, so getColumnClass falls back to the candidate
                // class name for them.
                return (domain != null && !domain.isPrimitive()) ? domain.getName() : null;
            }
            return null;
        }

        /**
         * Checked in this order: the class of a bound quantification variable, then the variable's
         * declared class name, then the extent.
         */
        private String objectClass(Variable variable) {
            Binding binding = binding(variable);
            if (binding != null) {
                return binding._class.getName();
            }
            if (variable != null && variable.getClassName() != null) {
                return variable.getClassName();
            }
            return _extent.getName();
        }

        private QueryException fieldNotFound(String path, DatastoreSchemaClass cls) {
            return (QueryException) PackageHelper.logException(LOGNAME, "compile",
                    new QueryException(QueryException.FIELD_NOT_FOUND, new Object[] {path, cls.getName()}));
        }

        private QueryException invalid(Node node) {
            return (QueryException) PackageHelper.logException(LOGNAME, "compile",
                    new QueryException(QueryException.INVALID_EXPRESSION, new Object[] {node}));
        }

        void writeByte(int value) {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
            _out.write(value);
        }

        /**
         * Big-endian: 258 is written as 00 00 01 02, and each write keeps the low 8 bits of the
         * shifted value.
         */
        void writeInt(int value) {
            _out.write(value >>> 24);
            _out.write(value >>> 16);
            _out.write(value >>> 8);
            _out.write(value);
        }

        void writeLong(long value) {
            // High 32 bits first, so the long is big-endian as well.
            writeInt((int) (value >>> 32));
            writeInt((int) value);
        }
    }
}
