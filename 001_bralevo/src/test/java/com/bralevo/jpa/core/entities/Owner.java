package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Owner {

    @Id
    private long id;

    private String name;

    public Owner() {
    }

    public Owner(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
