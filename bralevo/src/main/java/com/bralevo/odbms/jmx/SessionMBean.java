package com.bralevo.odbms.jmx;

/**
 * Standard MBean interface: JMX exposes each method here as an operation of the registered
 * implementation.
 */
public interface SessionMBean {

    void enableInformationCollection();

    void clearStats();

    /**
     * Gets information on recent transactions.
     * Information on those transactions, for which the stored state is considered fatal
     * AND information was not yet retrieved, will be in the result array.
     * The information will not be shown more than once.
     */
    TransactionInfo[] getRecoveredTransactions();
}
