/*
 * Meets the save and restore contract with nothing to write: save leaves the map unchanged and
 * restore returns this instance.
 */
package com.ws.up.ui.config;

import com.ws.utils.ISaveRestore;

import java.util.Map;

/**
 * User interface settings saved and restored with the core data; it holds no entries yet.
 */
public class UIConfig implements ISaveRestore {
    @Override
    public void save(Map<String, Object> map) {
    }

    @Override
    public Object restore(Map<String, Object> map) {
        return this;
    }
}
