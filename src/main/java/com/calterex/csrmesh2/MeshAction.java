/*
 * Pairs a target device id with an optional model message as one parcelable action, and builds a
 * name-to-parameter map from them. The constructor converts the message to a map through the
 * shared JSON mapper and keeps only its integer fields. Parcelling writes just the id and the
 * message as JSON. Reading back runs the constructor again, so the parameter map is always rebuilt
 * rather than carried across the parcel.
 */
package com.calterex.csrmesh2;

import android.os.Parcel;
import android.os.Parcelable;

import com.calterex.internal.mesh.client.api.model.CSRModelMessage;
import com.calterex.internal.mesh.client.impl.JsonUtil;
import com.calterex.internal.mesh_le.ByteUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An action a device runs later (ActionModelApi.setAction): a model message to a target device.
 * Its parameters are the target ("deviceID") and the message's number fields, by name.
 */
public class MeshAction implements Parcelable {

    private final int deviceId;
    private final CSRModelMessage message;
    private final Map<String, ActionParameter> parameters = new HashMap<String, ActionParameter>();

    public MeshAction(int deviceId, CSRModelMessage message) {
        this.deviceId = deviceId;
        this.message = message;
        // This is put first, so a message field that also converts to the key "deviceID" as an
        // Integer replaces it.
        parameters.put("deviceID", intParameter(deviceId));
        if (message != null) {
            for (Map.Entry<?, ?> field : ((Map<?, ?>) JsonUtil.getJsonMapper().convertValue(message, Map.class)).entrySet()) {
                // Only values the conversion yields as Integer become parameters; strings,
                // booleans, nested objects and numbers of other types are skipped.
                if (field.getValue() instanceof Integer) {
                    parameters.put((String) field.getKey(), intParameter((Integer) field.getValue()));
                }
            }
        }
    }

    private static ActionParameter intParameter(int value) {
        byte[] bytes = new byte[4];
        // Fills all four bytes of a fresh buffer with the value, so every parameter built here has
        // the same four-byte form.
        ByteUtils.writeInt(value, bytes, 0, 4, true);
        return new ActionParameter(bytes, 4, 1);
    }

    public Map<String, ActionParameter> getParameters() {
        return parameters;
    }

    public CSRModelMessage getRestModelMessage() {
        return message;
    }

    /** Only an action made of a model message can be sent over the cloud bearer. */
    public boolean isRestSupported() {
        return message != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceId);
        try {
            // A null message is written as a null string, which createFromParcel reads back as an
            // action with no message.
            dest.writeString(message == null ? null : JsonUtil.getJsonMapper().writeValueAsString(message));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<MeshAction> CREATOR = new Creator<MeshAction>() {
        @Override
        public MeshAction createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: the id first, then the JSON or null.
            int deviceId = in.readInt();
            String json = in.readString();
            try {
                return new MeshAction(deviceId, json == null ? null
                        : CSRModelMessage.fromJson(JsonUtil.getJsonMapper().readValue(json, Map.class)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public MeshAction[] newArray(int size) {
            return new MeshAction[size];
        }
    };
}
