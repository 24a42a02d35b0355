package com.bralevo.jpa.core.entities.v3;

import com.bralevo.jpa.annotations.Index;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Third version of the class "Gadget": the field weight is text and indexed.
 */
@Entity
@Index(name = "gadgetWeight", attributes = {"weight"})
public class Gadget {

    @Id
    private long id;

    private String name;

    private String weight;

    public Gadget() {
    }

    public Gadget(String name, String weight) {
        this.name = name;
        this.weight = weight;
    }
}
