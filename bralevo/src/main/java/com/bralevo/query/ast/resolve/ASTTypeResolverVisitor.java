/*
 * Computes result types for a parsed select query. It types the FROM variables first, then the
 * select items and order-by paths, and then walks the WHERE tree, recording every typed node in
 * one node-to-type map. Field paths are typed by PathResolver, which resolves a path's root
 * variable, following collection variables back to the variable they come from, and asks the
 * ASTFieldTypeResolver for the type of every prefix. Comparisons and IN lists pass pairs of types
 * to InputConstraintCollector, which gathers for each input parameter the types it is compared
 * against. visit(QueryRootNode) must run first because variable lookups read the stored root, and
 * its ASTTypes bundles the select result type, the map and the constraints.
 */
package com.bralevo.query.ast.resolve;

import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Case;
import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNode;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.RestrictedFromVariableVisitor;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.SubqueryRootNode;
import com.bralevo.query.ast.UpdateStatement;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.CompositeSelectResultType;
import com.bralevo.query.ast.types.DoubleDispatchSymmetricResultTypeVisitorBase;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.ResultTypeVisitor;
import com.bralevo.query.ast.types.ResultTypeVisitorBase;
import com.bralevo.query.ast.types.SelectResultType;
import com.bralevo.query.ast.types.SimpleResultType;
import com.bralevo.query.ast.types.SingleSelectResultType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * High level logic:
 *  -Determine the type of the paths to the root of query (FROM clause)
 *  -Walk the types of the paths to the leaves of the query and check validity,
 *   while determining the types of each conditional
 *  -Return the types of the tree
 */
class ASTTypeResolverVisitor implements QueryNodeVisitor {

    /**
     * Source of field-path types; the constructor receives the metadata-backed implementation
     * through ASTTypeResolver.
     */
    private ASTFieldTypeResolver resolver;
    private final EntityNameResolver entityNameResolver;
    /**
     * Set at the start of visit(QueryRootNode); var() reads it, so no visit that types a field
     * path can run before the root visit.
     */
    private QueryRootNode root;
    /**
     * Type of every visited node, including every path prefix returned by the field resolver. The
     * map lives as long as the visitor, so entries from an earlier resolve call on the same
     * instance are still present and are found by later cache lookups.
     */
    private Map<QueryNode, ResultType> pathTypes = new HashMap<QueryNode, ResultType>();
    /**
     * Gathers, per input parameter, the types it is compared with; its map is passed to the
     * ASTTypes constructor at the end of the root visit.
     */
    private InputConstraintCollector inputConstraints = new InputConstraintCollector();

    public ASTTypeResolverVisitor(ASTFieldTypeResolver resolver, EntityNameResolver entityNameResolver) {
        this.resolver = resolver;
        this.entityNameResolver = entityNameResolver;
    }

    @Override
    public Object visit(QueryRootNode root) {
        this.root = root;
        // FROM variables are checked first, so an unknown entity, an unknown field or a cyclic
        // collection variable is reported before any other clause is typed, and the variables' own
        // paths are already cached in pathTypes.
        resolveFrom(root.from);
        resolveSelect(root.select);
        resolveOrderBy(root.orderBy);
        // WHERE is walked last; its return value is dropped here, and only the types and
        // constraints it records are kept.
        root.where.accept(this);
        // The select result type is read back from pathTypes, so each select item must already
        // have been typed by resolveSelect.
        return new ASTTypes(resultType(root, pathTypes), pathTypes, inputConstraints.constraints);
    }

    @Override
    public Object visit(And and) {
        // A conjunction has no type of its own; visiting both sides only records their types and
        // constraints.
        and.left.accept(this);
        and.right.accept(this);
        return null;
    }

    @Override
    public Object visit(Comparison comparison) {
        // Both operands are visited for their types; the comparison itself returns null.
        ResultType leftType = (ResultType) comparison.left.accept(this);
        ResultType rightType = (ResultType) comparison.right.accept(this);
        if (comparison.op == ComparisonOperator.IN) {
            //coerce the end type of the IN expression
            DoubleDispatchSymmetricResultTypeVisitorBase<ResultType> inListTypeDispatcher =
                    new DoubleDispatchSymmetricResultTypeVisitorBase<ResultType>() {
                        @Override
                        protected ResultType baseInput(BaseResultType base, InputParameterResultType input) {
                            // A base type compared IN an input parameter becomes a
                            // collection-reference type over InLiteralList that carries the
                            // compared type. The parameter is then constrained to a collection of
                            // that type rather than to a single value, as in o.amount IN ?ids.
                            return ResultTypeFactory.base(InLiteralList.class, AttributeMetaData.Category.COLLECTION_REFERENCES, base.type);
                        }

                        @Override
                        protected ResultType idInput(IdResultType id, InputParameterResultType input) {
                            // Same coercion for an id compared IN a parameter, using the id's
                            // type.
                            return ResultTypeFactory.base(InLiteralList.class, AttributeMetaData.Category.COLLECTION_REFERENCES, id.type);
                        }

                        @Override
                        protected ResultType defaultDispatch(ResultType... types) {
                            // Every other pairing returns the first type it is given.
                            return types[0];
                        }
                    };
            leftType = inListTypeDispatcher.dispatch(leftType, rightType);
        }
        // Records parameter constraints for this pair; pairs without an input parameter or
        // composite fall to the collector's default and add nothing.
        inputConstraints.dispatch(leftType, rightType);
        return null;
    }

    @Override
    public Object visit(FieldPath fieldPath) {
        // Looks up the path's root variable, throwing if it is undeclared, and lets a new
        // PathResolver type the whole path. A new resolver means an empty cycle-detection set for
        // each path.
        return var(fieldPath, fieldPath.root).accept(new PathResolver(), fieldPath);
    }

    @Override
    public <T> Object visit(Literal<T> literal) {
        // we could try to make a better match between literal type and T
        BaseResultType type = ResultTypeFactory.base(literal.type(), AttributeMetaData.Category.PRIMITIVE);
        // Literals are typed from their own type as PRIMITIVE and recorded, so function arguments
        // can be read back from pathTypes.
        pathTypes.put(literal, type);
        return type;
    }

    @Override
    public Object visit(Not not) {
        // Negation passes through whatever the inner node returns.
        return not.node.accept(this);
    }

    @Override
    public Object visit(Or or) {
        // Like And, both branches are visited only for what they record.
        or.left.accept(this);
        or.right.accept(this);
        return null;
    }

    @Override
    public Object visit(StaticCondition cond) {
        return cond.value;
    }

    @Override
    public Object visit(InLiteralList inLiteralList) {
        // Each element is visited and then dispatched against every element of the list, itself
        // included, so every input parameter in the list is constrained by its siblings. For
        // example, in (?a, 5) the pairings of ?a with 5 constrain ?a to the literal's type.
        List<ResultType> compTypes = new ArrayList<ResultType>();
        for (LiteralPrimary outerPrimary : inLiteralList) {
            ResultType outerType = (ResultType) outerPrimary.accept(this);

            //check all siblings
            for (LiteralPrimary innerPrimary : inLiteralList) {
                ResultType innerType = (ResultType) innerPrimary.accept(this);
                inputConstraints.dispatch(outerType, innerType);
            }

            compTypes.add(outerType);
        }

        // The list's type is a composite of the element types in list order, which the comparison
        // then dispatches element by element.
        CompositeResultType type = new CompositeResultType(compTypes);
        pathTypes.put(inLiteralList, type);
        return type;
    }

    @Override
    public Object visit(LikePattern likePattern) {
        // A LIKE pattern takes the type of its primary and is recorded under the pattern node as
        // well.
        ResultType type = (ResultType) likePattern.pattern.primary().accept(this);
        pathTypes.put(likePattern, type);
        return type;
    }

    @Override
    public Object visit(NullLiteral nullLiteral) {
        pathTypes.put(nullLiteral, NullResultType.INSTANCE);
        return NullResultType.INSTANCE;
    }

    @Override
    public Object visit(InputParameter inputParameter) {
        // Registering first makes the parameter appear in the constraint map even if nothing
        // constrains it; each visit wraps it in a new result type.
        inputConstraints.register(inputParameter);
        InputParameterResultType type = new InputParameterResultType(inputParameter);
        pathTypes.put(inputParameter, type);
        return type;
    }

    @Override
    public <T> Object visit(FunctionApplication<T> function) {
        // Arguments are visited first so that each has an entry in pathTypes for the lookup below.
        for (Primary arg : function.arguments()) {
            arg.accept(this);
        }

        // returnType folds the argument types with ClassUtils.commonType, starting from null. If
        // any argument is not a base or id type (for example null, an input parameter or a
        // composite), the fold stops and the function's declared return type is used. The declared
        // type is also used when there are no arguments; f(o.name, ?p) stops at ?p and falls back
        // to it.
        Type returnType = null;
        for (Primary arg : function.arguments()) {
            Type curType = pathTypes.get(arg).accept(new ResultTypeVisitorBase<Void, Type>() {
                @Override
                public Type visit(BaseResultType type, Void context) {
                    return type.type;
                }

                @Override
                public Type visit(IdResultType type, Void context) {
                    return type.type;
                }

                @Override
                protected Type defaultVisit(ResultType type, Void context) {
                    return null;
                }
            }, null);

            if (curType == null) {
                returnType = null;
                break;
            } else {
                returnType = ClassUtils.commonType(returnType, curType);
            }
        }

        if (returnType == null) {
            returnType = function.definition().returnType();
        }


        // The function is recorded as a base type of the chosen Java type.
        BaseResultType functionType = ResultTypeFactory.base(returnType);
        pathTypes.put(function, functionType);
        return functionType;
    }

    @Override
    public Object visit(Case caseNode) {
        throw new NotImplementedException();
    }

    @Override
    public Object visit(SubqueryRootNode root) {
        throw new NotImplementedException();
    }

    @Override
    public Object visit(DeleteStatement deleteStatement) {
        throw new NotImplementedException();
    }

    @Override
    public Object visit(UpdateStatement updateStatement) {
        throw new NotImplementedException();
    }

    /**
     * Resolves a variable name against the stored query root; an unknown name raises an
     * ASTTypeException on the node that used it.
     */
    private FromVariable var(QueryNode node, String varName) {
        FromVariable var = root.var(varName);
        if (var == null) {
            throw new ASTTypeException(node, "Variable does not exist: " + varName);
        }
        return var;
    }

    private void resolveSelect(List<Selectable> select) {
        // Only field paths may be selected, and each is typed through visit(FieldPath), which
        // stores the type for resultType; any other primary is rejected with
        // NotSupportedException.
        SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {
            @Override
            public Void visit(FieldPath path, Void param) {
                path.accept(ASTTypeResolverVisitor.this);
                return null;
            }

            @Override
            public <T> Void visit(Primary primary, Void param) {
                throw new NotSupportedException("Primaries currently not supported in select expression: " + primary);
            }
        };
        for (Selectable selectable : select) {
            selectable.accept(visitor, null);
        }
    }

    private void resolveFrom(List<FromVariable> from) {
        for (FromVariable fromVar : from) {
            // Each FROM variable gets a new PathChecker and so a new PathResolver with an empty
            // cycle set.
            fromVar.accept(new PathChecker(), null);
        }
    }

    private void resolveOrderBy(List<OrderByItem> orderBy) {
        for (OrderByItem item : orderBy) {
            // Order-by paths are typed only for what they add to pathTypes; their results are
            // dropped.
            item.path.accept(this);
        }
    }

    /**
     * Maps each select item's recorded type to a select result type. A single item gives that type
     * directly; any other count, zero included, gives a composite over the array.
     */
    private SelectResultType resultType(QueryRootNode root, Map<QueryNode, ResultType> pathTypes) {
        SelectResultType[] types = new SelectResultType[root.select.size()];

        for (int idx = 0; idx < root.select.size(); idx++) {
            Selectable path = root.select.get(idx);
            ResultType type = pathTypes.get(path);
            // Only base and id types pass this visitor; anything else throws, naming the select
            // item.
            types[idx] = type.accept(pathToTypeVisitor, path);
        }

        return types.length == 1 ? types[0] : new CompositeSelectResultType(types);
    }

    /**
     * This Visitor is used to construct a friendly error message when a field
     * does not exist.
     */
    private class PathChecker extends RestrictedFromVariableVisitor<Void, Void> {
        private PathResolver pathResolver = new PathResolver();

        @Override
        public Void visit(RangeVariable var, Void context) {
            // A range variable is checked by resolving its bare name, which types the variable as
            // its entity.
            pathResolver.visit(var, new FieldPath(var.varName));
            return null;
        }

        @Override
        public Void visit(CollectionVariable var, Void context) {
            // A collection variable is checked by resolving its declared collection path.
            pathResolver.visit(var, var.path);
            return null;
        }
    }

    /**
     * This visitor adds result types for field paths found in a FROM clause
     * to the Map in the enclosing visitor.
     */
    private class PathResolver extends RestrictedFromVariableVisitor<FieldPath, SimpleResultType> {
        /**
         * Names of collection variables entered during this resolver's life; meeting one again
         * while resolving its own root means the variables refer to each other.
         */
        private Set<String> seen = new HashSet<String>();

        @Override
        public SimpleResultType visit(RangeVariable var, FieldPath context) {
            //var path is a simple entity type
            return resolve(var.entityName, context);
        }

        /**
         * Types context, a path starting at this collection variable, in four steps. It types the
         * root of the variable's collection path (recursing if that root is a collection
         * variable), resolves the collection path from the root's entity, derives the element
         * type, then resolves context from the element's entity. For o IN (c.orders) with context
         * o.total, o.total is resolved from the orders' element entity.
         */
        @Override
        public SimpleResultType visit(CollectionVariable var, FieldPath context) {
            // A path typed earlier is returned from the cache before the cycle check runs.
            if (pathTypes.containsKey(context)) {
                //we already resolved this path?
                return (SimpleResultType) pathTypes.get(context);
            }

            // Example: with a IN (b.items) and b IN (a.items), typing a recurses into b, which
            // recurses into a again and fails here.
            if (seen.contains(var.varName)) {
                throw new ASTTypeException(var.path, "Cyclic reference: " + var);
            }

            seen.add(var.varName);
            // The root variable is typed through this same resolver, so its seen set carries into
            // the recursion.
            FromVariable rootVar = ASTTypeResolverVisitor.this.var(context, var.path.root);
            SimpleResultType rootType = rootVar.accept(this, new FieldPath(var.path.root));
            // The root's Java type is turned back into an entity name so the collection path can
            // be resolved from that entity.
            SimpleResultType collType = resolve(entityNameResolver.getEntityName(rootType.type), var.path);
            SimpleResultType elType = elementType(context, collType);
            SimpleResultType pathType = resolve(entityNameResolver.getEntityName(elType.type), context);

            // add the types of root and element, it's not known if context is going to be
            // used for selection further down
            FieldPath varPath = new FieldPath(var.varName);
            // The bare variable keeps its element type unless a type is already recorded for it.
            if (!pathTypes.containsKey(varPath)) {
                pathTypes.put(varPath, elType);    //we can anticipate an alias here
            }
            pathTypes.put(context, pathType);

            return pathType;
        }

        /**
         * Cache first; otherwise the field resolver types every prefix of the path, and all of
         * them are stored so later paths sharing a prefix are answered from pathTypes. The
         * returned type is the entry for the full path.
         */
        private SimpleResultType resolve(String rootType, FieldPath path) {
            if (pathTypes.containsKey(path)) {
                return (SimpleResultType) pathTypes.get(path);
            }

            Map<FieldPath, SimpleResultType> types = resolver.typesFor(rootType, path);
            pathTypes.putAll(types);
            return types.get(path);
        }

        private BaseResultType elementType(FieldPath path, SimpleResultType collType) {
            AttributeMetaData.Category category = null;
            // Collections of primitives yield PRIMITIVE elements and collections of references
            // yield SINGLE_REFERENCE elements; any other category means the path does not name a
            // collection.
            switch (collType.category) {
                case COLLECTION_PRIMITIVES:
                    category = AttributeMetaData.Category.PRIMITIVE;
                    break;
                case COLLECTION_REFERENCES:
                    category = AttributeMetaData.Category.SINGLE_REFERENCE;
                    break;
                default:
                    throw new ASTTypeException(path, "Not a collection type: " + collType);
            }

            return ResultTypeFactory.base(collType.elementType, category);
        }

    }

    /**
     * This class collects constraints for input parameters.
     * <p>
     * e.g:
     * in the expression o.amount = ?amount, amount has to be of the same
     * result type as a field in the look-up chain o.amount
     * <p/>
     * in the expression ?amount = ?otherAmount, amount has to be
     * of the same result type as otherAmount and vice versa.
     */
    private static class InputConstraintCollector extends DoubleDispatchSymmetricResultTypeVisitorBase<Void> {
        /**
         * Each parameter maps to the set of types it was compared with; a parameter with an empty
         * set was used but never constrained.
         */
        private Map<InputParameter, Set<ResultType>> constraints = new HashMap<InputParameter, Set<ResultType>>();

        public void register(InputParameter param) {
            if (!constraints.containsKey(param)) {
                constraints.put(param, new HashSet<ResultType>());
            }
        }

        @Override
        protected Void baseInput(BaseResultType base, InputParameterResultType input) {
            // A base type paired with a parameter constrains the parameter to that base type.
            constrain(input.param, base);
            return null;
        }

        @Override
        protected Void baseComposite(BaseResultType base, CompositeResultType comp) {
            // A base type against a composite, such as an IN list, is compared with each element
            // in turn.
            traverseCompositeTypes(comp, base);
            return null;
        }

        //register the neutral element for the null branch
        @Override
        protected Void nullInput(InputParameterResultType input) {
            constrain(input.param, NullResultType.INSTANCE);
            return null;
        }

        //register the neutral null element in the null branch
        @Override
        protected Void nullComposite(CompositeResultType comp) {
            traverseCompositeTypes(comp, NullResultType.INSTANCE);
            return null;
        }

        //set the constraints of both parameters
        @Override
        protected Void inputInput(InputParameterResultType a, InputParameterResultType b) {
            // Pairing a parameter type with an equal one adds nothing; otherwise each parameter is
            // constrained by the other's parameter type.
            if (a.equals(b)) {
                return null;
            }

            constrain(a.param, b);
            constrain(b.param, a);
            return null;
        }

        //constrain the input parameter with each of the composite elements
        @Override
        protected Void inputComposite(InputParameterResultType input, CompositeResultType comp) {
            traverseCompositeTypes(comp, input);
            return null;
        }

        //register a type constraint for the input parameter
        @Override
        protected Void inputId(InputParameterResultType input, IdResultType id) {
            constrain(input.param, id);
            return null;
        }

        //compare each of the composite elements on the left side with
        //the composite on the right side
        @Override
        protected Void compositeComposite(CompositeResultType a, CompositeResultType b) {
            traverseCompositeTypes(a, b);
            return null;
        }

        //compare each of the composite elements with the id type
        @Override
        protected Void compositeId(CompositeResultType comp, IdResultType id) {
            traverseCompositeTypes(comp, id);
            return null;
        }

        public void constrain(InputParameter param, ResultType type) {
            // Adds a type to the parameter's set, creating the set if register was never called;
            // types equal to one already present are kept once.
            Set<ResultType> curConstraints = constraints.get(param);
            if (curConstraints == null) {
                curConstraints = new HashSet<ResultType>();
                constraints.put(param, curConstraints);
            }

            curConstraints.add(type);
        }

        private void traverseCompositeTypes(CompositeResultType comp, ResultType other) {
            // Dispatches other against every element of the composite, so parameters inside nested
            // composites are reached through further dispatch.
            for (ResultType compType : comp) {
                dispatch(other, compType);
            }
        }

        @Override
        protected Void defaultDispatch(ResultType... types) {
            return null;
        }
    }

    /**
     * Returns the unmapped match for the end result-type of path expressions
     */
    private static final class PathToSelectResultTypeVisitor extends ResultTypeVisitorBase<Selectable,
            SingleSelectResultType> {
        @Override
        public SingleSelectResultType visit(BaseResultType type, Selectable context) {
            // Base and id types are wrapped as single select results.
            return new SingleSelectResultType(type);
        }

        @Override
        public SingleSelectResultType visit(IdResultType type, Selectable context) {
            return new SingleSelectResultType(type);
        }

        @Override
        protected SingleSelectResultType defaultVisit(ResultType type, Selectable context) {
            // Any other type, such as a null or parameter type, cannot be selected and raises an
            // ASTTypeException on the select item.
            throw new ASTTypeException(context, type + " is not allowed as a result type.");
        }
    }

    /**
     * One instance with no state serves every select item in resultType.
     */
    private final ResultTypeVisitor<Selectable, SingleSelectResultType> pathToTypeVisitor = new PathToSelectResultTypeVisitor();

}
