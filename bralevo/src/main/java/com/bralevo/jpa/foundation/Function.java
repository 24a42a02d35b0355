package com.bralevo.jpa.foundation;

/**
 * Maps a value to another.
 */
public interface Function<T, R> {

    R apply(T arg);
}
