package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * First version of the class "Gadget"; v2.Gadget adds a field (persistence units schema-v1, schema-v2).
 */
@Entity
public class Gadget {

    @Id
    private long id;

    private String name;

    public Gadget() {
    }

    public Gadget(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
