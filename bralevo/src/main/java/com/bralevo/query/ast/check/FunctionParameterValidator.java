/*
 * Checks a function's argument types one visit at a time. Each visit uses up the next declared
 * parameter slot, tracked by current, so a validator holds state and must see the arguments in
 * order, once each. Base and id types must be compatible with the declared parameter type, input
 * parameters only advance the slot, and null and composite arguments are rejected. Error messages
 * name both types through the entity name resolver.
 */
package com.bralevo.query.ast.check;

import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.ResultTypeVisitor;
import com.bralevo.query.ast.types.SimpleResultType;

import java.util.List;

public class FunctionParameterValidator implements ResultTypeVisitor<Void, Void> {

    private final FunctionApplication<?> function;
    /**
     * Protected so that the varargs subclass can read the first declared type.
     */
    protected List<Class<?>> paramTypes;

    /**
     * The index of the next parameter slot; it advances after a passed check or an input
     * parameter, and never after a rejection.
     */
    private int current;
    private final EntityNameResolver entityNameResolver;

    public FunctionParameterValidator(final FunctionApplication<?> function, EntityNameResolver entityNameResolver) {
        this.function = function;
        paramTypes = function.definition().paramTypes();
        this.current = 0;
        this.entityNameResolver = entityNameResolver;
    }

    public Void visit(final BaseResultType type, final Void context) {
        return validateSimpleType(type);
    }

    public Void visit(final NullResultType type, final Void context) {
        // A null literal argument is never accepted, whatever the declared parameter type.
        throw new ASTTypeException(function, "null literals are not expected here.");
    }

    public Void visit(final InputParameterResultType type, final Void context) {
        // The parameter's type is left unchecked here, but its slot is still used up so the
        // following arguments stay aligned.
        current++;
        return null;
    }

    public Void visit(final CompositeResultType type, final Void context) {
        throw new ASTTypeException(function, "collection literals are not expected here.");
    }

    public Void visit(final IdResultType type, final Void context) {
        return validateSimpleType(type);
    }

    protected BaseResultType parameterType(final int index) {
        // List.get throws when there are more arguments than declared types, so fixed-arity
        // callers check the count first.
        Class expectedParamType = paramTypes.get(index);
        return ResultTypeFactory.base(expectedParamType);
    }

    private Void validateSimpleType(final SimpleResultType type) {
        // Example: if the second argument is Integer-typed and slot 1 is declared String, this
        // throws "Incompatible parameter (1) type" and current stays at 1.
        BaseResultType paramType = parameterType(current);
        if (!TypeCompatibilityChecker.areCompatible(paramType, type)) {
            throw new ASTTypeException(function, "Incompatible parameter (" + current + ") type." +
                    " Expected '" + entityNameResolver.getEntityName(paramType.type) + "'" +
                    " got '" + entityNameResolver.getEntityName(type.type) + "'.");
        }
        current++;
        return null;
    }
}
