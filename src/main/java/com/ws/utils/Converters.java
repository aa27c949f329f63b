package com.ws.utils;

public class Converters {

    /**
     * A value with a stored form: toValue gives it, fromValue reads it back.
     */
    public interface Convertible {
        Object fromValue(Object value);

        Object toValue();
    }
}
