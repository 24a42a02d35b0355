/*
 * The message names the attribute as Class#attribute, e.g. "com.x.A#name", and says it may carry
 * only one mapping annotation.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class DuplicateMappingException extends EnhancerException {

    private static final long serialVersionUID = -2934567122565561253L;

    public DuplicateMappingException(String className, String attributeName) {
        super("Attribute " + className + "#" + attributeName + " should only have one mapping annotation");
    }
}
