/*
 * A marker type for query nodes at the top level; it adds no members.
 */
package com.bralevo.query.ast;

public interface TopLevelQueryNode extends QueryNode {
}
