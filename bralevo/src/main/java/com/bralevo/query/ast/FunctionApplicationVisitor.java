package com.bralevo.query.ast;

/**
 * Needs one visit method per concrete function class. visitUnsupported handles applications that
 * have no method of their own.
 */
public interface FunctionApplicationVisitor<T> {
	T visit(UpperFunction func);

	T visit(LowerFunction func);

	T visit(ConcatFunction func);

	T visit(ModFunction func);

	T visit(AbsFunction func);

	T visit(CurrentDateFunction func);

	T visit(CurrentTimeFunction func);

	T visit(CurrentTimestampFunction func);

	T visit(AdditionFunction func);

	T visit(SubtractionFunction func);

	T visit(MultiplicationFunction func);

	T visit(DivisionFunction func);

	T visit(MinusFunction func);

	<R> T visitUnsupported(FunctionApplication<R> func);
}
