/*
 * Routes Beacon Proxy commands for a mesh node over whichever bearer MeshService reports as
 * active. Over Bluetooth each call goes straight to BeaconProxyModel; over the cloud it runs
 * checkCloudReady and then issues a REST request through cloudApi. Cloud results arrive later
 * through two callbacks per request. The send callback reports only send errors through
 * MeshEventReporter. The ack callback packs a reply into a Bundle and posts it to the MeshService
 * handler under a per-command message code, or posts message 228 with the expected code and an
 * error code when no reply body came back. addProxy and clearQueue share addOrClearProxy, and
 * stopProxy goes through removeProxy.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.BeaconProxyAddRequest;
import com.calterex.internal.mesh.client.api.model.BeaconProxyCommandStatusDevicesResponse;
import com.calterex.internal.mesh.client.api.model.BeaconProxyCommandStatusDevicesResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconProxyDevices;
import com.calterex.internal.mesh.client.api.model.BeaconProxyDevicesResponse;
import com.calterex.internal.mesh.client.api.model.BeaconProxyDevicesResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconProxyProxyStatus;
import com.calterex.internal.mesh.client.api.model.BeaconProxyProxyStatusResponse;
import com.calterex.internal.mesh.client.api.model.BeaconProxyProxyStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.BeaconProxyRemoveRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.BeaconProxyModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to functionality provided by the Beacon Proxy model.
 */
public class BeaconProxyModelApi {

    /**
     * Beacon Proxy model number.
     */
    public static final int MODEL_NUMBER = 0x21;

    /**
     * The minimum number of device addresses in an add or remove request.
     */
    public static final int MIN_ADDRESS_LENGTH = 1;

    /**
     * The maximum number of device addresses in an add or remove request.
     */
    public static final int MAX_ADDRESS_LENGTH = 8;

    /**
     * Single REST client shared by every cloud call in this class; tenant, site, mesh and device
     * ids are passed to it as strings.
     */
    private static final com.calterex.internal.mesh.client.api.BeaconProxyModelApi cloudApi =
            new com.calterex.internal.mesh.client.api.BeaconProxyModelApi();


    /**
     * Retrieves the current state of the proxy queue of specified mesh node.
     *
     * @param deviceId the destination devicehandle for the command
     */
    public static void getProxyStatus(int deviceId) {
        // The device id is checked before any bearer work, so both transports get the same check.
        MeshEventReporter.validateDeviceId(deviceId);
        // The bearer choice picks the transport; this method returns nothing, so any result
        // reaches the caller only through the handler messages posted below.
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The Bluetooth path needs no readiness check and no request object.
                BeaconProxyModel.getProxyStatus(deviceId);
                break;
            case CLOUD:
                // Cloud readiness is checked before any ids are read from MeshService for the
                // request.
                MeshService.getInstance().checkCloudReady();
                try {
                    // Nothing from this call is returned to the caller; the later handler message
                    // carries MESHREQUESTID so the reply can be matched to its request.
                    cloudApi.getStatus(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,

                            new RequestSentCallback() {
                                public void onRequestSent(int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // Only a failed send is reported here, under the same code 246
                                    // as the status reply and with the error body's status code; a
                                    // successful send posts nothing.
                                    if (errorResponse != null) {
                                        MeshEventReporter.report(deviceId, 246, requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },

                            new BeaconProxyProxyStatusResponseCallback() {
                                public void onAckReceived(BeaconProxyProxyStatusResponse response, int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // A non-null response becomes a code-246 message; a null
                                    // response becomes the shared failure message 228.
                                    if (response != null) {
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(246);
                                        Bundle data = new Bundle();
                                        data.putInt("MESHREQUESTID", requestId);
                                        data.putInt("DeviceIdSrc", deviceId);
                                        List<BeaconProxyProxyStatus> list = response.getProxyStatus();
                                        // Only the first proxy-status entry is read, and any
                                        // further entries are ignored.
                                        if (null != list && list.size() > 0) {
                                            data.putInt("ProxyManagedNodes", list.get(0).getNumManagedNodes());
                                            // The group count is the only field stored as a byte,
                                            // so receivers must read this key with getByte rather
                                            // than getInt.
                                            data.putByte("ProxyManagedGroups", list.get(0).getNumManagedGroups().byteValue());
                                            data.putInt("ProxyRxMessages", list.get(0).getNumQueuedRxMsgs());
                                            data.putInt("ProxyTxMessages", list.get(0).getNumQueuedTxMsgs());
                                            data.putInt("ProxyQueueSize", list.get(0).getMaxQueueSize());

                                            message.setData(data);
                                        }

                                        // sendToTarget delivers the message to the MeshService
                                        // handler, not on the thread that ran this callback.
                                        message.sendToTarget();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("DeviceIdSrc", deviceId);
                                        bundle.putInt("MESHREQUESTID", requestId);
                                        bundle.putInt("_EXPECTEDMESSAGE", 246);
                                        // The error code prefers the error body's status; with no
                                        // error body, the call's raw statusCode is used, so a 404
                                        // with a null errorResponse gives 404.
                                        bundle.putInt("ERRORCODE", null != errorResponse ? errorResponse.getStatusCode() : statusCode);
                                        // _EXPECTEDMESSAGE carries the code of the reply that this
                                        // failure stands in for, 246 here.
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(228);
                                        message.setData(bundle);
                                        message.sendToTarget();
                                    }
                                }
                            }
                    );
                } catch (ApiException e) {
                    // CloudApiException can be thrown without a throws clause, so callers need no
                    // ApiException handling; only the message text is kept.
                    throw new CloudApiException(e.getMessage());
                }
                break;
            default:
                // Reached for any bearer value other than BLUETOOTH and CLOUD.
                throw new IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Retrieves the groups and devices managed by the proxy of specified mesh node.
     *
     * @param deviceId the destination devicehandle for the command
     * @return a nonNegative transactionId for the request
     */
    public static int getProxyDevices(int deviceId) {
        MeshEventReporter.validateDeviceId(deviceId);
        // retval is assigned on both branches that reach the return, because the default branch
        // throws.
        int retval;
        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The Bluetooth model's result is returned as the transaction id without further
                // checks.
                retval = BeaconProxyModel.getProxyDevices(deviceId);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudReady();
                try {
                    // The cloud client's return value is kept and returned to the caller as the
                    // transaction id; the device data arrives later in the ack callback.
                    retval = cloudApi.getDevices(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,

                            new RequestSentCallback() {
                                public void onRequestSent(int statusCode, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        // Send failures are reported under code 247, the same code
                                        // as the devices reply.
                                        MeshEventReporter.report(deviceId, 247, requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },

                            new BeaconProxyDevicesResponseCallback() {
                                public void onAckReceived(BeaconProxyDevicesResponse response, int statusCode, int requestId, ErrorResponse errorResponse) {
                                    if (response != null) {
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(247);
                                        Bundle data = new Bundle();
                                        data.putInt("MESHREQUESTID", requestId);
                                        data.putInt("DeviceIdSrc", deviceId);
                                        // Only the first devices entry is copied into the Bundle.
                                        List<BeaconProxyDevices> list = response.getDevices();
                                        if (null != list && list.size() > 0) {
                                            // Count fields are copied as reported and are not
                                            // compared with the list sizes.
                                            data.putInt("ProxyGroupsNumber", list.get(0).getNumberOfGroups());
                                            List<Integer> groups = list.get(0).getGroups();
                                            // The boxed list is unboxed into an int array because
                                            // Bundle stores int arrays, not List<Integer>.
                                            int[] temp = new int[groups.size()];
                                            int index = 0;
                                            for (int g : groups) {
                                                temp[index++] = g;
                                            }
                                            data.putIntArray("ProxyGroups", temp);

                                            data.putInt("ProxyDevicesNumber", list.get(0).getNumberOfDevices());
                                            List<Integer> devices = list.get(0).getDevices();
                                            // temp and index are reused for the device list; index
                                            // must be reset to 0, or the copy would run past the
                                            // end of the new array.
                                            temp = new int[devices.size()];
                                            index = 0;
                                            for (int d : devices) {
                                                temp[index++] = d;
                                            }
                                            data.putIntArray("ProxyDevices", temp);
                                        }

                                        // The Bundle is attached whether or not the list had
                                        // entries, so MESHREQUESTID and DeviceIdSrc reach the
                                        // receiver; the group and device keys are absent when the
                                        // list was empty.
                                        message.setData(data);
                                        message.sendToTarget();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("DeviceIdSrc", deviceId);
                                        bundle.putInt("MESHREQUESTID", requestId);
                                        bundle.putInt("_EXPECTEDMESSAGE", 247);
                                        // Same fallback as the other error paths: the error body's
                                        // status first, otherwise the call's statusCode.
                                        bundle.putInt("ERRORCODE", null != errorResponse ? errorResponse.getStatusCode() : statusCode);
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(228);
                                        message.setData(bundle);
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
     * Adds an array of mesh-device IDs as destinations for proxied messages.
     *
     * @param deviceId    the destination devicehandle for the command
     * @param forwardMode when TRUE sets the forward flag of the request
     * @param devices     the devices to add as proxy targets
     * @return a nonNegative transactionId for the request
     */
    public static int addProxy(int deviceId, boolean forwardMode, int[] devices) {
        // Add path: forwardMode is passed through and the clear-queue flag is false.
        return addOrClearProxy(deviceId, forwardMode, false, devices);
    }

    /**
     * Clears the proxy queue of the selected mesh device for each of the devices specified.
     *
     * @param deviceId the destination devicehandle for the command
     * @param devices  the devices whose queued messages are cleared
     * @return a nonNegative transactionId for the request
     */
    public static int clearQueue(int deviceId, int[] devices) {
        // Clear reuses the add request with forward off and the clear flag on, so over the cloud
        // only bit 7 is added to the count; for example, 2 devices give 0x82 = 130.
        return addOrClearProxy(deviceId, false, true, devices);
    }

    /**
     * Removes an array of mesh-device IDs as proxied destinations.
     *
     * @param deviceId the destination devicehandle for the command
     * @param all      when TRUE sets the remove-all flag of the request
     * @param devices  the devices to be removed from the proxy list
     * @return a nonNegative transactionId for the request
     */
    public static int removeProxy(int deviceId, boolean all, int[] devices) {
        MeshEventReporter.validateDeviceId(deviceId);
        // The count must be between 1 and 8 on both bearers; an empty array or one with nine
        // entries throws before any bearer is consulted.
        if (devices.length < MIN_ADDRESS_LENGTH
                || devices.length > MAX_ADDRESS_LENGTH) {
            throw new IllegalArgumentException(String.format("Device array is out of range 0x%4x and 0x%4x.",
                    MIN_ADDRESS_LENGTH, MAX_ADDRESS_LENGTH));
        }

        int retval = 0;

        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The Bluetooth model receives the unpacked device array and the all flag as
                // given.
                retval = BeaconProxyModel.removeProxy(deviceId, all, devices);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudReady();
                BeaconProxyRemoveRequest request = new BeaconProxyRemoveRequest();

                // The flags byte starts as the device count in its low bits, at most 8, so bit 6
                // stays free; bit 6 is the remove-all flag. For example, 3 devices with all set
                // give 0x43 = 67.
                byte newFlags = (byte) devices.length;
                if (all)
                    newFlags |= (1 << 6); // On

                // The largest possible value, 8 devices with bit 6 set, is 0x48 = 72, which is
                // still positive as a byte, so no unsigned mask is applied here.
                request.setNumDevices(new Integer(newFlags));

                // Each address becomes two list entries, high byte first, after masking to 16
                // bits. For example, 0x1234 adds 0x12 then 0x34, -1 adds 255, 255, and 0x10005
                // adds 0x00, 0x05.
                List<Integer> addressBytes = new ArrayList<Integer>();
                for (int i = 0; i < devices.length; i++) {
                    int address = 0xFFFF & devices[i];
                    addressBytes.add((address >>> 8) & 0xFF);
                    addressBytes.add(address & 0xFF);
                }
                request.setDeviceAddresses(addressBytes);
                try {
                    // The remove request goes out with the packed body; its replies use code 245,
                    // the same code as add and clear.
                    retval = cloudApi.remove(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()),
                            String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,
                            request,
                            new RequestSentCallback() {
                                public void onRequestSent(int statusCode, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        // Send failures for remove are reported under 245 too, so
                                        // a receiver cannot tell them apart from add failures by
                                        // code alone.
                                        MeshEventReporter.report(deviceId, 245, requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },
                            new BeaconProxyCommandStatusDevicesResponseCallback() {
                                public void onAckReceived(BeaconProxyCommandStatusDevicesResponse response, int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // A success reply carries no device data; only the request id
                                    // and the source device are posted.
                                    if (response != null) {
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(245);
                                        Bundle data = new Bundle();
                                        data.putInt("MESHREQUESTID", requestId);
                                        data.putInt("DeviceIdSrc", deviceId);
                                        message.setData(data);
                                        message.sendToTarget();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("MESHREQUESTID", requestId);
                                        bundle.putInt("DeviceIdSrc", deviceId);
                                        bundle.putInt("_EXPECTEDMESSAGE", 245);
                                        // Same error-code fallback as the other commands, with 245
                                        // as the expected reply.
                                        bundle.putInt("ERRORCODE", null != errorResponse ? errorResponse.getStatusCode() : statusCode);
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(228);
                                        message.setData(bundle);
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
     * Sends an add request for an array of mesh-device IDs, optionally flagged to clear their queues.
     *
     * @param deviceId    the destination devicehandle for the command
     * @param forwardMode when TRUE sets the forward flag of the request
     * @param all         when TRUE sets the clear-queue flag of the request
     * @param devices     the devices the request applies to
     * @return a nonNegative transactionId for the request
     */
    private static int addOrClearProxy(
            int deviceId,
            boolean forwardMode,
            boolean all,
            int[] devices) {
        MeshEventReporter.validateDeviceId(deviceId);
        // The same 1-to-8 bound as removeProxy is enforced here for both add and clear.
        if (devices.length < MIN_ADDRESS_LENGTH
                || devices.length > MAX_ADDRESS_LENGTH) {
            throw new IllegalArgumentException(String.format("Device Addresses array is out of range 0x%4x and 0x%4x.",
                    MIN_ADDRESS_LENGTH, MAX_ADDRESS_LENGTH));
        }

        int retval = 0;

        switch (MeshService.getInstance().getActiveBearer()) {
            case BLUETOOTH:
                // The Bluetooth model takes the two flags separately and does its own encoding.
                retval = BeaconProxyModel.addProxy(deviceId, forwardMode, all, devices);
                break;
            case CLOUD:
                MeshService.getInstance().checkCloudReady();
                BeaconProxyAddRequest request = new BeaconProxyAddRequest();

                // Low bits hold the count, bit 6 is forward and bit 7 is clear-queue; for example,
                // 5 devices with forward only give 0x45 = 69.
                byte newFlags = (byte) devices.length;
                if (forwardMode)
                    newFlags |= (1 << 6); // On

                // Setting bit 7 makes the byte negative in Java, which is why the value is masked
                // before boxing below.
                if (all)
                    newFlags |= (1 << 7); // On

                // The byte is masked to its unsigned value, so bit 7 does not sign-extend.
                // Example: 0xC2 becomes 194.
                request.setNumDevices(new Integer(newFlags & 0xFF));

                // Same two-bytes-per-address, high-byte-first packing as removeProxy; 8 addresses
                // give 16 entries.
                List<Integer> addressBytes = new ArrayList<Integer>();
                for (int i = 0; i < devices.length; i++) {
                    int address = 0xFFFF & devices[i];
                    addressBytes.add((address >>> 8) & 0xFF);
                    addressBytes.add(address & 0xFF);
                }
                request.setDeviceAddresses(addressBytes);
                try {

                    // Add and clear both use cloudApi.add; the clear case differs only by bit 7 of
                    // the count byte.
                    retval = cloudApi.add(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()),
                            String.valueOf(MeshService.getInstance().getMeshId()),
                            String.valueOf(deviceId),
                            MeshService.getInstance().getApplicationCode(), "csrmesh", 1, 1,
                            request,
                            new RequestSentCallback() {
                                public void onRequestSent(int statusCode, int requestId, ErrorResponse errorResponse) {
                                    if (errorResponse != null) {
                                        // Send failures for add and clear are reported under 245.
                                        MeshEventReporter.report(deviceId, 245, requestId, errorResponse.getStatusCode());
                                    }
                                }
                            },
                            new BeaconProxyCommandStatusDevicesResponseCallback() {
                                public void onAckReceived(BeaconProxyCommandStatusDevicesResponse response, int statusCode, int requestId, ErrorResponse errorResponse) {
                                    // As for remove, a success posts only the request id and the
                                    // source device.
                                    if (response != null) {
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(245);
                                        Bundle data = new Bundle();
                                        data.putInt("MESHREQUESTID", requestId);
                                        data.putInt("DeviceIdSrc", deviceId);
                                        message.setData(data);
                                        message.sendToTarget();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("DeviceIdSrc", deviceId);
                                        bundle.putInt("MESHREQUESTID", requestId);
                                        bundle.putInt("_EXPECTEDMESSAGE", 245);
                                        bundle.putInt("ERRORCODE", null != errorResponse ? errorResponse.getStatusCode() : statusCode);
                                        Message message = MeshService.getInstance().getHandler().obtainMessage(228);
                                        message.setData(bundle);
                                        message.sendToTarget();
                                    }
                                }
                            }
                    );
                } catch (ApiException e) {
                    // Only the message text of the REST failure reaches the caller.
                    throw new CloudApiException(e.getMessage());
                }
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return retval;
    }

    /**
     * Sends a remove request for the single device address 0.
     *
     * @param deviceId the destination devicehandle for the command
     * @return a nonNegative transactionId for the request
     */
    public static int stopProxy(int deviceId) {
        // Stop is a remove of the single address 0 with remove-all off; over the cloud this packs
        // to count byte 1 and address bytes 0, 0.
        return removeProxy(deviceId, false, new int[]{0});
    }
}
