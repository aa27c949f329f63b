package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.csrmesh2.SensorValue.SensorType;
import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ActuatorGetTypesRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorGetValueAckRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorSetValueRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorTypes;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAck;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.ActuatorModel;
import com.calterex.internal.mesh_le.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the Actuator model of a device, sent over the active bearer
 * (cloud or Bluetooth).
 * Lists of actuator types or values can be obtained for a given
 * device via the <b>get</b> commands.
 * Over the cloud, the response is passed on to the mesh service handler.
 */
public class ActuatorModelApi {
    /**
     * The MESH model number class this API is associated to.
     */
    public static final int MODEL_NUMBER = ActuatorModel.MODEL_NUMBER;

    /**
     * One shared cloud client serves every actuator request in this class, since it is static and
     * final and created once when the class loads.
     */
    private static final com.calterex.internal.mesh.client.api.ActuatorModelApi actuatorCloudApi =
            new com.calterex.internal.mesh.client.api.ActuatorModelApi();

    /**
     * Queries the actuator types a device supports, starting from its
     * 'firstType' actuator type.
     * <p>
     * Over the cloud, the response is passed on to the mesh service handler
     * with the source device id, the request id and the list of types.
     * @param deviceId - The id of the device which will send types
     * @param firstType - The first type for which values are to be sent
     * @return <i>meshRequestId</i> The identifier for this request, returned
     *         directly and with the response.
     * @throws IllegalArgumentException if firstType is null
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */

    public static int getTypes(final int deviceId, SensorType firstType) {
        // Each branch of the bearer switch assigns this before the return, or throws instead.
        int meshRequestId;
        // The device id is checked before anything else, so a bad id fails the same way whichever
        // bearer is active.
        MeshEventReporter.validateDeviceId(deviceId);
        if(firstType == null) {
            throw new IllegalArgumentException("firstType cannot be null.");
        }
        if(firstType.ordinal() > SensorType.values().length - 1) {
            throw new IllegalArgumentException("firstType cannot be bigger than " + (SensorType.values().length - 1));
        }
        // The active bearer is read once per call, so the request goes out over only one path,
        // either cloud or Bluetooth.
        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                // Login is checked only on the cloud path. Bluetooth requests never need a cloud
                // session.
                MeshService.getInstance().checkLoggedIn();
                ActuatorGetTypesRequest req = new ActuatorGetTypesRequest();
                // The cloud enum is indexed by the SensorType ordinal, so both enums must list
                // their constants in the same order. For example, the SensorType with ordinal 3
                // maps to TypeEnum.values()[3].
                req.setFirstType(ActuatorGetTypesRequest.TypeEnum.values()[firstType.ordinal()]);

                try {
                    // The cloud call returns the request id straight away. The callbacks below run
                    // later and receive the same id, which lets callers match the response to this
                    // call.
                    meshRequestId =
                            actuatorCloudApi.getTypes(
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
                                        // This fires once the request is sent. Only a send error
                                        // is reported here; a successful send produces nothing
                                        // until the acknowledgement arrives.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        220,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new ActuatorTypesResponseCallback() {
                                        // The acknowledgement is handled in one of three ways: an
                                        // error is reported as a failure, a message is forwarded,
                                        // and a null message with no error is dropped without
                                        // notice.
                                        @Override
                                        public void onAckReceived(ActuatorTypesResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            // Failures and forwarded messages share the same code,
                                            // so a handler sees both outcomes of this request
                                            // under one what value.
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        220,
                                                        meshRequestId, err.getStatusCode());
                                            } else if(message != null){
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(220);
                                                Bundle bundle = new Bundle();
                                                // Only the first entry of the response is read. Any
                                                // further entries in the list are ignored.
                                                bundle.putInt("DeviceIdSrc", message.getTypes().get(0).getDeviceId());
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
                                                ArrayList<Integer> types = new ArrayList<>();
                                                // Types are passed on as ordinals rather than enum
                                                // values, because a Bundle cannot carry the cloud
                                                // enum type directly.
                                                for (ActuatorTypes.TypeEnum type : message.getTypes().get(0).getTypes())
                                                {
                                                    types.add(type.ordinal());
                                                }
                                                bundle.putIntegerArrayList("Types", types);
                                                m.setData(bundle);
                                                m.sendToTarget();
                                            }
                                        }
                                    }
                            );
                } catch (ApiException e) {
                    // The checked ApiException is rethrown as a CloudApiException with only its
                    // message kept, so callers do not need a checked catch.
                    throw new CloudApiException(e.getMessage());
                }
                break;
            case BLUETOOTH:
                // The Bluetooth path is given the SensorType unchanged, with no conversion to a
                // cloud enum.
                meshRequestId = ActuatorModel.getTypes(deviceId, firstType);
                break;
            default:
                // This is reached when no bearer is active, so the request is refused rather than
                // dropped without notice.
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }

    /**
     * Requests the value of a device's actuator <i>type</i>.
     * <p>
     * Over the cloud, the response is passed on to the mesh service handler
     * with the source device id, the request id, the type and the value bytes.
     * @param deviceId - The id of the device which will send the actuator
     *                    value
     * @param sensorType - The type of sensor value to get.
     * @return <i>meshRequestId</i> The identifier for this request, returned
     *                              directly and with the response.
     * @throws IllegalArgumentException if sensorType is null or its ordinal
     *                                  is 0
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */

    public static int getValue(final int deviceId, SensorType sensorType) {
        // Each branch of the switch either assigns this before the return or throws.
        int meshRequestId;
        MeshEventReporter.validateDeviceId(deviceId);

        if(sensorType == null) {
            throw new IllegalArgumentException("type can't be null");
        }
        // Ordinal 0 is refused, so the first SensorType constant can never be requested here.
        if(sensorType.ordinal() <= 0){
            throw new IllegalArgumentException("type can't be 0 or less");
        }

        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                MeshService.getInstance().checkLoggedIn();
                ActuatorGetValueAckRequest req = new ActuatorGetValueAckRequest();
                // This relies on TypeEnum listing its constants in the same order as SensorType,
                // because the cloud type is picked by ordinal.
                req.setType(ActuatorGetValueAckRequest.TypeEnum.values()[sensorType.ordinal()]);
                try {
                    // The request id is returned now, and the callbacks below receive it again
                    // with the response.
                    meshRequestId =
                            actuatorCloudApi.getValueAck(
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
                                        // Only a send error produces an event here; a successful
                                        // send waits for the acknowledgement.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        221,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new ActuatorValueAckResponseCallback() {
                                        // An error becomes a failure report and a message is
                                        // forwarded. A null message with no error produces no
                                        // event.
                                        @Override
                                        public void onAckReceived(ActuatorValueAckResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        221,
                                                        meshRequestId, err.getStatusCode());
                                            } else if (message != null){
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(221);
                                                Bundle bundle = new Bundle();
                                                // Only the first acknowledgement entry is used for
                                                // the device id, the type and the value.
                                                bundle.putInt("DeviceIdSrc", message.getValueAck().get(0).getDeviceId());
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
                                                // The type is sent as an ordinal so that it fits in
                                                // the Bundle as an int.
                                                bundle.putInt("Type", message.getValueAck().get(0).getType().ordinal());
                                                byte[] bytes = new byte[message.getValueAck().size()];
                                                if((message.getValueAck() != null) && (message.getValueAck().size() > 0)
                                                        && ((message.getValueAck().get(0).getValue() != null))) {
                                                    // The value array is resized to the first entry's
                                                    // value list, so any value that came before it is
                                                    // replaced.
                                                    bytes = new byte[message.getValueAck().get(0).getValue().size()];
                                                    for (int i = 0; i < message.getValueAck().get(0).getValue().size(); i++) {
                                                        // Each Integer is narrowed to a byte, which keeps
                                                        // only its low 8 bits. For example, 255 becomes the
                                                        // byte -1, and 256 becomes 0.
                                                        bytes[i] = (byte) message.getValueAck().get(0).getValue().get(i).intValue();
                                                    }
                                                }
                                                // If the guard above fails, the array from before
                                                // the guard is sent unchanged.
                                                bundle.putByteArray("Value", bytes);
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
                meshRequestId = ActuatorModel.getValue(deviceId, sensorType);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }

    /**
     * Instructs a mesh device to change the <i>value</i> of its actuator
     * <i>type</i> to the given value.
     * <p>
     * Over the cloud, the acknowledged value is passed on to the mesh service
     * handler as a <code>SensorValue</code>, together with the source device
     * id, the request id and the type.
     * @param deviceId - The id of the device which will acknowledge the
     *                   set actuator value message
     * @param sensor - The sensor information to be set.
     * @param reportProgress - TRUE if progress on the multicast must be
     *                         reported.
     * @return <i>meshRequestId</i> The identifier for this request, returned
     *              directly and with the response.
     * @throws IllegalArgumentException if sensor is null or of unknown type
     * @throws CloudApiException
     * @throws IllegalStateException if no bearer is selected
     */

    public static int setValue(final int deviceId, SensorValue sensor, boolean reportProgress) {
        int meshRequestId;
        MeshEventReporter.validateDeviceId(deviceId);
        if(sensor == null) {
            throw new IllegalArgumentException("Sensor cannot be null.");
        }
        // UNKNOWN is refused before any bearer work is done, so neither path is sent an undefined
        // type.
        if(sensor.getType() == SensorType.UNKNOWN) {
            throw new IllegalArgumentException("Invalid sensor type.");
        }

        switch (MeshService.getInstance().getActiveBearer()) {
            case CLOUD:
                MeshService.getInstance().checkLoggedIn();
                ActuatorSetValueRequest req = new ActuatorSetValueRequest();
                // Values are signed Java bytes. Masking each one with 0xFF sends it to the cloud
                // as 0 to 255. For example, the byte -1 is sent as 255.
                byte[] bytes = sensor.getEncodedValue();
                List<Integer> list = new ArrayList<>();
                for(int i = 0; i < bytes.length; i++) {
                    list.add(bytes[i] & 0xFF);
                }

                // The cloud type is picked by ordinal, so TypeEnum must stay in the same order as
                // SensorType.
                req.setType(ActuatorSetValueRequest.TypeEnum.values()[sensor.getType().ordinal()]);
                req.setValue(list);

                try {
                    // The request id comes back straight away. The acknowledgement later reports
                    // the same id.
                    meshRequestId =
                            actuatorCloudApi.setValue(
                                    String.valueOf(MeshService.getInstance().getTenantId()),
                                    String.valueOf(MeshService.getInstance().getSiteId()),
                                    String.valueOf(MeshService.getInstance().getMeshId()),
                                    String.valueOf(deviceId),
                                    MeshService.getInstance().getApplicationCode(),
                                    "csrmesh",
                                    1,
                                    1,
                                    reportProgress,
                                    req,
                                    new RequestSentCallback() {
                                        // Only a send error is reported here, under the same code
                                        // that the acknowledgement uses.
                                        @Override
                                        public void onRequestSent(int statusCode, int meshRequestId, ErrorResponse err) {
                                            if(err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        221,
                                                        meshRequestId, err.getStatusCode());
                                            }
                                        }
                                    },
                                    new ActuatorValueAckResponseCallback() {
                                        @Override
                                        public void onAckReceived(ActuatorValueAckResponse message, int statusCode,
                                                                  int meshRequestId, ErrorResponse err) {
                                            // An error becomes a failure report. A message is
                                            // forwarded only if its first entry has a value, so an
                                            // acknowledgement with no value produces no event.
                                            if (err != null) {
                                                MeshEventReporter.reportFailure(deviceId,
                                                        221,
                                                        meshRequestId, err.getStatusCode());
                                            } else if (message != null) {
                                                // Pass message on
                                                Message m = MeshService.getInstance().getHandler().obtainMessage(221);
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("DeviceIdSrc", message.getValueAck().get(0).getDeviceId());
                                                bundle.putInt("MESHREQUESTID", meshRequestId);
                                                bundle.putInt("Type", message.getValueAck().get(0).getType().ordinal());
                                                if (message.getValueAck().get(0).getValue() != null) {
                                                    // The type is rebuilt by ordinal, which needs
                                                    // SensorType to match the cloud enum order. This
                                                    // local variable shadows the method's sensor
                                                    // parameter.
                                                    SensorValue sensor = new SensorValue(SensorType.values()[message.getValueAck().get(0).getType().ordinal()]);
                                                    // The raw acknowledged value is stored as the
                                                    // encoded value, so the receiver decodes it using
                                                    // the type's own rules.
                                                    sensor.setEncodedValue(ByteUtils.toByteArray(message.getValueAck().get(0).getValue()));
                                                    bundle.putParcelable("Value", sensor);
                                                    m.setData(bundle);
                                                    m.sendToTarget();
                                                }
                                            }
                                        }
                                    }
                            );
                } catch (ApiException e) {
                    throw new CloudApiException(e.getMessage());
                }
                break;
            case BLUETOOTH:
                // Bluetooth takes the encoded type and value bytes, not the SensorValue object
                // itself.
                meshRequestId = ActuatorModel.setValue(deviceId, sensor.getEncodedType(), sensor.getEncodedValue(), reportProgress);
                break;
            default:
                throw new IllegalStateException("No bearer selected.");
        }
        return meshRequestId;
    }

}
