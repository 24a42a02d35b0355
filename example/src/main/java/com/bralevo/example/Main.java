/*
 * Runs the example as five steps over one shared factory. Each step opens its own EntityManager
 * and closes it in a finally block, so no entity stays managed from one step to the next. store
 * returns the id The Hobbit has after its commit, and change and remove load that book again by
 * this id. The factory is closed last, even if a step throws.
 */
package com.bralevo.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Stores a few books, finds, changes, queries and removes them. The database address comes from
 * META-INF/persistence.xml, or from the first argument (for example "exampledb@localhost:5019").
 */
public class Main {

    public static void main(String[] args) {
        final Map<String, String> properties = new HashMap<String, String>();
        if (args.length > 0) {
            properties.put("bralevo.connectionURL", args[0]);
        }
        final EntityManagerFactory emf = Persistence.createEntityManagerFactory("example", properties);
        try {
            final long bookId = store(emf);
            change(emf, bookId);
            // Year 1930 is below all four stored years, so these four print in year order: the
            // renamed Hobbit (1937), Animal Farm (1945), Nineteen Eighty-Four (1949), The Lord of
            // the Rings (1954).
            query(emf, 1930);
            remove(emf, bookId);
            // After the removal, year 0 lists the remaining three books, starting with Animal Farm
            // (1945).
            query(emf, 0);
        } finally {
            emf.close();
        }
    }

    private static long store(EntityManagerFactory emf) {
        final EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            final Author tolkien = new Author("J. R. R. Tolkien");
            final Author orwell = new Author("George Orwell");
            final Book hobbit = new Book("The Hobbit", 1937, tolkien);
            em.persist(hobbit);
            em.persist(new Book("The Lord of the Rings", 1954, tolkien));
            em.persist(new Book("Nineteen Eighty-Four", 1949, orwell));
            em.persist(new Book("Animal Farm", 1945, orwell));
            em.getTransaction().commit();
            System.out.println("stored 4 books, 'The Hobbit' has id " + hobbit.getId());
            return hobbit.getId();
        } finally {
            em.close();
        }
    }

    private static void change(EntityManagerFactory emf, long bookId) {
        final EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // find gives null for an unknown id, and then the setTitle call below throws
            // NullPointerException.
            final Book book = em.find(Book.class, bookId);
            System.out.println("found by id: " + book);
            // There is no persist or merge call because the found book is managed by this
            // EntityManager, so the new title is written when the transaction commits.
            book.setTitle("The Hobbit, or There and Back Again");
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    private static void query(EntityManagerFactory emf, int year) {
        final EntityManager em = emf.createEntityManager();
        try {
            // The comparison is strict, so books from the given year itself are left out; this
            // read needs no transaction.
            final List<Book> books = em.createQuery(
                    "SELECT b FROM Book b WHERE b.year > :year ORDER BY b.year", Book.class)
                    .setParameter("year", year)
                    .getResultList();
            System.out.println("books after " + year + ":");
            for (Book book : books) {
                System.out.println("  " + book);
            }
        } finally {
            em.close();
        }
    }

    private static void remove(EntityManagerFactory emf, long bookId) {
        final EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            // remove takes a managed instance, so the book is loaded with find in this same
            // EntityManager first.
            em.remove(em.find(Book.class, bookId));
            em.getTransaction().commit();
            System.out.println("removed book " + bookId);
        } finally {
            em.close();
        }
    }
}
