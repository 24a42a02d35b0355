package com.bralevo.jpa.core.enhancer;

/**
 * Holds information about entity-persistent classes enhancer.
 */
public class EnhancerRuntimeInfo {

    /**
     * Null if no exception, non null if enhancement fails.
     */
    public static Exception enhancementFailedException = null;
}
