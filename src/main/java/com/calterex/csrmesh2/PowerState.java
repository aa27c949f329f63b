/*
 * Lists a light's power states; ordinals follow declaration order, with OFF as 0.
 */
package com.calterex.csrmesh2;

/**
 * The power state of a light (LightModelApi.setPowerLevel, and the Power value of message 207).
 */
public enum PowerState {
    OFF, ON, STANDBY, ON_FROM_STANDBY
}
