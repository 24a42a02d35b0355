package com.bralevo.query.ast;

/**
 * Typed constant. The type is recorded separately from the value, so lit(5) is typed int.class
 * while lit(Integer.valueOf(5)) is typed Integer.class.
 */
public class Literal<T> implements LiteralPrimary {

    private final Class<T> type;
    public final T value;

    public Literal(Class<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public Class<T> type() {
        return type;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
        return visitor.visit(this, param);
    }

    @Override
    public String toString() {
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    /**
     * Literals are keys of the type maps, so type and value both take part in equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Literal<?> other = (Literal<?>) obj;
        return type.equals(other.type) && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + (value == null ? 0 : value.hashCode());
    }
}
