/*
 * Sends each of the 15 pair hooks that remain, once the symmetric parent has folded mirrored pairs
 * together, to a single defaultDispatch call. Null types are dropped rather than passed, so the
 * varargs array holds zero, one or two types.
 */
package com.bralevo.query.ast.types;

public abstract class DoubleDispatchSymmetricResultTypeVisitorBase<R> extends DoubleDispatchSymmetricResultTypeVisitor<R> {

    @Override protected R baseBase(BaseResultType a, BaseResultType b) { return defaultDispatch(a, b); }
    /**
     * Example: dispatch(null type, base) goes to nullBase, then to the parent's baseNull(base),
     * then to defaultDispatch(base) with a single element.
     */
    @Override protected R baseNull(BaseResultType base) { return defaultDispatch(base); }
    @Override protected R baseInput(BaseResultType base, InputParameterResultType input) { return defaultDispatch(base, input); }
    @Override protected R baseComposite(BaseResultType base, CompositeResultType comp) { return defaultDispatch(base, comp); }
    @Override protected R baseId(BaseResultType base, IdResultType id) { return defaultDispatch(base, id); }

    /**
     * Two null types give an empty array.
     */
    @Override protected R nullNull() { return defaultDispatch(); }
    @Override protected R nullInput(InputParameterResultType input) { return defaultDispatch(input); }
    @Override protected R nullComposite(CompositeResultType comp) { return defaultDispatch(comp); }
    @Override protected R nullId(IdResultType id) { return defaultDispatch(id); }

    @Override protected R inputInput(InputParameterResultType a, InputParameterResultType b) { return defaultDispatch(a, b); }
    @Override protected R inputComposite(InputParameterResultType input, CompositeResultType comp) { return defaultDispatch(input, comp); }
    @Override protected R inputId(InputParameterResultType input, IdResultType id) { return defaultDispatch(input, id); }

    @Override protected R compositeComposite(CompositeResultType a, CompositeResultType b) { return defaultDispatch(a, b); }
    @Override protected R compositeId(CompositeResultType comp, IdResultType id) { return defaultDispatch(comp, id); }

    @Override protected R idId(IdResultType id, IdResultType other) { return defaultDispatch(id, other); }

    /**
     * Order within the array follows the canonical hook, not the order given to dispatch.
     */
    protected abstract R defaultDispatch(ResultType... types);
}
