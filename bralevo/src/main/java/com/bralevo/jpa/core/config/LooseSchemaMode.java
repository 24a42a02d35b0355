package com.bralevo.jpa.core.config;

/**
 * Different loose schema modes configurations.
 */
public enum LooseSchemaMode {
    /** Loose schema mapping enabled both on startup and runtime. */
    RUNTIME("runtime", true, true),
    /** Loose schema mapping enabled during startup only. */
    STARTUP("startup", true, false),
    /** Loose schema mapping disabled. */
    OFF("off", false, false);
    
    private final String key;
    private final boolean startup;
    private final boolean runtime;

    private LooseSchemaMode(String key, boolean startup, boolean runtime) {
        this.key = key;
        this.startup = startup;
        this.runtime = runtime;
    }
    
    /**
     * Matching is exact and case-sensitive. An unknown or null key silently yields OFF rather than
     * an error.
     */
    public static LooseSchemaMode mode(String key) {
        for (LooseSchemaMode mode : values()) {
            if (mode.key.equals(key)) {
                return mode;
            }
        }
        
        return OFF;
    }
    
    public String key() {
        return key;
    }
    
    public boolean startup() {
        return startup;
    }
    
    public boolean runtime() {
        return runtime;
    }
    
    /**
     * True for both STARTUP and RUNTIME. Only OFF is disabled.
     */
    public boolean enabled() {
        return startup || runtime;
    }

}
