/*
 * Builds its message from the entity class name, stating that only one id field or property may be
 * declared, by annotation or in orm.xml.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class DuplicateIdException extends EnhancerException {

    private static final long serialVersionUID = -2934567122565561253L;

    public DuplicateIdException(String className) {
        super("Entity " + className
                + " should only have one declared id field/property, either by annotation or in orm.xml file.");
    }
}
