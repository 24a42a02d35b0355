/*
 * Holds the settings of a persistence unit as a mutable bean. These cover database and full-text
 * database arrays with user names and passwords, schema and index evolution switches, and query,
 * pooling, caching and transaction options. Most members only read or write one field. The
 * exceptions are getQueryTimeZone, which falls back to the JVM default zone; addNamedQueries,
 * which merges rather than replaces; setJtaTransactions, which also records an explicit setting;
 * and toString, which masks passwords. A field without an initializer keeps Java's default of
 * false, 0 or null until its setter runs.
 */
package com.bralevo.jpa.core.config;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.metadata.QueryDefinition;

import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

public class Configuration {
    /**
     * DEFAULT_QUERY_BATCH_SIZE, DEFAULT_THREAD_POOL_SIZE and DEFAULT_INTERLEAVE_RESULTS are the
     * initial values of queryBatchSize, threadPoolSize and queryInterleaveResults below.
     */
    public static final int DEFAULT_QUERY_BATCH_SIZE = 10000;
    public static final int DEFAULT_THREAD_POOL_SIZE = 10;
    public static final boolean DEFAULT_INTERLEAVE_RESULTS = false;
    public static final int DEFAULT_CONNECTION_POOL_SIZE = 10;

    public enum NamingPolicy {DEFAULT, FULLY_QUALIFIED}

    /**
     * Getters and setters store and return these array references without copying, so a change
     * made to an array through either side is seen by both.
     */
    private Database[] databases;

    private String[] usernames;

    private String[] passwords;

    private Database[] ftsDatabases;

    private String[] ftsUsernames;

    private String[] ftsPasswords;

    private boolean strictXMLValidation;

    private boolean schemaDefine;

    private boolean schemaEvolve;

    /**
     * Null until setLooseSchemaMapping is called, and getLooseSchemaMode returns that null.
     */
    private LooseSchemaMode schemaLooseMapping;

    private long schemaLooseSyncTimeout;

    private boolean suppressSchemaModificationDetection;

    private boolean indexDefine;

    private boolean indexEvolve;

    private boolean inheritIndexes;

    private boolean genericAccess;

    private boolean useSoftReferences;

    /**
     * Starts at DEFAULT. setNamingPolicy accepts null, after which getNamingPolicy returns null.
     */
    private NamingPolicy namingPolicy = NamingPolicy.DEFAULT;

    /**
     * Null until addNamedQueries first receives a non-null map.
     */
    private Map<String, QueryDefinition> namedQueries;

    /**
     * Null here means "use the JVM default"; see getQueryTimeZone.
     */
    private TimeZone queryTimeZone;

    private int connectionPoolSize;

    private int coreConnectionPoolSize;

    private int connectionIdleTime;

    private int flushThreshold;

    private int queryBatchSize = DEFAULT_QUERY_BATCH_SIZE;

    private boolean queryInterleaveResults = DEFAULT_INTERLEAVE_RESULTS;

    /**
     * Initialized to 1024; unlike the batch and pool sizes around it, this value has no named
     * constant.
     */
    private int defaultLoidBatchSize = 1024;

    private int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
    public static final int DEFAULT_CONNECTION_IDLE_TIMEOUT = 60000;

    private boolean jtaTransactions;
    /**
     * Starts true and is cleared only by setJtaTransactions. Since jtaTransactions alone reads
     * false both when untouched and when explicitly set false, this flag lets callers tell the two
     * apart.
     */
    private boolean jtaTransactionsDefaulted = true;
    private String transactionManagerJndiName;
    private String level2Cache;

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public int getDefaultLoidBatchSize() {
        return defaultLoidBatchSize;
    }

    public void setDefaultLoidBatchSize(int defaultLoidBatchSize) {
        this.defaultLoidBatchSize = defaultLoidBatchSize;
    }

    /**
     * Fixed value with no field or setter behind it.
     */
    public String getSessionName() {
        return "JPA Session";
    }

    /**
     * Fixed value with no field or setter behind it.
     */
    public int getClientPID() {
        return 4242;
    }

    public Database[] getDatabases() {
        return databases;
    }

    public int getNoOfDatabases() {
        // Throws NullPointerException until setDatabases has been given a non-null array.
        return databases.length;
    }

    public String[] getUsernames() {
        return usernames;
    }

    public String[] getPasswords() {
        return passwords;
    }

    public Database[] getFtsDatabases() {
        return ftsDatabases;
    }

    public String[] getFtsUsernames() {
        return ftsUsernames;
    }

    public String[] getFtsPasswords() {
        return ftsPasswords;
    }

    public void setDatabases(Database[] databases) {
        this.databases = databases;
    }

    public void setUsernames(String[] usernames) {
        this.usernames = usernames;
    }

    public void setPasswords(String[] passwords) {
        this.passwords = passwords;
    }

    public void setFtsDatabases(Database[] ftsDatabases) {
        this.ftsDatabases = ftsDatabases;
    }

    public void setFtsUsernames(String[] ftsUsernames) {
        this.ftsUsernames = ftsUsernames;
    }

    public void setFtsPasswords(String[] ftsPasswords) {
        this.ftsPasswords = ftsPasswords;
    }

    public void setDynamicSchemaDefinition(boolean b) {
        this.schemaDefine = b;
    }

    public void setDynamicSchemaEvolution(boolean b) {
        this.schemaEvolve = b;
    }

    public void setLooseSchemaMapping(LooseSchemaMode b) {
        this.schemaLooseMapping = b;
    }

    public void setLooseSchemaSyncTimeout(long t) {
        this.schemaLooseSyncTimeout = t;
    }

    public boolean isDynamicSchemaDefinition() {
        return schemaDefine;
    }

    public boolean isDynamicSchemaEvolution() {
        return schemaEvolve;
    }
    
    public LooseSchemaMode getLooseSchemaMode(){
        return schemaLooseMapping;
    }

    public long getLooseSchemaSyncTimeout() {
        return schemaLooseSyncTimeout;
    }

    public void setQueryTimeZone(TimeZone timeZone) {
        this.queryTimeZone = timeZone;
    }

    public TimeZone getQueryTimeZone() {
        // A null zone, whether never set or set to null, gives TimeZone.getDefault() on each call,
        // so the result follows later changes to the JVM default. toString prints the raw field
        // and shows null in that case.
        return (queryTimeZone == null) ? TimeZone.getDefault() : queryTimeZone;
    }

    /**
     * Does the parser use strict validation?
     */
    public boolean isStrictXMLValidation() {
        return strictXMLValidation;
    }

    /**
     * Enable strict validation of XML files.
     */
    public void setStrictXMLValidation(boolean strictXMLValidation) {
        this.strictXMLValidation = strictXMLValidation;
    }

    /**
     * Get the naming policy.
     */
    public NamingPolicy getNamingPolicy() {
        return namingPolicy;
    }

    /**
     * Set the naming policy.
     */
    public void setNamingPolicy(NamingPolicy namingPolicy) {
        this.namingPolicy = namingPolicy;
    }

    public boolean getSuppressSchemaModificationDetection() {
        return suppressSchemaModificationDetection;
    }

    public void setSuppressSchemaModificationDetection(boolean suppressSchemaModificationDetection) {
        this.suppressSchemaModificationDetection = suppressSchemaModificationDetection;
    }

    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public void setConnectionPoolSize(int connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public boolean isGenericAccess() {
        return genericAccess;
    }

    public void setGenericAccess(boolean genericAccess) {
        this.genericAccess = genericAccess;
    }

    public boolean isDynamicIndexDefinition() {
        return indexDefine;
    }

    public void setDynamicIndexDefinition(boolean define) {
        this.indexDefine = define;
    }

    public boolean isDynamicIndexEvolution() {
        return indexEvolve;
    }

    public void setDynamicIndexEvolution(boolean evolve) {
        this.indexEvolve = evolve;
    }

    public boolean inheritIndexes() {
        return inheritIndexes;
    }

    public void setInheritIndexes(boolean inheritIndexes) {
        this.inheritIndexes = inheritIndexes;
    }

    /**
     * Add the named queries to the persistence unit
     * The named queries that are already registered are kept; the new named queries are simply added to the collection
     */
    public void addNamedQueries(Map<String, QueryDefinition> namedQueries) {
        // The first non-null map is kept as given, not copied. Later merges therefore write into
        // that caller-owned map, and changes the caller makes to it show up here. A null argument
        // while the field is still null leaves it null. A null argument afterwards throws
        // NullPointerException at keySet.
        if (this.namedQueries == null) {
            this.namedQueries = namedQueries;
        } else {
            for (String queryName : namedQueries.keySet()) {
                // Names already registered win: if both maps define "findAll", the earlier
                // definition stays and the new one is dropped.
                if (!this.namedQueries.containsKey(queryName)) {
                    this.namedQueries.put(queryName, namedQueries.get(queryName));
                }
            }
        }
    }

    public QueryDefinition getNamedQuery(String queryName) {
        // Returns null before any queries are added, and for names that are not registered.
        if (namedQueries == null) {
            return null;
        } else {
            return namedQueries.get(queryName);
        }
    }

    public int getFlushThreshold() {
        return flushThreshold;
    }

    public void setFlushThreshold(int flushThreshold) {
        this.flushThreshold = flushThreshold;
    }

    public int getQueryBatchSize() {
        return queryBatchSize;
    }

    public void setQueryBatchSize(int queryBatchSize) {
        this.queryBatchSize = queryBatchSize;
    }

    public boolean getQueryInterleaveResults() {
        return queryInterleaveResults;
    }

    public void setQueryInterleaveResults(boolean shuffle) {
        this.queryInterleaveResults = shuffle;
    }

    public boolean useSoftReferences() {
        return useSoftReferences;
    }

    public void setUseSoftReferences(boolean useSoftReferences) {
        this.useSoftReferences = useSoftReferences;
    }

    public int getCoreConnectionPoolSize() {
        return coreConnectionPoolSize;
    }

    public void setCoreConnectionPoolSize(int coreConnectionPoolSize) {
        this.coreConnectionPoolSize = coreConnectionPoolSize;
    }

    public int getConnectionIdleTime() {
        return connectionIdleTime;
    }

    public void setConnectionIdleTime(int connectionIdleTime) {
        this.connectionIdleTime = connectionIdleTime;
    }

    public boolean isJtaTransactions() {
        return jtaTransactions;
    }

    public boolean isJtaTransactionsDefaulted() {
        return jtaTransactionsDefaulted;
    }

    public void setJtaTransactions(boolean jtaTransactions) {
        this.jtaTransactions = jtaTransactions;
        // Any call, even with false, marks the setting as explicitly chosen.
        jtaTransactionsDefaulted = false;
    }

    /**
     * JNDI name of the TransactionManager. Default is <code>null</code>.
     */
    public String getTransactionManagerJndiName() {
        return transactionManagerJndiName;
    }

    /**
     * Set the JNDI name of the TransactionManager.
     * @param transactionManagerJndiName the transactionManagerJndiName to set
     */
    public void setTransactionManagerJndiName(String transactionManagerJndiName) {
        this.transactionManagerJndiName = transactionManagerJndiName;
    }

    public String getLevel2Cache() {
        return level2Cache;
    }

    public void setLevel2Cache(String level2Cache) {
        this.level2Cache = level2Cache;
    }

    @Override
    public String toString() {

        // Each group of settings goes on its own line, split with the line.separator system
        // property and continued with a tab.
        StringBuilder builder = new StringBuilder();
        builder.append("Configuration: databases=");
        builder.append(Arrays.toString(databases));
        builder.append(", usernames=");
        builder.append(Arrays.toString(usernames));
        builder.append(", passwords=");
        // Passwords never appear in clear text; only masks that keep their count and null
        // positions are written.
        builder.append(passwordsToString(passwords));
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("ftsDatabases=");
        builder.append(Arrays.toString(ftsDatabases));
        builder.append(", ftsUsernames=");
        builder.append(Arrays.toString(ftsUsernames));
        builder.append(", ftsPasswords=");
        builder.append(passwordsToString(ftsPasswords));
        // The full-text database group mirrors the main database group, including the masked
        // passwords.
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("strictXMLValidation=");
        builder.append(strictXMLValidation);
        builder.append(", schemaDefine=");
        builder.append(schemaDefine);
        builder.append(", schemaEvolve=");
        builder.append(schemaEvolve);
        builder.append(", schemaLooseMapping=");
        builder.append(schemaLooseMapping);
        builder.append(", schemaLooseSyncTimeout=");
        builder.append(schemaLooseSyncTimeout);
        builder.append(", suppressSchemaModificationDetection=");
        builder.append(suppressSchemaModificationDetection);
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("indexDefine=");
        builder.append(indexDefine);
        builder.append(", indexEvolve=");
        builder.append(indexEvolve);
        builder.append(", inheritIndexes=");
        builder.append(inheritIndexes);
        builder.append(", genericAccess=");
        builder.append(genericAccess);
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("useSoftReferences=");
        builder.append(useSoftReferences);
        builder.append(", namingPolicy=");
        builder.append(namingPolicy);
        builder.append(", namedQueries=");
        // Relies on the map's own toString, so with a HashMap the query order is not defined.
        builder.append(namedQueries);
        builder.append(", queryTimeZone=");
        // Prints the stored field, not getQueryTimeZone, so an unset zone shows as null.
        builder.append(queryTimeZone);
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("connectionPoolSize=");
        builder.append(connectionPoolSize);
        builder.append(", coreConnectionPoolSize=");
        builder.append(coreConnectionPoolSize);
        builder.append(", connectionIdleTime=");
        builder.append(connectionIdleTime);
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("flushThreshold=");
        builder.append(flushThreshold);
        builder.append(", queryBatchSize=");
        builder.append(queryBatchSize);
        builder.append(", queryInterleaveResults=");
        builder.append(queryInterleaveResults);
        builder.append(", defaultLoidBatchSize=");
        builder.append(defaultLoidBatchSize);
        builder.append(", threadPoolSize=");
        builder.append(threadPoolSize);
        builder.append(System.getProperty("line.separator"));
        builder.append('\t');
        builder.append("jtaTransactions=");
        // Both JTA values are printed so the output shows whether false was chosen or merely left
        // as the default.
        builder.append(jtaTransactions);
        builder.append(", jtaTransactionsDefaulted=");
        builder.append(jtaTransactionsDefaulted);
        builder.append(", transactionManagerJndiName=");
        builder.append(transactionManagerJndiName);
        builder.append("");
        return builder.toString();
    }

    /**
     * Keeps the array length and the positions of null entries while hiding every value. For
     * example, a two-element array with a value then null becomes "[****, ]", and a null array
     * gives "null".
     */
    private static String passwordsToString(String[] passwords) {
        if (passwords == null) {
            return "null";
        }
        String[] masked = new String[passwords.length];
        for (int i = 0; i < passwords.length; i++) {
            if (passwords[i] != null) {
                masked[i] = "****";
            } else {
                // A null entry becomes an empty string rather than a mask, so the output still
                // shows which entries were never set.
                masked[i] = "";
            }
        }
        return Arrays.toString(masked);
    }

}
