/*
 * Request body that stores an action: its id, the target deviceId, the start time, the repeat
 * interval and count, a time type, and the model message to run, which is itself a CSRModelMessage
 * nested inside this one.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * Body of one mesh model message sent over the cloud bearer (JSON).
 */
public class ActionSetActionRequest extends CSRModelMessage {
    /**
     * Its own enum, distinct from ActionGetActionAck.TimeTypeEnum despite having the same
     * constants, so convert by name when copying a read action back into a request.
     */
    public enum TimeTypeEnum {
        ABSOLUTE_NO_REPEAT, ABSOLUTE_REPEAT, RELATIVE_NO_REPEAT, RELATIVE_REPEAT
    }

    private int actionId;
    private int deviceId;
    private int startTime;
    private int repeatInterval;
    private int numRepeats;
    private TimeTypeEnum timeType;
    /**
     * Typed as CSRModelMessage, whereas ActionGetActionAck holds the same action as an Object
     * rebuilt through fromJson.
     */
    private CSRModelMessage action;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public int getNumRepeats() {
        return numRepeats;
    }

    public void setNumRepeats(int numRepeats) {
        this.numRepeats = numRepeats;
    }

    public TimeTypeEnum getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeTypeEnum timeType) {
        this.timeType = timeType;
    }

    public CSRModelMessage getAction() {
        return action;
    }

    public void setAction(CSRModelMessage action) {
        this.action = action;
    }
}
