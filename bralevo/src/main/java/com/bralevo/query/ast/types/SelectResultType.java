package com.bralevo.query.ast.types;

/**
 * Shape of a query result: one select item, or several giving Object[] rows.
 */
public interface SelectResultType {
}
