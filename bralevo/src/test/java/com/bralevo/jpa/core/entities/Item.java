/*
 * Entity with a field of each basic type the tests store and a many-to-one Owner. Every field is
 * set through the full constructor, and only name and quantity can be changed later. The named
 * query "Item.byName" selects items whose name equals the :name parameter.
 */
package com.bralevo.jpa.core.entities;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An entity with a field of each basic type the tests store, and a reference.
 */
@Entity
@NamedQuery(name = "Item.byName", query = "SELECT i FROM Item i WHERE i.name = :name")
public class Item {

    @Id
    private long id;

    private String name;
    private int quantity;
    private long stock;
    private double price;
    private boolean active;
    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;
    private Category category;
    private BigDecimal amount;
    /**
     * Each item refers to at most one owner; the constructor takes it as given.
     */
    @ManyToOne
    private Owner owner;

    public Item() {
    }

    public Item(String name, int quantity, long stock, double price, boolean active, Date created,
            Category category, BigDecimal amount, Owner owner) {
        this.name = name;
        this.quantity = quantity;
        this.stock = stock;
        this.price = price;
        this.active = active;
        this.created = created;
        this.category = category;
        this.amount = amount;
        this.owner = owner;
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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getStock() {
        return stock;
    }

    public double getPrice() {
        return price;
    }

    public boolean isActive() {
        return active;
    }

    public Date getCreated() {
        return created;
    }

    public Category getCategory() {
        return category;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Owner getOwner() {
        return owner;
    }
}
