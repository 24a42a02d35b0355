/*
 * Gives a temporary instance a state manager that treats all its attributes as resolved and
 * refuses lifecycle work. The constructor links the instance to this manager, and each
 * transaction, flush, persist, remove, detach or refresh entry point here throws.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.spi.PersistenceCapable;

import java.util.Arrays;

import javax.persistence.LockModeType;

/**
 * StateManager used for temporary instances.
 * Only a subset of methods are valid.
 */
public class TemporaryStateManagerImpl extends StateManagerImpl {


    /**
     * Passes 0L and null to the superclass and makes the instance point back to this manager
     * before anything else uses it.
     */
    TemporaryStateManagerImpl(BralevoEntityManagerImpl owner, ClassMetaData cmd,
                              PersistenceCapable pc) {
        super(owner, cmd, 0L, null, pc);
        pc._vjpaSetStateManager(this);
        Arrays.fill(resolved, true);
        state = 8;
    }

    /**
     * Reaching any of these throwing methods means a temporary instance entered normal lifecycle
     * handling, which this manager does not support.
     */
    public void add(boolean isNew, LockModeType lockMode) {
        throw new RuntimeException("internal error");
    }

    void afterCommit() {
        throw new RuntimeException("internal error");
    }

    void afterFlush() {
        throw new RuntimeException("internal error");
    }

    void afterRollback() {
        throw new RuntimeException("internal error");
    }

    public void detach() {
        throw new RuntimeException("internal error");
    }

    public void persist() {
        throw new RuntimeException("internal error");
    }

    public void remove() {
        throw new RuntimeException("internal error");
    }

    public boolean preRefresh() {
        throw new RuntimeException("internal error");
    }

    public void postRefresh(LockModeType lockMode) {
        throw new RuntimeException("internal error");
    }
}
