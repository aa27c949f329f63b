/*
 * Describes one stored action from a get-action reply: its id, target device, timing fields and
 * action message. The int fields stay 0 unless they are set.
 */
package com.calterex.internal.mesh.client.api.model;

/**
 * One entry of a mesh device's reply (JSON).
 */
public class ActionGetActionAck {
    /**
     * A separate type from ActionSetActionRequest.TimeTypeEnum, with the same constants, so
     * copying a value between them needs valueOf(name()).
     */
    public enum TimeTypeEnum {
        ABSOLUTE_NO_REPEAT, ABSOLUTE_REPEAT, RELATIVE_NO_REPEAT, RELATIVE_REPEAT
    }

    private int actionId;
    /**
     * Declared as Object because setAction stores whatever CSRModelMessage.fromJson returns; check
     * its runtime type before casting.
     */
    private Object action;
    private int deviceId;
    private int startTime;
    private int repeatInterval;
    private int numRepeats;
    private TimeTypeEnum timeType;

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

    public Object getAction() {
        return action;
    }

    /** The stored action comes back as JSON; it is turned into its model message class again. */
    public void setAction(Object action) {
        this.action = CSRModelMessage.fromJson(action);
    }
}
