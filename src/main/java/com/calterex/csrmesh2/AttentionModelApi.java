package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.AttentionSetStateRequest;
import com.calterex.internal.mesh.client.api.model.AttentionState;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponse;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.AttentionModel;

/**
 * Requests to the Attention model of a device, sent over the active bearer
 * (cloud or Bluetooth).
 */

public class AttentionModelApi {
    /**
     * The MESH model number class this API is associated to.
     */
    public static final int MODEL_NUMBER = 14;

    /**
     * One static cloud client is shared by every attention request in this class.
     */
    private static final com.calterex.internal.mesh.client.api.AttentionModelApi attentionCloudApi =
            new com.calterex.internal.mesh.client.api.AttentionModelApi();

    /**
     * Largest duration accepted for a 'set state' command.
     */
    public static final int DURATION_INFINITE = 0xFFFF;
    /**
     * Sends a 'set state' MESH message to demand attention from a device
     * for a given amount of time.
     * <p>
     * Over the cloud, the response is passed on to the mesh service handler
     * with the source device id, the request id and whether the device was
     * instructed to attract attention.
     * @param deviceId - The id of the device which will acknowledge the
     *                    attention message
     * @param attract - TRUE if the device is instructed to seek
     *                    attention, FALSE if not.
     * @param duration - The intended duration value to be set, at most
     *                   DURATION_INFINITE.
     * @return <i>meshRequestId</i> The identifier for this request,
     *                              returned directly and with the response.
     * @throws IllegalArgumentException if duration is larger than 65535
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */
    public static int setState(final int deviceId, boolean attract, int duration) {
        // Each branch of the switch either assigns this or throws.
        int meshRequestId;
        MeshEventReporter.validateDeviceId(deviceId);
        // Only the upper bound is checked here. Values up to 0xFFFF, which is 65535, are accepted,
        // and that largest value is the one named DURATION_INFINITE.
        if(duration > DURATION_INFINITE) {
            throw new IllegalArgumentException("Duration cannot be larger than " + DURATION_INFINITE);
        }
        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                MeshService.getInstance().checkLoggedIn();
                AttentionSetStateRequest req = new AttentionSetStateRequest();
                // The boolean is mapped to the cloud's True and False enum constants, because the
                // request type does not take a Java boolean.
                req.setAttractAttention(attract ?
                        AttentionSetStateRequest.AttractAttentionEnum.True :
                        AttentionSetStateRequest.AttractAttentionEnum.False);
                req.setDuration(duration);
                try {
                    // The request id is returned straight away and is sent again with the
                    // acknowledgement.
                    meshRequestId =
                            attentionCloudApi.setState(
                                    String.valueOf(MeshService.getInstance().getTenantId()),
                                    String.valueOf(MeshService.getInstance().getSiteId()),
                                    String.valueOf(MeshService.getInstance().getMeshId()),
                                    String.valueOf(deviceId),
                                    MeshService.getInstance().getApplicationCode(),
                                    "csrmesh",
                                    1,
                                    1,
                                    req,
                                    new RequestSentCallback() {
                                        // Only a send error produces an event here.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        211,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new AttentionStateResponseCallback() {
                                        @Override
                                        public void onAckReceived(AttentionStateResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            // Failures and forwarded responses share one code. A
                                            // null message with no error produces no event.
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        211,
                                                        meshRequestId, err.getStatusCode());
                                            }         else if  (message != null){
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(211);
                                                Bundle bundle = new Bundle();
                                                // Only the first state entry is read.
                                                bundle.putInt("DeviceIdSrc", message.getState().get(0).getDeviceId());
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
                                                // Anything other than True, including a null value,
                                                // is sent on as false.
                                                bundle.putBoolean("AttractAttention", message.getState().get(0).getAttractAttention() == AttentionState.AttractAttentionEnum.True);
                                                m.setData(bundle);
                                                m.sendToTarget();
                                            }

                                        }
                                    }
                            );
                } catch (ApiException e) {
                    throw new CloudApiException(e.getMessage());
                }
                break;
            case BLUETOOTH:
                // Bluetooth receives the same boolean and duration without any conversion.
                meshRequestId = AttentionModel.setState(deviceId, attract, duration);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }
}
