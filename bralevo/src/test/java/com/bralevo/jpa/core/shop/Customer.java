package com.bralevo.jpa.core.shop;

import com.bralevo.jpa.annotations.EqualsById;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * An entity with a list of owned purchases (cascade all), a set and a map of shared tags, a set
 * and a map of tags compared by id, a vector of tags, a list of basic values, an entity listener
 * and callbacks of its own.
 */
@Entity
@EntityListeners(CustomerListener.class)
public class Customer {

    @Id
    private long id;

    private String name;
    private String code;
    @OneToMany(cascade = CascadeType.ALL)
    private List<Purchase> purchases = new ArrayList<Purchase>();
    @ManyToMany
    private Set<Tag> tags = new HashSet<Tag>();
    @ManyToMany
    private Map<String, Tag> favourites = new HashMap<String, Tag>();
    @ManyToMany
    @EqualsById
    private Set<Tag> badges = new HashSet<Tag>();
    @ManyToMany
    @EqualsById
    private Map<Tag, Tag> pairs = new HashMap<Tag, Tag>();
    @ManyToMany
    private Vector<Tag> history = new Vector<Tag>();
    @ElementCollection
    private List<String> notes = new ArrayList<String>();

    public Customer() {
    }

    public Customer(String name) {
        this.name = name;
    }

    /**
     * The code is made from the name, which a customer must have.
     */
    @PrePersist
    void assignCode() {
        CustomerListener.EVENTS.add("entity:prePersist");
        if (name == null) {
            throw new IllegalStateException("a customer needs a name");
        }
        code = "C-" + name;
    }

    @PreUpdate
    void preUpdate() {
        CustomerListener.EVENTS.add("entity:preUpdate");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public Set<Tag> getTags() {
        return tags;
    }

    public Map<String, Tag> getFavourites() {
        return favourites;
    }

    public Set<Tag> getBadges() {
        return badges;
    }

    public Map<Tag, Tag> getPairs() {
        return pairs;
    }

    public Vector<Tag> getHistory() {
        return history;
    }

    public List<String> getNotes() {
        return notes;
    }
}
