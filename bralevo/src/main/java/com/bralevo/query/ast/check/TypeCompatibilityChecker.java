/*
 * Decides whether query result types can be compared with each other, and whether a single type
 * can be used with a given comparison operator. Pairwise checks go through a symmetric
 * double-dispatch visitor that picks a handler by the kinds of both operands. Composite types are
 * unpacked member by member against the other operand. Two simple types reduce to a check on their
 * category, their Java types and their element types. Java types count as comparable when one is
 * assignable from the other, when both are numbers, or when they form one of the listed
 * primitive/wrapper pairs, and each call builds a fresh visitor, so no state is shared between
 * calls.
 */
package com.bralevo.query.ast.check;

import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.DoubleDispatchSymmetricResultTypeVisitor;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeVisitorBase;
import com.bralevo.query.ast.types.SimpleResultType;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper methods for checking whether two types are compatible.
 */
public class TypeCompatibilityChecker {

    private TypeCompatibilityChecker() {
    }

    /**
     * Checks whether the given types are all compatible with each other.
     */
    public static boolean areCompatible(Iterable<ResultType> comp) {
        // Each type is checked against every type accepted before it, so every pair is compared
        // once and an empty or single-element input yields true; a type equal to one already in
        // the set is still checked but not added again.
        Set<ResultType> seen = new HashSet<ResultType>();
        for (ResultType curType : comp) {
            for (ResultType seenType : seen) {
                if (!areCompatible(curType, seenType)) {
                    return false;
                }
            }
            seen.add(curType);
        }
        return true;
    }

    /**
     * Checks whether the given type is comparable with respect to the given operator.
     */
    public static boolean areCompatible(ResultType type, ComparisonOperator op) {
        // When the operator's equality flag is set, any type is accepted without inspecting it;
        // otherwise the type's kind decides.
        if (op.equality) {
            return true;
        }
        return type.accept(new OperatorCompatibilityCheckVisitor(), null);
    }

    /**
     * Accepts strings, numbers and Date types for base and id types, accepts any input parameter,
     * and rejects every other kind of type through defaultVisit, for example a composite or a null
     * type.
     */
    private static final class OperatorCompatibilityCheckVisitor extends ResultTypeVisitorBase<Void, Boolean> {

        @Override
        public Boolean visit(BaseResultType type, Void context) {
            return checkSimpleType(type);
        }

        @Override
        public Boolean visit(InputParameterResultType type, Void context) {
            return true;
        }

        @Override
        protected Boolean defaultVisit(ResultType type, Void context) {
            return false;
        }

        @Override
        public Boolean visit(IdResultType type, Void context) {
            return checkSimpleType(type);
        }

        private boolean checkSimpleType(SimpleResultType type) {
            // Date is tested by assignability, so subclasses of Date pass, while a Type that is
            // not a Class never counts as a date.
            return type.type == String.class || ClassUtils.isNumber(type.type) || isDate(type);
        }
    }

    /**
     * Double dispatch visitor deciding whether two result types are compatible.
     */
    private static class CompatibilityDispatcher extends DoubleDispatchSymmetricResultTypeVisitor<Boolean> {

        @Override
        protected Boolean baseBase(BaseResultType leftBaseType, BaseResultType rightBaseType) {
            // Two base types go through the simple-type rule below: same category, comparable Java
            // types and, when both carry element types, assignable element types.
            return areCompatible(leftBaseType, rightBaseType);
        }

        @Override
        protected Boolean baseNull(BaseResultType rightBaseType) {
            // A String or Date operand throws here instead of returning false, so such a null
            // comparison aborts the whole check rather than just failing it.
            checkNullSupported(rightBaseType.type);
            // primitive numbers and boolean cannot be compared to null
            return !ClassUtils.isPrimitiveNumber(rightBaseType.type) && rightBaseType.type != boolean.class;
        }

        @Override
        protected Boolean baseInput(BaseResultType rightBaseType, InputParameterResultType input) {
            return true;
        }

        @Override
        protected Boolean baseComposite(BaseResultType base, CompositeResultType comp) {
            // Every member of the composite must be compatible with the base type; the first
            // failing member rejects the whole pair.
            return traverseCompositeTypes(comp, base);
        }

        @Override
        protected Boolean baseId(BaseResultType base, IdResultType id) {
            // A base type and an id are held to the same simple-type rule as two base types, so
            // their categories must match too.
            return areCompatible(base, id);
        }

        @Override
        protected Boolean nullNull() {
            return true;
        }

        @Override
        protected Boolean nullInput(InputParameterResultType input) {
            return true;
        }

        @Override
        protected Boolean nullComposite(CompositeResultType comp) {
            // The null side is passed as the null singleton so that each composite member can be
            // dispatched against it, reaching baseNull for base members.
            return traverseCompositeTypes(comp, NullResultType.INSTANCE);
        }

        @Override
        protected Boolean nullId(IdResultType id) {
            return true;
        }

        @Override
        protected Boolean inputInput(InputParameterResultType left, InputParameterResultType right) {
            return true;
        }

        @Override
        protected Boolean inputComposite(InputParameterResultType input, CompositeResultType comp) {
            return traverseCompositeTypes(comp, input);
        }

        @Override
        protected Boolean inputId(InputParameterResultType input, IdResultType id) {
            return true;
        }

        @Override
        protected Boolean compositeComposite(CompositeResultType left, CompositeResultType right) {
            // Each left member is dispatched against the whole right composite, which is then
            // unpacked in turn, so every left member ends up matched against every right member.
            return traverseCompositeTypes(left, right);
        }

        @Override
        protected Boolean compositeId(CompositeResultType comp, IdResultType id) {
            return traverseCompositeTypes(comp, id);
        }

        @Override
        protected Boolean idId(IdResultType left, IdResultType right) {
            return true;
        }

        /**
         * An empty composite yields true, since no member can fail.
         */
        private boolean traverseCompositeTypes(CompositeResultType comp, ResultType other) {
            for (ResultType compType : comp) {
                if (!dispatch(compType, other)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Example: an Integer base and a Long base of the same category pass through the number
         * rule; if both also carry element types, such as String and Object, they pass because one
         * is assignable from the other.
         */
        private Boolean areCompatible(SimpleResultType leftType, SimpleResultType rightType) {
            if (leftType.category != rightType.category) {
                return false;
            }
            if (!TypeCompatibilityChecker.areCompatible(leftType.type, rightType.type)) {
                return false;
            }
            // When only one side has an element type, element types are not compared at all.
            if (leftType.elementType != null && rightType.elementType != null) {
                return isAssignable(leftType.elementType, rightType.elementType);
            }
            return true;
        }
    }

    public static boolean areCompatible(ResultType leftType, ResultType rightType) {
        // Both operands are dispatched together, so the handler chosen depends on the kinds of
        // both.
        return new CompatibilityDispatcher().dispatch(leftType, rightType);
    }

    /**
     * Returns <code>true</code> if the given <code>left</code> and <code>right</code> types
     * can be compared to each other.
     */
    public static boolean areCompatible(Type left, Type right) {
        // Three tests run in turn: assignability in either direction, both being numbers, and
        // membership in the listed pairs, for example boolean with Boolean.
        if (isAssignable(left, right)) {
            return true;
        }

        // If both types are numbers, we can compare them.
        if (ClassUtils.isNumber(left) && ClassUtils.isNumber(right)) {
            return true;
        }

        return isCompatible(left, right);
    }

    private static void checkNullSupported(Type type) {
        // Because && binds tighter than ||, String is always tested, while the Date test applies
        // only to Type values that are Classes.
        if (type == String.class || type instanceof Class && Date.class.isAssignableFrom((Class) type)) {
            throw new NotSupportedException("null queries are not supported for string and date yet");
        }
    }

    /**
     * Returns <code>true</code> if one type of the two input types is assignable
     * from the other.
     */
    public static boolean isAssignable(Type left, Type right) {
        return ClassUtils.isAssignableFrom(left, right) || ClassUtils.isAssignableFrom(right, left);
    }

    /**
     * Each pair is matched in both orders by isCompatible, so boolean/Boolean and Boolean/boolean
     * both pass.
     */
    private static final List<Pair<Class, Class>> COMPATIBLE = Arrays.asList(pair(boolean.class, Boolean.class), pair(char.class, Character.class));

    private static Pair<Class, Class> pair(Class x, Class y) {
        return Pair.of(x, y);
    }

    private static final boolean isCompatible(Type x, Type y) {
        for (Pair<?, ?> pair : COMPATIBLE) {
            // The classes are compared by identity, so only the exact listed classes match.
            if ((pair.x == x && pair.y == y) || pair.x == y && pair.y == x) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDate(SimpleResultType type) {
        if (type.type instanceof Class) {
            return Date.class.isAssignableFrom((Class) type.type);
        }
        return false;
    }
}
