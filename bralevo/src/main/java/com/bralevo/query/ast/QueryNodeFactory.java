/*
 * Gathers static builders for the query AST, so callers write short nested calls instead of
 * constructors. The root overloads funnel step by step into the full seven-argument form, filling
 * in a non-distinct select, an empty group-by list, a null having, an empty order-by list and the
 * TRUE condition as where when these are not given. Literal, LIKE, IN-list and parameter builders
 * wrap raw values in AST nodes, and the function builders return nodes for arithmetic, string and
 * date functions. Unsupported functions and constructor calls yield nodes that build without error
 * but throw NotSupportedException when visited.
 */
package com.bralevo.query.ast;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.bralevo.query.ast.StaticCondition.TRUE;
import static java.util.Arrays.asList;

/**
 *  Static methods for constructing the query AST. The main purpose of this class is to make
 *  code that constructs the AST more compact. For example, a Comparison node can be created with:
 *  <pre>
 *  {@code
 *  cmp(left, op, right)}
 *  </pre>
 *
 */
public class QueryNodeFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private QueryNodeFactory() {
    }

    /**
     * Each argument goes to the QueryRootNode constructor unchanged and in the same order.
     */
    public static QueryRootNode root(List<Selectable> sel,
            boolean distinct,
            List<FromVariable> vars,
            QueryNode where,
            List<GroupByItem> groupBy,
            Condition having,
            List<OrderByItem> orderBy) {
        return new QueryRootNode(sel, distinct, vars, where, groupBy, having, orderBy);
    }

    public static QueryRootNode root(List<Selectable> sel,
            List<FromVariable> vars,
            QueryNode where,
            List<OrderByItem> orderBy) {
        // groupBy gets an empty list rather than null, which matters because the base class calls
        // isEmpty on it when printing.
        return root(sel, false, vars, where, list(), null, orderBy);
    }

    public static QueryRootNode root(List<Selectable> sel,
            List<FromVariable> vars,
            QueryNode where) {
        // Adds an empty order-by list to the four-argument form.
        return root(sel, vars, where, list());
    }

    public static QueryRootNode root(List<Selectable> sel, FromVariable... vars) {
        // Uses TRUE as the where condition, and the variables become a fixed-size list view over
        // the array.
        return root(sel, asList(vars), TRUE);
    }

    public static QueryRootNode root(Selectable sel, FromVariable... vars) {
        // The single selectable becomes a one-element select list.
        return root(list(sel), vars);
    }

    public static QueryRootNode root(Selectable sel, List<FromVariable> vars, QueryNode where) {
        return root(list(sel), vars, where);
    }

    public static QueryRootNode root(FieldPath sel, List<FromVariable> vars) {
        // A FieldPath is passed on as a Selectable, so it reaches the Selectable overloads and
        // gets TRUE as where.
        return root(sel, vars, TRUE);
    }

    public static QueryRootNode root(FieldPath sel, FromVariable... vars) {
        return root(sel, asList(vars), TRUE);
    }

    public static QueryRootNode root(String var, List<FromVariable> vars, QueryNode where) {
        // The variable name becomes a path with only a root, so root("e", vars, w) selects the
        // path rooted at e.
        return root(list(fieldPath(var)), vars, where);
    }

    public static QueryRootNode root(String var, List<FromVariable> vars) {
        return root(var, vars, TRUE);
    }

    public static QueryRootNode root(String var, String extent) {
        return root(var, extent, TRUE);
    }

    public static QueryRootNode root(String var, String extent, QueryNode where) {
        // Builds a one-range query: root("e", "Employee", w) selects e FROM Employee AS e; note
        // that rangeVar takes the extent first and the variable second, the reverse of this
        // method's order.
        return root(var, fromList(rangeVar(extent, var)), where);
    }

    public static SubqueryRootNode subquery(List<Selectable> sel,
            boolean distinct,
            List<FromVariable> vars,
            QueryNode where) {
        // Subquery without group-by and having: an empty group-by list and a null having are
        // filled in.
        return subquery(sel, distinct, vars, where, list(), null);
    }

    public static SubqueryRootNode subquery(List<Selectable> sel,
            boolean distinct,
            List<FromVariable> vars,
            QueryNode where,
            List<GroupByItem> groupBy,
            Condition having) {
        return new SubqueryRootNode(sel, distinct, vars, where, groupBy, having);
    }


    /**
     * Arguments are passed on in the same order: entity name, then variable name.
     */
    public static RangeVariable rangeVar(String extent, String var) {
        return new RangeVariable(extent, var);
    }

    /**
     * The path comes first here but second in the CollectionVariable constructor, so the arguments
     * are swapped on the way through.
     */
    public static CollectionVariable collVar(FieldPath path, String var) {
        return new CollectionVariable(var, path);
    }

    public static SubqueryVariable subqueryVar(String varName, FieldPath path) {
        return new SubqueryVariable(varName, path);
    }

    public static JoinPathVariable joinVar(String varName, FieldPath path, JoinType joinType) {
        return new JoinPathVariable(varName, path, joinType);
    }

    /**
     * Returns a fixed-size view backed by the array, so add or remove on the result throws
     * UnsupportedOperationException.
     */
    public static <T> List<T> list(T... items) {
        return asList(items);
    }

    /**
     * Accepts any from-variable subtype but returns a List<FromVariable>, the type the root
     * builders expect.
     */
    public static <T extends FromVariable> List<FromVariable> fromList(T... items) {
        return asList(items);
    }

    public static Or or(Condition left, Condition right) {
        return new Or(left, right);
    }

    public static And and(Condition left, Condition right) {
        return new And(left, right);
    }

    public static Not not(Condition cond) {
        return new Not(cond);
    }

    /**
     * The operands keep their positions, so cmp(a, op, b) compares a on the left with b on the
     * right.
     */
    public static Comparison cmp(ComparisonOperand left, ComparisonOperator op, ComparisonOperand right) {
        return new Comparison(left, op, right);
    }

    public static FieldPathBuilder pathBuilder(String root) {
        return new FieldPathBuilder(root);
    }

    /**
     * A path with only a root segment, such as the bare variable e.
     */
    public static FieldPath fieldPath(String root) {
        return new FieldPath(root);
    }

    public static FieldPath fieldPath(String root, String... fields) {
        return new FieldPath(root, fields);
    }

    public static OrderByItem orderBy(FieldPath path, OrderByDirection dir) {
        return new OrderByItem(path, dir);
    }

    public static GroupByItem groupBy(FieldPath path) {
        return new GroupByItem(path);
    }

    public static Case caseNode() {
        return new Case();
    }

    public static NullLiteral nullLit() {
        return NullLiteral.INSTANCE;
    }

    public static Literal<String> lit(String lit) {
        return new Literal<String>(String.class, lit);
    }

    /**
     * The primitive overloads record the primitive class, so lit(5) is tagged int.class while
     * lit(Integer.valueOf(5)) is tagged Integer.class; the two literals carry different type tags.
     */
    public static Literal<Integer> lit(int lit) {
        return new Literal<Integer>(int.class, lit);
    }

    public static Literal<Integer> lit(Integer lit) {
        return new Literal<Integer>(Integer.class, lit);
    }

    public static Literal<Long> lit(long lit) {
        return new Literal<Long>(long.class, lit);
    }

    public static Literal<Long> lit(Long lit) {
        return new Literal<Long>(Long.class, lit);
    }

    public static Literal<Double> lit(double lit) {
        return new Literal<Double>(double.class, lit);
    }

    public static Literal<Double> lit(Double lit) {
        return new Literal<Double>(Double.class, lit);
    }

    public static Literal<Float> lit(float lit) {
        return new Literal<Float>(float.class, lit);
    }

    public static Literal<Float> lit(Float lit) {
        return new Literal<Float>(Float.class, lit);
    }

    public static Literal<Boolean> lit(boolean lit) {
        return new Literal<Boolean>(boolean.class, lit);
    }

    public static Literal<Date> lit(Date lit) {
        return new Literal<Date>(Date.class, lit);
    }

    public static LikePattern like(String pattern) {
        // No escape character is given, so null is passed on.
        return like(pattern, null);
    }

    public static LikePattern like(LikePatternValue pattern) {
        return like(pattern, null);
    }

    public static LikePattern like(String pattern, Character escapeChar) {
        // A plain string is first wrapped as a String literal and then as a literal pattern value.
        return like(likePattern(lit(pattern)), escapeChar);
    }

    public static LikePattern like(LikePatternValue pattern, Character escapeChar) {
        return new LikePattern(pattern, escapeChar);
    }

    public static LikePatternValue likePattern(Literal<String> pattern) {
        return new StringLiteralPatternValue(pattern);
    }

    /**
     * Lets the pattern come from a parameter bound later instead of from a literal.
     */
    public static LikePatternValue likePattern(InputParameter pattern) {
        return new InputParameterPatternValue(pattern);
    }

    public static InLiteralList inString(String... values) {
        return inList(String.class, values);
    }

    public static <T extends Number> InLiteralList inNumber(Class<T> type, T... values) {
        return inList(type, values);
    }

    public static InLiteralList inDate(Date... values) {
        return inList(Date.class, values);
    }

    public static InLiteralList inBoolean(Boolean... values) {
        // Boolean values are tagged with the primitive boolean class, not Boolean.class.
        return inList(boolean.class, values);
    }

    public static <T> InLiteralList inList(Class<T> type, T... values) {
        // Each value becomes its own Literal with the given type tag, in array order; an empty
        // array gives an empty list, and the list is presized to the array length.
        List<LiteralPrimary> literals = new ArrayList<LiteralPrimary>(values.length);
        for (T value : values) {
            literals.add(new Literal<T>(type, value));
        }
        return new InLiteralList(literals);
    }

    public static NamedInputParameter param(String id) {
        return new NamedInputParameter(id);
    }

    public static PositionalInputParameter param(int pos) {
        // Positions start at 1: param(0) or any negative value throws IllegalArgumentException,
        // while param(1) gives ?1.
        if (pos < 1) {
            throw new IllegalArgumentException("Illegal positional parameter index: " + pos);
        }
        return new PositionalInputParameter(pos);
    }


    /**
     * Strips at most one quote from each end, each end checked on its own and for either quote
     * kind, so 'abc' and "abc' both give abc, abc' gives abc, and a lone quote gives an empty
     * string; a null argument throws NullPointerException.
     */
    public static String unquote(String quoted) {
        if (quoted.startsWith("\"") || quoted.startsWith("'")) {
            quoted = quoted.substring(1);
        }
        if (quoted.endsWith("\"") || quoted.endsWith("'")) {
            quoted = quoted.substring(0, quoted.length() - 1);
        }
        return quoted;
    }

    // Functions

    public static FunctionApplication<String> lowerFunction(Primary arg) {
        return new LowerFunction(arg);
    }

    public static FunctionApplication<String> upperFunction(Primary arg) {
        return new UpperFunction(arg);
    }

    public static FunctionApplication<String> concatFunction(Primary... args) {
        // The varargs array is wrapped as a list view and handed to the list overload.
        return concatFunction(java.util.Arrays.asList(args));
    }

    public static FunctionApplication<String> concatFunction(List<Primary> args) {
        return new ConcatFunction(args);
    }

    public static FunctionApplication<Integer> modFunction(Primary left, Primary right) {
        return new ModFunction(left, right);
    }

    public static FunctionApplication<Integer> absFunction(Primary exp) {
        return new AbsFunction(exp);
    }

    public static FunctionApplication<Date> currentDate() {
        return new CurrentDateFunction();
    }

    public static FunctionApplication<Date> currentTime() {
        return new CurrentTimeFunction();
    }

    public static FunctionApplication<Date> currentTimestamp() {
        return new CurrentTimestampFunction();
    }

    public static FunctionApplication<Number> minusFunction(Primary expr) {
        return new MinusFunction(expr);
    }

    public static FunctionApplication<Number> addFunction(Primary left, Primary right) {
        return new AdditionFunction(left, right);
    }

    public static FunctionApplication<Number> subtFunction(Primary left, Primary right) {
        return new SubtractionFunction(left, right);
    }

    public static FunctionApplication<Number> multFunction(Primary left, Primary right) {
        return new MultiplicationFunction(left, right);
    }

    public static FunctionApplication<Number> divFunction(Primary left, Primary right) {
        return new DivisionFunction(left, right);
    }

    public static <T> FunctionApplication<T> unsupportedFunction(final String name) {
        // The definition is looked up when the node is built, but visiting the node through either
        // accept method throws NotSupportedException naming the function.
        final FunctionDefinition<T> spec = FunctionRegistry.<T>get(name);
        return new FunctionApplicationBase<T>(spec) {
            @Override
            public Object accept(QueryNodeVisitor visitor) {
                throw new NotSupportedException("Unsupported function: " + name);
            }

            @Override
            public <R> R accept(FunctionApplicationVisitor<R> visitor) {
                throw new NotSupportedException("Unsupported function: " + name);
            }
        };
    }

    public static <T> FunctionApplication<T> unsupportedCtorInvocation(String className, Primary... args) {
        return unsupportedCtorInvocation(className, java.util.Arrays.asList(args));
    }

    public static <T> FunctionApplication<T> unsupportedCtorInvocation(final String className, List<Primary> args) {
        // The spec carries only the class name, so the node can be built and printed, while both
        // accept methods throw NotSupportedException.
        return new FunctionApplicationBase<T>(new UnsupportedConstructorSpec(className), args) {
            @Override
            public Object accept(QueryNodeVisitor visitor) {
                throw unsupportedCtorInvocation(className);
            }

            @Override
            public <R> R accept(FunctionApplicationVisitor<R> visitor) {
                throw unsupportedCtorInvocation(className);
            }

            // Returns rather than throws so each accept method can throw it; since it shares the
            // factory method's name, calls inside this anonymous class resolve to this helper, not
            // the outer overloads.
            private NotSupportedException unsupportedCtorInvocation(String className) {
                return new NotSupportedException("Constructor invocation is not supported. Class: " + className);
            }

            @Override
            public String toString() {
                // Adds the NEW keyword in front of the base text.
                return "NEW " + super.toString();
            }
        };
    }

    /**
     * Applies Java identifier character rules: null or empty gives false, the first character must
     * be able to start an identifier and every later one must be a valid identifier part, so "a1"
     * passes and "1a" fails.
     */
    public static boolean isValidIdentifier(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(id.charAt(0))) {
            return false;
        }
        for (int idx = 1; idx < id.length(); idx++) {
            if (!Character.isJavaIdentifierPart(id.charAt(idx))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spec that carries only a class name; asking for its return type, parameter types or varargs
     * flag throws NotSupportedException, so only the name, equality, hashing and printing work.
     */
    private static class UnsupportedConstructorSpec<T> implements FunctionSpec<T> {

        public final String name;

        public UnsupportedConstructorSpec(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Class<T> returnType() {
            throw exc();
        }

        @Override
        public List<Class<?>> paramTypes() {
            throw exc();
        }

        @Override
        public boolean isVarArgs() {
            throw exc();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            UnsupportedConstructorSpec other = (UnsupportedConstructorSpec) obj;
            // Equality and hash depend only on the name, so two specs for the same class name are
            // equal.
            return name.equals(other.name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        private NotSupportedException exc() {
            return new NotSupportedException("Unsupported function: " + name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
