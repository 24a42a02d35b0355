/*
 * Logging helpers shared by the schema package: a logging flag read once at class load, and a
 * logger named after the package.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

final class PackageHelper {

	static boolean isLogging() {
		return LOGGING;
	}

	static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw logException(...)" and
	 * the exception is logged first when logging is on.
	 */
	static RuntimeException logException(String source, String method,
			RuntimeException e) {
		if (isLogging()) {
			getLogger().throwing(source, method, e);
		}
		return e;
	}

	private static final boolean LOGGING = LogManager.isLogging();
	private static final Logger LOGGER = LogManager
			.getLogger("com.bralevo.odbms.model.schema");
}
