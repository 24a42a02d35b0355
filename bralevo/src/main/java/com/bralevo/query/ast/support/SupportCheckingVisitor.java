/*
 * Rejects query trees that use constructs the query engine cannot handle, by walking the tree and
 * throwing NotSupportedException at the first such construct. Traversal starts at check, which
 * hands the top-level node to the shared instance. A select root is screened in turn for DISTINCT,
 * grouping, its select items, its from variables and then its where tree. Delete, update, subquery
 * and CASE nodes throw as soon as they are reached. Condition nodes recurse into their children,
 * leaves return null, and function nodes are classified by a separate function visitor. Return
 * values carry no meaning; a tree passes when the call returns normally.
 */
package com.bralevo.query.ast.support;

import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Case;
import com.bralevo.query.ast.CollectionVariable;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.DefaultFunctionApplicationVisitor;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FromVariable;
import com.bralevo.query.ast.FromVariableVisitor;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.FunctionApplicationVisitor;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.JoinPathVariable;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.RangeVariable;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.SubqueryRootNode;
import com.bralevo.query.ast.SubqueryVariable;
import com.bralevo.query.ast.TopLevelQueryNode;
import com.bralevo.query.ast.UpdateStatement;

/**
 * This visitor checks whether a given AST contains unsupported query constructs
 * and if it does, throws a {@code NotSupportedException}.
 *
 */
public class SupportCheckingVisitor implements QueryNodeVisitor {

    /**
     * One instance serves all callers because the visitor keeps no fields and its constructor is
     * private.
     */
    public static final SupportCheckingVisitor INSTANCE = new SupportCheckingVisitor();

    /**
     * Entry point: returns normally if the whole tree passes and throws at the first unsupported
     * construct.
     */
    public static void check(TopLevelQueryNode ast) {
        ast.accept(INSTANCE);
    }

    /**
     * The checks run in a fixed order, so the first failing one decides the message: a query with
     * both DISTINCT and GROUP BY reports DISTINCT. A null or empty groupBy passes, while any
     * non-null having fails even when there is no grouping.
     */
    @Override
    public Object visit(QueryRootNode root) {
        if (root.distinct) {
            throw new NotSupportedException("DISTINCT in select is currently not supported");
        }
        if ((root.groupBy != null && root.groupBy.size() > 0) || root.having != null) {
            throw new NotSupportedException("GROUP BY/HAVING is not supported");
        }
        checkSelect(root);
        checkFrom(root);

        // The where node is visited without a null check, so a root reaching this line must carry
        // a non-null where node.
        root.where.accept(this);
        return null;
    }

    /**
     * Range and collection variables pass and a join path throws NotSupportedException. A subquery
     * variable throws IllegalStateException instead, so it is reported as a root that breaks its
     * own rule rather than as an unsupported feature.
     */
    private void checkFrom(QueryRootNode root) {
        FromVariableVisitor<Void, Void> visitor = new FromVariableVisitor<Void, Void>() {
            @Override public Void visit(JoinPathVariable path, Void context) {
                throw new NotSupportedException("Join expressions are currently not supported: " + path);
            }
            @Override public Void visit(SubqueryVariable path, Void context) {
                throw new IllegalStateException("Query root node must not contain subquery variables: "+path);
            }
            @Override public Void visit(CollectionVariable var, Void context) {
                return null;
            }
            @Override public Void visit(RangeVariable var, Void context) {
                return null;
            }
        };
        for (FromVariable fromVar : root.from) {
            fromVar.accept(visitor, null);
        }
    }

    /**
     * Only field paths may be selected; every other primary throws, and CASE nodes get their own
     * message.
     */
    private void checkSelect(QueryRootNode root) {
        SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {
            @Override public <T> Void visit(Primary primary, Void param) {
                if (primary instanceof Case) {
                    throw new NotSupportedException("CASE, COALESCE and NULLIF are not supported");
                }
                throw new NotSupportedException("Construct currently not supported in select expression: "+primary);
            }

            @Override
            public Void visit(FieldPath path, Void param) {
                return null;
            }
        };
        for (Selectable selectable : root.select) {
            selectable.accept(visitor, null);
        }
    }

    /**
     * Boolean and comparison nodes only recurse into their operands, so the query fails if any
     * operand fails, however deeply it is nested.
     */
    @Override
    public Object visit(And and) {
        and.left.accept(this);
        and.right.accept(this);
        return null;
    }

    @Override
    public Object visit(Comparison comparison) {
        comparison.left.accept(this);
        comparison.right.accept(this);
        return null;
    }

    /**
     * Leaf nodes such as paths, literals, static conditions, like patterns, null literals,
     * in-lists and input parameters are accepted without further checks.
     */
    @Override
    public Object visit(FieldPath fieldPath) {
        return null;
    }

    @Override
    public <T> Object visit(Literal<T> literal) {
        return null;
    }

    @Override
    public Object visit(Not not) {
        not.node.accept(this);
        return null;
    }

    @Override
    public Object visit(Or or) {
        or.left.accept(this);
        or.right.accept(this);
        return null;
    }

    @Override
    public Object visit(StaticCondition cond) {
        return null;
    }

    @Override
    public Object visit(LikePattern likePattern) {
        return null;
    }

    @Override
    public Object visit(NullLiteral nullLiteral) {
        return null;
    }

    @Override
    public Object visit(InLiteralList inLiteralList) {
        return null;
    }

    @Override
    public Object visit(InputParameter inputParameter) {
        return null;
    }

    /**
     * The visitUnsupported hook throws and visitDefault accepts. DefaultFunctionApplicationVisitor
     * decides which functions reach which hook.
     */
    @Override
    public <T> Object visit(FunctionApplication<T> function) {
        FunctionApplicationVisitor<Void> visitor = new DefaultFunctionApplicationVisitor<Void>() {

            @Override
            public <R> Void visitUnsupported(FunctionApplication<R> function) {
                throw new NotSupportedException("Unsupported function: "+function);
            }

            @Override
            protected <R> Void visitDefault(FunctionApplication<R> func) {
                return null;
            }
        };
        function.accept(visitor);
        return null;
    }

    /**
     * A subquery reached anywhere in the visited tree fails the whole query.
     */
    @Override
    public Object visit(SubqueryRootNode root) {
        throw new NotSupportedException("Sub queries are currently not supported: "+root);
    }

    /**
     * CASE is rejected inside conditions as well as in the select list.
     */
    @Override
    public Object visit(Case caseNode) {
        throw new NotSupportedException("CASE, COALESCE and NULLIF are not supported");
    }

    /**
     * Only select roots can pass; delete and update statements fail at the top level.
     */
    @Override
    public Object visit(DeleteStatement statement) {
        throw new NotSupportedException("DELETE statements are currently not supported");
    }

    @Override
    public Object visit(UpdateStatement statement) {
        throw new NotSupportedException("UPDATE statements are currently not supported");
    }

    private SupportCheckingVisitor() {}
}
