/*
 * Collapses all 25 ordered hooks into a single defaultAction call, so a subclass overrides only
 * the pairs it treats specially and handles every other pair in one place. Arguments keep the
 * outer, inner order of the dispatch, so defaultAction can still tell which side each type came
 * from.
 */
package com.bralevo.query.ast.types;

public abstract class DoubleDispatchOrderedResultTypeVisitorAdapter<R> extends DoubleDispatchOrderedResultTypeVisitor<R> {
    @Override protected R baseBase(BaseResultType a, BaseResultType b) { return defaultAction(a, b); }
    /**
     * Null hooks carry no null type argument, so NullResultType.INSTANCE is put back in its slot
     * and defaultAction always gets two arguments.
     */
    @Override protected R baseNull(BaseResultType base) { return defaultAction(base, NullResultType.INSTANCE); }
    @Override protected R baseInput(BaseResultType base, InputParameterResultType input) { return defaultAction(base, input); }
    @Override protected R baseComposite(BaseResultType base, CompositeResultType comp) { return defaultAction(base, comp); }
    @Override protected R baseId(BaseResultType base, IdResultType id) { return defaultAction(base, id); }

    /**
     * Example: nullBase(base) becomes defaultAction(NullResultType.INSTANCE, base), with the null
     * type first because it was the outer type.
     */
    @Override protected R nullBase(BaseResultType base) { return defaultAction(NullResultType.INSTANCE, base); }
    @Override protected R nullNull() { return defaultAction(NullResultType.INSTANCE, NullResultType.INSTANCE); }
    @Override protected R nullInput(InputParameterResultType input) { return defaultAction(NullResultType.INSTANCE, input); }
    @Override protected R nullComposite(CompositeResultType comp) { return defaultAction(NullResultType.INSTANCE, comp); }
    @Override protected R nullId(IdResultType id) { return defaultAction(NullResultType.INSTANCE, id); }

    /**
     * Mirrored pairs are not swapped here: inputBase(input, base) passes the input type first,
     * unlike the symmetric visitors.
     */
    @Override protected R inputBase(InputParameterResultType input, BaseResultType base) { return defaultAction(input, base); }
    @Override protected R inputNull(InputParameterResultType input) { return defaultAction(input, NullResultType.INSTANCE); }
    @Override protected R inputInput(InputParameterResultType a, InputParameterResultType b) { return defaultAction(a, b); }
    @Override protected R inputComposite(InputParameterResultType input, CompositeResultType comp) { return defaultAction(input, comp); }
    @Override protected R inputId(InputParameterResultType input, IdResultType id) { return defaultAction(input, id); }

    @Override protected R compositeBase(CompositeResultType comp, BaseResultType base) { return defaultAction(comp, base); }
    @Override protected R compositeNull(CompositeResultType comp) { return defaultAction(comp, NullResultType.INSTANCE); }
    @Override protected R compositeInput(CompositeResultType comp, InputParameterResultType input) { return defaultAction(comp, input); }
    @Override protected R compositeComposite(CompositeResultType a, CompositeResultType b) { return defaultAction(a, b); }
    @Override protected R compositeId(CompositeResultType comp, IdResultType id) { return defaultAction(comp, id); }

    @Override protected R idBase(IdResultType id, BaseResultType base) { return defaultAction(id, base); }
    @Override protected R idNull(IdResultType id) { return defaultAction(id, NullResultType.INSTANCE); }
    @Override protected R idInput(IdResultType id, InputParameterResultType input) { return defaultAction(id, input); }
    @Override protected R idComposite(IdResultType id, CompositeResultType comp) { return defaultAction(id, comp); }
    @Override protected R idId(IdResultType a, IdResultType b) { return defaultAction(a, b); }

    /**
     * Fallback for every pair a subclass does not override; receives the outer type first and the
     * inner type second.
     */
    protected abstract R defaultAction(ResultType a, ResultType b);
}
