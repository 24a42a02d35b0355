/*
 * Walks the where clause of a query and records, per input parameter, whether it is used as a
 * plain value and whether it is used as a like pattern, with that pattern's escape character. Each
 * parameter gets one InputParameterUsage in the map returned by visit(QueryRootNode). The other
 * visits return null and only recurse into child nodes.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Case;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.DeleteStatement;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.InputParameterPatternValue;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.LikePatternValueVisitor;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.StringLiteralPatternValue;
import com.bralevo.query.ast.SubqueryRootNode;
import com.bralevo.query.ast.UpdateStatement;

import java.util.HashMap;
import java.util.Map;

public class ParameterUsageVisitor implements QueryNodeVisitor {
	/**
	 * Keyed by parameter id; entries accumulate across calls, so reusing one instance merges the
	 * usages of several queries.
	 */
	private Map<String, InputParameterUsage> parameterUsage = new HashMap<String, InputParameterUsage>();

	@Override
	public Object visit(QueryRootNode root) {
		// Only the where clause is walked, so parameters that appear elsewhere in the query are
		// not recorded.
		root.where.accept(this);
		return parameterUsage;
	}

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

	@Override
	public Object visit(final LikePattern likePattern) {
		// String literal patterns carry no parameter. A parameter pattern is recorded with this
		// like's escape character, and InputParameterUsage throws NotSupportedException when that
		// parameter was already used in a like with another escape.
		likePattern.pattern.accept(new LikePatternValueVisitor<Void, Void>() {
			public Void visit(StringLiteralPatternValue patternValue, Void context) {
				return null;
			}

			public Void visit(InputParameterPatternValue patternValue, Void context) {
				parameterUsage(patternValue.pattern.id()).usedInLikePattern(likePattern.escapeChar);
				return null;
			}
		}, null);
		return null;
	}

	@Override
	public Object visit(FieldPath fieldPath) {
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
	public <T> Object visit(Literal<T> lit) {
		return null;
	}

	@Override
	public Object visit(StaticCondition cond) {
		return null;
	}

	@Override
	public Object visit(NullLiteral nullLiteral) {
		return null;
	}

	@Override
	public Object visit(InLiteralList inLiteralList) {
		for (LiteralPrimary primary : inLiteralList) {
			primary.accept(this);
		}
		return null;
	}

	@Override
	public Object visit(InputParameter inputParameter) {
		parameterUsage(inputParameter.id()).usedNormally();
		return null;
	}

	@Override
	public <T> Object visit(FunctionApplication<T> function) {
		// Arguments may hold parameters, so each is visited; the function node itself records
		// nothing.
		for (Primary arg : function.arguments()) {
			arg.accept(this);
		}
		return null;
	}

	@Override
	public Object visit(SubqueryRootNode root) {
		throw new NotImplementedException();
	}

	/**
	 * Returns the entry for paramId, creating and storing it on first use so later visits update
	 * the same object; a parameter used both plainly and in a like thus carries both flags.
	 */
	private InputParameterUsage parameterUsage(String paramId) {
		InputParameterUsage paramUsage = parameterUsage.get(paramId);
		if (paramUsage == null) {
			paramUsage = new InputParameterUsage(paramId);
			parameterUsage.put(paramId, paramUsage);
		}
		return paramUsage;
	}

	@Override
	public Object visit(Case caseNode) {
		throw new NotImplementedException();
	}

	@Override
	public Object visit(DeleteStatement statement) {
		throw new NotImplementedException();
	}

	@Override
	public Object visit(UpdateStatement statement) {
		throw new NotImplementedException();
	}
}
