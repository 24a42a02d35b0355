/*
 * Walks a typed query tree and throws when the tree uses a construct that is not supported; a
 * query that passes simply returns. The root visit first checks the select list (field paths only,
 * at most one projection of the candidate), then rejects ordering by id, then enables id
 * comparisons and descends into the where clause. A comparison visits its operands first, then
 * requires a String left side and a pattern right side for LIKE, and applies the id rule to every
 * other operator. The acceptLoids flag is shared state: NOT and OR clear it for their subtree and
 * restore it afterwards, so id comparisons are allowed only in AND chains under the root.
 * Subqueries are rejected outright, while the other leaf and statement nodes are accepted without
 * checks.
 */
package com.bralevo.query.ast.check;

import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Case;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.ComparisonOperator;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.OrderByItem;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.Selectable;
import com.bralevo.query.ast.SelectableVisitor;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.SubqueryRootNode;
import com.bralevo.query.ast.UpdateStatement;
import com.bralevo.query.ast.types.ASTTypeException;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.ResultTypeVisitorBase;
import com.bralevo.query.ast.types.SimpleResultType;

import java.util.List;

class TypeSupportCheckerVisitor implements QueryNodeVisitor {

    /**
     * Type information for each node; it is only read here, through lookups by node.
     */
    private final ASTTypes astTypes;
    // whether id comparisons are allowed at the current position (only outside NOT and OR)
    private boolean acceptLoids;

    public TypeSupportCheckerVisitor(ASTTypes astTypes) {
        this.astTypes = astTypes;
    }

    @Override
    public Object visit(QueryRootNode root) {
        // The select and order-by checks run before acceptLoids is set and do not read it.
        checkSelect(root.select);
        checkSelectMultipleCandidateProjections(root.select);
        checkOrderBy(root.orderBy);
        // Set before descending, so that a comparison at the top of the where clause, or under AND
        // alone, may involve ids.
        acceptLoids = true;
        root.where.accept(this);
        return null;
    }

    @Override
    public Object visit(And and) {
        // AND passes the current flag through unchanged, so ids stay allowed in a conjunction
        // under the root but not under an enclosing NOT or OR.
        and.left.accept(this);
        and.right.accept(this);
        return null;
    }

    @Override
    public Object visit(Comparison comparison) {
        // Operands are visited first, so nested nodes are checked before this comparison's own
        // rules apply.
        comparison.left.accept(this);
        comparison.right.accept(this);

        ResultType leftType = astTypes.type(comparison.left);
        ResultType rightType = astTypes.type(comparison.right);
        switch (comparison.op) {
            case LIKE:
                // The left type must equal a freshly built primitive String base type, so a String
                // of another category, or an input parameter, fails here.
                if (!ResultTypeFactory.base(String.class, AttributeMetaData.Category.PRIMITIVE).equals(leftType)) {
                    throw new ASTTypeException(comparison, comparison.op + " requires String typed left-hand side operand");
                }
                if (!(comparison.right instanceof LikePattern)) {
                    throw new ASTTypeException(comparison, comparison.op + " requires like pattern as right-hand side operand");
                }
                break;
            default:
                // Every operator other than LIKE, including EQUALS and IN, goes to the id rule.
                checkStandardComparison(comparison, leftType, rightType);
                break;
        }

        return null;
    }

    @Override
    public <T> Object visit(Literal<T> literal) {
        return null;
    }

    @Override
    public Object visit(Not not) {
        // The previous value is saved and restored so that siblings of this NOT, such as the other
        // side of an enclosing AND, keep the flag they had.
        boolean origAcceptLoids = acceptLoids;
        acceptLoids = false;
        not.node.accept(this);
        acceptLoids = origAcceptLoids;
        return null;
    }

    @Override
    public Object visit(Or or) {
        boolean origAcceptLoids = acceptLoids;
        // Both branches of the OR see the flag cleared, so in a condition like "id = ?1 OR x = 2"
        // the id comparison throws.
        acceptLoids = false;
        or.left.accept(this);
        or.right.accept(this);
        acceptLoids = origAcceptLoids;
        return null;
    }

    @Override
    public Object visit(FieldPath fieldPath) {
        return null;
    }

    @Override
    public Object visit(StaticCondition cond) {
        return null;
    }

    @Override
    public Object visit(InLiteralList inLiteralList) {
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
    public <T> Object visit(FunctionApplication<T> function) {
        return null;
    }

    @Override
    public Object visit(InputParameter inputParameter) {
        return null;
    }

    @Override
    public Object visit(SubqueryRootNode root) {
        // Any subquery aborts the check.
        throw new NotImplementedException();
    }

    @Override
    public Object visit(Case caseNode) {
        return null;
    }

    @Override
    public Object visit(DeleteStatement statement) {
        return null;
    }

    @Override
    public Object visit(UpdateStatement statement) {
        return null;
    }

    private void checkStandardComparison(Comparison comparison, ResultType leftType, ResultType rightType) {
        // The id test is an identity check against the singleton. With the precedence used, an id
        // comparison throws if ids are not allowed here or if the operator is neither EQUALS nor
        // IN. Example: "id = ?1" at top level passes, while the same comparison under NOT, or with
        // "<", throws.
        if (leftType == IdResultType.INSTANCE || rightType == IdResultType.INSTANCE) {
            if (!acceptLoids || comparison.op != ComparisonOperator.EQUALS && comparison.op != ComparisonOperator.IN) {
                // Comparison against id is currently only supported in top level conjunctions.
                throw new NotSupportedException("Comparison against id is currently only supported in top level conjunctions.");
            }
        }
    }

    private void checkSelect(List<Selectable> select) {
        // Field paths pass, and any Primary in the select list throws.
        SelectableVisitor<Void, Void> visitor = new SelectableVisitor<Void, Void>() {
            @Override
            public Void visit(FieldPath path, Void param) {
                return null;
            }

            @Override
            public <T> Void visit(Primary primary, Void param) {
                throw new NotSupportedException("Primaries currently not supported in select expression: " + primary);
            }
        };
        for (Selectable path : select) {
            path.accept(visitor, null);
        }
    }

    /**
     * Counts the select items that project the candidate: the root path itself, or an id-typed
     * path whose parent is the root. A second such item throws, so selecting both the root and its
     * id is rejected.
     */
    private void checkSelectMultipleCandidateProjections(List<Selectable> select) {
        SelectableVisitor<Void, Boolean> visitor = new SelectableVisitor<Void, Boolean>() {
            @Override
            public Boolean visit(FieldPath path, Void param) {
                ResultType type = astTypes.type(path);
                if (path.isRoot()) {
                    return true;
                }
                Boolean found = type.accept(new ResultTypeVisitorBase<Void, Boolean>() {
                    @Override
                    public Boolean visit(IdResultType type, Void context) {
                        return true;
                    }

                    @Override
                    protected Boolean defaultVisit(ResultType type, Void context) {
                        return false;
                    }
                }, null);
                // A deeper id-typed path, one whose parent is not the root, does not count as a
                // projection of the candidate.
                return found && path.parent().isRoot();
            }

            @Override
            public <T> Boolean visit(Primary primary, Void param) {
                return false;
            }
        };

        boolean found = false;
        for (Selectable path : select) {
            // The first matching item only sets the flag; the exception comes from the second
            // match.
            if (path.accept(visitor, null)) {
                if (found) {
                    throw new NotSupportedException("Multiple projections of the candidate class currently not supported in SELECT expression");
                }
                found = true;
            }
        }
    }

    private void checkOrderBy(List<OrderByItem> orderBy) {
        for (OrderByItem item : orderBy) {
            // Each order-by path is read as a simple type and compared by identity with the id
            // singleton; an empty order-by list passes.
            SimpleResultType type = (SimpleResultType)astTypes.type(item.path);
            if (type == IdResultType.INSTANCE) {
                throw new NotSupportedException("Ordering by id is currently not supported.");
            }
        }
    }
}
