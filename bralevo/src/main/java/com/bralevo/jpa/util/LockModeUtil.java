/*
 * Maps JPA lock modes to datastore lock modes, falling back to NOLOCK for every mode not listed; a
 * null mode throws NullPointerException in the switch.
 */
package com.bralevo.jpa.util;

import com.bralevo.odbms.DataStoreLockMode;

import javax.persistence.LockModeType;

public class LockModeUtil {

    public static DataStoreLockMode mapLockMode(final LockModeType lockMode) {
        switch (lockMode) {
        case PESSIMISTIC_READ:
            return DataStoreLockMode.RLOCK;
        case PESSIMISTIC_WRITE:
        case PESSIMISTIC_FORCE_INCREMENT:
            return DataStoreLockMode.WLOCK;
        default:
            return DataStoreLockMode.NOLOCK;
        }
    }
}
