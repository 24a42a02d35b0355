/*
 * Entity for the purchases a Customer owns with cascade all; it stores a BigDecimal total and a
 * BigInteger units, but exposes only id and label.
 */
package com.bralevo.jpa.core.shop;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Purchase {

    @Id
    private long id;

    private String label;
    private BigDecimal total;
    private BigInteger units;

    public Purchase() {
    }

    public Purchase(String label, BigDecimal total, BigInteger units) {
        this.label = label;
        this.total = total;
        this.units = units;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
