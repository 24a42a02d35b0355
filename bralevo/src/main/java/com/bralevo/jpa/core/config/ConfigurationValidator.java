/*
 * Enforces rules across fields on a parsed Configuration, throwing
 * InvalidConfigurationPropertyException at the first breach. Batch sizes are checked first, then
 * loose schema mapping against the schema and generic-access flags.
 */
package com.bralevo.jpa.core.config;

import com.bralevo.jpa.core.exceptions.InvalidConfigurationPropertyException;

/**
 * Domain specific validator of {@link Configuration}
 */
public class ConfigurationValidator {
    
    /** Validation entry point. */
    public static void validate(Configuration config) {
        checkBatchSizes(config);
        checkSchemaEvolutionInvariants(config);
    }
    
    
    /** Verify schema evolution options settings. Contract: looseSchemaMode can't be on when schemaEvolve/schemaDefine/genericAccess enabled. */
    private static void checkSchemaEvolutionInvariants(Configuration config) {
        // enabled() is true for both STARTUP and RUNTIME. Because schemaDefine defaults to "true",
        // turning on loose mapping alone fails unless schemaDefine is also set to false.
        if (config.getLooseSchemaMode().enabled() 
                && (config.isDynamicSchemaEvolution() || config.isDynamicSchemaDefinition() || config.isGenericAccess()))
        {
            throw new InvalidConfigurationPropertyException("Property '" + ConfigurationProperties.SCHEMA_LOOSE_MAPPING.propertyName()
                    + "' can't be combined with enabled " + ConfigurationProperties.SCHEMA_EVOLUTION.propertyName() 
                    + " or " + ConfigurationProperties.SCHEMA_DEFINITION.propertyName() 
                    + " or " + ConfigurationProperties.GENERIC_ACCESS.propertyName());
        }
    }
    

    /** Check all configuration values related to batch sizes. */
    private static void checkBatchSizes(Configuration config) {
        // This repeats the parser's lower bound, so the rule also holds for any Configuration
        // passed to validate directly.
        if (config.getQueryBatchSize() < 1) {
            throw new InvalidConfigurationPropertyException(
                    "Property '" + ConfigurationProperties.QUERY_BATCH_SIZE.propertyName() + "' must be set to at least 1");
        }
        // The parser reads the LOID batch size without bounds, so this is its only lower bound;
        // the default of 1024 passes.
        if (config.getDefaultLoidBatchSize() < 3) {
            throw new InvalidConfigurationPropertyException(
                    "Property '" + ConfigurationProperties.DEFAULT_LOID_BATCH_SIZE.propertyName() + "' must be set to at least 3");
        }
    }
}
