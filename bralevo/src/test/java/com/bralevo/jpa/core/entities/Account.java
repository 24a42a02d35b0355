/*
 * Entity with a balance and a version attribute, for locking tests; only the balance can be set.
 */
package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Version;

/**
 * An entity with a version attribute, for the locking tests.
 */
@Entity
public class Account {

    @Id
    private long id;

    /**
     * The provider maintains this value, so the class offers a getter but no setter.
     */
    @Version
    private int version;

    private long balance;

    public Account() {
    }

    public Account(long balance) {
        this.balance = balance;
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }
}
