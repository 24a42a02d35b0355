/*
 * Validates a query tree whose node types are already resolved, and throws at the first broken
 * rule it meets. visit(QueryRootNode) runs the pass in a fixed order: the select list, the
 * collection paths in from, order-by, the parameter constraints, the requested result class, and
 * finally the where tree by recursive visiting. Every type is read from the shared ASTTypes rather
 * than computed here. The set of parameter kinds grows over the whole walk, so one instance checks
 * one query. Subqueries, CASE, DELETE and UPDATE abort with NotImplementedException.
 */
package com.bralevo.query.ast.check;

import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Case;
import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ConcatFunction;
import com.bralevo.query.ast.DefaultFunctionApplicationVisitor;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.FromVariableVisitor;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.InputParameterType;
import com.bralevo.query.ast.JoinPathVariable;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.SubqueryRootNode;
import com.bralevo.query.ast.SubqueryVariable;
import com.bralevo.query.ast.UpdateStatement;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.DoubleDispatchOrderedResultTypeVisitor;
import com.bralevo.query.ast.types.DoubleDispatchOrderedResultTypeVisitorAdapter;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ASTTypeCheckerVisitor implements QueryNodeVisitor {

    /**
     * Holds the node types, the select result type, the requested result class, the input
     * parameters and their constraints that the checks read; nothing in this visitor writes to it.
     */
    private final ASTTypes astTypes;

    /**
     * Holds the kinds of input parameter seen so far in this walk. It is never cleared, so it
     * spans every visited clause and nested function argument of one query.
     */
    private Set<InputParameterType> paramTypes = new HashSet<InputParameterType>();
    /**
     * Passed only to the function argument validators, which use it to print entity names in their
     * error messages.
     */
    private final EntityNameResolver entityNameResolver;

    public ASTTypeCheckerVisitor(final ASTTypes astTypes, EntityNameResolver entityNameResolver) {
        this.astTypes = astTypes;
        this.entityNameResolver = entityNameResolver;
    }

    /**
     * Each step throws at its first fault, so when a query has several faults, the error from the
     * earliest step is the one reported.
     */
    public Object visit(final QueryRootNode root) {
        checkSelect(root.select);

        checkFrom(root.from);

        checkOrderBy(root.orderBy);

        checkParameterConstraints(root);

        // The overall type of the select list is matched against the caller's result class only
        // after the clause checks have passed.
        checkResultType(astTypes.resultType, astTypes.getResultClass());

        // where is dereferenced without a null test, so the root must carry a where node; visiting
        // it also records the input parameters it contains.
        root.where.accept(this);

        return null;
    }

    /**
     * With a null result class nothing is checked; otherwise the select list must have a single
     * item whose type fits the class. Example: result class Object with a String-typed item passes
     * because Object.class.isAssignableFrom(String.class) is true, while result class String with
     * an Integer-typed item throws.
     */
    private void checkResultType(SelectResultType resultType, Class resultClass) {
        if (resultClass != null) {
            if (!(resultType instanceof SingleSelectResultType)) {
                throw new IllegalArgumentException("The select list of the " +
                        "query must contain only a single item if a result class is specified");
            } else {
                SingleSelectResultType singleResultType = (SingleSelectResultType) resultType;
                boolean notAssignable = false;
                // DatabaseObject is handled the other way round: it accepts only items whose type
                // descriptor is not a Class. Every other result class needs a Class-typed item
                // that it is assignable from.
                if (resultClass == DatabaseObject.class) {
                    if (singleResultType.type.type instanceof Class) {
                        notAssignable = true;
                    }
                } else if (!(singleResultType.type.type instanceof Class) ||
                        !resultClass.isAssignableFrom((Class) singleResultType.type.type)) {
                    notAssignable = true;
                }
                if (notAssignable) {
                    // the result type is not necessarily a Class (e.g. generic database objects)
                    String resultName = singleResultType.type.type instanceof Class
                            ? ((Class) singleResultType.type.type).getName()
                            : String.valueOf(singleResultType.type.type);
                    String msg = "Query result '" + resultName + "'";
                    msg += " is not assignable to specified class: " + resultClass.getName();
                    throw new IllegalArgumentException(msg);
                }
            }
        }
    }

    /**
     * Only collection variables are checked. Their path goes through visit(FieldPath), so every
     * leg before the last must be a single-valued reference. Range, subquery and join path
     * variables pass here without checks.
     */
    private void checkFrom(final List<FromVariable> from) {
        final FromVariableVisitor<Void, Void> collChecker = new FromVariableVisitor<Void, Void>() {
            public Void visit(final RangeVariable var, final Void context) {
                return null;
            }

            public Void visit(final CollectionVariable var, final Void context) {
                var.path.accept(ASTTypeCheckerVisitor.this);
                return null;
            }

            public Void visit(final SubqueryVariable path, final Void context) {
                return null;
            }

            public Void visit(final JoinPathVariable path, final Void context) {
                return null;
            }
        };
        for (FromVariable f : from) {
            f.accept(collChecker, null);
        }
    }

    /**
     * A conjunction adds no rule of its own; both branches are checked, left first.
     */
    public Object visit(final And and) {
        and.left.accept(this);
        and.right.accept(this);
        return null;
    }

    /**
     * Operands are visited first, so faults inside them (bad path legs, mixed parameters, bad
     * function arguments) are reported before any operator rule. LIKE and IN have their own rules;
     * every other operator goes through checkStandardComparison.
     */
    public Object visit(final Comparison comparison) {
        comparison.left.accept(this);
        comparison.right.accept(this);

        ResultType leftType = astTypes.type(comparison.left);
        ResultType rightType = astTypes.type(comparison.right);

        switch (comparison.op) {
            case LIKE:
                // The left type must equal a primitive String base type, so LIKE on an
                // Integer-typed field fails here.
                if (!ResultTypeFactory.base(String.class, AttributeMetaData.Category.PRIMITIVE).equals(leftType)) {
                    throw new ASTTypeException(comparison, comparison.op + " requires String typed left-hand side operand");
                }
                // The right side is tested by its node class, not by its result type.
                if (!(comparison.right instanceof LikePattern)) {
                    throw new ASTTypeException(comparison, comparison.op + " requires like pattern as right-hand side operand");
                }
                break;
            case IN:
                checkInComparison(comparison, leftType, rightType);
                break;
            default:
                checkStandardComparison(comparison, leftType, rightType);
                break;
        }
        return null;
    }

    public Object visit(final FieldPath fieldPath) {
        // The walk starts at the parent, so the last leg may have any type, including a
        // collection; only the legs between the root and the last leg are checked. For a path
        // x.y.z, x.y is checked, then the loop reaches the root x and stops.
        FieldPath curPath = fieldPath.parent();
        ResultTypeVisitor<Void, Void> checkVisitor = new ResultTypeVisitor<Void, Void>() {
            public Void visit(final BaseResultType type, final Void context) {
                return checkSimpleType(fieldPath, type);
            }

            public Void visit(final NullResultType type, final Void context) {
                throw new ASTTypeException(fieldPath, "field path cannot have null-typed intermediate legs");
            }

            // A leg typed by an input parameter is let through without a rule.
            public Void visit(final InputParameterResultType type, final Void context) {
                return null;
            }

            public Void visit(final CompositeResultType type, final Void context) {
                throw new ASTTypeException(fieldPath, "field path cannot have composite-typed intermediate legs");
            }

            public Void visit(final IdResultType type, final Void context) {
                return checkSimpleType(fieldPath, type);
            }

            private Void checkSimpleType(final FieldPath fieldPath, final SimpleResultType type) {
                // An intermediate leg must be a reference that is also single-valued, so a
                // primitive leg or a collection leg fails.
                if (type.category.isReference && type.category.isSingleValued) {
                    return null;
                } else {
                    throw new ASTTypeException(fieldPath, "field path cannot have collection or null typed intermediate legs");
                }
            }
        };
        while (!curPath.isRoot()) {
            astTypes.type(curPath).accept(checkVisitor, null);
            curPath = curPath.parent();
        }
        return null;
    }

    /**
     * Literals, static conditions, like patterns and null literals have nothing to check here.
     */
    public <T> Object visit(final Literal<T> literal) {
        return null;
    }

    public Object visit(final Not not) {
        not.node.accept(this);
        return null;
    }

    public Object visit(final Or or) {
        or.left.accept(this);
        or.right.accept(this);
        return null;
    }

    public Object visit(final StaticCondition cond) {
        return null;
    }

    public Object visit(final InLiteralList inLiteralList) {
        // The list's type is cast to a composite, and TypeCompatibilityChecker must find its
        // element types compatible with each other.
        final CompositeResultType compType = (CompositeResultType) astTypes.type(inLiteralList);
        if (!TypeCompatibilityChecker.areCompatible(compType)) {
            throw new ASTTypeException(inLiteralList, "Literal list element types don't match");
        }
        return null;
    }

    public Object visit(final LikePattern likePattern) {
        return null;
    }

    public Object visit(final NullLiteral nullLiteral) {
        return null;
    }

    public Object visit(final InputParameter inputParameter) {
        // The set keeps one entry per kind. Repeating a kind leaves its size at one, while a
        // positional parameter after a named one, or the reverse, raises the size to two and
        // throws.
        paramTypes.add(inputParameter.type());
        if (paramTypes.size() > 1) {
            throw new ASTTypeException(inputParameter,
                    "Mixed input parameters (named and positional) are not allowed within the same query.");
        }
        return null;
    }

    public Object visit(final SubqueryRootNode root) {
        // Subqueries are not type checked; reaching one aborts the whole check.
        throw new NotImplementedException();
    }

    private void checkInComparison(final Comparison comparison, final ResultType leftType, final ResultType rightType) {
        // Double dispatch on the ordered pair (left type, right type) picks the handler for that
        // combination.
        final DoubleDispatchOrderedResultTypeVisitor<Void> visitor = new InComparisonTypeCheckingVisitor(comparison);
        visitor.dispatch(leftType, rightType);

    }

    /**
     * Holds one handler for each supported left/right type combination of IN. Each handler throws
     * ASTTypeException on a fault and returns null otherwise.
     */
    private static final class InComparisonTypeCheckingVisitor
            extends DoubleDispatchOrderedResultTypeVisitorAdapter<Void> {

        private final Comparison comparison;

        private InComparisonTypeCheckingVisitor(final Comparison comparison) {
            this.comparison = comparison;
        }

        /**
         * Field against field: the left side must be single-valued, the right side
         * collection-valued, and the left type compatible with the right side's element type.
         * Example: an Integer field IN a collection of Integer passes, while IN a collection of
         * String throws "incompatible types".
         */
        protected Void baseBase(final BaseResultType a, final BaseResultType b) {
            checkLeftHandBase(comparison, a);
            checkRightHandBase(comparison, b);
            if (!TypeCompatibilityChecker.areCompatible(a.type, b.elementType)) {
                throw new ASTTypeException(comparison, "incompatible types " +
                        a + " - " + b);
            }
            return null;
        }

        /**
         * A parameter on the right fixes no type, so only the left side's single-valuedness is
         * checked.
         */
        protected Void baseInput(final BaseResultType base, final InputParameterResultType input) {
            checkLeftHandBase(comparison, base);
            return null;
        }

        /**
         * A parameter on the left still needs a collection-valued right side.
         */
        protected Void inputBase(final InputParameterResultType input, final BaseResultType base) {
            checkRightHandBase(comparison, base);
            return null;
        }

        /**
         * Two parameters leave nothing to check.
         */
        protected Void inputInput(final InputParameterResultType left, final InputParameterResultType right) {
            return null;
        }

        /**
         * Field against a literal list: the field must be single-valued and compatible with the
         * list's composite type.
         */
        protected Void baseComposite(final BaseResultType base, final CompositeResultType comp) {
            checkLeftHandBase(comparison, base);
            if (!TypeCompatibilityChecker.areCompatible(base, comp)) {
                throw new ASTTypeException(comparison, "incompatible types " +
                        base + " - " + comp);
            }
            return null;
        }

        /**
         * An id is not tested for single-valuedness; only its compatibility with the list is
         * checked.
         */
        protected Void idComposite(final IdResultType id, final CompositeResultType comp) {
            if (!TypeCompatibilityChecker.areCompatible(id, comp)) {
                throw new ASTTypeException(comparison, "incompatible types " +
                        id + " - " + comp);
            }
            return null;
        }

        /**
         * A parameter in either of these pairs leaves no rule to apply.
         */
        protected Void inputComposite(final InputParameterResultType input, final CompositeResultType comp) {
            return null;
        }

        protected Void idInput(final IdResultType id, final InputParameterResultType input) {
            return null;
        }

        private void checkRightHandBase(final Comparison comparison, final BaseResultType base) {
            if (!base.category.isCollection) {
                throw new ASTTypeException(comparison, "right-hand side of " +
                        comparison.op + " must be collection valued");
            }
        }

        private void checkLeftHandBase(final Comparison comparison, final BaseResultType base) {
            if (!base.category.isSingleValued) {
                throw new ASTTypeException(comparison, "left-hand side of " +
                        comparison.op + " must be single valued");
            }
        }

        /**
         * Rejects every type pair that reaches this fallback.
         */
        protected Void defaultAction(final ResultType a, final ResultType b) {
            throw new ASTTypeException(comparison, "in comparison operand type mismatch");
        }
    }

    /**
     * Runs two checks in order: the operand types must be compatible with each other, then the
     * left type must be compatible with the operator. The operator check looks only at the left
     * type and relies on the first check to have tied the right type to it.
     */
    private void checkStandardComparison(final Comparison comparison, final ResultType leftType, final ResultType rightType) {
        if (!TypeCompatibilityChecker.areCompatible(leftType, rightType)) {
            throw new ASTTypeException(comparison, "Comparison operand types don't match: " + leftType + " != " + rightType);
        }
        if (!TypeCompatibilityChecker.areCompatible(leftType, comparison.op)) {
            throw new ASTTypeException(comparison, "Operand type " +
                    leftType + " doesn't match operator " + comparison.op);
        }
    }

    /**
     * Only field paths are checked. Every leg, from the full path up to but not including the
     * root, must be a base or id type whose category is PRIMITIVE or SINGLE_REFERENCE. Unlike
     * visit(FieldPath), this includes the last leg, so selecting a collection-valued path fails.
     */
    private void checkSelect(final List<Selectable> select) {
        final SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {
            public Void visit(final FieldPath path, final Void param) {
                FieldPath path1 = path;
                while (!path1.isRoot()) {
                    ResultType type = astTypes.type(path1);
                    // A final copy of the moving cursor, so that the anonymous visitor below can
                    // name it in its error.
                    final FieldPath curPath = path1;
                    AttributeMetaData.Category category = type.accept(new ResultTypeVisitorBase<Void, AttributeMetaData.Category>() {
                        @Override
                        public AttributeMetaData.Category visit(final BaseResultType type, final Void context) {
                            return type.category;
                        }

                        @Override
                        public AttributeMetaData.Category visit(final IdResultType type, final Void context) {
                            return type.category;
                        }

                        @Override
                        protected AttributeMetaData.Category defaultVisit(final ResultType type, final Void context) {
                            throw new ASTTypeException(curPath, "paths must have concrete result type, but found: " + type);
                        }
                    }, null);
                    if (category != AttributeMetaData.Category.PRIMITIVE &&
                            category != AttributeMetaData.Category.SINGLE_REFERENCE) {
                        throw new ASTTypeException(path1, "only single reference paths allowed in select: " + type);
                    }
                    path1 = path1.parent();
                }
                return null;
            }

            // Non-path items pass unchecked and are not visited, so any input parameters inside
            // them are not added to paramTypes.
            public <T> Void visit(Primary primary, Void param) {
                return null;
            }
        };
        for (Selectable path : select) {
            path.accept(visitor, null);
        }
    }

    /**
     * Each order-by path must have a simple type of PRIMITIVE category, so ordering by a reference
     * or collection field throws. The cast assumes the path's type is simple.
     */
    private void checkOrderBy(final List<OrderByItem> orderBy) {
        for (OrderByItem item : orderBy) {
            final SimpleResultType type = (SimpleResultType) astTypes.type(item.path);
            if (type.category != AttributeMetaData.Category.PRIMITIVE) {
                throw new ASTTypeException(item.path, "illegal orderby path type: " + type);
            }
        }
    }

    /**
     * Each input parameter gathers a type constraint from every place it is used, and all of these
     * must be compatible. Example: a parameter compared with both a String field and an Integer
     * field gets both types and throws. The error is reported on the root because the uses can
     * span several clauses.
     */
    private void checkParameterConstraints(final QueryRootNode root) {
        for (InputParameter param : astTypes.parameters()) {
            final Set<ResultType> constraints = astTypes.constraints(param);
            if (!TypeCompatibilityChecker.areCompatible(constraints)) {
                throw new ASTTypeException(root, "inconsistent type constraints on param " + param + ": " + constraints);
            }
        }
    }

    /**
     * Arguments are handled in order. Each one is visited first, so nested functions and
     * parameters inside it are checked before its own type. One validator serves the whole call,
     * and its internal counter pairs argument i with parameter slot i.
     */
    public <T> Object visit(final FunctionApplication<T> function) {
        List<Primary> arguments = function.arguments();

        ResultTypeVisitor<Void, Void> validator = parameterValidatorFor(function);
        for (int i = 0; i < arguments.size(); i++) {
            final int current = i;
            Primary arg = arguments.get(current);
            arg.accept(this);
            ResultType type = astTypes.type(arg);
            type.accept(validator, null);
        }

        return null;
    }

    /**
     * Picks the argument validator by function kind. CONCAT gets the varargs validator with no
     * count check, unsupported functions throw NotImplementedException, and every other function
     * must have exactly as many arguments as declared parameter types. Example: a definition with
     * two parameter types applied to three arguments throws "Expected 2 arguments but got 3".
     */
    private <T> ResultTypeVisitor<Void, Void> parameterValidatorFor(final FunctionApplication<T> function) {
        final List<Class<?>> paramTypes = function.definition().paramTypes();
        final List<Primary> arguments = function.arguments();

        final ResultTypeVisitor<Void, Void> validator = function.accept(new DefaultFunctionApplicationVisitor<ResultTypeVisitor<Void, Void>>() {

            @Override
            public ResultTypeVisitor<Void, Void> visit(ConcatFunction func) {
                return new VarArgsFunctionParameterValidator(function, entityNameResolver);
            }

            @Override
            public <R> ResultTypeVisitor<Void, Void> visitUnsupported(FunctionApplication<R> function) {
                throw new NotImplementedException();
            }

            @Override
            protected <R> ResultTypeVisitor<Void, Void> visitDefault(FunctionApplication<R> func) {
                return validateFixedArgsFunction(function, paramTypes, arguments);
            }

            private ResultTypeVisitor<Void, Void> validateFixedArgsFunction(final FunctionApplication<T> function, final List<Class<?>> paramTypes, final List<Primary> arguments) {
                if (arguments.size() != paramTypes.size()) {
                    throw new ASTTypeException(function, "Expected " + paramTypes.size() + " arguments but got " + arguments.size() + " : " + arguments);
                }
                return new FunctionParameterValidator(function, entityNameResolver);
            }
        });
        return validator;
    }

    /**
     * Validates every argument against the type of the first declared parameter.
     */
    private static class VarArgsFunctionParameterValidator extends FunctionParameterValidator {

        public VarArgsFunctionParameterValidator(FunctionApplication<?> function, EntityNameResolver entityNameResolver) {
            super(function, entityNameResolver);
        }

        @Override
        protected BaseResultType parameterType(int index) {
            // The index is ignored, so any number of arguments is accepted, but the definition
            // must declare at least one parameter type.
            return ResultTypeFactory.base(paramTypes.get(0));
        }
    }

    /**
     * CASE expressions and DELETE and UPDATE statements are not type checked; reaching any of them
     * aborts with NotImplementedException.
     */
    public Object visit(Case caseNode) {
        throw new NotImplementedException();
    }

    public Object visit(DeleteStatement statement) {
        throw new NotImplementedException();
    }

    public Object visit(UpdateStatement statement) {
        throw new NotImplementedException();
    }
}
