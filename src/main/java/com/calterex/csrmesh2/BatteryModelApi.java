package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.BatteryState;
import com.calterex.internal.mesh.client.api.model.BatteryStateResponse;
import com.calterex.internal.mesh.client.api.model.BatteryStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.BatteryModel;

/**
 * Requests to the Battery model of a device, sent over the active bearer
 * (cloud or Bluetooth).
 */
public class BatteryModelApi {
    /**
     * The MESH model number class this API is associated to.
     */
    public static final int MODEL_NUMBER = BatteryModel.MODEL_NUMBER;

    /**
     * One static cloud client is shared by every battery request in this class.
     */
    private static final com.calterex.internal.mesh.client.api.BatteryModelApi batteryCloudApi =
            new com.calterex.internal.mesh.client.api.BatteryModelApi();
    /**
     * Requests the battery state of a device in a Mesh network.
     * <p>
     * Over the cloud, the response is passed on to the mesh service handler
     * with the source device id, the request id, the battery level and the
     * battery state.
     * @param deviceId - The id of the device for which we query
     *                        battery state information
     * @return <i>meshRequestId</i> The identifier for this
     *                  request, returned directly and with the response.
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */
    public static int getState(final int deviceId){
        // Each branch of the switch either assigns this or throws.
        int meshRequestId;
        MeshEventReporter.validateDeviceId(deviceId);

        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                // Login is checked only when the cloud is the active bearer.
                MeshService.getInstance().checkLoggedIn();
                try {
                    // The request id is returned now, and the callbacks below receive it with the
                    // response.
                    meshRequestId =
                            batteryCloudApi.getState(
                                    String.valueOf(MeshService.getInstance().getTenantId()),
                                    String.valueOf(MeshService.getInstance().getSiteId()),
                                    String.valueOf(MeshService.getInstance().getMeshId()),
                                    String.valueOf(deviceId),
                                    MeshService.getInstance().getApplicationCode(),
                                    "csrmesh",
                                    1,
                                    1,
                                    new RequestSentCallback() {
                                        // Only send errors are reported here.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        222,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new BatteryStateResponseCallback() {
                                        @Override
                                        public void onAckReceived(BatteryStateResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            // Failures and forwarded responses share one code. A
                                            // null message with no error produces no event.
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        222,
                                                        meshRequestId, err.getStatusCode());
                                            } else if  (message != null){
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(222);
                                                Bundle bundle = new Bundle();
                                                // Only the first state entry in the response is
                                                // forwarded.
                                                bundle.putInt("DeviceIdSrc", message.getState().get(0).getDeviceId());
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
                                                // The level and the state are each narrowed to a
                                                // single byte, which keeps only the low 8 bits. For
                                                // example, 200 arrives as the byte -56, and a
                                                // receiver can mask it with 0xFF to get 200 back.
                                                bundle.putByte("BatteryLevel", message.getState().get(0).getBatteryLevel().byteValue());
                                                bundle.putByte("BatteryState", message.getState().get(0).getBatteryState().byteValue());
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
                // On Bluetooth only the device id is needed.
                meshRequestId = BatteryModel.getState(deviceId);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }
}
