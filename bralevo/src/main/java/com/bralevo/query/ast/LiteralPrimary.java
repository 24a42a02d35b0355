package com.bralevo.query.ast;

/**
 * A literal value or an input parameter, the elements allowed in an IN list.
 */
public interface LiteralPrimary extends Primary {
}
