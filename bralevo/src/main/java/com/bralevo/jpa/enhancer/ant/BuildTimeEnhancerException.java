/*
 * Unchecked enhancement failure; EnhancerTask turns it into an Ant BuildException with the cause
 * unwrapped when present.
 */
package com.bralevo.jpa.enhancer.ant;

public class BuildTimeEnhancerException extends RuntimeException {
	private static final long serialVersionUID = -3157386779718693146L;

	public BuildTimeEnhancerException() {
		super();
	}

	public BuildTimeEnhancerException(String message, Throwable cause) {
		super(message, cause);
	}

	public BuildTimeEnhancerException(String message) {
		super(message);
	}

	public BuildTimeEnhancerException(Throwable cause) {
		super(cause);
	}

}
