/*
 * Boxes a boolean, an int or any object in a public mutable field. A lambda may only capture
 * effectively final locals, so it can set a result through such a holder.
 */
package com.ws.utils;

/**
 * Mutable holders, for values set from inside lambdas and anonymous classes.
 */
public class Refs {

    public static class BoolRef {
        public boolean value;

        public BoolRef(boolean value) {
            this.value = value;
        }
    }

    public static class IntRef {
        public int value;

        public IntRef(int value) {
            this.value = value;
        }
    }

    /**
     * Holds a value of any type T, not only strings.
     */
    public static class StringRef<T> {
        public T value;

        public StringRef(T value) {
            this.value = value;
        }
    }
}
