/*
 * Thrown when a jar's destination would be the source jar itself.
 */
package com.bralevo.jpa.enhancer.ant;

public class InvalidInPlaceEnhancementException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidInPlaceEnhancementException(String string) {
		super(string);
	}

}
