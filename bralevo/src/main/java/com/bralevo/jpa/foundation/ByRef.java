package com.bralevo.jpa.foundation;

/**
 * A mutable holder, used where a method or an anonymous class has to hand a value back to its caller.
 */
public class ByRef<T> {

    public T value;

    private ByRef(T value) {
        this.value = value;
    }

    public static <T> ByRef<T> newRef() {
        return new ByRef<T>(null);
    }

    public static <T> ByRef<T> newRef(T value) {
        return new ByRef<T>(value);
    }
}
