/*
 * Builds its message from the entity class name, stating that only one version field or property
 * may be declared, by annotation or in orm.xml.
 */
package com.bralevo.jpa.enhancer.exceptions;

public class DuplicateVersionException extends EnhancerException {

    private static final long serialVersionUID = -8839536367420017937L;

    public DuplicateVersionException(String className) {
        super("Entity " + className
                + " should only have one declared version field/property, either by annotation or in orm.xml file.");
    }

}
