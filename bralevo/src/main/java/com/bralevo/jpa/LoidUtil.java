/*
 * Converts a loid between its string and long forms, handing both directions to DatastoreLoid.
 */
package com.bralevo.jpa;

import com.bralevo.odbms.DatastoreLoid;

public class LoidUtil {

	private LoidUtil() {}

	public static long convertStringToLong(String loidString) {
		return DatastoreLoid.asValue(loidString);
	}

	public static String convertLongToString(long loid) {
		return DatastoreLoid.asString(loid);
	}


}
