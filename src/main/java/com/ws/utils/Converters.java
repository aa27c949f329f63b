/*
 * Holds Convertible, which lets a value with its own toValue and fromValue act as a
 * PortableOrm.ValueWrapper: wrap forwards to fromValue and unwrap to toValue.
 */
package com.ws.utils;

public class Converters {

    /**
     * A value with a stored form: toValue gives it, fromValue reads it back. Tables store it as
     * that form (a ValueWrapper, as PortableOrm reads and writes one).
     */
    public interface Convertible extends PortableOrm.ValueWrapper<Object, Object> {
        Object fromValue(Object value);

        Object toValue();

        @Override
        default Object wrap(Object value) {
            // Returns whatever fromValue returns, which need not be this object.
            return fromValue(value);
        }

        @Override
        default Object unwrap() {
            return toValue();
        }
    }
}
