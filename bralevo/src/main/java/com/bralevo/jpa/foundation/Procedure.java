package com.bralevo.jpa.foundation;

/**
 * A callback that takes a value and returns nothing.
 */
public interface Procedure<T> {

    void run(T arg);
}
