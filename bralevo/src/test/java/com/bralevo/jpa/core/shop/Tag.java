/*
 * Named entity that Customer refers to many-to-many in sets, maps and a vector.
 */
package com.bralevo.jpa.core.shop;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Tag {

    @Id
    private long id;

    private String name;

    public Tag() {
    }

    public Tag(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
