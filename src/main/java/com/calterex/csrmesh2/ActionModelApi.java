/*
 * Sends Action Model requests to one mesh device: delete, read or set a timed action, or read
 * which action slots are in use. The transport is the bearer that MeshService reports as active.
 * With CLOUD, calls go through a shared REST client; with BLUETOOTH, they go to AutoScene. Every
 * public method reports a start for the device first, checks its arguments, and returns the
 * request number from the underlying call. Cloud results arrive later through two callbacks. One
 * reports a failed send as an error. The other posts the acknowledgement as a Bundle to the
 * MeshService handler. Action IDs are 1-based here and 0-based on the wire.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ActionActionStatusResponse;
import com.calterex.internal.mesh.client.api.model.ActionActionStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionDeleteAckResponse;
import com.calterex.internal.mesh.client.api.model.ActionDeleteAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionDeleteRequest;
import com.calterex.internal.mesh.client.api.model.ActionGetActionAckResponse;
import com.calterex.internal.mesh.client.api.model.ActionGetActionAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionGetRequest;
import com.calterex.internal.mesh.client.api.model.ActionSetActionAckResponse;
import com.calterex.internal.mesh.client.api.model.ActionSetActionAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActionSetActionRequest;
import com.calterex.internal.mesh.client.api.model.CSRModelMessage;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.AutoScene;

/**
 * Provides Action Model functionality.
 */

/**
 * An automation action is a mechanism by which automated activations may be
 * controlled. The sequence of activation of models is allowed to be varied
 * according to some timed schedule.
 */
public class ActionModelApi {

    /**
     * Mirrors AutoScene's value, so callers see the same model number whichever bearer carries a
     * request.
     */
    public static final int MODEL_NUMBER = AutoScene.MODEL_NUMBER;
    /**
     * Public action IDs run from 1 to this value. Each method subtracts one before sending. The
     * value 32 also matches the bit width of the int mask that deleteAction builds.
     */
    public static final int MAX_ACTION_ID = 32;
    /**
     * A single REST client, created when the class loads, serves every cloud call in this class,
     * since all the methods are static.
     */
    private static final com.calterex.internal.mesh.client.api.ActionModelApi cloudApi = new com.calterex.internal.mesh.client.api.ActionModelApi();
    /**
     * These are the values stored under "ACTIONTIMETYPE" by getAction's cloud path. They start at
     * 2 because that path adds 2 to the ordinal of the response's time-type enum.
     */
    public static final class TIME_TYPE {
        public static final int
        ABSOLUTE = 2,
        ABSOLUTE_RECURRING = 3,
        RELATIVE = 4,
        RELATIVE_RECURRING = 5;
    }

    /**
     * Delete MeshAction.
     *
     * @param deviceId The destination device ID
     * @param actionIDs An array of action Ids from the range <1-32>.
     *
     * @return A unique number for this request.
     *
     */
    public static int deleteAction(final int deviceId, int[] actionIDs) {
        // Every path that returns normally assigns this from the cloud or Bluetooth call. Every
        // other path throws, so this initial 0 is returned only if the underlying call itself
        // returns 0.
        int request = 0;
        int mask = 0;
        // Each 1-based ID sets bit ID-1, so IDs {1, 3} give 0b101 = 5. A repeated ID sets the same
        // bit again and has no further effect. ID 0 shifts by -1, which Java reduces to 31, so it
        // lands on the same bit as ID 32. A null array throws NullPointerException here.
        for (int i : actionIDs) {
            mask |= 1 << (i - 1);
        }
        // The start is reported before the mask is checked, so a call that is then rejected has
        // still reported a start for deviceId.
        MeshEventReporter.reportStart(deviceId);
        // Guarding on a non-zero mask rejects an empty array; ID 32 sets bit 31 (a negative int),
        // while ID 33 wraps back to bit 0 because Java masks the shift count to five bits.
        if (mask != 0) {
            // The bearer is read on each call, so switching bearers in MeshService takes effect on
            // the next request. Any bearer other than CLOUD or BLUETOOTH reaches the default
            // branch and throws.
            switch (MeshService.getInstance().getActiveBearer()) {
                case CLOUD:
                    final ActionDeleteRequest requestParams = new ActionDeleteRequest();
                    int deleteMask = 0;
                    // deleteMask starts at 0, so ~deleteMask is all ones and this line leaves
                    // deleteMask equal to mask.
                    deleteMask |= mask & ~deleteMask;
                    requestParams.setActionIDs(deleteMask);
                    try {
                        // Tenant, site and mesh IDs are read from MeshService at call time and
                        // turned into strings for the REST call, together with the destination
                        // device. The returned number goes back to the caller at once; the outcome
                        // arrives later through the two callbacks.
                        request = cloudApi.delete(String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance()
                                        .getApplicationCode(), "csrmesh", 1, 1,
                                requestParams, new RequestSentCallback() {

                                    // Runs once the send completes; only a failure is acted on.
                                    // The error uses the same code that the ack path gives its
                                    // handler message, so a listener can match errors to this
                                    // operation.
                                    @Override
                                    public void onRequestSent(int sourceId,
                                            int meshRequestId,
                                            ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(deviceId,
                                                    236, meshRequestId,
                                                    error.getStatusCode());
                                        }
                                    }

                                },
                                new ActionDeleteAckResponseCallback() {
                                    // On success, the acknowledgement is forwarded to the
                                    // MeshService handler as a Message. Its Bundle holds the
                                    // source device, the returned ID mask and the mesh request id.
                                    // An error takes precedence, and a null response with no error
                                    // posts nothing.
                                    @Override
                                    public void onAckReceived(
                                            ActionDeleteAckResponse response,
                                            int sourceId, int meshRequestId,
                                            ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(deviceId,
                                                    236, meshRequestId,
                                                    error.getStatusCode());
                                        } else if (response != null) {
                                            // obtainMessage takes a Message from Android's pool
                                            // with the handler already set as its target, which
                                            // sendToTarget relies on.
                                            Message msg = MeshService.getInstance().getHandler()
                                                    .obtainMessage(
                                                            236);
                                            Bundle b = new Bundle();
                                            b.putInt("DeviceIdSrc", deviceId);
                                            // Only the first entry of the ack list is read. Its
                                            // mask is passed on unchanged, unlike the single IDs
                                            // in getAction and sendSetAction, which get one added
                                            // back.
                                            b.putInt(
                                                    "ActionIds",
                                                    response
                                                            .getDeleteAck().get(0)
                                                            .getActionIDs());
                                            // Carries the mesh request id that the send callback
                                            // also received, so a receiver can tie this result to
                                            // its request.
                                            b.putInt("MESHREQUESTID", meshRequestId);
                                            msg.setData(b);
                                            msg.sendToTarget();
                                        }

                                    }
                                }
                                );
                    } catch (ApiException e) {
                        // ApiException is rewrapped as CloudApiException carrying only its
                        // message. Because this method declares no throws clause, the new
                        // exception is unchecked and callers are not forced to catch it.
                        throw new CloudApiException(e.getMessage());
                    }
                    break;
                case BLUETOOTH:
                    // Bluetooth takes the same mask of bits directly, with no request object.
                    request = AutoScene.deleteAction(deviceId, mask);
                    break;
                default:
                    throw new IllegalStateException("No bearer selected.");
            }
        } else {
            // Every ID sets some bit, so a zero mask can only come from an empty array.
            throw new IllegalArgumentException("actionIDs must be higher than 0");
        }
        return request;
    }

    /**
     * Get MeshAction.
     *
     * @param deviceId The destination device ID
     * @param actionID Send request for providing information about the Data with the
     * respective actionID <1-32>.
     *
     * @return A unique number for this request.
     *
     */
    public static int getAction(final int deviceId, int actionID) {
        int request = 0;
        MeshEventReporter.reportStart(deviceId);
        // IDs outside 1..32 are rejected before the bearer is consulted, so neither transport ever
        // receives a wire ID outside 0..31.
        if (actionID >= 1 && actionID <= MAX_ACTION_ID) {
            switch (MeshService.getInstance().getActiveBearer()) {
                case CLOUD:
                    ActionGetRequest requestParams = new ActionGetRequest();
                    // The wire ID is 0-based: public ID 1 goes out as 0 and ID 32 as 31. The ack
                    // handler adds one back.
                    requestParams.setActionId(actionID - 1);
                    try {
                        request = cloudApi.get(String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService
                                        .getInstance().getApplicationCode(), "csrmesh", 1, 1,
                                requestParams, new RequestSentCallback() {

                                    @Override
                                    public void onRequestSent(int sourceId,
                                            int meshRequestId,
                                            ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(deviceId,
                                                    234, meshRequestId,
                                                    error.getStatusCode());
                                        }
                                    }

                                },

                                new ActionGetActionAckResponseCallback() {
                                    // Unpacks the first acknowledged action into a Bundle: its
                                    // 1-based ID, the converted action, the time type, the start
                                    // time and, for recurring types only, the repeat fields.
                                    @Override
                                    public void onAckReceived(
                                            ActionGetActionAckResponse response,
                                            int sourceId, int meshRequestId, ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(deviceId,
                                                    234, meshRequestId,
                                                    error.getStatusCode());
                                        } else if (response != null) {
                                            Message msg = MeshService.getInstance().getHandler()
                                                    .obtainMessage(
                                                            234);
                                            Bundle b = new Bundle();
                                            b.putInt("DeviceIdSrc", deviceId);
                                            b.putInt(
                                                    "ActionId",
                                                    response.getSetAction().get(0)
                                                            .getActionId() + 1);
                                            // The action's device ID is cut to its low 16 bits
                                            // before conversion, so a value read as -1 becomes
                                            // 65535. The cast to CSRModelMessage throws
                                            // ClassCastException if the action holds any other
                                            // type.
                                            b.putParcelable(
                                                    "Action",
                                                    RestActionConverter.toMeshAction(
                                                            (int) (response
                                                                    .getSetAction()
                                                                    .get(0)
                                                                    .getDeviceId() & 0xFFFF),
                                                            (CSRModelMessage) response.getSetAction()
                                                                    .get(0).getAction()));
                                            // Construct time type
                                            int timeType = response.getSetAction().get(0).getTimeType().ordinal();
                                            // Maps ordinals onto TIME_TYPE: ordinal 0 becomes
                                            // ABSOLUTE (2) and ordinal 3 becomes
                                            // RELATIVE_RECURRING (5). The mapping depends on the
                                            // order of constants in the response's time-type enum.
                                            // An ordinal above 3 gives a value that matches no
                                            // TIME_TYPE case.
                                            timeType = timeType + 2;
                                            b.putInt("ACTIONTIMETYPE", timeType);
                                            long startTimeUTC = response.getSetAction()
                                                    .get(0).getStartTime();
                                            // The two absolute cases convert mesh time to UTC
                                            // seconds. They then fall through, with no break, into
                                            // the relative cases that store the value, so relative
                                            // start times are stored as received. Any other value
                                            // leaves ACTIONSTARTTIME out of the Bundle.
                                            switch(timeType) {
                                                case TIME_TYPE.ABSOLUTE_RECURRING:
                                                case  TIME_TYPE.ABSOLUTE:
                                                    startTimeUTC = AutoScene.meshTimeToUtc(startTimeUTC);
                                                case TIME_TYPE.RELATIVE:
                                                case TIME_TYPE.RELATIVE_RECURRING:
                                                    b.putLong("ACTIONSTARTTIME", startTimeUTC);
                                                    break;
                                                default:
                                            }
                                            // The repeat interval and count are stored only for
                                            // the two recurring types. A receiver should read
                                            // ACTIONTIMETYPE before looking for them.
                                            if (timeType == TIME_TYPE.RELATIVE_RECURRING || timeType == TIME_TYPE.ABSOLUTE_RECURRING) {
                                                long repeat = response.getSetAction().get(0)
                                                        .getRepeatInterval();
                                                b.putLong("ACTIONREPEATTIME", repeat);
                                                long numRepeats = response.getSetAction().get(0)
                                                        .getNumRepeats();
                                                b.putLong("ACTIONNUMREPEATS", numRepeats);
                                            }
                                            b.putInt("MESHREQUESTID", meshRequestId);
                                            msg.setData(b);
                                            msg.sendToTarget();
                                        }
                                    }
                                }

                                );
                    } catch (ApiException e) {
                        throw new CloudApiException(e.getMessage());
                    }
                    break;
                case BLUETOOTH:
                    // Bluetooth gets the same 0-based ID as the cloud request.
                    request = AutoScene.getAction(deviceId, actionID - 1);
                    break;
                default:
                    throw new IllegalStateException("No bearer selected.");
            }
        } else {
            // Covers 0, negative IDs and anything above 32.
            throw new IllegalArgumentException("actionIDs must be between 1 and "+MAX_ACTION_ID);
        }
        return request;
    }

    /**
     * GetStatus MeshAction.
     *
     * @param deviceId The destination device ID
     *
     * @return A unique number for this request.
     *
     */
    public static int getStatus(final int deviceId) {
        // Takes no action ID, so there is no argument check. Only the bearer switch can throw
        // before a request is made.
        int request = 0;
        MeshEventReporter.reportStart(deviceId);
        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                try {
                    request = cloudApi.getActionStatus(String.valueOf(MeshService.getInstance()
                            .getTenantId()), String.valueOf(MeshService.getInstance()
                            .getSiteId()), String.valueOf(MeshService.getInstance()
                            .getMeshId()), String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,
                            new RequestSentCallback() {

                                @Override
                                public void onRequestSent(int sourceId,
                                        int meshRequestId, ErrorResponse error) {
                                    if (error != null) {
                                        MeshEventReporter.reportError(deviceId,
                                                237, meshRequestId,
                                                error.getStatusCode());
                                    }
                                }

                            },
                            new ActionActionStatusResponseCallback() {
                                // On success, posts the status mask from the first list entry
                                // under "ActionIds", in the same bit layout that deleteAction
                                // reports, with no conversion.
                                @Override
                                public void onAckReceived(
                                        ActionActionStatusResponse response,
                                        int sourceId, int meshRequestId,
                                        ErrorResponse error) {
                                    if (error != null) {
                                        MeshEventReporter.reportError(deviceId,
                                                237, meshRequestId,
                                                error.getStatusCode());
                                    } else if (response != null) {
                                        Message msg = MeshService.getInstance().getHandler()
                                                .obtainMessage(
                                                        237);
                                        Bundle b = new Bundle();
                                        b.putInt("DeviceIdSrc", deviceId);
                                        b.putInt(
                                                "ActionIds",
                                                response
                                                        .getActionStatus().get(0)
                                                        .getActionIDs());
                                        b.putInt("MESHREQUESTID", meshRequestId);
                                        msg.setData(b);
                                        msg.sendToTarget();
                                    }
                                }
                            }
                            );
                } catch (ApiException e) {
                    throw new CloudApiException(e.getMessage());
                }
                break;
            case BLUETOOTH:
                request = AutoScene.getActionStatus(deviceId);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return request;
    }

    /**
     * Set MeshAction relative to now.
     *
     * @param deviceId The destination device ID
     * @param actionID Send request for providing information about the Data with the
     * respective actionID <1-32>.
     * @param action The action to set
     * @param relativeSeconds The number of seconds from now when the Action is
     * triggered.
     * @param recurringSeconds The number of seconds to wait between subsequent recurrences,a
     * value of 0 means that it will not be repeated
     * @param numRepeats The number of times to repeat. Has no effect if RecurringSeconds is 0.
     *
     * @return A unique number for this request.
     *
     */
    public static int setAction(int deviceId, int actionID, MeshAction action, int relativeSeconds,
            int recurringSeconds, int numRepeats) {
        // The checks run in order: null action, ID range, negative relative time, negative
        // recurrence. The first failure throws before anything is sent, although the start at the
        // next line has already been reported.
        int request = 0;
        MeshEventReporter.reportStart(deviceId);
        if (action != null) {
            if (actionID >= 1 && actionID <= MAX_ACTION_ID) {
                if (relativeSeconds >= 0) {
                    if (recurringSeconds >= 0) {
                        switch (MeshService.getInstance().getActiveBearer()) {
                            case CLOUD:
                                // The cloud path accepts only actions that report REST support.
                                // Other actions throw here even though the Bluetooth path would
                                // send them.
                                if (action.isRestSupported()) {
                                    final ActionSetActionRequest requestParams = new ActionSetActionRequest();
                                    int startTime = 0;
                                    // startTime starts at 0, so this assigns relativeSeconds
                                    // unchanged. Relative starts go out as plain seconds with no
                                    // time conversion.
                                    startTime |= relativeSeconds & ~startTime;
                    requestParams.setStartTime(startTime);
                                    requestParams.setActionId(actionID - 1);
                    // A zero recurrence selects the no-repeat type and forces the interval and
                    // count to 0, so numRepeats is ignored. For example, (10, 0, 5) sends start 10
                    // with no repeats, while (10, 60, 5) sends interval 60 and count 5.
                    if (recurringSeconds == 0) {
                        requestParams
                                .setTimeType(ActionSetActionRequest.TimeTypeEnum.RELATIVE_NO_REPEAT);
                        requestParams.setRepeatInterval(0);
                        requestParams.setNumRepeats(0);
                    } else {
                        requestParams
                                .setTimeType(ActionSetActionRequest.TimeTypeEnum.RELATIVE_REPEAT);
                        requestParams.setRepeatInterval(recurringSeconds);
                        requestParams.setNumRepeats(numRepeats);
                    }
                    request = sendSetAction(deviceId, action, requestParams);
                            } else {
                                throw new IllegalArgumentException("API not supported over REST for action model.");
                            }
                                break;
                            case BLUETOOTH:
                                // Bluetooth receives the raw arguments, including numRepeats even
                                // when recurringSeconds is 0.
                                request = AutoScene.setRelativeAction(deviceId, actionID - 1, action, relativeSeconds,
                                        recurringSeconds, numRepeats);
                                break;
                            default:
                                throw new IllegalStateException("No bearer selected.");
                        }
                    } else {
                        throw new IllegalArgumentException("RecurringSeconds can't be negative");
                    }
                } else {
                    throw new IllegalArgumentException("RelativeSeconds can't be negative");
                }
            } else {
                throw new IllegalArgumentException("actionIDs must be between 1 and "+MAX_ACTION_ID);
            }
        } else {
            throw new IllegalArgumentException("MeshAction can't be null");
        }
        return request;
    }

    /**
     * Set MeshAction with start time.
     *
     * @param deviceId The destination device ID
     * @param actionID Send request for providing information about the Data with the
     * respective actionID <1-32>.
     * @param action The action to set
     * @param startTime The UTC time (in seconds) when the action is to be triggered. January 1st
     * 2015 is the earliest time allowed.
     * @param recurringSeconds The number of seconds to wait between subsequent recurrences,a
     * value of 0 means that it will not be repeated
     * @param numRepeats The number of times to repeat. Has no effect if RecurringSeconds is 0.
     *
     * @return A unique number for this request.
     *
     */
    public static int setAction(int deviceId, int actionID, MeshAction action, long startTime,
            int recurringSeconds, int numRepeats) {
        // This overload is chosen when the fourth argument is a long. setAction(d, 1, a, 60, 0, 0)
        // resolves to the relative version, while 60L selects this one and then fails the 2015
        // check.
        int request = 0;
        MeshEventReporter.reportStart(deviceId);
        if (action != null) {
            if (actionID >= 1 && actionID <= MAX_ACTION_ID) {
                // 1420070400 is January 1st 2015 00:00:00 UTC in seconds
                if (startTime >= 1420070400L) {
                    switch (MeshService.getInstance().getActiveBearer()) {
                        case CLOUD:
                            // As in the relative overload, the cloud path rejects actions without
                            // REST support before building any request.
                            if (action.isRestSupported()) {
                                final ActionSetActionRequest requestParams = new ActionSetActionRequest();
                                long startTimeLong = 0L;
                                // startTimeLong starts at 0, so this copies startTime unchanged.
                                startTimeLong |= startTime & ~startTimeLong;
                                // UTC seconds are turned into mesh time before sending.
                                // getAction's cloud path reverses this with meshTimeToUtc. The int
                                // cast keeps only the low 32 bits of the converted value.
                                startTimeLong = AutoScene.utcToMeshTime(startTimeLong);
                                requestParams.setStartTime((int)startTimeLong);
                    requestParams.setActionId(actionID-1);
                    // Same rule as the relative overload: a zero recurrence selects the no-repeat
                    // type and zeroes both repeat fields, so numRepeats has no effect.
                    if (recurringSeconds == 0) {
                        requestParams
                                .setTimeType(ActionSetActionRequest.TimeTypeEnum.ABSOLUTE_NO_REPEAT);
                        requestParams.setRepeatInterval(0);
                        requestParams.setNumRepeats(0);
                    } else {
                        requestParams
                                .setTimeType(ActionSetActionRequest.TimeTypeEnum.ABSOLUTE_REPEAT);
                        requestParams.setRepeatInterval(recurringSeconds);
                        requestParams.setNumRepeats(numRepeats);
                    }
                    request = sendSetAction(deviceId, action, requestParams);
                            } else {
                                throw new IllegalArgumentException("API not supported over REST for action model.");
                            }
                        break;
                        case BLUETOOTH:
                        // The Bluetooth path receives startTime in UTC seconds as given, while the
                        // cloud path converts it first.
                        request = AutoScene.setAbsoluteAction(deviceId, actionID - 1, action, startTime,
                                recurringSeconds, numRepeats);
                        break;
                        default:
                        throw new IllegalStateException("No bearer selected.");
                    }
                } else {
                    throw new IllegalArgumentException(
                    "Start time cannot be before January 1st 2015 00:00:00.");
                }
            } else {
                throw new IllegalArgumentException("actionIDs must be between 1 and "+MAX_ACTION_ID);
            }
        } else {
            throw new IllegalArgumentException("MeshAction can't be null");
        }
        return request;
    }

    /**
     * Internal method for handling cloud action set.
     *
     * @param deviceId The destination device ID
     * @param action The action to set
     * @param requestParams The set action request.
     * @return A unique number for this request.
     */
    private static int sendSetAction(final int deviceId, MeshAction action, final ActionSetActionRequest requestParams) {
        // Shared by both setAction overloads. The request already carries the start, time type,
        // repeat fields and 0-based ID; this method adds the target device and the model message,
        // then sends.
        int request = 0;
        // The action must carry a "deviceID" parameter. getIntValue on it throws if that value is
        // longer than four bytes or is a sensor value. This device ID goes into the request body
        // and can differ from deviceId, which addresses the REST call.
        if (action.getParameters().containsKey("deviceID")) {
            requestParams.setDeviceId(action.getParameters().get("deviceID")
                    .getIntValue());
            requestParams.setAction(action.getRestModelMessage());
            try {
                // Uses the same literal arguments and MeshService IDs as the other cloud calls.
                // The returned request number comes back through setAction to its caller.
                request = cloudApi.setAction(String.valueOf(MeshService.getInstance()
                                .getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                        "csrmesh", 1, 1, requestParams,
                                        new RequestSentCallback() {

                                            @Override
                                            public void onRequestSent(int sourceId,
                                                    int meshRequestId,
                                                    ErrorResponse error) {
                                                if (error != null) {
                                                    MeshEventReporter.reportError(deviceId,
                                                     235, meshRequestId,
                                                        error.getStatusCode());
                                                }
                                            }

                                        },
                                        new ActionSetActionAckResponseCallback() {
                                            // On success, posts the acknowledged action ID,
                                            // converted back to 1-based, together with the source
                                            // device and the mesh request id. An error takes
                                            // precedence, and a null response with no error posts
                                            // nothing.
                                            @Override
                                            public void onAckReceived(
                                                    ActionSetActionAckResponse response,
                                                    int sourceId,
                                                    int meshRequestId,
                                                    ErrorResponse error) {
                                                if (error != null) {
                                                    MeshEventReporter.reportError(deviceId,
                                                            235, meshRequestId,
                                                            error.getStatusCode());
                                                } else if (response != null) {
                                                    Message msg = MeshService.getInstance().getHandler()
                                                            .obtainMessage(
                                                                    235);
                                                    Bundle b = new Bundle();
                                                    b.putInt("DeviceIdSrc",
                                                            deviceId);
                                                    b.putInt(
                                                            "ActionId",
                                                            response.getSetActionAck()
                                                                    .get(0)
                                                                    .getActionId() + 1);
                                                    b.putInt("MESHREQUESTID", meshRequestId);
                                                    msg.setData(b);
                                                    msg.sendToTarget();
                                                }
                                            }
                                        }

                                        );
            } catch (ApiException e) {
                throw new CloudApiException(e.getMessage());
            }
        } else {
            // Thrown before any REST call is made. The caller has already reported a start for
            // deviceId by this point.
            throw new IllegalArgumentException(
                    "Invalid MeshAction object. Couldn't find deviceID");
        }
        return request;
    }
}
