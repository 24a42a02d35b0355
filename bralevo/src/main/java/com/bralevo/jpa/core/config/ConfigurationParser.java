/*
 * Turns a Properties map into a populated Configuration, and turns a Configuration back into a
 * property map. populateConfiguration first rejects unknown "bralevo."-prefixed keys and then
 * requires the connection URL. It splits that URL on '|' into one database per segment and reads
 * each remaining setting through typed helpers, which fall back to a default (normally the enum's)
 * and check a range where bounds are given. It then derives per-database usernames and passwords
 * and hands the result to ConfigurationValidator. parseConnectionURL parses through a private
 * factory so that each database is the JPA DatabaseImpl type. extractProperties joins database
 * URLs and credentials with the same delimiter into a Hashtable.
 */
package com.bralevo.jpa.core.config;

import com.bralevo.jpa.core.exceptions.InvalidConfigurationPropertyException;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.util.StringUtils;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactory;
import com.bralevo.odbms.util.DatabaseURLParser;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Parse a {@link Properties} and populate a {@link Configuration}.
 */
public class ConfigurationParser {

    /**
     * Custom DatabaseFactory to produce instances of our JPA-ready {@link com.bralevo.jpa.core.config.DatabaseImpl}
     */
    private static DatabaseFactory jpaDatabaseFactory = new DatabaseFactory() {
        @Override
        public Database newDatabaseInstance(String dbname, String dbhost, int dbport) {
            return new DatabaseImpl(dbname, dbhost, dbport);
        }
    };

    public static final char MULTIPLE_DB_DELIMITER = '|';
    /**
     * The delimiter is escaped because String.split takes a regular expression, in which a bare
     * '|' is alternation of empty patterns and would split between every character.
     */
    public static final String MULTIPLE_DB_DELIMITER_REGEXP = "\\" + MULTIPLE_DB_DELIMITER;

    /**
     * Values that select the default naming policy.
     */
    private static final String[] NAMING_POLICIES_DEFAULT = {
            "",
            "JPA",
            "default",
            "shortClassName"
    };
    /**
     * Value that selects the fully qualified naming policy.
     */
    private static final String NAMING_POLICY_FULLY_QUALIFIED = "fullyQualifiedClassName";

    public static final boolean STRICT_XML_VALIDATION_DEFAULT = false;

    public enum StrictXmlParsing {
        Default, Strict, Relaxed
    }

    /**
     * Set the contents of config using the values specified in props. If props does not contain a value for
     * a particular Configuration property the default value is used.
     */
    public static void populateConfiguration(Configuration config, Properties props) {
        // first verify now if there's any unknown property
        validateProperties(props);

        // CONNECTION_URL has a null default, so an absent key arrives here as null rather than as
        // a fallback value.
        String conURL = stringProperty(props, ConfigurationProperties.CONNECTION_URL);
        // A value made only of whitespace counts as missing, just like an absent key.
        if (conURL == null || conURL.trim().length() == 0) { // no connection url available -- CONNECTION_URL is mandatory property
            throw new InvalidConfigurationPropertyException("The mandatory property '" + ConfigurationProperties.CONNECTION_URL +
                                                            "' has not been specified.");
        }

        // The URL is parsed before the other settings because the database count sizes the
        // username, password and full-text arrays set below.
        com.bralevo.jpa.Database[] dbs = parseConnectionURL(conURL);
        config.setDatabases(dbs);

        config.setDynamicSchemaDefinition(boolProperty(props, ConfigurationProperties.SCHEMA_DEFINITION));
        config.setDynamicSchemaEvolution(boolProperty(props, ConfigurationProperties.SCHEMA_EVOLUTION));

        // LooseSchemaMode.mode returns OFF for any key it does not recognise, so an unknown value
        // turns loose mapping off instead of raising an error.
        LooseSchemaMode looseSchemaMode = LooseSchemaMode.mode(stringProperty(props, ConfigurationProperties.SCHEMA_LOOSE_MAPPING));
        config.setLooseSchemaMapping(looseSchemaMode);
        // The timeout may be any non-negative long; the enum default is "0".
        config.setLooseSchemaSyncTimeout(longProperty(props, ConfigurationProperties.SCHEMA_LOOSE_SYNC_TIMEOUT, 0L, 
                Long.MAX_VALUE));
        config.setSuppressSchemaModificationDetection(boolProperty(props, ConfigurationProperties.SUPPRESS_SCHEMA_MODIFICATION_DETECTION));

        config.setDynamicIndexDefinition(boolProperty(props, ConfigurationProperties.INDEX_DEFINITION));
        config.setDynamicIndexEvolution(boolProperty(props, ConfigurationProperties.INDEX_EVOLUTION));
        config.setInheritIndexes(boolProperty(props, ConfigurationProperties.INHERIT_INDEXES));
        config.setConnectionPoolSize(intProperty(props, ConfigurationProperties.CONNECTION_POOL_SIZE, 1, Integer.MAX_VALUE));
        // The core size defaults to the pool size already stored and may not exceed it, so it must
        // be read after CONNECTION_POOL_SIZE. For example, pool size 5 with no core size gives
        // core 5, and a core size of 8 is rejected; the enum's own default of 10 is not used on
        // this path.
        config.setCoreConnectionPoolSize(intProperty(props, ConfigurationProperties.CORE_CONNECTION_POOL_SIZE, 1, 
                config.getConnectionPoolSize(), String.valueOf(config.getConnectionPoolSize())));
        config.setConnectionIdleTime(intProperty(props, ConfigurationProperties.CONNECTION_IDLE_TIMEOUT, 0,
                Integer.MAX_VALUE));
        // Flush threshold, thread pool size and the LOID batch size are read without bounds here;
        // only the LOID batch size gets a lower bound later, in ConfigurationValidator.
        config.setFlushThreshold(intProperty(props, ConfigurationProperties.FLUSH_THRESHOLD));
        config.setQueryBatchSize(intProperty(props, ConfigurationProperties.QUERY_BATCH_SIZE, 1, Integer.MAX_VALUE));
        config.setQueryInterleaveResults(boolProperty(props, ConfigurationProperties.QUERY_INTERLEAVE_RESULTS));
        config.setNamingPolicy(namingPolicyProperty(props));

        Pair<String[], String[]> pair = parseUserInfo(props, dbs);
        config.setUsernames(pair.x);
        config.setPasswords(pair.y);
        // The full-text arrays are only sized to the database count here, leaving every entry
        // null.
        config.setFtsDatabases(new com.bralevo.jpa.Database[dbs.length]);
        config.setFtsUsernames(new String[dbs.length]);
        config.setFtsPasswords(new String[dbs.length]);
        String queryTimeZoneProp = stringProperty(props, ConfigurationProperties.QUERY_TIMEZONE);
        // QUERY_TIMEZONE defaults to null, so the zone is set only when the key is given;
        // TimeZone.getTimeZone returns GMT for an ID it cannot understand.
        if (queryTimeZoneProp != null) {
            config.setQueryTimeZone(TimeZone.getTimeZone(queryTimeZoneProp));
        }

        config.setGenericAccess(boolProperty(props, ConfigurationProperties.GENERIC_ACCESS));
        config.setUseSoftReferences(boolProperty(props, ConfigurationProperties.USE_SOFT_REFERENCES));
        config.setThreadPoolSize(intProperty(props, ConfigurationProperties.THREAD_POOL_SIZE));
        config.setDefaultLoidBatchSize(intProperty(props, ConfigurationProperties.DEFAULT_LOID_BATCH_SIZE));
        config.setTransactionManagerJndiName(stringProperty(props, ConfigurationProperties.TM_JNDI_NAME));
        config.setLevel2Cache(stringProperty(props, ConfigurationProperties.LEVEL_2_CACHE));
        // Validation runs last because its checks compare several fields that are only all set at
        // this point.
        ConfigurationValidator.validate(config);
    }

    private static boolean boolProperty(Properties props, ConfigurationProperties cfgProperty) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
        // as "yes" or "1", silently yields false.
        return Boolean.parseBoolean(props.getProperty(cfgProperty.propertyName(), cfgProperty.defaultValue()));
    }

    private static int intProperty(Properties props, ConfigurationProperties cfgProperty, int min, int max) {
        return intProperty(props, cfgProperty, min, max, cfgProperty.defaultValue());
    }

    private static int intProperty(Properties props, ConfigurationProperties cfgProperty, int min, int max,
                                   String defaultValue) {
        int value = intProperty(props, cfgProperty, defaultValue);
        // Both bounds are inclusive, so for CONNECTION_POOL_SIZE a value of 1 passes and 0 is
        // rejected.
        if (value < min || value > max) {
            throw new InvalidConfigurationPropertyException("Value '" + value + "' is not a legal value for property '" +
                                                            cfgProperty.propertyName() + "' (must be " + min + "<= x <= " + max +
                                                            ")");
        }
        return value;
    }

    private static int intProperty(Properties props, ConfigurationProperties cfgProperty) {
        return intProperty(props, cfgProperty, cfgProperty.defaultValue());
    }

    private static int intProperty(Properties props, ConfigurationProperties cfgProperty, String defaultValue) {
        // The given default applies only when the key is absent; an empty value is still parsed
        // and fails.
        String actualValue = props.getProperty(cfgProperty.propertyName(), defaultValue);
        try {
            // Integer.parseInt does not trim, so " 5" is rejected. A null value, from an absent
            // key with a null default, also throws NumberFormatException and is reported as
            // 'null'.
            return Integer.parseInt(actualValue);
        } catch (NumberFormatException exc) {
            throw new InvalidConfigurationPropertyException("Value '" + actualValue + "' is not a legal int value for property '" +
                                                            cfgProperty.propertyName() + "'", exc);
        }
    }

    private static long longProperty(Properties props, ConfigurationProperties cfgProperty, long min, long max) {
        // Unlike the int helpers, there is no overload with an explicit default; the enum default
        // is always the fallback.
        long value = longProperty(props, cfgProperty);
        if (value < min || value > max) {
            throw new InvalidConfigurationPropertyException("Value '" + value + "' is not a legal value for property '" +
                                                            cfgProperty.propertyName() + "' (must be " + min + "<= x <= " + max +
                                                            ")");
        }
        return value;
    }

    private static long longProperty(Properties props, ConfigurationProperties cfgProperty) {
        String actualValue = props.getProperty(cfgProperty.propertyName(), cfgProperty.defaultValue());
        try {
            return Long.parseLong(actualValue);
        } catch (NumberFormatException exc) {
            throw new InvalidConfigurationPropertyException("Value '" + actualValue + "' is not a legal long value for property '" +
                                                            cfgProperty.propertyName() + "'", exc);
        }
    }

    private static String stringProperty(Properties props, ConfigurationProperties cfgProperty) {
        return props.getProperty(cfgProperty.propertyName(), cfgProperty.defaultValue());
    }

    /** Extract the naming policy property from the props, or return the default if none specified. */
    private static Configuration.NamingPolicy namingPolicyProperty(Properties props) {
        String namingPolicy = stringProperty(props, ConfigurationProperties.DEFAULT_ENTITY_NAMES);
        // DEFAULT_ENTITY_NAMES has a null default, so an absent key selects DEFAULT.
        if (namingPolicy == null) {
            return Configuration.NamingPolicy.DEFAULT;
        }

        if (NAMING_POLICY_FULLY_QUALIFIED.equals(namingPolicy)) {
            return Configuration.NamingPolicy.FULLY_QUALIFIED;
        }

        // Matching is exact and case-sensitive; the empty first entry means a key set to an empty
        // value also selects DEFAULT.
        for (int i = 0; i < NAMING_POLICIES_DEFAULT.length; i++) {
            if (NAMING_POLICIES_DEFAULT[i].equals(namingPolicy)) {
                return Configuration.NamingPolicy.DEFAULT;
            }
        }

        // Builds the list of accepted values for the error message: each default value is quoted
        // and followed by ", ", and the fully qualified value comes last.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < NAMING_POLICIES_DEFAULT.length; i++) {
            sb.append("'").append(NAMING_POLICIES_DEFAULT[i]).append("', ");
        }
        sb.append("'").append(NAMING_POLICY_FULLY_QUALIFIED).append("'");
        throw new InvalidConfigurationPropertyException("Invalid value for '" + ConfigurationProperties.DEFAULT_ENTITY_NAMES
                .propertyName() + "' specified, allowed values: " + sb.toString());
    }


    /** Reject any property in the bralevo namespace that is not a known configuration property. */
    private static void validateProperties(Properties props) {
        // stringPropertyNames covers only entries whose key and value are both Strings, including
        // those taken from the Properties' defaults.
        for (String propertyName : props.stringPropertyNames()) {
            // isValidProperty accepts every key outside the "bralevo." prefix, so only names in
            // that namespace can fail here.
            if (!ConfigurationProperties.isValidProperty(propertyName)) {
                throw new InvalidConfigurationPropertyException("Invalid configuration property: " + propertyName);
            }
        }
    }
    
    /**
     * Utility method to parse URLs formatted with the JPA conventions for loading databases.
     */
    public static com.bralevo.jpa.Database[] parseConnectionURL(String conURL) {
        // split drops trailing empty strings, so "a|b|" yields two segments. An empty middle
        // segment, as in "a||b", is still passed to the URL check.
        String[] cons = conURL.split(MULTIPLE_DB_DELIMITER_REGEXP);
        com.bralevo.jpa.Database[] dbs = new com.bralevo.jpa.Database[cons.length];
        for (int i = 0; i < dbs.length; i++) {
            // Segments are checked in order, and the first invalid one aborts the whole parse with
            // its text in the message.
            if (DatabaseURLParser.isValidDatabaseUrl(cons[i])) {
                // note that we can cast to our custom Database here because it's guaranteed that whatever
                // Database factory we pass to DatabaseURLParser will return instances of it.
                dbs[i] = (com.bralevo.jpa.Database) DatabaseURLParser.parseURL(cons[i], jpaDatabaseFactory);
            } else {
                throw new InvalidConfigurationPropertyException("Invalid database URL: " + cons[i]);
            }
        }
        return dbs;
    }
    
    
    private static Pair<String[], String[]> parseUserInfo(Properties props, com.bralevo.jpa.Database[] dbs) {
        // The JVM's user.name is the fallback for any database that has no username configured.
        String systemUsername = System.getProperty("user.name");
        String[] usernames = new String[dbs.length];

        // username and password, if specified, use ones provided in properties
        String configUsernames = props.getProperty(ConfigurationProperties.USERNAME.propertyName());
        // A blank or absent USERNAME gives every database the system user name; in this branch the
        // names are not passed through isValidUsername.
        if (configUsernames == null || configUsernames.trim().length() == 0) { // no username provided, use sys user name
            for (int i = 0; i < usernames.length; i++) {
                usernames[i] = systemUsername;
            }
        } else {
            String[] values = configUsernames.split(MULTIPLE_DB_DELIMITER_REGEXP);
            // A single value applies to every database; otherwise the counts must match. With 3
            // databases, "a|b" is rejected, and "a|b|" is rejected too because the trailing empty
            // slot is dropped by split.
            if (values.length > 1 && dbs.length != values.length) {
                throw new InvalidConfigurationPropertyException(
                        dbs.length + " databases defined but " + values.length +
                        " usernames found. The number of usernames must be 1 or equals the number of databases.");
            }
            for (int i = 0; i < usernames.length; i++) {
                // An empty slot falls back to the system user, so "a||c" with 3 databases gives a,
                // the system user name, and c.
                usernames[i] = values.length == 1 ?
                        values[0] :
                        (values[i].isEmpty() ? systemUsername : values[i]);

                // The check runs after the fallback, so a substituted system user name is
                // validated as well.
                if (!DatabaseURLParser.isValidUsername(usernames[i])) {
                    throw new InvalidConfigurationPropertyException("Invalid user name:" + usernames[i]);
                }
            }
        }

        // When no password is configured, the array keeps one null entry per database.
        String[] passwords = new String[dbs.length];
        String configPasswords = props.getProperty(ConfigurationProperties.PASSWORD.propertyName());
        if (configPasswords != null && configPasswords.trim().length() > 0) {
            String[] values = configPasswords.split(MULTIPLE_DB_DELIMITER_REGEXP);
            // usernames.length always equals dbs.length here, so this is again a check against the
            // database count.
            if (values.length > 1 && usernames.length != values.length) {
                throw new InvalidConfigurationPropertyException(
                        usernames.length + " usernames defined but " + values.length +
                                " passwords found. You can either define no password or one for each username.");
            }
            for (int i = 0; i < passwords.length; i++) {
                // A single password is shared by every database, and an empty slot becomes a null
                // password for that database only.
                passwords[i] = values.length == 1 ?
                        values[0] :
                        (values[i].isEmpty() ? null : values[i]);
                if (!DatabaseURLParser.isValidPassword(passwords[i])) {
                    // the password itself is kept out of the message
                    throw new InvalidConfigurationPropertyException("Invalid user password for username:" + usernames[i]);
                }
            }
        }

        return Pair.of(usernames, passwords);
    }

    public static Map<String, Object> extractProperties(Configuration config) {
        Map<String, Object> props = new Hashtable<>();
        com.bralevo.jpa.Database[] dbs = config.getDatabases();
        // Expects at least one database in the configuration; the first URL seeds the string so
        // that the delimiter goes only between entries.
        String conUrl = dbs[0].getNormalizedURL();
        for (int i = 1; i < dbs.length; i++) {
            // Each further URL is prefixed with '|', so two databases give "url0|url1", the same
            // format that parseConnectionURL splits.
            conUrl += MULTIPLE_DB_DELIMITER + dbs[i].getNormalizedURL() ;
        }
        props.put(ConfigurationProperties.CONNECTION_URL.propertyName(), conUrl);
        props.put(ConfigurationProperties.SCHEMA_DEFINITION.propertyName(), config.isDynamicSchemaDefinition());
        props.put(ConfigurationProperties.SCHEMA_EVOLUTION.propertyName(), config.isDynamicSchemaEvolution());
        // The mode is stored as its key, which LooseSchemaMode.mode maps back to the same
        // constant.
        props.put(ConfigurationProperties.SCHEMA_LOOSE_MAPPING.propertyName(), config.getLooseSchemaMode().key());
        props.put(ConfigurationProperties.SCHEMA_LOOSE_SYNC_TIMEOUT.propertyName(), config.getLooseSchemaSyncTimeout());
        props.put(ConfigurationProperties.SUPPRESS_SCHEMA_MODIFICATION_DETECTION.propertyName(), 
                config.getSuppressSchemaModificationDetection());
        props.put(ConfigurationProperties.CONNECTION_POOL_SIZE.propertyName(), config.getConnectionPoolSize());
        props.put(ConfigurationProperties.INHERIT_INDEXES.propertyName(), config.inheritIndexes());
        props.put(ConfigurationProperties.FLUSH_THRESHOLD.propertyName(), config.getFlushThreshold());
        props.put(ConfigurationProperties.QUERY_BATCH_SIZE.propertyName(), config.getQueryBatchSize());
        props.put(ConfigurationProperties.QUERY_INTERLEAVE_RESULTS.propertyName(), config.getQueryInterleaveResults());
        props.put(ConfigurationProperties.DEFAULT_ENTITY_NAMES.propertyName(), config.getNamingPolicy());
        props.put(ConfigurationProperties.QUERY_TIMEZONE.propertyName(), config.getQueryTimeZone());
        props.put(ConfigurationProperties.GENERIC_ACCESS.propertyName(), config.isGenericAccess());
        props.put(ConfigurationProperties.USE_SOFT_REFERENCES.propertyName(), config.useSoftReferences());
        props.put(ConfigurationProperties.THREAD_POOL_SIZE.propertyName(), config.getThreadPoolSize());
        props.put(ConfigurationProperties.DEFAULT_LOID_BATCH_SIZE.propertyName(), config.getDefaultLoidBatchSize());
        props.put(ConfigurationProperties.USERNAME.propertyName(),
                StringUtils.joinIgnoringNull(
                MULTIPLE_DB_DELIMITER, config.getUsernames()));
        props.put(ConfigurationProperties.CONNECTION_IDLE_TIMEOUT.propertyName(),config.getConnectionIdleTime());
        String password;
        // The password key is added only when the joined result is non-null.
        if (null != (password = StringUtils.joinIgnoringNull(MULTIPLE_DB_DELIMITER, config.getPasswords()))) {
            props.put(ConfigurationProperties.PASSWORD.propertyName(), password);
        }
        props.put(ConfigurationProperties.TM_JNDI_NAME.propertyName(), config.getTransactionManagerJndiName());
        return props;
    }
}
