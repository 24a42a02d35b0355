/*
 * Signals that a value read from the mapping file for an entity class or attribute differs from
 * the value recorded when the class was enhanced. Both values, the class name and the attribute
 * name are kept for callers through getters.
 */
package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * {@link PersistenceException} indicating a mismatch between
 * runtime information related to the entity class and the
 * actual information the entity was enhanced with.
 */
public class EntityRuntimeInformationMismatchException extends PersistenceException {

    private final String attrName;
    private Object enhanceTimeValue;
    private Object runtimeValue;
    private String className;

    private static final long serialVersionUID = -7643097022088989371L;

    /**
     * The runtime (mapping) value comes before the enhance-time value in the arguments, but the
     * message lists them in that same order.
     */
    public EntityRuntimeInformationMismatchException(
            String metadata, Object runtimeValue, Object enhanceTimeValue,
            String className, String attrName) {
        // An empty attrName leaves just the class name; e.g. ("m", 1, 2, "a.B", "x") gives "a.B#x:
        // Value from mapping file for parameter 'm' changed after entity has been enhanced
        // (Mapping: 1, Enhance time: 2)."
        super(className +
                (attrName.length() > 0 ? "#" + attrName : "") +
                ": Value from mapping file for parameter '" + metadata +
                "' changed after entity has been enhanced " +
                "(Mapping: " + runtimeValue + ", Enhance time: " + enhanceTimeValue +
                ").");

        this.attrName = attrName;
        this.runtimeValue = runtimeValue;
        this.enhanceTimeValue = enhanceTimeValue;
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public Object getEnhanceTimeValue() {
        return enhanceTimeValue;
    }

    public Object getRuntimeValue() {
        return runtimeValue;
    }

    public String getAttributeName() {
        return attrName;
    }
}
