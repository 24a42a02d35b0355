/*
 * Resolves a pair of result types to one of 25 hooks, one for each ordered combination of the five
 * result type kinds. dispatch calls accept on the outer type with the inner type as context, which
 * selects the visit overload for the outer kind. That overload builds a visitor holding the outer
 * type and calls accept on the inner type, which picks the hook for the pair. Order matters: an
 * input parameter paired with a base type lands in inputBase, while the reverse pair lands in
 * baseInput. Hooks involving the null type take no argument for it.
 */
package com.bralevo.query.ast.types;

/**
 * Convenience visitor that does a double dispatch on two types.
 * This visitor treats both result types as ordered!
 */
public abstract class DoubleDispatchOrderedResultTypeVisitor<R> implements ResultTypeVisitor<ResultType, R> {

    /**
     * Example: dispatch(IdResultType.INSTANCE, base) reaches visit(IdResultType, base), whose
     * inner visitor receives the base type and calls idBase(id, base). Both arguments must be
     * non-null, because each is used as the receiver of accept.
     */
    public R dispatch(ResultType outerType, ResultType innerType) {
        return outerType.accept(this, innerType);
    }

    /**
     * The second parameter holds the inner type, not a context in the usual sense.
     */
    @Override
    public R visit(final BaseResultType outerType, ResultType context) {
        ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
            @Override public R visit(BaseResultType innerType, Void context) {
                // The qualified this is needed because inside the anonymous visitor plain this
                // means the inner visitor, and the inner visitor's own context parameter shadows
                // the outer one.
                return DoubleDispatchOrderedResultTypeVisitor.this.baseBase(outerType, innerType);
            }
            @Override public R visit(NullResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.baseNull(outerType);
            }
            @Override public R visit(InputParameterResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.baseInput(outerType, innerType);
            }
            @Override public R visit(CompositeResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.baseComposite(outerType, innerType);
            }
            @Override public R visit(IdResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.baseId(outerType, innerType);
            }
        };
        // The inner visitor ignores its context, so null is passed here.
        return context.accept(visitor, null);
    }

    /**
     * With a null outer type no instance is forwarded, so these hooks receive only the inner type.
     */
    @Override
    public R visit(final NullResultType outerType, ResultType context) {
        ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
            @Override public R visit(BaseResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.nullBase(innerType);
            }
            @Override public R visit(NullResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.nullNull();
            }
            @Override public R visit(InputParameterResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.nullInput(innerType);
            }
            @Override public R visit(CompositeResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.nullComposite(innerType);
            }
            @Override public R visit(IdResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.nullId(innerType);
            }
        };
        return context.accept(visitor, null);
    }

    /**
     * Same two-step dispatch, with an input parameter type as the outer type.
     */
    @Override
    public R visit(final InputParameterResultType outerType, ResultType context) {
        ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
            @Override public R visit(BaseResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.inputBase(outerType, innerType);
            }
            @Override public R visit(NullResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.inputNull(outerType);
            }
            @Override public R visit(InputParameterResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.inputInput(outerType, innerType);
            }
            @Override public R visit(CompositeResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.inputComposite(outerType, innerType);
            }
            @Override public R visit(IdResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.inputId(outerType, innerType);
            }
        };
        return context.accept(visitor, null);
    }

    /**
     * Same two-step dispatch, with a composite type as the outer type.
     */
    @Override
    public R visit(final CompositeResultType outerType, ResultType context) {
        ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
            @Override public R visit(BaseResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.compositeBase(outerType, innerType);
            }
            @Override public R visit(NullResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.compositeNull(outerType);
            }
            @Override public R visit(InputParameterResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.compositeInput(outerType, innerType);
            }
            @Override public R visit(CompositeResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.compositeComposite(outerType, innerType);
            }
            @Override public R visit(IdResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.compositeId(outerType, innerType);
            }
        };
        return context.accept(visitor, null);
    }

    /**
     * Same two-step dispatch, with an id type as the outer type; ids reach this overload only
     * because IdResultType overrides accept.
     */
    @Override
    public R visit(final IdResultType outerType, ResultType context) {
        ResultTypeVisitor<Void, R> visitor = new ResultTypeVisitor<Void, R>() {
            @Override public R visit(BaseResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.idBase(outerType, innerType);
            }
            @Override public R visit(NullResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.idNull(outerType);
            }
            @Override public R visit(InputParameterResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.idInput(outerType, innerType);
            }
            @Override public R visit(CompositeResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.idComposite(outerType, innerType);
            }
            @Override public R visit(IdResultType innerType, Void context) {
                return DoubleDispatchOrderedResultTypeVisitor.this.idId(outerType, innerType);
            }
        };
        return context.accept(visitor, null);
    }

    /**
     * Hooks for a base outer type, one for each inner kind, in base, null, input, composite, id
     * order.
     */
    protected abstract R baseBase(BaseResultType outerType, BaseResultType innerType);
    protected abstract R baseNull(BaseResultType outerType);
    protected abstract R baseInput(BaseResultType outerType, InputParameterResultType innerType);
    protected abstract R baseComposite(BaseResultType outerType, CompositeResultType innerType);
    protected abstract R baseId(BaseResultType outerType, IdResultType innerType);

    /**
     * Hooks for a null outer type; the null type itself is not passed, only the inner type where
     * there is one.
     */
    protected abstract R nullBase(BaseResultType innerType);
    protected abstract R nullNull();
    protected abstract R nullInput(InputParameterResultType innerType);
    protected abstract R nullComposite(CompositeResultType innerType);
    protected abstract R nullId(IdResultType innerType);

    /**
     * Hooks for an input parameter outer type; the outer type is always the first argument.
     */
    protected abstract R inputBase(InputParameterResultType outerType, BaseResultType innerType);
    protected abstract R inputNull(InputParameterResultType outerType);
    protected abstract R inputInput(InputParameterResultType outerType, InputParameterResultType innerType);
    protected abstract R inputComposite(InputParameterResultType outerType, CompositeResultType innerType);
    protected abstract R inputId(InputParameterResultType outerType, IdResultType innerType);

    /**
     * Hooks for a composite outer type.
     */
    protected abstract R compositeBase(CompositeResultType outerType, BaseResultType innerType);
    protected abstract R compositeNull(CompositeResultType outerType);
    protected abstract R compositeInput(CompositeResultType outerType, InputParameterResultType innerType);
    protected abstract R compositeComposite(CompositeResultType outerType, CompositeResultType innerType);
    protected abstract R compositeId(CompositeResultType outerType, IdResultType innerType);

    /**
     * Hooks for an id outer type; idNull receives only the id.
     */
    protected abstract R idBase(IdResultType outerType, BaseResultType innerType);
    protected abstract R idNull(IdResultType outerType);
    protected abstract R idInput(IdResultType outerType, InputParameterResultType innerType);
    protected abstract R idComposite(IdResultType outerType, CompositeResultType innerType);
    protected abstract R idId(IdResultType outerType, IdResultType innerType);
}
