/*
 * Implements every overload of FunctionApplicationVisitor by forwarding to visitDefault. A
 * subclass then writes only that one method and overrides just the function kinds it treats
 * differently.
 */
package com.bralevo.query.ast;

public abstract class DefaultFunctionApplicationVisitor<T> implements FunctionApplicationVisitor<T> {
	public T visit(UpperFunction func) {
		return visitDefault(func);
	}

	public T visit(LowerFunction func) {
		return visitDefault(func);
	}

	public T visit(ConcatFunction func) {
		return visitDefault(func);
	}

	public T visit(ModFunction func) {
		return visitDefault(func);
	}

	public T visit(AbsFunction func) {
		return visitDefault(func);
	}

	public T visit(CurrentDateFunction func) {
		return visitDefault(func);
	}

	public T visit(CurrentTimeFunction func) {
		return visitDefault(func);
	}

	public T visit(CurrentTimestampFunction func) {
		return visitDefault(func);
	}

	public T visit(AdditionFunction func) {
		return visitDefault(func);
	}

	public T visit(SubtractionFunction func) {
		return visitDefault(func);
	}

	public T visit(MultiplicationFunction func) {
		return visitDefault(func);
	}

	public T visit(DivisionFunction func) {
		return visitDefault(func);
	}

	public T visit(MinusFunction func) {
		return visitDefault(func);
	}

	/**
	 * Unsupported applications also land in visitDefault, so a subclass sees them the same way as
	 * any other function.
	 */
	public <R> T visitUnsupported(FunctionApplication<R> func) {
		return visitDefault(func);
	}

	/**
	 * Receives whichever node was visited. R is that function's result type and is unrelated to
	 * the visitor's result T.
	 */
	protected abstract <R> T visitDefault(FunctionApplication<R> func);
}
