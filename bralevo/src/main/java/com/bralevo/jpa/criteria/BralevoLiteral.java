package com.bralevo.jpa.criteria;

/**
 * Constant operand, as given to CriteriaBuilder.literal or to a comparison.
 */
public class BralevoLiteral<T> extends BralevoExpression<T> {

    private final T value;

    @SuppressWarnings("unchecked")
    public BralevoLiteral(T value) {
        super(value == null ? null : (Class<? extends T>) value.getClass());
        // The literal is typed by the class of its value, so there is no null literal.
        if (value == null) {
            throw new IllegalArgumentException("literal value must not be null");
        }
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
