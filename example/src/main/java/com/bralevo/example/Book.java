/*
 * JPA entity for a book: a title, a year and a many-to-one link to its Author, which Main stores,
 * renames, queries by year and removes.
 */
package com.bralevo.example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Book {

    @Id
    private long id;

    private String title;

    private int year;

    @ManyToOne
    private Author author;

    /**
     * JPA needs this no-argument constructor so the provider can create instances when it loads
     * rows.
     */
    public Book() {
    }

    public Book(String title, int year, Author author) {
        this.title = title;
        this.year = year;
        this.author = author;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getYear() {
        return year;
    }

    public Author getAuthor() {
        return author;
    }

    @Override
    public String toString() {
        // Reads the author's name, so a book whose author is null throws NullPointerException
        // here.
        return title + " (" + year + ") by " + author.getName();
    }
}
