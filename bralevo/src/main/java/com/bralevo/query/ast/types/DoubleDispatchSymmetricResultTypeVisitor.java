package com.bralevo.query.ast.types;

/**
 * Base class for visitors that dispatch on two result types and where the dispatch is symmetric,
 * i.e. {@code accept(T1,T2)} and {@code accept(T2,T1)} result in the same call.
 */
public abstract class DoubleDispatchSymmetricResultTypeVisitor<R> extends DoubleDispatchOrderedResultTypeVisitor<R> {

    /**
     * Each reversed pair forwards to its mirror, so (outer, inner) and (inner, outer) reach the
     * same handler. Overriding one of these forwards breaks that symmetry.
     */
    @Override protected R nullBase(BaseResultType base) { return baseNull(base); }

    @Override protected R inputBase(InputParameterResultType input, BaseResultType base) { return baseInput(base, input); }
    @Override protected R inputNull(InputParameterResultType input) { return nullInput(input); }

    @Override protected R compositeBase(CompositeResultType comp, BaseResultType base) { return baseComposite(base, comp); }
    @Override protected R compositeNull(CompositeResultType comp) { return nullComposite(comp); }
    @Override protected R compositeInput(CompositeResultType comp, InputParameterResultType input) { return inputComposite(input, comp); }

    @Override protected R idBase(IdResultType id, BaseResultType base) { return baseId(base, id); }
    @Override protected R idNull(IdResultType id) { return nullId(id); }
    @Override protected R idInput(IdResultType id, InputParameterResultType input) { return inputId(input, id); }
    @Override protected R idComposite(IdResultType id, CompositeResultType comp) { return compositeId(comp, id); }

}
