/*
 * Reads and writes a mesh node's bearer state, made of relay-active, enabled and promiscuous
 * fields, over whichever bearer MeshService reports as active. Over Bluetooth it goes through
 * BearerModel; over the cloud it runs checkCloudReady and uses a shared REST client. Both methods
 * return a transaction id from the chosen transport. Cloud replies arrive through callbacks that
 * post a code-205 message with the three fields to the MeshService handler. Send errors and error
 * acks are both reported through MeshEventReporter under 205 rather than as a separate failure
 * message.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.BearerSetStateRequest;
import com.calterex.internal.mesh.client.api.model.BearerStateResponse;
import com.calterex.internal.mesh.client.api.model.BearerStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.BearerModel;

/**
 * Provides access to the Bluetooth Bearer model functionality.
 */
public class BearerModelApi {

    /**
     * Bearer model number.
     */
    public static final int MODEL_NUMBER = BearerModel.MODEL_NUMBER;
    /**
     * One REST client shared by getState and setState for the cloud path.
     */
    private static final com.calterex.internal.mesh.client.api.BearerModelApi cloudApi =
            new com.calterex.internal.mesh.client.api.BearerModelApi();


    /**
     * Retrieves the Bearer state.
     *
     * @param deviceId the destination device
     * @return a nonNegative transactionId for the request
     */
    public static int getState(int deviceId) {
        MeshEventReporter.validateDeviceId(deviceId);
        int retval = 0;

        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The Bluetooth model's transaction id is returned directly.
                retval = BearerModel.getState(deviceId);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudReady();
                try {
                    // The cloud client's result is returned as the transaction id; the state
                    // itself arrives later in the ack callback.
                    retval = cloudApi.getState(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,

                            new RequestSentCallback() {

                                public void onRequestSent(int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // A send failure is reported with the same code as the state
                                    // reply, 205.
                                    if (errorResponse != null) {
                                        MeshEventReporter.report(deviceId, 205, requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },

                            new BearerStateResponseCallback() {
                                public void onAckReceived(BearerStateResponse response, int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // Error acks go through MeshEventReporter instead of a failure
                                    // message; a null response with no error body posts nothing.
                                    if (errorResponse != null) {
                                        MeshEventReporter.report(deviceId, 205, requestId, errorResponse.getStatusCode());
                                    } else if (response != null) {
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(205);
                                        Bundle data = new Bundle();
                                        // The source id comes from the reply, not from the
                                        // requested deviceId; only the first state entry is read,
                                        // and an empty state list would make get(0) throw.
                                        data.putInt("DeviceIdSrc", response.getState().get(0).getDeviceId());
                                        data.putInt("MESHREQUESTID", requestId);
                                        // The three 16-bit fields are stored as ints under their
                                        // own keys.
                                        data.putInt("BearerRelayActive", response.getState().get(0).getBearerRelayActive());
                                        data.putInt("BearerEnabled", response.getState().get(0).getBearerEnabled());
                                        data.putInt("BearerPromiscuous", response.getState().get(0).getBearerPromiscuous());
                                        message.setData(data);
                                        message.sendToTarget();
                                    }
                                }
                            }
                    );
                } catch (ApiException e) {
                    throw new CloudApiException(e.getMessage());
                }
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return retval;
    }

    /**
     * Sets the bearer state of the specified mesh-node.
     *
     * @param deviceId          the devicehandle for the command
     * @param bearerRelayActive 16-bit bearer relay active field
     * @param bearerEnabled     16-bit bearer enabled field
     * @param promiscuous       16-bit bearer promiscuous field
     * @return a nonNegative transactionId for the request
     */
    public static int setState(
            int deviceId,
            int bearerRelayActive,
            int bearerEnabled,
            int promiscuous) {
        MeshEventReporter.validateDeviceId(deviceId);
        // Each field must fit in 16 bits, 0 to 65535; 65536 or -1 throws before any bearer is
        // chosen.
        if (bearerRelayActive < 0 || bearerRelayActive > 65535)
            throw new IllegalArgumentException("bearerRelayActive is a 16-bit field.");

        if (bearerEnabled < 0 || bearerEnabled > 65535)
            throw new IllegalArgumentException("bearerEnabled is a 16-bit field.");

        if (promiscuous < 0 || promiscuous > 65535)
            throw new IllegalArgumentException("promiscuous is a 16-bit field.");
        int retval = 0;

        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The Bluetooth model takes the three fields in the order relay-active, enabled,
                // promiscuous.
                retval = BearerModel.setState(deviceId, bearerRelayActive, bearerEnabled, promiscuous);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudReady();
                // The cloud request carries the same three fields; the order of the setter calls
                // does not matter.
                BearerSetStateRequest request = new BearerSetStateRequest();
                request.setBearerEnabled(bearerEnabled);
                request.setBearerRelayActive(bearerRelayActive);
                request.setBearerPromiscuous(promiscuous);
                try {

                    // The set request's ack has the same shape as a get reply, so it is handled
                    // the same way and posts code 205 with the state that came back.
                    retval = cloudApi.setState(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,
                            request,
                            new RequestSentCallback() {

                                public void onRequestSent(int statusCode, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        MeshEventReporter.report(deviceId, 205, requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },

                            new BearerStateResponseCallback() {
                                public void onAckReceived(BearerStateResponse response, int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // Error reporting here is the same as in getState.
                                    if (errorResponse != null) {
                                        MeshEventReporter.report(deviceId, 205, requestId, errorResponse.getStatusCode());
                                    } else if (response != null) {
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(205);
                                        Bundle data = new Bundle();
                                        // As in getState, the first entry of the returned state
                                        // fills the Bundle.
                                        data.putInt("DeviceIdSrc", response.getState().get(0).getDeviceId());
                                        data.putInt("MESHREQUESTID", requestId);
                                        data.putInt("BearerRelayActive", response.getState().get(0).getBearerRelayActive());
                                        data.putInt("BearerEnabled", response.getState().get(0).getBearerEnabled());
                                        data.putInt("BearerPromiscuous", response.getState().get(0).getBearerPromiscuous());
                                        message.setData(data);
                                        message.sendToTarget();
                                    }
                                }
                            }
                    );
                } catch (ApiException e) {
                    throw new CloudApiException(e.getMessage());
                }
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return retval;
    }
}
