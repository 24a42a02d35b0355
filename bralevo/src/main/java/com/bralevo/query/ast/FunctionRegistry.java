/*
 * Keeps a static map from upper-cased function names to their definitions, filled when the class
 * loads. get looks names up without regard to case and returns null for a name that is not
 * registered. The public register methods can add entries later, and a later entry replaces one
 * whose name matches after upper-casing.
 */
package com.bralevo.query.ast;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class FunctionRegistry {
	private static Map<String, FunctionDefinition<?>> functions;

	static {
		functions = new HashMap<String, FunctionDefinition<?>>();

		register("UPPER", String.class, String.class);
		register("LOWER", String.class, String.class);
		// Varargs entries list a single parameter type, which here is String.
		registerVarArgs("CONCAT", String.class, String.class);
		register("SUBSTRING", String.class, String.class, Integer.class, Integer.class);
		register("TRIM", String.class, String.class);

		register("MOD", Integer.class, Integer.class, Integer.class);
		register("ABS", Integer.class, Integer.class);
		register("LENGTH", Integer.class, String.class);
		register("LOCATE", Integer.class, String.class, String.class, Integer.class);
		register("SQRT", Integer.class, Double.class);
		register("SIZE", Integer.class, Collection.class);
		register("INDEX", Integer.class, Object.class);

		registerVarArgs("AVG", Number.class, Number.class);
		registerVarArgs("MAX", Number.class, Number.class);
		registerVarArgs("MIN", Number.class, Number.class);
		registerVarArgs("SUM", Number.class, Number.class);

		registerVarArgs("COUNT", Integer.class, Object.class);
		// special arithmetic functions
		register("MINUS", Number.class, Number.class);
		register("ADD", Number.class, Number.class, Number.class);
		register("SUB", Number.class, Number.class, Number.class);
		register("MUL", Number.class, Number.class, Number.class);
		register("DIV", Number.class, Number.class, Number.class);

		// The CURRENT_* functions take no parameters and return a Date.
		register("CURRENT_DATE", Date.class);
		register("CURRENT_TIME", Date.class);
		register("CURRENT_TIMESTAMP", Date.class);
	}

	/**
	 * The key is upper-cased, but the definition keeps the name as given. register("abs", ...)
	 * therefore stores a definition named "abs" under the key "ABS", replacing the existing entry.
	 */
	private static <T> void register(String name, boolean isVarArgs, Class<T> returnType, Class<?>... paramTypes) {
		functions.put(normalizeName(name), new FunctionDefinition<T>(name, returnType, isVarArgs, paramTypes));
	}

	public static <T> void register(String name, Class<T> returnType, Class<?>... paramTypes) {
		register(name, false, returnType, paramTypes);
	}

	/**
	 * Accepts exactly one parameter type, unlike register.
	 */
	public static <T> void registerVarArgs(String name, Class<T> returnType, Class<?> paramTypes) {
		register(name, true, returnType, paramTypes);
	}

	@SuppressWarnings({"unchecked"})
	public static <T> FunctionDefinition<T> get(String name) {
		// The caller chooses T and the cast is unchecked, so a mismatched T is not caught here.
		// Both get("abs") and get("ABS") return the ABS definition.
		return (FunctionDefinition<T>) functions.get(normalizeName(name));
	}

	private static String normalizeName(String name) {
		return name.toUpperCase();
	}

	private FunctionRegistry() {
	}
}
