/*
 * Range-checks device ids for the model APIs and turns a failed request into a Message on
 * MeshService's shared handler. The report, reportStart and reportRequest overloads that take only
 * an id just validate it. The four-argument report and reportError both build the error Bundle
 * through reportFailure.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

/**
 * Checks the device ids the model APIs are given, and posts their errors to MeshService's handler
 * as message 228: DeviceIdSrc, MESHREQUESTID, _EXPECTEDMESSAGE (the reply that was awaited) and
 * ERRORCODE.
 */
public class MeshEventReporter {

    public static final int MESSAGE_ERROR = 228;
    public static final int MAX_DEVICE_ID = 0xFFFF;

    /** A device or group id is a 16-bit mesh address. */
    public static void validateDeviceId(int deviceId) {
        // For example, 0 and 65535 pass, while -1 or 65536 throws IllegalArgumentException.
        if (deviceId < 0 || deviceId > MAX_DEVICE_ID) {
            throw new IllegalArgumentException("deviceId must be between 0 and " + MAX_DEVICE_ID);
        }
    }

    public static void reportFailure(int deviceId, int expectedMessage, int meshRequestId, Integer errorCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("DeviceIdSrc", deviceId);
        bundle.putInt("MESHREQUESTID", meshRequestId);
        bundle.putInt("_EXPECTEDMESSAGE", expectedMessage);
        // A null error code is sent as -1.
        bundle.putInt("ERRORCODE", errorCode == null ? -1 : errorCode);
        // MeshService.setHandler must have run first; with no handler, getHandler returns null and
        // this line throws NullPointerException.
        Message message = MeshService.getInstance().getHandler().obtainMessage(MESSAGE_ERROR);
        message.setData(bundle);
        message.sendToTarget();
    }

    public static void report(int deviceId) {
        validateDeviceId(deviceId);
    }

    public static void reportStart(int deviceId) {
        validateDeviceId(deviceId);
    }

    public static void reportRequest(int deviceId) {
        validateDeviceId(deviceId);
    }

    public static void report(int deviceId, int expectedMessage, int meshRequestId, Integer errorCode) {
        reportFailure(deviceId, expectedMessage, meshRequestId, errorCode);
    }

    public static void reportError(int deviceId, int expectedMessage, int meshRequestId, Integer errorCode) {
        reportFailure(deviceId, expectedMessage, meshRequestId, errorCode);
    }
}
