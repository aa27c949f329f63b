package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.AssetSetStateRequest;
import com.calterex.internal.mesh.client.api.model.AssetState;
import com.calterex.internal.mesh.client.api.model.AssetStateResponse;
import com.calterex.internal.mesh.client.api.model.AssetStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.SceneController;

import java.util.ArrayList;

/**
 * Requests to the Asset model of a device, sent over the active bearer
 * (cloud or Bluetooth).
 */
public class AssetModelApi {
    /**
     * The MESH model number class this API is associated to.
     */
    public static final int MODEL_NUMBER = 6;

    /**
     * One static cloud client is shared by every asset request in this class.
     */
    private static final com.calterex.internal.mesh.client.api.AssetModelApi assetCloudApi =
            new com.calterex.internal.mesh.client.api.AssetModelApi();
    /**
     * Requests the asset state of a device in a Mesh network.
     * <p>
     * Over the cloud, the response is passed on to the mesh service handler
     * with the status, the status url, the list of asset states and the
     * request id.
     * @param deviceId - The id of the device for which we query
     *                   asset state information
     * @return <i>meshRequestId</i> The identifier for this
     *              request, returned directly and with the response.
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */
    public static int getState(final int deviceId){
        // Each branch of the switch either assigns this or throws, so it is always set before the
        // return.
        int meshRequestId;
        // The device id is checked before the bearer is looked at, so an invalid id fails the same
        // way on both paths.
        MeshEventReporter.validateDeviceId(deviceId);
        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                // Login is needed only on the cloud path.
                MeshService.getInstance().checkLoggedIn();
                try {
                    // The returned request id also reaches the callbacks, which then attach it to
                    // the response.
                    meshRequestId =
                            assetCloudApi.getState(
                                    String.valueOf(MeshService.getInstance().getTenantId()),
                                    String.valueOf(MeshService.getInstance().getSiteId()),
                                    String.valueOf(MeshService.getInstance().getMeshId()),
                                    String.valueOf(deviceId),
                                    MeshService.getInstance().getApplicationCode(),
                                    "csrmesh",
                                    1,
                                    1,
                                    new RequestSentCallback() {
                                        // Only a send failure is reported here. A successful send
                                        // produces no event until the acknowledgement arrives.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        248,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new AssetStateResponseCallback() {
                                        @Override
                                        public void onAckReceived(AssetStateResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            // Failures and forwarded responses are both sent
                                            // under 248.
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        248,
                                                        meshRequestId, err.getStatusCode());
                                            } else if(message != null){
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(248);
                                                Bundle bundle = new Bundle();
                                                // The HTTP status code of the acknowledgement is
                                                // passed on as the asset state status.
                                                bundle.putInt("AssetStateStatus", statusCode);
                                                bundle.putString("AssetStateStatusUrl", message.getStatusUrl());
                                                // Every entry is copied, not just the first, so the
                                                // handler gets one AssetState for each device in the
                                                // response. An empty list is still sent.
                                                ArrayList<AssetState> arrayList = new ArrayList<AssetState>();
                                                for(int i = 0; i < message.getState().size(); i++) {
                                                    // A new AssetState is built field by field, so only
                                                    // these seven fields reach the handler.
                                                    AssetState ass = new AssetState();
                                                    ass.setDeviceId(message.getState().get(i).getDeviceId());
                                                    ass.setTxPower(message.getState().get(i).getTxPower());
                                                    ass.setInterval(message.getState().get(i).getInterval());
                                                    ass.setSideEffects(message.getState().get(i).getSideEffects());
                                                    ass.setAnnounceInterval(message.getState().get(i).getAnnounceInterval());
                                                    ass.setNumAnnounces(message.getState().get(i).getNumAnnounces());
                                                    ass.setToDestinationId(message.getState().get(i).getToDestinationId());
                                                    arrayList.add(ass);
                                                }
                                                // The list is sent as a Serializable ArrayList,
                                                // which means AssetState has to be serializable for
                                                // the Bundle to hold it.
                                                bundle.putSerializable("AssetStateList", arrayList);
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
                                                m.setData(bundle);
                                                m.sendToTarget();
                                            }
                                        }
                                    }
                            );
                } catch (ApiException e) {
                    // The checked ApiException is rethrown as the unchecked CloudApiException,
                    // keeping its message.
                    throw new CloudApiException(e.getMessage());
                }
                break;
            case BLUETOOTH:
                // On Bluetooth the request goes through SceneController rather than an
                // asset-specific class.
                meshRequestId = SceneController.getState(deviceId);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }

    /**
     * Sets the asset state of a device in a Mesh network.
     * <p>
     * Over the cloud, the response is passed on to the mesh service handler
     * with the status, the status url, the list of asset states and the
     * request id.
     * @param deviceId - The id of the device which will acknowledge the
     *                   set asset message
     * @param interval - The interval to be set.
     * @param sideEffects - The side effects to be set.
     * @param toDestinationId - The destination id to be set.
     * @param txPower - The transmit power to be set.
     * @param numAnnounces - The number of announces to be set.
     * @param announceInterval - The announce interval to be set.
     * @return meshRequestId - The identifier for this request, returned
     *              directly and with the response.
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */
    public static int setState(final int deviceId, int interval, int sideEffects, int toDestinationId, int txPower, int numAnnounces, int announceInterval)
    {
        // Each branch of the switch either assigns this or throws.
        int meshRequestId;
        // This is the only check made on input. The six state values are passed to both bearers
        // without any range check here.
        MeshEventReporter.validateDeviceId(deviceId);

        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                MeshService.getInstance().checkLoggedIn();
                // Each argument is copied into its matching request field. The order of the
                // setters does not matter.
                AssetSetStateRequest req = new AssetSetStateRequest();
                req.setInterval(interval);
                req.setNumAnnounces(numAnnounces);
                req.setToDestinationId(toDestinationId);
                req.setTxPower(txPower);
                req.setSideEffects(sideEffects);
                req.setAnnounceInterval(announceInterval);
                try {
                    // The request id is returned now, and the callbacks below see the same id.
                    meshRequestId =
                            assetCloudApi.setState(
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
                                        // Only send errors produce an event at this stage.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        248,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new AssetStateResponseCallback() {
                                        @Override
                                        public void onAckReceived(AssetStateResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            // The handling matches getState; a null message with
                                            // no error is dropped.
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        248,
                                                        meshRequestId, err.getStatusCode());
                                            }         else if  (message != null){
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(248);
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("AssetStateStatus", statusCode);
                                                bundle.putString("AssetStateStatusUrl", message.getStatusUrl());
                                                ArrayList<AssetState> arrayList = new ArrayList<AssetState>();
                                                // Every device entry is copied, so the handler
                                                // receives the full list of states.
                                                for(int i = 0; i < message.getState().size(); i++) {
                                                    AssetState ass = new AssetState();
                                                    ass.setDeviceId(message.getState().get(i).getDeviceId());
                                                    ass.setTxPower(message.getState().get(i).getTxPower());
                                                    ass.setInterval(message.getState().get(i).getInterval());
                                                    ass.setSideEffects(message.getState().get(i).getSideEffects());
                                                    ass.setAnnounceInterval(message.getState().get(i).getAnnounceInterval());
                                                    ass.setNumAnnounces(message.getState().get(i).getNumAnnounces());
                                                    ass.setToDestinationId(message.getState().get(i).getToDestinationId());
                                                    arrayList.add(ass);
                                                }
                                                // The status, the url, the list and the request id
                                                // use the same Bundle keys as getState, so one
                                                // handler can serve both calls.
                                                bundle.putSerializable("AssetStateList", arrayList);
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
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
                // The arguments go to Bluetooth in the same order as this method's parameters.
                meshRequestId = SceneController.setState(deviceId, interval, sideEffects, toDestinationId, txPower, numAnnounces, announceInterval);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }
}
