/*
 * Routes beacon-model requests (get or set a payload, list supported types, get or set status) to
 * a mesh device over whichever bearer MeshService reports as active. On the Bluetooth bearer, each
 * method returns MeshLeHelper's result directly. On the cloud bearer, each method first calls
 * ensureActive, builds a request object, and passes tenant, site, mesh and device IDs as strings
 * to one shared cloud client, together with two anonymous callbacks. The first callback reports
 * send errors. The second either reports an error or copies the first response entry into a Bundle
 * and posts it to the MeshService handler under a fixed code (243, 242, 239 or 240). Every method
 * calls reportRequest before any argument or bearer check.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.BeaconBeaconStatus;
import com.calterex.internal.mesh.client.api.model.BeaconBeaconStatusResponse;
import com.calterex.internal.mesh.client.api.model.BeaconBeaconStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconGetBeaconStatusRequest;
import com.calterex.internal.mesh.client.api.model.BeaconGetPayloadRequest;
import com.calterex.internal.mesh.client.api.model.BeaconPayloadAckResponse;
import com.calterex.internal.mesh.client.api.model.BeaconPayloadAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconSetPayloadRequest;
import com.calterex.internal.mesh.client.api.model.BeaconSetPayloadResponse;
import com.calterex.internal.mesh.client.api.model.BeaconSetPayloadResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconSetStatusRequest;
import com.calterex.internal.mesh.client.api.model.BeaconTypes;
import com.calterex.internal.mesh.client.api.model.BeaconTypesResponse;
import com.calterex.internal.mesh.client.api.model.BeaconTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.MeshLeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides Beacon Model messages related functionality.
 */
public class BeaconModelApi {
    public static final int MODEL_NUMBER = 0x0020;

    /**
     * One cloud client, created when the class loads and shared by all five methods; every cloud
     * request and its callbacks go through this instance.
     */
    private final static com.calterex.internal.mesh.client.api.BeaconModelApi cloudApi = new com.calterex.internal.mesh.client.api.BeaconModelApi();

    /**
     * <p>
     * Requests the beacon payload of the given type from a device.
     * </p>
     * 
     * @param dstId
     *            The device ID of the device from which to request the payload.
     * @param payloadType
     *            The beacon type of the requested payload.
     */
    public static int getBeaconPayload(final int dstId, BeaconType payloadType) {
        // The request is reported before the null check, so a call that then throws
        // IllegalArgumentException has still been reported.
        MeshEventReporter.reportRequest(dstId);
        int ret;
        if (payloadType != null) {
            // The bearer is read on every call, so changing the active bearer affects the next
            // request; no state is kept here.
            switch (MeshService.getInstance().getActiveBearer()) {
                case BLUETOOTH:
                {
                    // The Bluetooth path maps the type with fromValue on its numeric value,
                    // whereas getStatus and setPayload index LeBeaconType.values() by that same
                    // value.
                    ret = MeshLeHelper.getPayload(dstId, MeshLeHelper.LeBeaconType.fromValue(payloadType.getValue()));
                }
                break;
                case CLOUD:
                    // The cloud service must be made active before any cloud request is built or
                    // sent; each cloud branch calls this first.
                    MeshService.getInstance().ensureActive();
                    final BeaconGetPayloadRequest beaconGetPayloadRequest = new BeaconGetPayloadRequest();
                    // The enum constant is picked by using getValue() as an array index, so value
                    // 2 selects the third PayloadTypeEnum constant, and a value at or past the
                    // constant count throws ArrayIndexOutOfBoundsException.
                    beaconGetPayloadRequest.setPayloadType(BeaconGetPayloadRequest.PayloadTypeEnum.values()[payloadType.getValue()]);
                    try {
                        // The value returned by the cloud client is returned to the caller at
                        // once; the device's reply arrives later through the second callback and
                        // reaches the app only as a handler message.
                        ret = cloudApi.getPayload(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(dstId), MeshService.getInstance().getApplicationCode(),
                                "csrmesh", 1, 1, beaconGetPayloadRequest, new RequestSentCallback() {
                                    @Override
                                    public void onRequestSent(int respCode, int reqId, ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(dstId, 243, reqId, error.getStatusCode());
                                        }
                                    }
                                }, new BeaconSetPayloadResponseCallback() {
                                    @Override
                                    public void onAckReceived(BeaconSetPayloadResponse beaconSetPayloadResponse, int respCode, int reqId, ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(dstId, 243, reqId, error.getStatusCode());
                                        } else {
                                            if (beaconSetPayloadResponse != null) {
                                                // Code 243 matches the code used in both error
                                                // reports above, so success and failure for this
                                                // request share one message code.
                                                Message msg = MeshService.getInstance().getHandler().obtainMessage(243);
                                                Bundle beaconSetPayloadBundle = new Bundle();
                                                beaconSetPayloadBundle.putInt("MESHREQUESTID", reqId);

                                                // The beacon type's enum ordinal is sent as a byte;
                                                // ordinal 3 becomes byte 3.
                                                beaconSetPayloadBundle.putByte("BeaconPayloadType",
                                                        (byte) (beaconSetPayloadResponse.getSetPayload().get(0).getBeaconType().ordinal()
                                                                & 0xff));

                                                // The payload arrives as a list of Integers and is
                                                // copied into a byte array of the same length, with
                                                // each value keeping only its low 8 bits (0x1A5
                                                // becomes 0xA5).
                                                byte[] arrPayload = new byte[beaconSetPayloadResponse.getSetPayload().get(0).getPayload()
                                                        .size()];
                                                for (int i = 0; i < beaconSetPayloadResponse.getSetPayload().get(0).getPayload().size(); i++) {
                                                    arrPayload[i] = (byte) (beaconSetPayloadResponse.getSetPayload().get(0).getPayload().get(i)
                                                            & 0xff);

                                                }

                                                beaconSetPayloadBundle.putByteArray("DatagramOctets", arrPayload);

                                                beaconSetPayloadBundle.putInt("BeaconPayloadID",
                                                        beaconSetPayloadResponse.getSetPayload().get(0).getPayloadId());

                                                beaconSetPayloadBundle.putInt("DeviceIdSrc",
                                                        beaconSetPayloadResponse.getSetPayload().get(0).getDeviceId());
                                                // The bundle must be attached before sendToTarget,
                                                // which queues the message on the handler's thread.
                                                msg.setData(beaconSetPayloadBundle);
                                                msg.sendToTarget();
                                            }
                                        }
                                    }
                                });

                    } catch (ApiException e) {
                        // Only the message text of the ApiException is carried into the
                        // CloudApiException.
                        throw new CloudApiException(e.getMessage());
                    }

                    break;
                default:
                    // Reached when the active bearer is neither Bluetooth nor cloud; nothing has
                    // been sent at this point.
                    throw new IllegalStateException("No bearer selected.");
            }
        }
        else {
            // A null type is rejected only after reportRequest has run.
            throw new IllegalArgumentException("payloadType cannot be null.");
        }

        // Holds either the Bluetooth helper's return or the cloud client's return; every other
        // path throws before this point.
        return ret;
    }

    /**
     * <p>
     * Requests the device to report the beacon types it supports.
     * </p>
     * 
     * @param dstId
     *            The device ID of the device from which to request the types.
     */
    public static int getBeaconTypes(final int dstId) {
        MeshEventReporter.reportRequest(dstId);
        int ret;

        // This method takes no beacon type, so the bearer switch is its only check.
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                ret = MeshLeHelper.getTypes(dstId);
                break;
            case CLOUD:
                MeshService.getInstance().ensureActive();
                try {
                    // Unlike the other cloud calls, getTypes takes no request body, only the path
                    // values and the two callbacks.
                    ret = cloudApi.getTypes(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(dstId), MeshService.getInstance().getApplicationCode(),
                            "csrmesh", 1, 1, new RequestSentCallback() {
                                @Override
                                public void onRequestSent(int respCode, int reqId, ErrorResponse error) {
                                    if (error != null) {
                                        // Code 242 ties send errors, reply errors and the reply
                                        // message of this request together.
                                        MeshEventReporter.reportError(dstId, 242, reqId, error.getStatusCode());
                                    }
                                }
                            }, new BeaconTypesResponseCallback() {
                                @Override
                                public void onAckReceived(BeaconTypesResponse beaconTypesResponse, int retCode, int reqId, ErrorResponse error) {
                                    if (error != null) {
                                        MeshEventReporter.reportError(dstId, 242, reqId, error.getStatusCode());
                                    } else {
                                        if (beaconTypesResponse != null) {
                                            // Built only when the reply is non-null; a null reply
                                            // with no error posts nothing.
                                            Message msg = MeshService.getInstance().getHandler().obtainMessage(242);
                                            Bundle beaconTypesBundle = new Bundle();
                                            beaconTypesBundle.putInt("MESHREQUESTID", reqId);
                                            // Bit mask with one bit set per reported beacon type
                                            int type = 0;
                                            // The list may be null; the checks below leave the
                                            // mask at 0 and omit the per-entry keys in that case.
                                            List<BeaconTypes> typeList = beaconTypesResponse.getTypes();
                                            if (typeList != null) {
                                                for (BeaconTypes beaconType : typeList) {
                                                    // Each reported type sets the bit at its number;
                                                    // types 0 and 2 give mask 0b101 = 5. Java masks an
                                                    // int shift distance to 5 bits, so a type of 32
                                                    // would set bit 0 again.
                                                    type |= (1 << beaconType.getBeaconType());
                                                }
                                            }
                                            // The mask is always put, even as 0 when no types were
                                            // reported.
                                            beaconTypesBundle.putInt("BeaconType", type);
                                            // Battery level, time since last message and source
                                            // device are taken from the first entry of the list
                                            // only, and are left out when the list is missing or
                                            // empty.
                                            if (typeList != null && !typeList.isEmpty()) {
                                                beaconTypesBundle.putByte("BeaconBatteryLevel",
                                                        (byte) (typeList.get(0).getBatteryLevel() & 0xff));

                                                beaconTypesBundle.putInt("BeaconTypeTime",
                                                        typeList.get(0).getTimeSinceLastMessage());

                                                beaconTypesBundle.putInt("DeviceIdSrc", typeList.get(0).getDeviceId());
                                            }
                                            msg.setData(beaconTypesBundle);
                                            // Posts the bundle under code 242 to the MeshService
                                            // handler.
                                            msg.sendToTarget();
                                        }
                                    }

                                }
                            });

                } catch (ApiException e) {
                    // Only the message text of the ApiException is kept.
                    throw new CloudApiException(e.getMessage());
                }
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }

        return ret;
    }


    /**
     * <p>
     * Reads the current status of the beacon for the specified beacon type.
     * </p>
     * 
     * @param dstId
     *            The device ID of the device from which to request the status.
     * @param beaconType
     *            The beacon type whose status is requested.
     */
    public static int getStatus(final int dstId, BeaconType beaconType) {
        MeshEventReporter.reportRequest(dstId);
        int ret;
        if (beaconType != null) {

            switch (MeshService.getInstance().getActiveBearer()) {
                case BLUETOOTH:
                    // The Bluetooth type is chosen by indexing LeBeaconType.values() with
                    // getValue(); an out-of-range value throws ArrayIndexOutOfBoundsException
                    // before any request is sent.
                    ret = MeshLeHelper.getStatus(dstId, MeshLeHelper.LeBeaconType.values()[beaconType.getValue()]);
                    break;
                case CLOUD:

                    MeshService.getInstance().ensureActive();
                    final BeaconGetBeaconStatusRequest beaconGetBeaconStatusRequest = new BeaconGetBeaconStatusRequest();
                    // The cloud type is chosen the same way, by index into
                    // BeaconTypeEnum.values().
                    beaconGetBeaconStatusRequest.setBeaconType(BeaconGetBeaconStatusRequest.BeaconTypeEnum.values()[beaconType.getValue()]);

                    try {
                        ret = cloudApi.getBeaconStatus(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                                String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(dstId), MeshService.getInstance().getApplicationCode(),
                                "csrmesh", 1, 1, beaconGetBeaconStatusRequest, new RequestSentCallback() {
                                    @Override
                                    public void onRequestSent(int respCode, int reqId, ErrorResponse error) {
                                        if (error != null) {
                                            // Code 239 is used for this request's errors and
                                            // reply; setStatus uses the same code.
                                            MeshEventReporter.reportError(dstId, 239, reqId, error.getStatusCode());
                                        }
                                    }
                                }, new BeaconBeaconStatusResponseCallback() {
                                    @Override
                                    public void onAckReceived(BeaconBeaconStatusResponse beaconBeaconStatusResponse, int retCode, int reqId, ErrorResponse error) {
                                        if (error != null) {
                                            MeshEventReporter.reportError(dstId, 239, reqId, error.getStatusCode());
                                        } else {
                                            if (beaconBeaconStatusResponse != null) {
                                                // Built only when the reply is non-null; otherwise
                                                // nothing is posted.
                                                Message msg = MeshService.getInstance().getHandler().obtainMessage(239);
                                                Bundle beaconStatusBundle = new Bundle();
                                                beaconStatusBundle.putInt("MESHREQUESTID", reqId);

                                                // Only the first status entry is read; an empty list
                                                // throws IndexOutOfBoundsException in this callback.
                                                BeaconBeaconStatus beaconStatus = beaconBeaconStatusResponse.getBeaconStatus()
                                                        .get(0);
                                                beaconStatusBundle.putByte("BeaconType",
                                                        (byte) beaconStatus.getBeaconType().ordinal());
                                                // The Integer is unboxed and narrowed to a byte,
                                                // keeping the low 8 bits; 200 becomes -56, and a
                                                // null field throws NullPointerException.
                                                beaconStatusBundle.putByte("BeaconInterval",
                                                        (byte) beaconStatus.getBeaconInterval().intValue());
                                                // The mesh interval is stored as a full int, not
                                                // narrowed like the other interval and time fields.
                                                beaconStatusBundle.putInt("BeaconMeshInterval", beaconStatus.getMeshInterval());
                                                beaconStatusBundle.putByte("BeaconMeshTime",
                                                        (byte) beaconStatus.getMeshTime().intValue());
                                                // TX power in the -127 to 127 range fits a byte
                                                // unchanged; -20 stays -20.
                                                beaconStatusBundle.putByte("BeaconTxPower",
                                                        (byte) beaconStatus.getTXPower().intValue());
                                                beaconStatusBundle.putByte("BeaconBatteryLevel",
                                                        (byte) beaconStatus.getBatteryLevel().intValue());
                                                beaconStatusBundle.putInt("BeaconPayloadId", beaconStatus.getPayloadId());
                                                // The source device ID comes from the reply entry,
                                                // not from dstId.
                                                beaconStatusBundle.putInt("DeviceIdSrc", beaconStatus.getDeviceId());
                                                msg.setData(beaconStatusBundle);
                                                msg.sendToTarget();
                                            }
                                        }

                                    }
                                });

                    } catch (ApiException e) {
                        // Only the message text of the ApiException is kept.
                        throw new CloudApiException(e.getMessage());
                    }
                    break;
                default:
                    throw new IllegalStateException("No bearer selected.");
            }
        } else {
            // Reached only after reportRequest has run.
            throw new IllegalArgumentException("beaconType cannot be null.");
        }
        return ret;
    }

    /**
     * <p>
     * Sends payload data to a beacon device.
     * </p>
     * 
     * @param dstId
     *            The device ID of the device to which to send the payload.
     * @return -1 if the payload offset is outside 0 to 255.
     */
    public static int setPayload(final int dstId, int payloadId, BeaconType beaconType, int payloadOffset, byte[] payload) {
        MeshEventReporter.reportRequest(dstId);
        // Starts at -1 and is returned unchanged when the offset check fails, so an out-of-range
        // offset gives -1 rather than an exception.
        int ret = -1;
        // Offset must lie in 0 to 255 inclusive; 256 returns -1 without sending anything, though
        // the request was already reported.
        if (payloadOffset >= 0 && payloadOffset <= 0xFF) {
            if (beaconType != null) {
                switch (MeshService.getInstance().getActiveBearer()) {
                    case BLUETOOTH:
                        // The Bluetooth type is chosen by index into LeBeaconType.values(); the
                        // payload array is passed through as given.
                        ret = MeshLeHelper.setPayload(dstId, payloadId, MeshLeHelper.LeBeaconType.values()[beaconType.getValue()], payloadOffset,
                                payload);
                        break;
                    case CLOUD:
                        MeshService.getInstance().ensureActive();
                        final BeaconSetPayloadRequest beaconSetPayloadRequest = new BeaconSetPayloadRequest();
                        beaconSetPayloadRequest.setPayloadId(payloadId);
                        beaconSetPayloadRequest.setPayloadOffset(payloadOffset);

                        // The cloud type is picked by index into BeaconTypeEnum.values(), so
                        // getValue() must be below that enum's constant count.
                        beaconSetPayloadRequest.setBeaconType(BeaconSetPayloadRequest.BeaconTypeEnum.values()[beaconType.getValue()]);
                        List<Integer> setPayloadList = new ArrayList<Integer>();
                        // Each signed byte becomes an unsigned int (byte -1 becomes 255); a null
                        // payload throws NullPointerException here, on the cloud path only.
                        for (int i = 0; i < payload.length; i++) {
                            setPayloadList.add((payload[i] & 0xff));
                        }
                        beaconSetPayloadRequest.setPayload(setPayloadList);
                        try {
                            ret = cloudApi.setPayload(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                                    String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(dstId), MeshService.getInstance().getApplicationCode(),
                                    "csrmesh", 1, 1, beaconSetPayloadRequest, new RequestSentCallback() {
                                        @Override
                                        public void onRequestSent(int respCode, int reqId, ErrorResponse error) {
                                            if (error != null) {
                                                // Code 240 ties this request's send errors, reply
                                                // errors and acknowledgement message together.
                                                MeshEventReporter.reportError(dstId, 240, reqId, error.getStatusCode());
                                            }
                                        }
                                    }, new BeaconPayloadAckResponseCallback() {
                                        @Override
                                        public void onAckReceived(BeaconPayloadAckResponse beaconPayloadAckResponse, int retCode, int reqId, ErrorResponse error) {
                                            if (error != null) {
                                                MeshEventReporter.reportError(dstId, 240, reqId, error.getStatusCode());
                                            } else {
                                                if (beaconPayloadAckResponse != null) {
                                                    // Posted only for a non-null acknowledgement, and
                                                    // only its first payloadAck entry is read; an empty
                                                    // list throws IndexOutOfBoundsException.
                                                    Message msg = MeshService.getInstance().getHandler().obtainMessage(240);
                                                    Bundle beaconPayloadAckBundle = new Bundle();
                                                    beaconPayloadAckBundle.putInt("MESHREQUESTID", reqId);
                                                    // The payload type's enum ordinal is sent as a byte.
                                                    beaconPayloadAckBundle.putByte("BeaconPayloadType",
                                                            (byte) (beaconPayloadAckResponse.getPayloadAck().get(0).getPayloadType().ordinal()
                                                                    & 0xff));

                                                    // The ack-or-nack value is passed on as an int
                                                    // without interpretation.
                                                    beaconPayloadAckBundle.putInt("BeaconPayloadAck",
                                                            beaconPayloadAckResponse.getPayloadAck().get(0).getAckOrNack());

                                                    beaconPayloadAckBundle.putInt("BeaconPayloadID",
                                                            beaconPayloadAckResponse.getPayloadAck().get(0).getPayloadId());

                                                    beaconPayloadAckBundle.putInt("DeviceIdSrc",
                                                            beaconPayloadAckResponse.getPayloadAck().get(0).getDeviceId());
                                                    msg.setData(beaconPayloadAckBundle);
                                                    // Queues the bundle on the MeshService handler under
                                                    // code 240.
                                                    msg.sendToTarget();
                                                }
                                            }

                                        }
                                    });
                        } catch (ApiException e) {
                            // Only the message text of the ApiException is kept.
                            throw new CloudApiException(e.getMessage());
                        }
                        break;
                    default:
                        throw new IllegalStateException("No bearer selected.");
                }

            } else {
                // Reached only for a valid offset; a null type with a bad offset returns -1
                // instead of throwing.
                throw new IllegalArgumentException("type cannot be null.");
            }
        }

        // Holds -1 for a rejected offset, otherwise the bearer call's return.
        return ret;
    }

    /**
     * <p>
     * Sets the beacon interval, mesh interval, mesh time and TX power for the given beacon type.
     * </p>
     * 
     * @param dstId
     *            The device ID of the device on which to set the status.
     * @param beaconInterval
     *            Beacon interval in centiseconds, 0 to 100.
     * @param txPower
     *            TX power in dBm, -127 to 127.
     */
    public static int setStatus(final int dstId, BeaconType beaconType, int beaconInterval, int meshInterval, int meshTime, int txPower) {
        // beaconType is not null-checked; a null value throws NullPointerException at getValue()
        // in either bearer branch, after this report.
        MeshEventReporter.reportRequest(dstId);
        // Interval must lie in 0 to 100 inclusive; 101 throws before any bearer is used. The
        // bounds are formatted with %4x, so 100 appears as hexadecimal 64 in the message.
        if (beaconInterval < 0 || beaconInterval > 100) {
            throw new IllegalArgumentException(String.format("Beacon interval must be in range of 0x%4x and 0x%4x centiseconds.", 0,
                    100));
        }

        // TX power must lie in -127 to 127 inclusive; 128 throws.
        if (txPower < -127 || txPower > 127) {
            throw new IllegalArgumentException(String.format("Beacon TX Power must be in range of 0x%4x and 0x%4x dbM.", -127,
                    127));
        }

        int ret;
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // Interval and mesh time are narrowed to bytes for Bluetooth. The interval (0 to
                // 100) fits unchanged, but mesh time is not range-checked, so 300 becomes 44.
                ret = MeshLeHelper.setStatus(dstId, MeshLeHelper.LeBeaconType.fromValue(beaconType.getValue()), (byte) beaconInterval, meshInterval,
                        (byte) meshTime, txPower);
                break;
            case CLOUD:
                MeshService.getInstance().ensureActive();
                final BeaconSetStatusRequest beaconSetStatusRequest = new BeaconSetStatusRequest();
                // The cloud request keeps full int values for interval, mesh time and TX power,
                // with no byte narrowing; the type is picked by index into
                // BeaconTypeEnum.values().
                beaconSetStatusRequest.setBeaconType(BeaconSetStatusRequest.BeaconTypeEnum.values()[beaconType.getValue()]);
                beaconSetStatusRequest.setBeaconInterval(beaconInterval);
                beaconSetStatusRequest.setMeshInterval(meshInterval);
                beaconSetStatusRequest.setMeshTime(meshTime);
                beaconSetStatusRequest.setTXPower(txPower);
                try {
                    ret = cloudApi.setStatus(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(dstId), MeshService.getInstance().getApplicationCode(),
                            "csrmesh", 1, 1, beaconSetStatusRequest, new RequestSentCallback() {
                                @Override
                                public void onRequestSent(int respCode, int reqId, ErrorResponse error) {
                                    if (error != null) {
                                        // Code 239 is shared with getStatus, and the reply bundle
                                        // below uses the same keys, so a handler sees a set-status
                                        // reply the same way as a get-status reply.
                                        MeshEventReporter.reportError(dstId, 239, reqId, error.getStatusCode());
                                    }
                                }
                            }, new BeaconBeaconStatusResponseCallback() {
                                @Override
                                public void onAckReceived(BeaconBeaconStatusResponse beaconBeaconStatusResponse, int retCode, int reqId, ErrorResponse error) {
                                    if (error != null) {
                                        MeshEventReporter.reportError(dstId, 239, reqId, error.getStatusCode());
                                    } else {
                                        // Only a non-null reply is posted, and only its first
                                        // status entry is read; an empty list throws
                                        // IndexOutOfBoundsException.
                                        if (beaconBeaconStatusResponse != null) {
                                            Message msg = MeshService.getInstance().getHandler().obtainMessage(239);
                                            Bundle beaconStatusBundle = new Bundle();
                                            beaconStatusBundle.putInt("MESHREQUESTID", reqId);
                                            BeaconBeaconStatus beaconStatus = beaconBeaconStatusResponse.getBeaconStatus().get(0);
                                            beaconStatusBundle.putByte("BeaconType", (byte) beaconStatus.getBeaconType().ordinal());
                                            beaconStatusBundle.putByte("BeaconInterval",
                                                    (byte) beaconStatus.getBeaconInterval().intValue());
                                            beaconStatusBundle.putInt("BeaconMeshInterval", beaconStatus.getMeshInterval());
                                            beaconStatusBundle.putByte("BeaconMeshTime",
                                                    (byte) beaconStatus.getMeshTime().intValue());
                                            // TX power is unboxed and narrowed to a byte, keeping
                                            // the low 8 bits.
                                            beaconStatusBundle.putByte("BeaconTxPower", (byte) beaconStatus.getTXPower().intValue());
                                            beaconStatusBundle.putByte("BeaconBatteryLevel",
                                                    (byte) beaconStatus.getBatteryLevel().intValue());
                                            beaconStatusBundle.putInt("BeaconPayloadId", beaconStatus.getPayloadId());
                                            beaconStatusBundle.putInt("DeviceIdSrc", beaconStatus.getDeviceId());
                                            msg.setData(beaconStatusBundle);
                                            // Queues the bundle on the MeshService handler under
                                            // code 239.
                                            msg.sendToTarget();
                                        }
                                    }
                                }
                            });
                } catch (ApiException e) {
                    // Only the message text of the ApiException is kept.
                    throw new CloudApiException(e.getMessage());
                }

                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }

        // Holds the Bluetooth helper's or the cloud client's return; invalid arguments and an
        // unset bearer throw before this point.
        return ret;
    }

}
