package com.bralevo.jpa.core.shop;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PrePersist;

/**
 * Entity listener of Customer. It and the other callbacks of the unit record what they see in
 * EVENTS, in the order they run.
 */
public class CustomerListener {

    public static final List<String> EVENTS = new ArrayList<String>();

    @PrePersist
    void prePersist(Object entity) {
        EVENTS.add("listener:prePersist");
    }

    @PostPersist
    void postPersist(Object entity) {
        EVENTS.add("listener:postPersist");
    }

    @PostLoad
    void postLoad(Object entity) {
        EVENTS.add("listener:postLoad");
    }
}
