package com.bralevo.jpa.core.entities.v2;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Second version of the class "Gadget": the field weight is added.
 */
@Entity
public class Gadget {

    @Id
    private long id;

    private String name;

    private int weight;

    public Gadget() {
    }

    public Gadget(String name, int weight) {
        this.name = name;
        this.weight = weight;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }
}
