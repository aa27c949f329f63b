/*
 * Subclasses hold only data. Both getters recompute their names on every call from the runtime
 * class's simple name, so a subclass's class name is its lookup key in ModelMetaInfo.
 */
package com.calterex.internal.mesh.client.api.model;

import com.calterex.internal.mesh.client.impl.JsonUtil;
import com.calterex.internal.mesh.client.impl.ModelMetaInfo;

import java.util.Map;

/**
 * Base of the model message bodies: each names its model and message (from ModelMetaInfo, by
 * class name), so that a message stored inside another (an action) can be read back as its class.
 */
public class CSRModelMessage {

    public String getModelName() {
        return ModelMetaInfo.getModelName(getClass().getSimpleName());
    }

    public String getMessageName() {
        return ModelMetaInfo.getMessageName(getClass().getSimpleName());
    }

    /** Turns a message read as plain JSON (a Map naming its model and message) into its class. */
    public static CSRModelMessage fromJson(Object json) {
        // Null and already-typed objects take this branch: null casts to null, and a non-Map
        // object that is not a CSRModelMessage throws ClassCastException.
        if (!(json instanceof Map)) {
            return (CSRModelMessage) json;
        }
        Map<?, ?> map = (Map<?, ?>) json;
        try {
            // Both keys must hold Strings, or the casts throw. The name is resolved in this same
            // package; for example, a lookup yielding AssetSetStateRequest loads
            // com.calterex.internal.mesh.client.api.model.AssetSetStateRequest.
            String name = ModelMetaInfo.getClassName((String) map.get("modelName"), (String) map.get("messageName"));
            return (CSRModelMessage) JsonUtil.mapper.convertValue(map, Class.forName(CSRModelMessage.class.getPackage().getName() + "." + name));
        } catch (ClassNotFoundException e) {
            // An unknown class name gives null rather than an exception, so callers must handle a
            // null result. Errors from convertValue, or from the cast when the class is not a
            // CSRModelMessage, are not caught here.
            return null;
        }
    }
}
