package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.GroupGetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.GroupGetNumberOfModelGroupidsRequest;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponse;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponse;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupSetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.GroupModelBle;

/**
 * Static entry points for the Group Model. Each call validates its arguments first, then sends
 * through the bearer that is active at call time: Bluetooth goes straight to GroupModelBle, cloud
 * goes through cloudApi with results delivered later on the MeshService handler.
 */
public class GroupModelApi {
    /**
     * One shared cloud client serves every call in this class, so it must stay usable from any
     * thread that calls these methods.
     */
    private static final com.calterex.internal.mesh.client.api.GroupModelApi cloudApi = new com.calterex.internal.mesh.client.api.GroupModelApi();

    /**
     * The model number identifying the Group Model
     */
    public static final int MODEL_NUMBER = 2;

    /**
     * The maximum Instance
     */
    public static final int MAX_INSTANCE = 255;

    /**
     * The maximum Group Index
     */
    public static final int MAX_GROUP_INDEX = 255;

    /**
     * The maximum Group Id
     */
    public static final int MAX_GROUP_ID = 0xffff;

    /**
     * The maximum Model Number
     */
    public static final int MAX_MODEL_NUMBER = 255;

    /**
     * This API allows an application to get the Group ID stored at a
     * given group index for a specified model number.
     * The information is returned by callback.
     *
     * @param deviceId Device ID of the node to which to send the command.
     * @param model    The model number. Must be in the range 0 to 255.
     * @param groupIndex   The index of the group ID to read. Must be in the range 0 to 255.
     *
     * @return                        The unique ID of the request that was sent. This ID will be included in the callback.
     *
     * @throws com.calterex.csrmesh2.CloudApiException if a cloud API exception occurs.
     * @throws java.lang.IllegalArgumentException if groupIndex or model is out of range.
     * @throws java.lang.IllegalStateException if no bearer is selected.
     */
    public static int getModelGroupId(final int deviceId, int model, int groupIndex) {
        MeshEventReporter.validateDeviceId(deviceId);

        // Stays 0 only if a branch fails to assign it, but every branch either assigns it or
        // throws.
        int meshRequestId = 0;

        // Checked here rather than left to the bearer, so both bearers reject the same
        // out-of-range values with the same message.
        if (model < 0 || model > MAX_MODEL_NUMBER) {
            throw new IllegalArgumentException("model field range is 0 to 255");
        }
        if (groupIndex < 0 || groupIndex > MAX_GROUP_INDEX) {
            throw new IllegalArgumentException("groupIndex field range is 0 to 255");
        }

        // The bearer is read once per call. Changing it afterwards does not redirect a request
        // that is already in flight.
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                meshRequestId = GroupModelBle.getModelGroupId(deviceId, model, groupIndex);
                break;
            case CLOUD:
                // Runs before the request is built, so a cloud that is not ready fails the call
                // before anything is sent.
                MeshService.getInstance().checkCloudState();

                GroupGetModelGroupidRequest request = new GroupGetModelGroupidRequest();
                request.setModel(model);
                request.setGroupIndex(groupIndex);

                try {
                    // The returned ID comes from the cloud client and is the value handed back to
                    // the caller. The same requestId appears in both callbacks, which is how the
                    // UI matches replies to calls.
                    meshRequestId = cloudApi.getModelGroupid(
                            String.valueOf(MeshService.getInstance().getTenantId()),
                            String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()),
                            String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(),
                            "csrmesh",
                            1,
                            1,
                            request,
                            new RequestSentCallback() {
                                @Override
                                public void onRequestSent(int sequence, int requestId, ErrorResponse errorResponse) {
                                    // This callback only reports send failures. A successful send
                                    // produces no message; the data arrives later in
                                    // onAckReceived.
                                    if (errorResponse != null) {
                                        MeshEventReporter.reportError( deviceId, 204 /*GET_MODEL_GROUPID*/, 
                                                requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },
                            new GroupModelGroupidResponseCallback() {
                                @Override
                                public void onAckReceived(GroupModelGroupidResponse response, int sequence, int requestId, ErrorResponse errorResponse) {
                                    // An error takes precedence over any response body, and a null
                                    // response with no error is silently dropped.
                                    if (errorResponse != null) {
                                        MeshEventReporter.reportError( deviceId, 204 /*GET_MODEL_GROUPID*/, requestId, 
                                                errorResponse.getStatusCode());
                                    } else if (response != null) {
                                        // The reply is posted with message code 204, the same code
                                        // used for error reports, so handlers keyed on 204 get
                                        // both successes and failures for this request.
                                        Message messageForUI = MeshService.getInstance().getHandler().obtainMessage(204);
                                        Bundle dataInMessage = new Bundle();
                                        // Only the first entry of the response list is read. A
                                        // response with an empty list throws
                                        // IndexOutOfBoundsException inside the callback rather
                                        // than reporting an error.
                                        dataInMessage.putInt("DeviceIdSrc", response.getModelGroupid().get(0).getDeviceId());
                                        dataInMessage.putInt("MESHREQUESTID", requestId);
                                        // The mask keeps only the low 8 bits, so a raw byte of -1
                                        // becomes 255 instead of a negative model number.
                                        dataInMessage.putInt("Model", response.getModelGroupid().get(0).getModel() & 0xff);
                                        dataInMessage.putInt("GroupIndex", response.getModelGroupid().get(0).getGroupIndex() & 0xff);
                                        // The group ID is passed through unmasked, unlike Model
                                        // and GroupIndex, so it arrives exactly as the cloud model
                                        // returns it.
                                        dataInMessage.putInt("GroupID", response.getModelGroupid().get(0).getGroupId());
                                        messageForUI.setData(dataInMessage);
                                        messageForUI.sendToTarget();
                                    }
                                }
                            }
                    );
                } catch (ApiException e) {
                    // ApiException is wrapped in CloudApiException with only its message, so
                    // callers see one exception type for both bearers' cloud failures; the
                    // original stack trace is not attached.
                    throw new CloudApiException(e.getMessage());
                }
                break;
            // Covers any bearer other than Bluetooth or cloud, including none selected; validation
            // has already run, so bad arguments are reported before a missing bearer.
            default:
                throw new IllegalStateException("No bearer selected.");
        }

        return meshRequestId;
    }

    /**
     * This API allows an application to get the number of possible Group 
     * index values for a specified model number. The information is 
     * returned by callback.
     *
     * @param deviceId Device ID of the node to which to send the command.
     * @param model    The model number. Must be in the range 0 to 255.
     *
     * @return                        The unique ID of the request that was sent. This ID will be included in the callback. 
     *
     * @throws com.calterex.csrmesh2.CloudApiException if a cloud API exception occurs.
     * @throws java.lang.IllegalArgumentException if model is out of range.
     * @throws java.lang.IllegalStateException if no bearer is selected.
     */
    public static int getNumberOfModelGroupIds(final int deviceId, int model) {
        MeshEventReporter.validateDeviceId( deviceId);

        int meshRequestId = 0;

        if (model < 0 || model > MAX_MODEL_NUMBER) {
            throw new IllegalArgumentException("model field range is 0 to 255");
        }
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                meshRequestId = GroupModelBle.getNumberOfModelGroupIds(deviceId, model);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudState();

                GroupGetNumberOfModelGroupidsRequest request = new GroupGetNumberOfModelGroupidsRequest();
                request.setModel(model);

                try {
                    meshRequestId = cloudApi.getNumberOfModelGroupids(
                            String.valueOf(MeshService.getInstance().getTenantId()),
                            String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()),
                            String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(),
                            "csrmesh",
                            1,
                            1,
                            request,
                            new RequestSentCallback() {
                                @Override
                                public void onRequestSent(int sequence, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        MeshEventReporter.reportError( deviceId, 203 /*GET_NUMBER_OF_MODEL_GROUPIDS*/, 
                                                requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },
                            new GroupNumberOfModelGroupidsResponseCallback() {
                                @Override
                                public void onAckReceived(GroupNumberOfModelGroupidsResponse response, int sequence, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        MeshEventReporter.reportError( deviceId, 203 /*GET_NUMBER_OF_MODEL_GROUPIDS*/,
                                                requestId, errorResponse.getStatusCode());
                                    } else if (response != null) {
                                        // Replies use message code 203, which is also used for the
                                        // error reports from this request.
                                        Message messageForUI = MeshService.getInstance().getHandler().obtainMessage(203);
                                        Bundle dataInMessage = new Bundle();
                                        dataInMessage.putInt("DeviceIdSrc", response.getNumberOfModelGroupids().get(0).getDeviceId());
                                        dataInMessage.putInt("MESHREQUESTID", requestId);
                                        dataInMessage.putInt("Model", response.getNumberOfModelGroupids().get(0).getModel() & 0xff);
                                        // NumGroups is masked to 0..255, so a byte count of 0xFF
                                        // reads as 255, not -1.
                                        dataInMessage.putInt("NumGroups", response.getNumberOfModelGroupids().get(0).getNumGroups() & 0xff);
                                        messageForUI.setData(dataInMessage);
                                        messageForUI.sendToTarget();
                                    }
                                }
                            }
                    );
                } catch (Exception e) {
                    throw new CloudApiException(e.getMessage());
                }
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }

        return meshRequestId;
    }

    /**
     * This API allows an application to set the Group ID at a given
     * group index for a specified model. The information is returned by callback.
     *
     * @param deviceId Device ID of the node to which to send the command.
     * @param model    The model number. Must be in the range 0 to 255.
     * @param groupIndex   The index of the group ID to set. Must be in the range 0 to 255.
     * @param instance     The model instance. Must be in the range 0 to 255.
     * @param groupId        The group ID to store. Must be in the range 0 to 65535.
     *
     * @return                        The unique ID of the request that was sent. This ID will be included in the callback.
     *
     * @throws com.calterex.csrmesh2.CloudApiException if a cloud API exception occurs.
     * @throws java.lang.IllegalArgumentException if groupIndex, model, instance or groupId is out of range.
     * @throws java.lang.IllegalStateException if no bearer is selected.
     */
    public static int setModelGroupId(final int deviceId, int model, int groupIndex, int instance, int groupId) {
        MeshEventReporter.validateDeviceId( deviceId);

        int meshRequestId = 0;

        if (model < 0 || model > MAX_MODEL_NUMBER) {
            throw new IllegalArgumentException("model field range is 0 to 255");
        }
        if (groupIndex < 0 || groupIndex > MAX_GROUP_INDEX) {
            throw new IllegalArgumentException("groupIndex field range is 0 to 255");
        }
        if (instance < 0 || instance > MAX_INSTANCE) {
            throw new IllegalArgumentException("instance field range is 0 to 255");
        }
        // The group ID is 16 bits wide: 0 to 65535, matching MAX_GROUP_ID.
        if (groupId < 0 || groupId > MAX_GROUP_ID) {
            throw new IllegalArgumentException("groupId field range is 0 to 65535");
        }
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The instance is forwarded to Bluetooth and to the cloud request, but it does not
                // appear in the reply bundle.
                meshRequestId = GroupModelBle.setModelGroupId(deviceId, model, groupIndex, instance, groupId);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudState();

                GroupSetModelGroupidRequest request = new GroupSetModelGroupidRequest();
                request.setModel(model);
                request.setGroupIndex(groupIndex);
                request.setInstance(instance);
                request.setGroupId(groupId);

                try {
                    meshRequestId = cloudApi.setModelGroupid(
                            String.valueOf(MeshService.getInstance().getTenantId()),
                            String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()),
                            String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(),
                            "csrmesh",
                            1,
                            1,
                            request,
                            new RequestSentCallback() {
                                @Override
                                public void onRequestSent(int sequence, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        // Set failures are reported with code 204, the
                                        // get-group-ID code, so listeners cannot tell from the
                                        // code alone whether a failure came from a set or a get.
                                        MeshEventReporter.reportError( deviceId, 204 /*GET_MODEL_GROUPID*/,
                                                requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },
                            new GroupModelGroupidResponseCallback() {
                                @Override
                                public void onAckReceived(GroupModelGroupidResponse response, int sequence, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        MeshEventReporter.reportError( deviceId, 204 /*GET_MODEL_GROUPID*/,
                                                requestId, errorResponse.getStatusCode());
                                    } else if (response != null) {
                                        // Success is posted as 204 as well, so the UI receives the
                                        // stored group ID just as it would after getModelGroupId.
                                        Message messageForUI = MeshService.getInstance().getHandler().obtainMessage(204);
                                        Bundle dataInMessage = new Bundle();
                                        dataInMessage.putInt("DeviceIdSrc", response.getModelGroupid().get(0).getDeviceId());
                                        dataInMessage.putInt("MESHREQUESTID", requestId);
                                        dataInMessage.putInt("Model", response.getModelGroupid().get(0).getModel() & 0xff);
                                        dataInMessage.putInt("GroupIndex", response.getModelGroupid().get(0).getGroupIndex() & 0xff);
                                        dataInMessage.putInt("GroupID", response.getModelGroupid().get(0).getGroupId());
                                        messageForUI.setData(dataInMessage);
                                        messageForUI.sendToTarget();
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
        return meshRequestId;
    }
}
