/*
 * Routes light-control requests for one mesh device to whichever bearer MeshService reports as
 * active. Over BLUETOOTH each public method hands its arguments straight to the matching
 * LightModelBle call. Over CLOUD it builds a request object, then calls the shared cloud client
 * with tenant, site, mesh and device ids read from the MeshService singleton and turned into
 * strings. Cloud replies arrive later on two anonymous callbacks per call: send and
 * acknowledgement errors go to MeshEventReporter with their status code, and a successful
 * acknowledgement is copied into a Bundle and posted to the MeshService handler as message 207 for
 * light state or 231 for white level. Argument ranges are checked before the bearer is chosen, so
 * an out-of-range value throws on both bearers alike.
 */
package com.calterex.csrmesh2;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.LightSetColorTempRequest;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetPowerLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetRgbRequest;
import com.calterex.internal.mesh.client.api.model.LightSetWhiteRequest;
import com.calterex.internal.mesh.client.api.model.LightState;
import com.calterex.internal.mesh.client.api.model.LightStateResponse;
import com.calterex.internal.mesh.client.api.model.LightStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.LightWhite;
import com.calterex.internal.mesh.client.api.model.LightWhiteResponse;
import com.calterex.internal.mesh.client.api.model.LightWhiteResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.LightModelBle;

/**
 * Has only static members, so callers use it without an instance, and every cloud call shares the
 * single client held in cloudApi.
 */
public class LightModelApi {

    /**
     * Inclusive upper bound for the level argument of setLevel and setPowerLevel; each check also
     * rejects values below 0, so 255 passes while 256 or -1 throw IllegalArgumentException.
     */
    public final static int MAX_LEVEL = 0xff;

    /**
     * Inclusive upper bound for the level argument of setWhite, checked together with a lower
     * bound of 0.
     */
    public final static int MAX_WHITE_LEVEL = 0xff;

    public final static int MAX_RED = 0xff;

    public final static int MAX_GREEN = 0xff;

    public final static int MAX_BLUE = 0xff;

    /**
     * Inclusive upper bound shared by the duration checks in setColorTemperature, setPowerLevel,
     * setRgb and setWhite; 65535 is the largest duration accepted and 65536 throws.
     */
    public final static int MAX_DURATION = 0xffff;

    /**
     * Inclusive upper bound checked by setColorTemperature before the value is passed on
     * unchanged.
     */
    public final static int MAX_COLOR_TEMPERATURE = 0xffff;

    /**
     * Inclusive upper bounds for the sustain and decay arguments of setPowerLevel; both also
     * reject negative values.
     */
    public final static int MAX_SUSTAIN = 0xffff;

    public final static int MAX_DECAY = 0xffff;

    public static final int MODEL_NUMBER = 20;

    /**
     * One cloud client, created when the class loads and reused by every cloud-bearer call below;
     * the field is final, so it is never replaced.
     */
    private static final com.calterex.internal.mesh.client.api.LightModelApi cloudApi = new com.calterex.internal.mesh.client.api.LightModelApi();

    /**
     * Request the state of the light.<br>
     * - Over the cloud bearer the received state is delivered as message 207.<br>
     */
    public static int getState(final int deviceId) {
        // Runs before the bearer is chosen, so it happens even when the switch below ends in the
        // no-bearer exception.
        MeshEventReporter.report(deviceId);
        // The bearer is read once here and decides the whole path of this call; nothing later
        // looks at it again.
        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            // Runs before the cloud client is touched, as on every cloud path in this class.
            MeshService.getInstance().checkCloudReady();
            try {
                // The ids are read from MeshService at call time and sent as decimal strings, e.g.
                // device 32771 becomes "32771"; the int the client returns is handed straight back
                // to the caller.
                return cloudApi
                        .getState(
                                String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                new RequestSentCallback() {

                                    // Only a failure to send is reported here; a successful send
                                    // is silent because the state arrives later through
                                    // onAckReceived. The failure is filed under 207, the same
                                    // message id the successful reply uses, with the request id,
                                    // so errors and replies for one request carry both the same
                                    // ids.
                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightStateResponseCallback() {

                                    // An error response takes priority over any response body; if
                                    // both are null nothing is reported and nothing is posted.
                                    @Override
                                    public void onAckReceived(
                                            final LightStateResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            // obtainMessage ties the message to the MeshService
                                            // handler, so sendToTarget below queues it on that
                                            // handler.
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(207);
                                            Bundle bundle = new Bundle();
                                            // Same request id that the error reports above carry,
                                            // letting a receiver of 207 match the reply to the
                                            // request it sent.
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            // Only the first entry of the state list is read:
                                            // get(0) throws IndexOutOfBoundsException when the
                                            // list is empty, and any further entries are ignored.
                                            LightState lightState = response.getState().get(0);
                                            // DeviceIdSrc is the device id found inside the
                                            // returned state, not the deviceId argument of this
                                            // call.
                                            bundle.putInt("DeviceIdSrc", lightState
                                                    .getDeviceId());
                                            // Power travels as an ordinal, so a receiver has to
                                            // decode it with the same constant order as the
                                            // response's power enum; e.g. ordinal 0 means its
                                            // first constant.
                                            bundle.putInt("Power", lightState.getPower()
                                                    .ordinal());
                                            bundle.putInt("Level", lightState.getLevel());
                                            bundle.putInt("Red", lightState.getRed());
                                            bundle.putInt("Green", lightState.getGreen());
                                            bundle.putInt("Blue", lightState.getBlue());
                                            bundle.putInt("ColorTemperature", lightState
                                                    .getColorTemperature());
                                            bundle.putInt("Supports", lightState
                                                    .getSupports());
                                            // The bundle is attached only after every key is
                                            // filled; once sendToTarget runs, the message belongs
                                            // to the handler's queue and is not touched again
                                            // here.
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                // The checked ApiException is rethrown as CloudApiException keeping only its
                // message, so a failure while starting the request reaches the caller directly,
                // while later failures come through the callbacks.
                throw new CloudApiException(e.getMessage());
            }
        // Every path of the CLOUD case above returns or throws, so execution never falls through
        // into this case.
        case BLUETOOTH:
            // Over Bluetooth no callback is registered in this class; the result value comes
            // straight from LightModelBle.
            return LightModelBle.getState(deviceId);

        default:
            // Reached for any bearer value other than CLOUD or BLUETOOTH.
            throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Request the white level of the light.<br>
     * - Over the cloud bearer the received white level is delivered as message 231.<br>
     */
    public static int getWhite(final int deviceId) {
        // Same order as getState: the device is reported before the bearer switch.
        MeshEventReporter.report(deviceId);
        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            MeshService.getInstance().checkCloudReady();
            try {
                // Same ids and fixed arguments as getState, but this cloud call answers with a
                // white level instead of a full light state.
                return cloudApi
                        .getWhite(
                                String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                new RequestSentCallback() {

                                    // Send failures are filed under 231, the message id of the
                                    // white-level reply, so errors and data for one request share
                                    // both ids.
                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 231, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightWhiteResponseCallback() {

                                    // Error first, then body, as in getState; a null body without
                                    // an error is dropped silently.
                                    @Override
                                    public void onAckReceived(
                                            final LightWhiteResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 231, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(231);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            // Only the first white entry is read, with the same
                                            // empty-list exception as getState.
                                            LightWhite lightState = response.getWhite().get(0);
                                            bundle.putInt("DeviceIdSrc", lightState
                                                    .getDeviceId());
                                            // The bundle carries only three keys here: the request
                                            // id, the source device and White, which is taken from
                                            // the entry's level.
                                            bundle.putInt("White", lightState
                                                    .getLevel());
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                // Wrapped the same way as in getState; a cloud failure does not fall back to
                // Bluetooth.
                throw new CloudApiException(e.getMessage());
            }
        case BLUETOOTH:
            // The Bluetooth path takes only the device id.
            return LightModelBle.getWhite(deviceId);

        default:
            throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Change the color temperature of the light source.<br>
     * - colorTemperature and duration must both be in the range 0 to 65535.<br>
     * - Over the cloud bearer the resulting light state is delivered as message 207.<br>
     */
    public static int setColorTemperature(final int deviceId,
            final int colorTemperature,
            final int duration) {
        // Duration is checked before color temperature, so when both are out of range only the
        // duration message is thrown; e.g. colorTemperature 70000 with duration 70000 reports
        // duration.
        if (duration < 0 || duration > MAX_DURATION) {
            throw new IllegalArgumentException("duration field range is 0 to 65535");
        } else if (colorTemperature < 0 || colorTemperature > MAX_COLOR_TEMPERATURE) {
            throw new IllegalArgumentException("colorTemperature field range is 0 to 65535");
        }
        // Both values have passed their checks before the bearer is looked at, so an invalid call
        // throws the same way on either bearer.
        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            MeshService.getInstance().checkCloudReady();
            // Both values go into the request unchanged; the duration lands in the tempDuration
            // field.
            LightSetColorTempRequest lightSetColorTempRequest = new LightSetColorTempRequest();
            lightSetColorTempRequest.setColorTemperature(colorTemperature);
            lightSetColorTempRequest.setTempDuration(duration);
            try {
                // This cloud call takes no reply flag, unlike setLevel or setRgb, yet the
                // resulting state still comes back through the acknowledgement callback as message
                // 207.
                return cloudApi
                        .setColorTemp(
                                String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                lightSetColorTempRequest,
                                new RequestSentCallback() {

                                    // Send failures are filed under 207, the message id of the
                                    // state reply below.
                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightStateResponseCallback() {

                                    // The acknowledgement carries the whole light state, not just
                                    // the temperature, so the bundle gets the same keys as in
                                    // getState.
                                    @Override
                                    public void onAckReceived(
                                            final LightStateResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(207);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            // First state entry only, as in getState; an empty
                                            // list throws here.
                                            LightState lightState = response.getState().get(0);
                                            bundle.putInt("DeviceIdSrc", lightState
                                                    .getDeviceId());
                                            bundle.putInt("Power", lightState.getPower()
                                                    .ordinal());
                                            bundle.putInt("Level", lightState.getLevel());
                                            bundle.putInt("Red", lightState.getRed());
                                            bundle.putInt("Green", lightState.getGreen());
                                            bundle.putInt("Blue", lightState.getBlue());
                                            bundle.putInt("ColorTemperature", lightState
                                                    .getColorTemperature());
                                            bundle.putInt("Supports", lightState
                                                    .getSupports());
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                // Converted as in getState; the IllegalArgumentException from the checks above is
                // thrown before the try and never reaches this catch.
                throw new CloudApiException(e.getMessage());
            }
        case BLUETOOTH:
            // Both checked values go to Bluetooth unchanged.
            return LightModelBle.setColorTemperature(deviceId, colorTemperature, duration);

        default:
            throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Change the level of the light source.<br>
     *
     * @param deviceId - Unique identifier of target device.
     * @param level - 0 to 255
     * @param needReply - Passed on to the active bearer to request a reply.
     *
     * <br>
     *        Over the cloud bearer the resulting light state is delivered as message 207.
     * <br>
     */
    public static int setLevel(final int deviceId, final int level, final boolean needReply) {
        // Runs before the range check, so a call with an invalid level is still reported before it
        // throws.
        MeshEventReporter.report(deviceId);
        // Example: level 128 passes; 300 throws here before any bearer is consulted.
        if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("Level must be between 0 and 255");
        }

        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            MeshService.getInstance().checkCloudReady();
            // Only the level is set on this request; no duration field is filled for this call.
            LightSetLevelRequest lightSetLevelRequest = new LightSetLevelRequest();
            lightSetLevelRequest.setLevel(level);
            try {
                // needReply goes to the cloud client just ahead of the request body.
                return cloudApi
                        .setLevel(
                                String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                needReply,
                                lightSetLevelRequest,
                                new RequestSentCallback() {

                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightStateResponseCallback() {

                                    @Override
                                    public void onAckReceived(
                                            final LightStateResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        // An error acknowledgement is reported under message 207
                                        // with its request id. Send failures are reported by
                                        // onRequestSent.
                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(207);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            LightState lightState = response.getState().get(0);
                                            bundle.putInt("DeviceIdSrc", lightState
                                                    .getDeviceId());
                                            bundle.putInt("Power", lightState.getPower()
                                                    .ordinal());
                                            // Level in the bundle is read from the reply, not
                                            // copied from the level argument of this call.
                                            bundle.putInt("Level", lightState.getLevel());
                                            bundle.putInt("Red", lightState.getRed());
                                            bundle.putInt("Green", lightState.getGreen());
                                            bundle.putInt("Blue", lightState.getBlue());
                                            bundle.putInt("ColorTemperature", lightState
                                                    .getColorTemperature());
                                            bundle.putInt("Supports", lightState
                                                    .getSupports());
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                // Same conversion as the other cloud paths; only the exception message is kept.
                throw new CloudApiException(e.getMessage());
            }
        case BLUETOOTH:
            // The level and reply flag go to LightModelBle unchanged; no further range check is
            // done here.
            return LightModelBle.setLevel(deviceId, level, needReply);

        default:
            throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Sets the power state including level, duration, sustain, and decay.<br>
     *<p>
     * @param deviceId - Unique identifier of target device<br>
     * @param powerState - Power state to set, must not be null<br>
     * @param level - 0 to 255
     * @param levelDuration - 0 to 65535
     * @param sustain - 0 to 65535
     * @param decay - 0 to 65535
     * @param needReply - Passed on to the active bearer to request a reply.
     * @throws CloudApiException
     * </p>
     */
    public static int setPowerLevel(final int deviceId, final PowerState powerState, final int level, final int levelDuration, final int sustain, final int decay, final boolean needReply) {
        // Runs before validation, so even calls rejected below reach MeshEventReporter first.
        MeshEventReporter.report(deviceId);
        // Checks run in a fixed order (null power state, level, duration, sustain, decay) and stop
        // at the first failure; e.g. level 300 with decay 70000 throws only the level message.
        if (powerState == null) {
            throw new IllegalArgumentException("powerState can't be null.");
        } else if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException(
                    "level field range is 0 to 255");
        } else if (levelDuration < 0 || levelDuration > MAX_DURATION) {
            throw new IllegalArgumentException(
                    "duration field range is 0 to 65535");
        } else if (sustain < 0 || sustain > MAX_SUSTAIN) {
            throw new IllegalArgumentException(
                    "sustain field range is 0 to 65535");
        } else if (decay < 0 || decay > MAX_DECAY) {
            throw new IllegalArgumentException(
                    "decay field range is 0 to 65535");
        }
        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            MeshService.getInstance().checkCloudReady();
            LightSetPowerLevelRequest lightSetPowerLevelRequest = new LightSetPowerLevelRequest();
            // The cloud power value is picked by position: the PowerState ordinal indexes
            // PowerEnum.values(), so both enums must keep the same constants in the same order.
            // E.g. the second PowerState constant maps to the second PowerEnum constant, and an
            // ordinal past the end of PowerEnum throws ArrayIndexOutOfBoundsException.
            lightSetPowerLevelRequest.setPower(LightSetPowerLevelRequest.PowerEnum
                    .values()[powerState.ordinal()]);
            lightSetPowerLevelRequest.setLevel(level);
            // levelDuration, sustain and decay are copied unchanged once they have passed their 0
            // to 65535 checks.
            lightSetPowerLevelRequest.setLevelDuration(levelDuration);
            lightSetPowerLevelRequest.setSustain(sustain);
            lightSetPowerLevelRequest.setDecay(decay);
            try {
                // needReply goes to the client ahead of the request body, as in setLevel.
                return cloudApi
                        .setPowerLevel(
                                String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                needReply,
                                lightSetPowerLevelRequest,
                                new RequestSentCallback() {

                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            // Send failures use 207 because the reply to this call
                                            // is a full light state.
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightStateResponseCallback() {

                                    // Even though this call sets power and level, the reply is
                                    // posted as a full light state under 207, with every key
                                    // getState uses.
                                    @Override
                                    public void onAckReceived(
                                            final LightStateResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        if (errorResponse != null) {
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(207);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            LightState lightState = response.getState().get(0);
                                            bundle.putInt("DeviceIdSrc", lightState
                                                    .getDeviceId());
                                            // Power goes back out as an ordinal of the response
                                            // enum, the reverse of the positional mapping used
                                            // when the request was built.
                                            bundle.putInt("Power", lightState.getPower()
                                                    .ordinal());
                                            bundle.putInt("Level", lightState.getLevel());
                                            bundle.putInt("Red", lightState.getRed());
                                            bundle.putInt("Green", lightState.getGreen());
                                            bundle.putInt("Blue", lightState.getBlue());
                                            bundle.putInt("ColorTemperature", lightState
                                                    .getColorTemperature());
                                            bundle.putInt("Supports", lightState
                                                    .getSupports());
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                // Converted as on the other cloud paths, after all five checks above have passed.
                throw new CloudApiException(e.getMessage());
            }
        case BLUETOOTH:
            // The Bluetooth path receives the PowerState value itself, not its ordinal, along with
            // the other checked values.
            return LightModelBle.setPowerLevel(deviceId, powerState, level, levelDuration, sustain, decay, needReply);

        default:
            throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Sets the colour of the light source.<br>
     * - The alpha component of color is sent as the level.<br>
     * - Over the cloud bearer the resulting light state is delivered as message 207.<br>
     */
    public static int setRgb(final int deviceId,
                             final int color,
                             final int duration,
                             final boolean ackRequired) {
        // Runs before the duration check, so a rejected call is still reported first.
        MeshEventReporter.report(deviceId);
        // Only the duration is range-checked; the color components need no check because each one
        // is extracted below by masking out a single byte.
        if (duration < 0 || duration > MAX_DURATION) {
            throw new IllegalArgumentException(
                    "duration field range is 0 to 65535");
        }
        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            MeshService.getInstance().checkCloudReady();
            LightSetRgbRequest lightSetRgbRequest = new LightSetRgbRequest();
            // The packed ARGB int is split with android.graphics.Color: e.g. 0x80FF4000 gives
            // level (alpha) 128, red 255, green 64 and blue 0. Each value is 0 to 255 by
            // construction.
            lightSetRgbRequest.setLevel(Color.alpha(color));
            lightSetRgbRequest.setRed(Color.red(color));
            lightSetRgbRequest.setGreen(Color.green(color));
            lightSetRgbRequest.setBlue(Color.blue(color));
            // The checked duration goes into the request's colorDuration field.
            lightSetRgbRequest.setColorDuration(duration);
            try {
                // ackRequired sits in the same argument slot that setLevel uses for needReply.
                return cloudApi
                        .setRgb(String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                ackRequired,
                                lightSetRgbRequest,
                                new RequestSentCallback() {

                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            // Send failures use 207, the message id of the
                                            // light-state reply.
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightStateResponseCallback() {

                                    @Override
                                    public void onAckReceived(
                                            final LightStateResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        if (errorResponse != null) {
                                            // Error acknowledgements use the same message id and
                                            // request id as the successful reply posted below.
                                            MeshEventReporter.report(deviceId, 207, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(207);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            LightState lightState = response.getState().get(0);
                                            bundle.putInt("DeviceIdSrc", lightState
                                                    .getDeviceId());
                                            bundle.putInt("Power", lightState.getPower()
                                                    .ordinal());
                                            bundle.putInt("Level", lightState.getLevel());
                                            bundle.putInt("Red", lightState.getRed());
                                            bundle.putInt("Green", lightState.getGreen());
                                            bundle.putInt("Blue", lightState.getBlue());
                                            bundle.putInt("ColorTemperature", lightState
                                                    .getColorTemperature());
                                            bundle.putInt("Supports", lightState
                                                    .getSupports());
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                throw new CloudApiException(e.getMessage());
            }
        case BLUETOOTH:
            // Bluetooth receives the same four components in red, green, blue, alpha order, so
            // alpha comes last here while the cloud request sets it first as the level.
            return LightModelBle.setRgb(deviceId,
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color),
                    Color.alpha(color),
                    duration,
                    ackRequired);

        default:
            throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Set the white level of the light source.<br>
     * - Over the cloud bearer the resulting white level is delivered as message 231.<br>
     */
    public static int setWhite(final int deviceId,
                               final int level,
                               final int duration,
                               final boolean ackRequired) {
        MeshEventReporter.report(deviceId);
        // Example: level 255 with duration 0 passes; level 256 throws here before duration is
        // looked at.
        if (level < 0 || level > MAX_WHITE_LEVEL) {
            throw new IllegalArgumentException(
                    "level field range is 0 to 255");
        } else if (duration < 0 || duration > MAX_DURATION) {
            throw new IllegalArgumentException(
                    "duration field range is 0 to 65535");
        }
        switch (MeshService.getInstance().getActiveBearer()) {
        case CLOUD:
            MeshService.getInstance().checkCloudReady();
            // Both checked values are stored unchanged in the request.
            LightSetWhiteRequest lightSetWhiteRequest = new LightSetWhiteRequest();
            lightSetWhiteRequest.setLevel(level);
            lightSetWhiteRequest.setDuration(duration);
            try {
                // Unlike setRgb, this call registers a LightWhiteResponseCallback, so its result
                // is posted as message 231 carrying White, not the full light state.
                return cloudApi
                        .setWhite(String.valueOf(MeshService.getInstance().getTenantId()),
                                String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId),
                                MeshService.getInstance().getApplicationCode(),
                                "csrmesh",
                                1,
                                1,
                                ackRequired,
                                lightSetWhiteRequest,
                                new RequestSentCallback() {

                                    @Override
                                    public void onRequestSent(
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {

                                        if (errorResponse != null) {
                                            // Send failures use 231 to match the white-level
                                            // reply.
                                            MeshEventReporter.report(deviceId, 231, requestId, errorResponse.getStatusCode());
                                        }

                                    }

                                },
                                new LightWhiteResponseCallback() {

                                    @Override
                                    public void onAckReceived(
                                            final LightWhiteResponse response,
                                            final int sourceId,
                                            final int requestId,
                                            final ErrorResponse errorResponse) {
                                        if (errorResponse != null) {
                                            // Error acknowledgements share message id 231 and the
                                            // request id with the successful reply.
                                            MeshEventReporter.report(deviceId, 231, requestId, errorResponse.getStatusCode());
                                        } else if (response != null) {
                                            Message message = MeshService.getInstance().getHandler()
                                                    .obtainMessage(231);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("MESHREQUESTID", requestId);
                                            // Only the first white entry is read; get(0) throws
                                            // when the list is empty.
                                            LightWhite lightWhite = response.getWhite().get(0);
                                            bundle.putInt("DeviceIdSrc", lightWhite
                                                    .getDeviceId());
                                            bundle.putInt("White", lightWhite
                                                    .getLevel());
                                            message.setData(bundle);
                                            message.sendToTarget();
                                        }
                                    }

                                });
            } catch (ApiException e) {
                // Converted as on the other cloud paths.
                throw new CloudApiException(e.getMessage());
            }
        case BLUETOOTH:
            // The Bluetooth path takes the same checked level, duration and ackRequired flag.
            return LightModelBle.setWhite(deviceId, level, duration, ackRequired);

        default:
            throw new IllegalStateException("No bearer selected.");
        }
    }
}
