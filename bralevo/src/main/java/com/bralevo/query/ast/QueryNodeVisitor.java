/*
 * Declares one visit method per kind of query AST node, covering roots, subqueries, conditions,
 * operands, parameters, functions, CASE and the update and delete statements. A node's accept
 * method calls the matching overload and returns its untyped Object result.
 */
package com.bralevo.query.ast;

public interface QueryNodeVisitor {

    Object visit(QueryRootNode node);

    Object visit(SubqueryRootNode node);

    Object visit(And node);

    Object visit(Comparison node);

    Object visit(FieldPath node);

    <T> Object visit(Literal<T> node);

    Object visit(Not node);

    Object visit(Or node);

    Object visit(StaticCondition node);

    Object visit(LikePattern node);

    Object visit(NullLiteral nullLiteral);

    Object visit(InLiteralList node);

    Object visit(InputParameter node);

    <T> Object visit(FunctionApplication<T> function);

    Object visit(Case aCase);

    Object visit(DeleteStatement deleteStatement);

    Object visit(UpdateStatement updateStatement);
}
