/*
 * Lists the items a config get-info reply can carry, as constants whose ordinals follow
 * declaration order.
 */
package com.calterex.csrmesh2;

/**
 * The pieces of information a device gives through ConfigModelApi.getInfo.
 */
public enum DeviceInfo {
    UUID_LOW, UUID_HIGH, MODEL_LOW, MODEL_HIGH, VID_PID_VERSION, APPEARANCE, LAST_ETAG, CONFORMANCE, STACK_VERSION
}
