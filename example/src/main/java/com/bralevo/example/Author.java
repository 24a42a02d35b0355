/*
 * JPA entity holding an author's name; because @Id sits on the field, the persistence provider
 * reads and writes id directly, so no setter is needed.
 */
package com.bralevo.example;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Author {

    @Id
    private long id;

    private String name;

    public Author() {
    }

    public Author(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
