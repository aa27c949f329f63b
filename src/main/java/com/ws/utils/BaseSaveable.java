/*
 * Static copy helpers that accept null: byte arrays are cloned and maps are copied into a new
 * HashMap. Both copies are shallow, and null gives null. BaseModel adds a public clone.
 */
package com.ws.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Copy helpers for saved state, and the base of the app's copyable models.
 */
public class BaseSaveable {

    public static byte[] copyBytes(byte[] src) {
        return src == null ? null : src.clone();
    }

    public static byte[] copyOf(byte[] src) {
        return copyBytes(src);
    }

    public static <K, V> Map<K, V> copyMap(Map<K, V> src) {
        return src == null ? null : new HashMap<>(src);
    }

    /**
     * A model that can be cloned and filled from another object.
     */
    public static class BaseModel<T> implements Cloneable {

        @Override
        public Object clone() {
            try {
                // Cannot throw here, because BaseModel implements Cloneable; the catch only meets
                // the checked exception. The copy is shallow.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public Object setFromObject(Object obj) {
            return this;
        }
    }
}
