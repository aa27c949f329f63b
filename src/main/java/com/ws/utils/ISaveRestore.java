/*
 * Contract for objects that round-trip their state through a string-keyed map; restore returns
 * whatever object the implementer rebuilds.
 */
package com.ws.utils;

import java.util.Map;

/**
 * An object that writes its state into a map and reads it back (see {@link ISRUtil}).
 */
public interface ISaveRestore {
    void save(Map<String, Object> map);

    Object restore(Map<String, Object> map);
}
