package com.bralevo.jpa.core.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Definition of supported configuration property.
 */
public enum ConfigurationProperties {

    /**
     * No default. populateConfiguration rejects a missing or blank value.
     */
    CONNECTION_URL("connectionURL", null),

    CONNECTION_POOL_SIZE("connectionPoolSize", String.valueOf(10)),

    /**
     * The parser does not use this default; it falls back to the configured connectionPoolSize
     * instead.
     */
    CORE_CONNECTION_POOL_SIZE("coreConnectionPoolSize", String.valueOf(10)),

    CONNECTION_IDLE_TIMEOUT("connectionIdleTimeout", String.valueOf(60000)),

    // Naming policies configuration details
    DEFAULT_ENTITY_NAMES("defaultEntityNames", null),

    
    SUPPRESS_SCHEMA_MODIFICATION_DETECTION("suppressSchemaModificationDetection", "false"),
    
    SCHEMA_DEFINITION("schemaDefine", "true"),
    SCHEMA_EVOLUTION("schemaEvolve", "false"),
    SCHEMA_LOOSE_MAPPING("schemaLooseMapping", LooseSchemaMode.OFF.key()),
    INDEX_DEFINITION("indexDefine", "true"),
    INDEXES_DEFINITION_FILE("indexesDefinitionFile", null),
    INDEX_EVOLUTION("indexEvolve", "false"),
    INHERIT_INDEXES("inheritIndexes", "true"),

    QUERY_TIMEZONE("queryTimeZone", null),
    GENERIC_ACCESS("genericAccess", "false"),

    FLUSH_THRESHOLD("flushThreshold", "10000"),
    QUERY_BATCH_SIZE("queryBatchSize", String.valueOf(10000)),
    QUERY_INTERLEAVE_RESULTS("queryInterleaveResults", "false"),

    STRICT_XML_VALIDATION("strictXmlValidation", null),
    USE_SOFT_REFERENCES("useSoftReferences", "false"),
    DEFAULT_LOID_BATCH_SIZE("defaultLoidBatchSize", String.valueOf(1024)),
    THREAD_POOL_SIZE("threadPoolSize",String.valueOf(10)),

    /**
     * Like every entry, these become "bralevo."-prefixed keys, e.g. "bralevo.persistence.xml".
     */
    OVERRIDE_PERSISTENCE_XML("persistence.xml", null),
    OVERRIDE_ORM_XML("orm.xml", null),
    OVERRIDE_INDEXES_XML("indexes.xml", null),
    SCHEMA_LOOSE_SYNC_TIMEOUT("schemaLooseSyncTimeout", "0"),
    USERNAME("username", null),
    PASSWORD("password", null),
    TM_JNDI_NAME("transactionManagerJndiName", ""),
    LEVEL_2_CACHE("level2Cache", "");

    public static final String BRALEVO_PREFIX = "bralevo.";

    /**
     * Lookup of the known properties by their full name.
     */
    private static final Map<String, ConfigurationProperties> name2property = new HashMap<>();
    static {
        // Keyed by the full prefixed name, so lookups must pass the name including "bralevo.".
        for (ConfigurationProperties cp : values()) {
            name2property.put(cp.propertyName, cp);
        }
    }
    /**
     * Full name of the property, including the prefix.
     */
    private final String propertyName;
    /**
     * Default value for the property.
     */
    private final String defaultValue;

    ConfigurationProperties(String propertyName, String defaultValue) {
        // Example: "connectionURL" becomes "bralevo.connectionURL".
        this.propertyName = BRALEVO_PREFIX + (propertyName);
        this.defaultValue = defaultValue;
    }
    
    public String propertyName() {
        return propertyName;
    }
    
    public String defaultValue() {
        return defaultValue; 
    }

    /**
     * Returning the full key lets string concatenation in error messages show the property name as
     * users write it.
     */
    @Override
    public String toString() {
        return propertyName;
    }
    
    /** Check if we are using a legal configuration property. */
    public static boolean isValidProperty(String propertyName) {
        // Only names in the "bralevo." namespace are checked. Any other key is accepted without a
        // lookup, so typos elsewhere go unnoticed.
        if (propertyName.startsWith(BRALEVO_PREFIX)) {
            return name2property.containsKey(propertyName);
        } else {
        // property does not belong to bralevo namespace, assume it's a legal property
        return true;
        }
    }
}
