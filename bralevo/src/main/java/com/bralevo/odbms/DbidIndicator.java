/*
 * Tracks which connection indexes have seen each loid's database id.
 */
package com.bralevo.odbms;

public interface DbidIndicator {
    void add(long loid, int conIdx);

    boolean[] get(long loid);

    boolean isActive();


    void setActive(boolean activate);
}
