/*
 * Walks a query AST once, starting at visit(QueryRootNode). It converts the where clause, then
 * derives the extent from the select variable and builds the order-by and projections. The where
 * clause is turned into factory expressions. Id comparisons are diverted into the shared loids
 * set, and paths through collection variables are wrapped in EXISTS quantifiers around the
 * comparison that uses them. Variables and parameters are cached by name, so every reference to
 * one name yields the same object. The FieldPathResolver and TypeNameExtractorVisitor inner
 * classes read the visitor's root, factory and types.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Parameter;
import com.bralevo.odbms.query.Projection;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.query.Variable;
import com.bralevo.query.ast.AbsFunction;
import com.bralevo.query.ast.AdditionFunction;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.AstUtil;
import com.bralevo.query.ast.Case;
import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperand;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.ConcatFunction;
import com.bralevo.query.ast.CurrentDateFunction;
import com.bralevo.query.ast.CurrentTimeFunction;
import com.bralevo.query.ast.CurrentTimestampFunction;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.DivisionFunction;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.FunctionApplicationVisitor;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.InputParameterPatternValue;
import com.bralevo.query.ast.InputParameterUtil;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.LikePatternValueVisitor;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.LowerFunction;
import com.bralevo.query.ast.MinusFunction;
import com.bralevo.query.ast.ModFunction;
import com.bralevo.query.ast.MultiplicationFunction;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByDirection;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.RestrictedFromVariableVisitor;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.StringLiteralPatternValue;
import com.bralevo.query.ast.SubqueryRootNode;
import com.bralevo.query.ast.SubtractionFunction;
import com.bralevo.query.ast.UpdateStatement;
import com.bralevo.query.ast.UpperFunction;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeVisitorBase;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Turns a query AST into a datastore query. Condition nodes return an Expression, null when they
 * add nothing (TRUE, id comparisons), or StaticCondition.FALSE when no object can match. Operand
 * nodes return an ExpressionInfo holding the sub-expression and the collection variables it uses.
 * An instance holds per-query state, so it serves one conversion only.
 */
class ASTToCobraVisitor implements QueryNodeVisitor {
    
    /**
     * Filled lazily by var(), so repeated references to one variable name share a single Variable.
     */
    private final Map<String, Variable> variables = new HashMap<String, Variable>();

    /**
     * Filled lazily by param(), with the same sharing by name.
     */
    private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();

    /**
     * Used by var() to turn a variable's result type into an entity name.
     */
    private final TypeNameExtractorVisitor extractorVisitor = new TypeNameExtractorVisitor();

    private final DatastoreQueryFactory factory;
    
    private final ASTTypes astTypes;
    
    /**
     * Values of input parameters, keyed by parameter id. They are read only where ids or IN lists
     * must be known at conversion time; other parameters become Parameter placeholders.
     */
    private final Map<String, Object> bindings;
    
    /**
     * Null means no id restriction. Otherwise it holds the allowed ids, narrowed by each id
     * comparison. An empty set means nothing can match.
     */
    private Set<Long> loids;

    /**
     * Set first in visit(QueryRootNode). While it is null, field paths become plain dotted paths
     * and collection variables are not resolved.
     */
    private QueryRootNode root;

    private final FieldPathResolver fieldPathResolver = new FieldPathResolver();

    private final TimeZone timeZone;
    private final EntityNameResolver entityNameResolver;

    ASTToCobraVisitor(DatastoreQueryFactory factory, ASTTypes astTypes, Map<String, Object> bindings, TimeZone timeZone, EntityNameResolver entityNameResolver) {
        this.factory = factory;
        this.astTypes = astTypes;
        this.bindings = bindings;
        this.timeZone = timeZone;
        this.entityNameResolver = entityNameResolver;
        this.loids = null;
    }

    
    /**
     * Root must be stored before the where visit, because field path resolution and orderBy() read
     * it.
     */
    @Override
    public Object visit(QueryRootNode root) {
        this.root = root;
        // Visiting the where clause also fills loids from id comparisons. For example, e.id = 5
        // AND e.name = 'x' leaves loids {5} and returns only the name comparison.
        Object where = root.where.accept(this);
        if (where == StaticCondition.FALSE) {
            // No object matches: an empty candidate set selects none.
            loids = new HashSet<Long>();
            where = null;
        }
        // Arguments are evaluated left to right, so loids is read only after the where clause has
        // been fully converted.
        return factory.newQuery(extent(root), (Expression) where, orderBy(), loids, projections(root));
    }
    
    @Override
    public Object visit(And and) {
        // Both sides are visited before FALSE is checked, so id comparisons on the right still
        // narrow loids.
        Object lhs = and.left.accept(this);
        Object rhs = and.right.accept(this);
        if (lhs == StaticCondition.FALSE || rhs == StaticCondition.FALSE) {
            return StaticCondition.FALSE;
        }
        // Null means TRUE or an absorbed id comparison, which is neutral in a conjunction.
        if (lhs == null) {
            return rhs;
        }
        if (rhs == null) {
            return lhs;
        }
        return factory.newAnd((Expression) lhs, (Expression) rhs);
    }
    
    
    /**
     * Wraps exp in one EXISTS quantifier per distinct collection variable, in dependency order.
     * Each new quantifier encloses the previous result, so the first sorted variable ends up
     * innermost. Without a root, exp is returned unchanged.
     */
    private Expression resolveCollectionVariables(Set<CollectionVariable> vars, Expression exp) {
        if (root == null) {
            return exp;
        }
        List<CollectionVariable> sortedVars = new CollectionVariableDependencySort(
                root, selectVar(root)).sortDependencies(vars);
        Set<String> seenRoots = new HashSet<String>();
        
        for (CollectionVariable cv : sortedVars) {
            // avoid duplicates in IN clause
            if (seenRoots.contains(cv.varName)) {
                continue;
            }
            seenRoots.add(cv.varName);
            Variable v = var(cv.varName);
            SubExpression inExp;
            // if the first part of the path is the selection variable form EXISTS (<varName> IN collection)
            if (cv.path.root.equals(selectVar(root))) {
                inExp = factory.newInFieldSubExpression(v, field(cv.path));
            // otherwise if variable is collection get type and form EXISTS (<varName> IN ((collectionType)this[collection]))
            } else {
                inExp = factory.newInSubExpression(v, factory.newVariablePathExpression(field(cv.path), var(cv.path.root)));
            }
            exp = factory.newQuantificationExpression(inExp, Operator.EXISTS, exp);
        }
        
        return exp;
    }

    @Override
    public Object visit(Comparison comparison) {
        // For EQUALS and IN both orders are tried, so an id operand on either side turns the
        // comparison into a loid filter. The comparison itself then yields no expression.
        boolean loidOp = comparison.op == ComparisonOperator.EQUALS || comparison.op == ComparisonOperator.IN;
        // With e.id = :p and p bound to 7, loids becomes {7} and no expression is produced.
        if (loidOp && processLoidComparison(comparison.left, comparison.right)) {
            return null;
        }
        if (loidOp && processLoidComparison(comparison.right, comparison.left)) {
            return null;
        }
        
        // a single literal on the left of IN is wrapped into a literal list
        ComparisonOperand cmpLeft = comparison.left;
        // The single literal is then converted by visit(InLiteralList) into a one-element literal
        // array, which INTERSECTS can compare with the right side.
        if (comparison.op == ComparisonOperator.IN && (cmpLeft instanceof LiteralPrimary)) {
            LiteralPrimary leftLit = (LiteralPrimary) cmpLeft;
            cmpLeft = new InLiteralList(Arrays.asList(leftLit));
        }
        
        ExpressionInfo left = (ExpressionInfo) cmpLeft.accept(this);
        Operator operator = operator(comparison.op);
        ExpressionInfo right = (ExpressionInfo) comparison.right.accept(this);
        
        Expression exp = factory.newComparison(left.exp, operator, right.exp);
        // Collection variables from both operands are merged, so each gets one quantifier around
        // the whole comparison.
        Set<CollectionVariable> vars = new HashSet<CollectionVariable>(right.vars);
        vars.addAll(left.vars);
        exp = resolveCollectionVariables(vars, exp);
        
        return exp;
    }

    /**
     * Returns false unless left has id type. Otherwise loids come from right, which may be a bound
     * number, a List or array of numbers, a literal or an IN literal list. An unbound parameter or
     * any other form leaves newLoids null and raises IllegalArgumentException.
     */
    private boolean processLoidComparison(ComparisonOperand left, ComparisonOperand right) {
        // Only the left operand's type is checked; visit(Comparison) calls this twice with the
        // operands swapped.
        if (this.astTypes.type(left) != IdResultType.INSTANCE) {
            return false;
        }
        // id comparisons are not turned into query expressions;
        // their loids are collected and intersected with earlier ones
        List<Long> newLoids = null;
        if ((right instanceof InputParameter)) {
            // A missing binding gives null, which extractLoidArray rejects, ending in the
            // exception below.
            Object binding = this.bindings.get(((InputParameter) right).id());
            if (binding instanceof Number) {
                newLoids = Arrays.asList(((Number) binding).longValue());
            } else if (binding instanceof List<?>) {
                // A List becomes an Object[] so that it goes through the same array path.
                newLoids = extractLoidArray(((List<?>) binding).toArray());
            } else {
                newLoids = extractLoidArray(binding);
            }
        }
        if (right instanceof Literal<?>) {
            // Ids are longs, but a literal such as 5 is an int.
            newLoids = Arrays.asList(((Number) ((Literal<?>) right).value).longValue());
        }
        // toArray resolves any parameters in the list through the bindings.
        if (right instanceof InLiteralList) {
            Object literals = ((InLiteralList) right).toArray(this.bindings);
            newLoids = extractLoidArray(literals);
        }
        if (newLoids == null) {
            throw new IllegalArgumentException();
        }
        // The first id comparison seeds the set and later ones intersect with it. For example, id
        // IN (1,2,3) AND id = 2 leaves {2}, while id = 1 AND id = 2 leaves an empty set.
        if (loids == null) {
            loids = new HashSet(newLoids);
        } else {
            loids.retainAll(newLoids);
        }
        return true;
    }
    /**
     * An array of numbers, primitive or boxed, gives their long values. Any other value, null
     * included, gives null so the caller can reject it.
     */
    private List<Long> extractLoidArray(Object obj) {
        if (obj == null || !obj.getClass().isArray()) {
            return null;
        }
        // Reflection lets primitive arrays such as long[] be read too, since Array.get boxes each
        // element. A single non-number element rejects the whole array.
        List<Long> loids = new ArrayList<Long>(Array.getLength(obj));
        for (int i = 0; i < Array.getLength(obj); i++) {
            Object item = Array.get(obj, i);
            if (!(item instanceof Number)) {
                return null;
            }
            loids.add(((Number) item).longValue());
        }
        return loids;
    }

    @Override
    public Object visit(final LikePattern likePattern) {
        // A string pattern is converted here with the escape character applied. A parameter
        // pattern is registered under the name from nameForLikePattern, not under its plain id.
        return likePattern.pattern.accept(new LikePatternValueVisitor<Void, ExpressionInfo>() {
            @Override
            public ExpressionInfo visit(StringLiteralPatternValue patternValue, Void context) {
                String patternStr = JpqlToCobraWildCardConverter.convert(patternValue.pattern.value, likePattern.escapeChar);
                return new ExpressionInfo(factory.newLiteralSubExpression(patternStr));
            }

            @Override
            public ExpressionInfo visit(InputParameterPatternValue patternValue, Void context) {
                return new ExpressionInfo(factory.newParameterSubExpression(param(InputParameterUtil.nameForLikePattern(patternValue.pattern.id()))));
            }
        }, null);
    }
    
    @Override
    public Object visit(FieldPath fieldPath) {
        // Without a root, variables cannot be looked up, so the joined path is used as a plain
        // field.
        if (root == null) {
            return new ExpressionInfo(factory.newFieldPathSubExpression(new Field(AstUtil.join(fieldPath.path, "."))));
        }
        // The declared variable of the path's root decides the form, through FieldPathResolver.
        return root.var(fieldPath.root).accept(fieldPathResolver, fieldPath);
    }
    
    /**
     * Under NOT and OR, null can only come from TRUE: id comparisons are accepted only in the
     * top-level conjunction.
     */
    @Override
    public Object visit(Not not) {
        // TRUE negated becomes FALSE, and FALSE negated becomes null, which stands for TRUE.
        Object node = not.node.accept(this);
        if (node == null) {
            return StaticCondition.FALSE;
        }
        if (node == StaticCondition.FALSE) {
            return null;
        }
        return factory.newNot((Expression) node);
    }
    
    @Override
    public Object visit(Or or) {
        Object lhs = or.left.accept(this);
        Object rhs = or.right.accept(this);
        // TRUE absorbs a disjunction and FALSE is neutral. For example, x OR TRUE gives null and x
        // OR FALSE gives x.
        if (lhs == null || rhs == null) {
            return null;
        }
        if (lhs == StaticCondition.FALSE) {
            return rhs;
        }
        if (rhs == StaticCondition.FALSE) {
            return lhs;
        }
        return factory.newOr((Expression) lhs, (Expression) rhs);
    }
    
    @Override
    public <T> Object visit(Literal<T> lit) {
        return new ExpressionInfo(factory.newLiteralSubExpression(lit.value));
    }
    
    /**
     * TRUE contributes no expression, so And keeps only its other side. FALSE is passed up as
     * itself, and a query whose condition is FALSE selects no object.
     */
    @Override
    public Object visit(StaticCondition cond) {
        return cond.value ? null : cond;
    }
    
    @Override
    public Object visit(NullLiteral nullLiteral) {
        return new ExpressionInfo(factory.newLiteralSubExpression(null));
    }
    
    @Override
    public Object visit(InLiteralList inLiteralList) {
        // If every element, after any parameter is replaced by its binding, is a DatastoreObject,
        // a reference expression is built. The first other value switches the whole list to a
        // literal array. An empty list keeps isReferences true and yields an empty reference
        // array.
        boolean isReferences = true;
        DatastoreObject[] references = new DatastoreObject[inLiteralList.literals.size()];
        for (int i = 0; i < inLiteralList.literals.size(); ++i) {
            Object obj = inLiteralList.literals.get(i);
            if (obj instanceof InputParameter) {
                obj = bindings.get(((InputParameter) obj).id());
            }
            if (!(obj instanceof DatastoreObject)) {
                isReferences = false;
                break;
            }
            references[i] = (DatastoreObject) obj;
        }
        
        SubExpression exp = isReferences ? 
                factory.newDatastoreObjectExpression(references) : 
                factory.newLiteralSubExpression(inLiteralList.toArray(bindings));
        return new ExpressionInfo(exp);
    }
    
    @Override
    public Object visit(InputParameter inputParameter) {
        return new ExpressionInfo(factory.newParameterSubExpression(param(inputParameter.id())));
    }
    
    @Override
    public <T> Object visit(FunctionApplication<T> function) {
        // Arguments are converted left to right. Their collection variables are passed up
        // unchanged, so the enclosing comparison adds the quantifiers.
        Set<CollectionVariable> vars = new HashSet<CollectionVariable>();
        final List<SubExpression> actualArgs = new ArrayList<SubExpression>();
        for (Primary arg : function.arguments()) {
            ExpressionInfo info = (ExpressionInfo) arg.accept(this);
            actualArgs.add(info.exp);
            vars.addAll(info.vars);
        }
        SubExpression exp = function.accept(new FunctionApplicationVisitor<SubExpression>() {
            @Override
            public SubExpression visit(UpperFunction func) {
                return factory.functions().toUpperCase(actualArgs.get(0));
            }
            @Override
            public SubExpression visit(ConcatFunction func) {
                // The first argument is passed alone and the rest as an array. For example,
                // CONCAT(a, b, c) becomes concat(a, [b, c]).
                List<SubExpression> args = actualArgs.subList(1, actualArgs.size());
                return factory.functions().concat(actualArgs.get(0), args.toArray(new SubExpression[args.size()]));
            }
            @Override
            public SubExpression visit(LowerFunction func) {
                return factory.functions().toLowerCase(actualArgs.get(0));
            }
            @Override
            public SubExpression visit(ModFunction func) {
                return factory.functions().mod(actualArgs.get(0), actualArgs.get(1));
            }
            @Override
            public SubExpression visit(AbsFunction func) {
                return factory.functions().abs(actualArgs.get(0));
            }
            @Override
            public SubExpression visit(CurrentDateFunction func) {
                // Date and time functions use the time zone given at construction.
                return factory.functions().currentDate(timeZone);
            }
            @Override
            public SubExpression visit(CurrentTimeFunction fun) {
                return factory.functions().currentTime(timeZone);
            }
            @Override
            public SubExpression visit(CurrentTimestampFunction func) {
                return factory.functions().currentTimestamp(timeZone);
            }

            @Override
            public <R> SubExpression visitUnsupported(FunctionApplication<R> function) {
                throw new NotImplementedException();
            }
            @Override
            public SubExpression visit(AdditionFunction func) {
                return factory.functions().add(actualArgs.get(0), actualArgs.get(1));
            }
            @Override
            public SubExpression visit(SubtractionFunction func) {
                return factory.functions().subtract(actualArgs.get(0), actualArgs.get(1));
            }
            @Override
            public SubExpression visit(MultiplicationFunction func) {
                return factory.functions().multiply(actualArgs.get(0), actualArgs.get(1));
            }
            @Override
            public SubExpression visit(DivisionFunction func) {
                return factory.functions().divide(actualArgs.get(0), actualArgs.get(1));
            }
            @Override
            public SubExpression visit(MinusFunction func) {
                return factory.functions().minus(actualArgs.get(0));
            }
        });
        return new ExpressionInfo(exp, vars);
    }
    
    @Override
    public Object visit(SubqueryRootNode root) {
        throw new NotImplementedException();
    }
    
    /**
     * IN maps to INTERSECTS and LIKE to MATCHES. Any operator not listed throws.
     */
    private Operator operator(ComparisonOperator op) {
        switch (op) {
        case EQUALS:
            return Operator.EQUALS;
        case GREATER:
            return Operator.GREATER_THAN;
        case GREATER_EQUALS:
            return Operator.GREATER_THAN_OR_EQUALS;
        case NOT_EQUALS:
            return Operator.NOT_EQUALS;
        case SMALLER:
            return Operator.LESS_THAN;
        case SMALLER_EQUALS:
            return Operator.LESS_THAN_EQUALS;
        case LIKE:
            return Operator.MATCHES;
        case IN:
            return Operator.INTERSECTS;
            
        default:
            throw new NotImplementedException();
        }
    }
    
    /**
     * The type comes from the single-part path with the variable's name and is reduced to an
     * entity name by extractorVisitor. The result is cached for later calls.
     */
    private Variable var(String name) {
        if (this.variables.containsKey(name)) {
            return this.variables.get(name);
        }
        FieldPath path = new FieldPath(name);
        Variable var = new Variable(name, astTypes.type(path).accept(this.extractorVisitor, path));
        this.variables.put(name, var);
        return var;
    }
    
    private Parameter param(String name) {
        if (this.parameters.containsKey(name)) {
            return this.parameters.get(name);
        }
        Parameter param = new Parameter(name);
        this.parameters.put(name, param);
        return param;
    }

    /**
     * The extent is the entity of the select variable. An undeclared variable fails here with its
     * name.
     */
    private String extent(QueryRootNode root) {
        String selVar = selectVar(root);
        String extent = root.entityName(selVar);
        if (extent == null) {
            throw new IllegalArgumentException("unknown selection root: " + selVar);
        }
        return extent;
    }

    /**
     * All select items must share one root. For example, SELECT e.name, e.age gives "e", while
     * SELECT e, f throws. An empty select list returns null.
     */
    private String selectVar(QueryRootNode root) {
        String selRoot = null;
        SelectableVisitor<Void, String> visitor = new SelectableVisitor<Void, String>() {

            @Override
            public String visit(FieldPath path, Void param) {
                return path.root;
            }

            @Override
            public <T> String visit(Primary primary, Void param) {
                throw new NotSupportedException("Primaries currently not supported in select expression: " + primary);
            }
        };
        for (Selectable selPath : root.select) {
            String curRoot = selPath.accept(visitor, null);
            if (selRoot != null && !selRoot.equals(curRoot)) {
                throw new NotSupportedException("multiple roots in selection: " + selRoot + " and " + curRoot);
            }
            selRoot = curRoot;
        }
        return selRoot;
    }

    /**
     * An empty order-by gives null rather than an empty array. Each path is converted by this
     * visitor, and only DESC sets the descending flag.
     */
    private OrderByExpression[] orderBy() {
        if (root.orderBy.isEmpty()) {
            return null;
        }
        
        OrderByExpression[] orderByExp = new OrderByExpression[root.orderBy.size()];
        
        for (int idx = 0; idx < orderByExp.length; ++idx) {
            OrderByItem item = root.orderBy.get(idx);
            ExpressionInfo expInfo = (ExpressionInfo) item.path.accept(this);
            orderByExp[idx] = factory.newOrderBy(expInfo.exp, item.direction == OrderByDirection.DESC);
        }
        
        return orderByExp;
    }

    private Projection[] projections(QueryRootNode root) {
        
        // A lone bare root selection, such as SELECT e, yields no projections.
        if (root.select.size() == 1 && root.select.get(0) instanceof FieldPath && ((FieldPath)root.select.get(0)).isRoot()) {
            return new Projection[]{};
        }
        
        final List<Projection> projections = new ArrayList<Projection>();
        
        SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {

            @Override
            public Void visit(FieldPath path, Void param) {
                // A non-root path becomes a field projection. A bare root among several items
                // projects the root variable itself.
                if (!path.isRoot()) {
                    ExpressionInfo selField = (ExpressionInfo) path.accept(ASTToCobraVisitor.this);
                    projections.add(factory.newProjection(selField.exp));
                } else {
                    projections.add(factory.newProjection(rootVariableExpression(true)));
                }
                return null;
            }

            @Override
            public <T> Void visit(Primary primary, Void param) {
                throw new NotSupportedException("Primaries currently not supported in select expression: " + primary);
            }
        };
        
        for (Selectable selPath : root.select) {
            selPath.accept(visitor, null);
        }
        
        return projections.toArray(new Projection[projections.size()]);
    }

    private SubExpression rootVariableExpression(boolean isProjection) {
        // The variable is named "this" and typed with the extent's entity name.
        return factory.newProjectionVariableSubExpression(new Variable("this", extent(root)), isProjection);
    }

    /**
     * Parts are joined with dots and any subPath is appended. For example, parts a, b with subPath
     * c give "a.b.c".
     */
    private Field field(FieldPath path, String... subPath) {
        String pathStr = AstUtil.join(path.path, ".");
        if (subPath.length > 0) {
            String subPathStr = AstUtil.join(subPath, ".");
            pathStr += "." + subPathStr;
        }
        return new Field(pathStr);
    }

    /**
     * Paths from a range variable must start at the select variable, since joins are rejected.
     * Paths from a collection variable are built relative to that variable and carry it in the
     * ExpressionInfo, so the enclosing comparison adds an EXISTS for it.
     */
    private class FieldPathResolver extends RestrictedFromVariableVisitor<FieldPath, ExpressionInfo> {

        @Override
        public ExpressionInfo visit(RangeVariable var, FieldPath path) {
            String selectVar = selectVar(root);
            if (!selectVar.equals(path.root)) {
                throw new NotSupportedException("join: path rooted in " + path.root + " but extent is named " + selectVar);
            }
            // A bare root cannot stand as an operand here.
            if (path.isRoot()) {
                throw new NotSupportedException("");
            }
            return new ExpressionInfo(subExp(path));
        }
        
        @Override
        public ExpressionInfo visit(CollectionVariable var, FieldPath context) {
            SubExpression exp = factory.newVariablePathExpression(field(context), var(var.varName));
            return new ExpressionInfo(exp, var);
        }
        
        /**
         * An id-typed path is replaced by the object that owns the id. For example, e.id becomes
         * the "this" variable and e.address.id becomes the field address.
         */
        private SubExpression subExp(FieldPath path) {
            boolean isId = astTypes.type(path) == IdResultType.INSTANCE;
            if (!isId) {
                return factory.newFieldPathSubExpression(field(path));
            }
            FieldPath parentPath = path.parent();
            if (parentPath.isRoot()) {
                return factory.newProjectionVariableSubExpression(new Variable("this", null), true);
            }
            return factory.newFieldPathSubExpression(field(parentPath));
        }
    }
    
    /**
     * Only base and id types map to an entity name. Any other type raises ASTTypeException naming
     * the path.
     */
    private final class TypeNameExtractorVisitor extends ResultTypeVisitorBase<FieldPath, String> {

        @Override
        public String visit(BaseResultType type, FieldPath context) {
            return entityNameResolver.getEntityName(type.type);
        }

        @Override
        public String visit(IdResultType type, FieldPath context) {
            return entityNameResolver.getEntityName(type.type);
        }

        @Override
        protected String defaultVisit(ResultType type, FieldPath context) {
            throw new ASTTypeException(context, type + " is not allowed as a result type.");
        }
    }

    @Override
    public Object visit(Case caseNode) {
        throw new NotImplementedException();
    }

    @Override
    public Object visit(DeleteStatement statement) {
        throw new NotImplementedException();
    }

    @Override
    public Object visit(UpdateStatement statement) {
        throw new NotImplementedException();

    }
}
