package com.bralevo.odbms;

/**
 * Hooks into the steps of a commit or rollback run by a Coordinator. The first argument is the
 * coordinator connection, the second the participant connections (may be null).
 */
public interface TransactionCallbacks {

    void beforeCommit(Connection coordinator, Connection[] participants);

    void afterCommitLog(Connection coordinator, Connection[] participants);

    void afterPhase1Commit(Connection coordinator, Connection[] participants);

    void afterPhase2Commit(Connection coordinator, Connection[] participants);

    void afterCommitDoneLog(Connection coordinator, Connection[] participants);

    void afterCommit(Connection coordinator, Connection[] participants);

    void beforeRollback(Connection coordinator, Connection[] participants);

    void afterRollback(Connection coordinator, Connection[] participants);
}
