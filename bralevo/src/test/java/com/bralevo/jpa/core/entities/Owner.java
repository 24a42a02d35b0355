/*
 * Entity holding a name that must be set before persisting, with a typed clone.
 */
package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;

@Entity
public class Owner implements Cloneable {

    @Id
    private long id;

    private String name;

    public Owner() {
    }

    public Owner(String name) {
        this.name = name;
    }

    /**
     * Runs before persist: a null name throws IllegalArgumentException, so a nameless owner is
     * never stored.
     */
    @PrePersist
    void checkName() {
        if (name == null) {
            throw new IllegalArgumentException("an owner needs a name");
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Shallow copy through Object.clone; since the class implements Cloneable, the catch is
     * unreachable and becomes an AssertionError.
     */
    @Override
    public Owner clone() {
        try {
            return (Owner) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
