package com.bralevo.query.ast;

/**
 * Separates plain field paths from every other select item.
 */
public interface SelectableVisitor<P, R> {
    R visit(FieldPath path, P param);

    <T> R visit(Primary primary, P param);
}
