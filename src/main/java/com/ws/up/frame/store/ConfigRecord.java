/*
 * Passes a JSON object straight to the NetSyncOp.JsonDataStore base and adds no fields or
 * behaviour of its own.
 */
package com.ws.up.frame.store;

import com.ws.up.frame.NetSyncOp;

import org.json.JSONObject;

/**
 * A stored config entry read column by column (see {@link NetSyncOp.JsonDataStore}).
 */
public class ConfigRecord extends NetSyncOp.JsonDataStore {
    public ConfigRecord(JSONObject json) {
        super(json);
    }
}
