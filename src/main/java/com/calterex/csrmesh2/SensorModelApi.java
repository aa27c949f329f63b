/*
 * Exposes the Sensor model's five requests (reading and setting a sensor's repeat-interval state,
 * listing types, and reading and writing values) as static calls that choose a route from
 * MeshService's active bearer. On BLUETOOTH each call is handed straight to SensorBluetoothModel
 * and its request ID is returned. On CLOUD it fills a typed request and sends it with the tenant,
 * site, mesh and device IDs through one shared cloud client, together with two anonymous
 * callbacks. One callback only reports send failures; the other turns an acknowledgement into a
 * Message with a Bundle for the app handler, or reports its error.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.csrmesh2.SensorValue.SensorType;
import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.SensorGetStateRequest;
import com.calterex.internal.mesh.client.api.model.SensorGetTypesRequest;
import com.calterex.internal.mesh.client.api.model.SensorReadValueRequest;
import com.calterex.internal.mesh.client.api.model.SensorSetStateRequest;
import com.calterex.internal.mesh.client.api.model.SensorState;
import com.calterex.internal.mesh.client.api.model.SensorStateResponse;
import com.calterex.internal.mesh.client.api.model.SensorStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.SensorTypes;
import com.calterex.internal.mesh.client.api.model.SensorTypesResponse;
import com.calterex.internal.mesh.client.api.model.SensorTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.SensorValueResponse;
import com.calterex.internal.mesh.client.api.model.SensorValueResponseCallback;
import com.calterex.internal.mesh.client.api.model.SensorWriteValueRequest;
import com.calterex.internal.mesh_le.SensorBluetoothModel;
import com.calterex.internal.mesh_le.ByteUtils;

import java.util.ArrayList;

/**
 * The SensorModelApi class implements the model API for the Sensor
 * Model feature.
 *
 */
public class SensorModelApi
{

    /** Model number of the Sensor model. */
    static public final int MODEL_NUMBER = SensorBluetoothModel.MODEL_NUMBER;

    /**
     * Single cloud client shared by all five methods and created once when the class loads. Its
     * type is the fully qualified internal SensorModelApi, not this class, which has the same
     * simple name.
     */
    private static final com.calterex.internal.mesh.client.api.SensorModelApi sensorCloudApi =
        new com.calterex.internal.mesh.client.api.SensorModelApi();

    /**
     * Retrieves the state of the specified Sensor.
     *@param deviceId The device.
     *@param sensorTypeSource The sensor type to get state for.
     *@return The message ID.
     *
     * @throws IllegalArgumentException Thrown if {@code sensorTypeSource} is {@code null}.
     */
    public static int getState( int deviceId, final SensorType sensorTypeSource )
    {
        // The device ID check comes before every other step, so it runs whichever bearer is active
        // and before anything is built or sent.
        MeshEventReporter.validateDeviceId(deviceId);

        // The type must be non-null because the CLOUD path calls ordinal() on it below; the check
        // runs even when Bluetooth is the bearer.
        if ( sensorTypeSource == null )
            throw new IllegalArgumentException( "sensorType can't be null" );

        // Each case that does not throw assigns this local, and the default case throws, so it is
        // always set when the method returns.
        int meshRequestID;
        // The bearer is read once, when the call is made; only BLUETOOTH and CLOUD lead to a
        // request, and anything else reaches the default case.
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // On this path the request ID comes straight from SensorBluetoothModel; no
                // callbacks, error reporting or app message are set up in this class.
                meshRequestID = SensorBluetoothModel.getState( deviceId, sensorTypeSource );
                break;

            case CLOUD:
                // Runs before the request object is created or anything is sent on the cloud path.
                MeshService.getInstance().verifyCloudConfig();

                SensorGetStateRequest sensorGetStateRequest = new SensorGetStateRequest();

                // The cloud enum is indexed by the SensorType ordinal, so both enums must keep
                // their constants in the same order. For example, a SensorType with ordinal 3
                // becomes TypeEnum.values()[3], and an ordinal at or beyond the cloud enum's
                // length throws ArrayIndexOutOfBoundsException.
                sensorGetStateRequest.setType( SensorGetStateRequest.TypeEnum.values()[sensorTypeSource.ordinal()] );

                try
                {
                    // The tenant, site, mesh and device IDs are converted with String.valueOf, so
                    // device 4097 is sent as "4097"; the "csrmesh" literal and the two 1 arguments
                    // are the same on every cloud call in this class. The returned ID is what the
                    // method returns, and replies arrive later through the two callbacks.
                    meshRequestID = sensorCloudApi.getState( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                             String.valueOf( MeshService.getInstance().getSiteId() ),
                                                             String.valueOf( MeshService.getInstance().getMeshId() ),
                                                             String.valueOf( deviceId ),
                                                             MeshService.getInstance().getApplicationCode(),
                                                             "csrmesh",
                                                             1,
                                                             1,
                                                             sensorGetStateRequest,
                                                             new RequestSentCallback()
                                                             {
                                                                 // Acts only when the send failed, reporting under
                                                                 // code 219 with the unboxed HTTP-style status code
                                                                 // from ErrorResponse. Its meshRequestID parameter is
                                                                 // the one used, because the outer local is assigned
                                                                 // in the enclosing switch and so cannot be captured.
                                                                 @Override
                                                                 public void onRequestSent( int requestId, int meshRequestID,
                                                                                            ErrorResponse errorResponse )
                                                                 {
                                                                     if ( errorResponse != null )
                                                                         MeshEventReporter.reportError(deviceId, 219, meshRequestID,
                                                                                              errorResponse.getStatusCode().intValue() );
                                                                 }
                                                             },
                                                             new SensorStateResponseCallback()
                                                             {
                                                                 // An acknowledgement error is reported under the
                                                                 // same code 219 as a send error and takes priority;
                                                                 // only a non-null response with no error becomes an
                                                                 // app message. When both are null the callback does
                                                                 // nothing.
                                                                 @Override
                                                                 public void onAckReceived( final SensorStateResponse sensorStateResponse,
                                                                                            final int requestId, final int meshRequestID,
                                                                                            ErrorResponse errorResponse )
                                                                 {
                                                                     if ( errorResponse != null )
                                                                         MeshEventReporter.reportError(deviceId, 219, meshRequestID,
                                                                                              errorResponse.getStatusCode().intValue() );
                                                                     else if ( sensorStateResponse != null )
                                                                     {
                                                                         // pass the response up
                                                                         final Message message =
                                                                             MeshService.getInstance().getAppHandler()
                                                                                         .obtainMessage( 219 );
                                                                         // Only the first entry of the state list is read,
                                                                         // and any further entries are ignored. One
                                                                         // acknowledgement therefore produces one message,
                                                                         // keyed DeviceIdSrc, MESHREQUESTID, Type and
                                                                         // RepeatInterval.
                                                                         final Bundle bundle = new Bundle();
                                                                         bundle.putInt( "DeviceIdSrc",
                                                                                        sensorStateResponse.getState().get( 0 ).getDeviceId() );
                                                                         // The ID passed to the callback is stored, so the
                                                                         // application can match this reply to the value
                                                                         // returned by getState.
                                                                         bundle.putInt( "MESHREQUESTID", meshRequestID );
                                                                         // Type holds the ordinal of the cloud response enum
                                                                         // rather than a SensorType, so a reader gets an int
                                                                         // index into that enum's order.
                                                                         bundle.putInt( "Type",
                                                                                        sensorStateResponse.getState().get( 0 ).getType().ordinal() );
                                                                         bundle.putInt( "RepeatInterval",
                                                                                        sensorStateResponse.getState().get( 0 ).getRepeatInterval() );
                                                                         message.setData( bundle );
                                                                         // sendToTarget posts to the handler from
                                                                         // getAppHandler, so the result is processed on that
                                                                         // handler's looper thread, not inside this callback.
                                                                         message.sendToTarget();
                                                                     }
                                                                 }
                                                             } );
                }
                catch ( ApiException exception )
                {
                    // An ApiException from the send is rethrown as CloudApiException that carries
                    // only its message. Callers therefore see one exception type for cloud
                    // failures, and no request ID is returned.
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                // Reached when the active bearer is neither BLUETOOTH nor CLOUD; nothing is sent
                // and no request ID exists.
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }

    /**
     * Gets the valid types values for Sensor.
     *@param deviceId The device.
     *@param firstSensorTypeSource The first sensor type after which the valid types are required.
     *@return The message ID.
     *@throws IllegalArgumentException Thrown if {@code firstSensorTypeSource} is {@code null}.
     */
    public static int getTypes( int deviceId, final SensorType firstSensorTypeSource )
    {
        // The checks run in the same order as in getState: device ID first, then the null type,
        // then the bearer.
        MeshEventReporter.validateDeviceId(deviceId);

        // The starting type must be non-null because the CLOUD path below maps it through its
        // ordinal.
        if ( firstSensorTypeSource == null )
            throw new IllegalArgumentException( "firstType cannot be null." );

        int meshRequestID;
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // The Bluetooth model receives the SensorType as given and supplies the request
                // ID.
                meshRequestID = SensorBluetoothModel.getTypes( deviceId, firstSensorTypeSource );
                break;

            case CLOUD:
                MeshService.getInstance().verifyCloudConfig();

                SensorGetTypesRequest sensorGetTypesRequest = new SensorGetTypesRequest();

                // TypeEnum must keep the same constant order as SensorType, because the
                // mapping is by ordinal.
                sensorGetTypesRequest.setFirstType( SensorGetTypesRequest.TypeEnum.values()[firstSensorTypeSource.ordinal()] );

                try
                {
                    // The fixed arguments match the other cloud calls. Both errors and the app
                    // message for this request use code 218.
                    meshRequestID = sensorCloudApi.getTypes( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                             String.valueOf( MeshService.getInstance().getSiteId() ),
                                                             String.valueOf( MeshService.getInstance().getMeshId() ),
                                                             String.valueOf( deviceId ),
                                                             MeshService.getInstance().getApplicationCode(),
                                                             "csrmesh",
                                                             1,
                                                             1,
                                                             sensorGetTypesRequest,
                                                             new RequestSentCallback()
                                                             {
                                                                 @Override
                                                                 public void onRequestSent( int requestId, int meshRequestID,
                                                                                            ErrorResponse errorResponse )
                                                                 {
                                                                     // A send failure is reported with the status code
                                                                     // from the ErrorResponse and the mesh request ID
                                                                     // passed to this callback.
                                                                     if ( errorResponse != null )
                                                                         MeshEventReporter.reportError(deviceId, 218, meshRequestID,
                                                                                              errorResponse.getStatusCode().intValue() );
                                                                 }
                                                             },
                                                             new SensorTypesResponseCallback()
                                                             {
                                                                 @Override
                                                                 public void onAckReceived( final SensorTypesResponse sensorTypesResponse,
                                                                                            final int requestId, final int meshRequestID,
                                                                                            ErrorResponse errorResponse )
                                                                 {
                                                                     // An acknowledgement error is handled like a send
                                                                     // error; only a non-null, error-free response builds
                                                                     // the Types message.
                                                                     if ( errorResponse != null )
                                                                         MeshEventReporter.reportError(deviceId, 218, meshRequestID,
                                                                                              errorResponse.getStatusCode().intValue() );
                                                                     else if ( sensorTypesResponse != null )
                                                                     {
                                                                         final Message message =
                                                                             MeshService.getInstance().getAppHandler()
                                                                                         .obtainMessage( 218 );
                                                                         final Bundle bundle = new Bundle();
                                                                         // DeviceIdSrc and the list of types are both read
                                                                         // from the first entry of the response list only.
                                                                         bundle.putInt( "DeviceIdSrc",
                                                                                        sensorTypesResponse.getTypes().get( 0 )
                                                                                                           .getDeviceId() );
                                                                         bundle.putInt( "MESHREQUESTID", meshRequestID );

                                                                         // Adds the sensor types to an integer array list.
                                                                         ArrayList<Integer> sensorTypes = new ArrayList<>();
                                                                         // Each reported type is stored as its cloud enum
                                                                         // ordinal, in response order. For example, a reply
                                                                         // listing the constants with ordinals 1 and 4 gives
                                                                         // Types = [1, 4], and an empty types list still
                                                                         // sends a message with an empty list.
                                                                         for ( SensorTypes.TypeEnum i : sensorTypesResponse.getTypes().get( 0 ).getTypes() )
                                                                             sensorTypes.add( i.ordinal() );

                                                                         // Stored as an ArrayList<Integer> under Types, so a
                                                                         // reader retrieves it with getIntegerArrayList.
                                                                         bundle.putIntegerArrayList( "Types", sensorTypes );
                                                                         message.setData( bundle );
                                                                         message.sendToTarget();
                                                                     }
                                                                 }
                                                             } );
                }
                catch ( ApiException exception )
                {
                    // As in getState, only the ApiException message is carried over into
                    // CloudApiException.
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                // An unknown or unset bearer ends the call without sending.
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }

    /**
     * Gets the value of the specified Sensor type.
     *@param deviceId The device.
     * @param sensorTypeSource1 The first sensor type. This cannot be null.
     * @param sensorTypeSource2 The second sensor type. This is optional and can be set to null.
     * @return The message ID.
     * @throws IllegalArgumentException Thrown if {@code sensorTypeSource1} is {@code null}, or if either type is {@link SensorType#UNKNOWN}.
     */
    public static int getValue( int deviceId, final SensorType sensorTypeSource1, SensorType sensorTypeSource2 )
    {
        // The device ID is checked first, before either sensor type is examined.
        MeshEventReporter.validateDeviceId(deviceId);

        // Only the first type is required; the second may be null for a single-value read.
        if ( sensorTypeSource1 == null )
            throw new IllegalArgumentException( "type1 cannot be null." );

        // UNKNOWN is refused for either type before any bearer work, so it is never sent on either
        // path.
        if ( sensorTypeSource1 == SensorType.UNKNOWN ||
            sensorTypeSource2 != null && sensorTypeSource2 == SensorType.UNKNOWN )
            throw new IllegalArgumentException( "Invalid sensor type." );

        int meshRequestID;
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // Both types are passed to the Bluetooth model as given, including a null second
                // type.
                meshRequestID = SensorBluetoothModel.getValue( deviceId, sensorTypeSource1, sensorTypeSource2 );
                break;

            case CLOUD:
                MeshService.getInstance().verifyCloudConfig();

                try
                {
                    // Unlike getState, the request is built inside the try, before readValue is
                    // called.
                    SensorReadValueRequest sensorReadValueRequest = new SensorReadValueRequest();
                    sensorReadValueRequest.setType( SensorReadValueRequest.TypeEnum.values()[sensorTypeSource1.ordinal()] );
                    // A null second type leaves type2 unset in the request, and TypeEnum is also
                    // mapped by ordinal.
                    sensorReadValueRequest.setType2( ( sensorTypeSource2 == null ) ?
                                                      null :
                                                      SensorReadValueRequest.TypeEnum.values()[sensorTypeSource2.ordinal()] );

                    // Replies for reads use code 217, the same code setValue uses, so a read reply
                    // and a write reply reach the app handler with the same message code.
                    meshRequestID = sensorCloudApi.readValue( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                                      String.valueOf( MeshService.getInstance().getSiteId() ),
                                                                      String.valueOf( MeshService.getInstance().getMeshId() ),
                                                                      String.valueOf( deviceId ),
                                                                      MeshService.getInstance().getApplicationCode(),
                                                                      "csrmesh",
                                                                      1,
                                                                      1,
                                                                      sensorReadValueRequest,
                                                                      new RequestSentCallback()
                                                                      {
                                                                          @Override
                                                                          public void onRequestSent( int requestId, int meshRequestID,
                                                                                                     ErrorResponse errorResponse )
                                                                          {
                                                                              // Send failures are reported with the status code
                                                                              // from ErrorResponse, like the other methods.
                                                                              if ( errorResponse != null )
                                                                                  MeshEventReporter.reportError(deviceId, 217, meshRequestID,
                                                                                                       errorResponse.getStatusCode().intValue() );
                                                                          }
                                                                      },
                                                                      new SensorValueResponseCallback()
                                                                      {
                                                                          @Override
                                                                          public void onAckReceived( final com.calterex.internal.mesh.client.api.model.SensorValueResponse sensorValueResponse,
                                                                                                     final int requestId,
                                                                                                     final int meshRequestID,
                                                                                                     ErrorResponse errorResponse )
                                                                          {
                                                                              // An acknowledgement error takes priority; a null
                                                                              // response with no error produces neither a report
                                                                              // nor a message.
                                                                              if ( errorResponse != null )
                                                                                  MeshEventReporter.reportError(deviceId, 217, meshRequestID,
                                                                                                       errorResponse.getStatusCode().intValue() );
                                                                              else if ( sensorValueResponse != null )
                                                                              {
                                                                                  // Both values start as null and stay null when the
                                                                                  // matching field is missing in the reply, so Value
                                                                                  // or Value2 may be stored as null.
                                                                                  SensorValue value1 = null, value2 = null;

                                                                                  final Message message =
                                                                                      MeshService.getInstance().getAppHandler()
                                                                                              .obtainMessage( 217 );
                                                                                  final Bundle bundle = new Bundle();
                                                                                  // DeviceIdSrc comes from the first entry of the
                                                                                  // value list, the same entry that supplies both
                                                                                  // values.
                                                                                  bundle.putInt( "DeviceIdSrc",
                                                                                                 sensorValueResponse.getValue()
                                                                                                                    .get( 0 )
                                                                                                                    .getDeviceId() );
                                                                                  bundle.putInt( "MESHREQUESTID",
                                                                                                 meshRequestID );

                                                                                  // value1 is built only when the first entry carries
                                                                                  // a first value. Its type is mapped back by ordinal,
                                                                                  // so a cloud type with ordinal 2 gives
                                                                                  // SensorType.values()[2].
                                                                                  if ( sensorValueResponse.getValue().get( 0 )
                                                                                                          .getValue() !=
                                                                                      null )
                                                                                  {
                                                                                      value1 =
                                                                                          new SensorValue( SensorType.values()[sensorValueResponse.getValue()
                                                                                                                                                  .get( 0 )
                                                                                                                                                  .getType()
                                                                                                                                                  .ordinal()] );
                                                                                      // The reply's integer list is converted to bytes
                                                                                      // with ByteUtils.toByteArray and stored as the
                                                                                      // encoded value; no decoding happens in this
                                                                                      // callback.
                                                                                      value1.setEncodedValue( ByteUtils.toByteArray( sensorValueResponse.getValue()
                                                                                                                                                        .get( 0 )
                                                                                                                                                        .getValue() ) );
                                                                                  }

                                                                                  // value2 is handled on its own, using getType2 and
                                                                                  // getValue2, so a reply can fill either value, both
                                                                                  // of them or neither.
                                                                                  if ( sensorValueResponse.getValue().get( 0 )
                                                                                                          .getValue2() !=
                                                                                      null )
                                                                                  {
                                                                                      value2 =
                                                                                          new SensorValue( SensorType.values()[sensorValueResponse.getValue()
                                                                                                                                                  .get( 0 )
                                                                                                                                                  .getType2()
                                                                                                                                                  .ordinal()] );
                                                                                      value2.setEncodedValue( ByteUtils.toByteArray( sensorValueResponse.getValue()
                                                                                                                                                        .get( 0 )
                                                                                                                                                        .getValue2() ) );
                                                                                  }
                                                                                  // putParcelable requires SensorValue to be
                                                                                  // Parcelable. A null value is stored as a null entry
                                                                                  // under its key.
                                                                                  bundle.putParcelable( "Value", value1 );
                                                                                  bundle.putParcelable( "Value2",
                                                                                                        value2 );
                                                                                  message.setData( bundle );
                                                                                  message.sendToTarget();
                                                                              }
                                                                          }
                                                                      } );
                }
                catch ( ApiException exception )
                {
                    // Wraps the send exception in the same way as the other methods.
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }

    /**
     * Sets the repeat interval for the specified Sensor.
     *@param deviceId The device
     *@param sensorType The type of Sensor.
     *@param repeatInterval The repeat interval.
     *@return The message ID.
     */
    public static int setState( int deviceId, final SensorType sensorType, int repeatInterval )
    {
        // The device ID check runs before the type and interval are used.
        MeshEventReporter.validateDeviceId(deviceId);

        // A null type is rejected before the bearer is read, because the CLOUD path maps it by
        // ordinal.
        if ( sensorType == null )
            throw new IllegalArgumentException( "sensorType can't be null" );

        int meshRequestID;
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // repeatInterval is passed on as given on both paths.
                meshRequestID = SensorBluetoothModel.setState( deviceId, sensorType, repeatInterval );
                break;

            case CLOUD:
                MeshService.getInstance().verifyCloudConfig();

                SensorSetStateRequest sensorSetStateRequest = new SensorSetStateRequest();
                // The type and repeat interval are set before the try, so only the send sits
                // inside it. The type uses the same ordinal mapping as getState.
                sensorSetStateRequest.setType( SensorSetStateRequest.TypeEnum.values()[sensorType.ordinal()] );
                sensorSetStateRequest.setRepeatInterval( repeatInterval );

                try
                {
                    // The acknowledgement is handled exactly as in getState: code 219 for errors
                    // and for the message, built from the first state entry. A reply to a set
                    // therefore looks the same to the handler as a reply to a get.
                    meshRequestID = sensorCloudApi.setState( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                             String.valueOf( MeshService.getInstance().getSiteId() ),
                                                             String.valueOf( MeshService.getInstance().getMeshId() ),
                                                             String.valueOf( deviceId ),
                                                             MeshService.getInstance().getApplicationCode(),
                                                             "csrmesh",
                                                             1,
                                                             1,
                                                             sensorSetStateRequest,
                                                             new RequestSentCallback()
                                                             {
                                                                 @Override
                                                                 public void onRequestSent( int requestId, int meshRequestID,
                                                                                            ErrorResponse errorResponse )
                                                                 {
                                                                     // Send failures for a set are reported under the
                                                                     // same code as those for getState.
                                                                     if ( errorResponse != null )
                                                                         MeshEventReporter.reportError(deviceId, 219, meshRequestID,
                                                                                              errorResponse.getStatusCode().intValue() );
                                                                 }
                                                             },
                                                             new SensorStateResponseCallback()
                                                             {
                                                                 @Override
                                                                 public void onAckReceived( final SensorStateResponse sensorStateResponse,
                                                                                            final int requestId, final int meshRequestID,
                                                                                            ErrorResponse errorResponse )
                                                                 {
                                                                     // An acknowledgement error is reported before the
                                                                     // response is looked at, so no message is sent with
                                                                     // it.
                                                                     if ( errorResponse != null )
                                                                         MeshEventReporter.reportError(deviceId, 219, meshRequestID,
                                                                                              errorResponse.getStatusCode().intValue() );
                                                                     else if ( sensorStateResponse != null )
                                                                     {
                                                                         final Message message =
                                                                             MeshService.getInstance().getAppHandler()
                                                                                         .obtainMessage( 219 );
                                                                         final Bundle bundle = new Bundle();
                                                                         bundle.putInt( "DeviceIdSrc",
                                                                                        sensorStateResponse.getState().get( 0 )
                                                                                                           .getDeviceId() );
                                                                         bundle.putInt( "MESHREQUESTID",
                                                                                        meshRequestID );
                                                                         // Type is the cloud enum ordinal, and RepeatInterval
                                                                         // is read from the same first state entry.
                                                                         bundle.putInt( "Type",
                                                                                        sensorStateResponse.getState().get( 0 )
                                                                                                           .getType().ordinal() );
                                                                         bundle.putInt( "RepeatInterval",
                                                                                        sensorStateResponse.getState().get( 0 )
                                                                                                           .getRepeatInterval() );
                                                                         message.setData( bundle );
                                                                         message.sendToTarget();
                                                                     }
                                                                 }
                                                             } );
                }
                catch ( ApiException exception )
                {
                    // Only the message of the ApiException is kept in the CloudApiException.
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }

    /**
     * Sets the value of one or both of the specified Sensor types. You can also request a
     * response message.
     *@param deviceId The device
     *@param source1 The first sensor source. This parameter cannot be null.
     *@param source2 The second sensor source. Set this parameter to null to send a single value.
     *@param requestResponse Whether a response is requested.
     *@return The message ID.
     */
    public static int setValue( int deviceId, SensorValue source1, SensorValue source2, boolean requestResponse )
    {
        // The device ID is validated before either SensorValue is used.
        MeshEventReporter.validateDeviceId(deviceId);

        // The first value is required; a null second value means only one value is written.
        if ( source1 == null )
            throw new IllegalArgumentException( "sensor1 cannot be null." );

        // The first value's type must not be UNKNOWN; this check runs before any bearer work.
        if ( source1.getType() == SensorType.UNKNOWN )
            throw new IllegalArgumentException( "Invalid sensor1 type." );

        int meshRequestID;
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // Bluetooth takes the already-encoded type and value of each SensorValue. When
                // source2 is null, both its type and value are passed as null, so one value is
                // sent.
                meshRequestID =
                        SensorBluetoothModel.setValue( deviceId, source1.getEncodedType(), source1.getEncodedValue(), ( source2 == null ) ? null : source2.getEncodedType(),
                                               ( source2 == null ) ? null : source2.getEncodedValue(), requestResponse );
                break;

            case CLOUD:
                MeshService.getInstance().verifyCloudConfig();

                SensorWriteValueRequest sensorWriteValueRequest = new SensorWriteValueRequest();

                // The first value's SensorType is mapped to the cloud enum by ordinal, so both
                // enums must keep the same constant order.
                sensorWriteValueRequest.setType( SensorWriteValueRequest.TypeEnum.values()[source1.getType().ordinal()] );

                // The cloud request carries the encoded bytes as a list of integers built by
                // ByteUtils.toIntegerList.
                sensorWriteValueRequest.setValue( ByteUtils.toIntegerList( source1.getEncodedValue() ) );

                // type2 and value2 are set only when a second value is given, and are otherwise
                // left unset in the request.
                if ( source2 != null )
                {
                    sensorWriteValueRequest.setType2( SensorWriteValueRequest.TypeEnum.values()[source2.getType().ordinal()] );

                    sensorWriteValueRequest.setValue2( ByteUtils.toIntegerList( source2.getEncodedValue() ) );
                }

                try
                {
                    // requestResponse is passed to writeValue; among the cloud calls here, only
                    // writeValue takes this argument. Replies share code 217 with getValue.
                    meshRequestID = sensorCloudApi.writeValue( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                                       String.valueOf( MeshService.getInstance().getSiteId() ),
                                                                       String.valueOf( MeshService.getInstance().getMeshId() ),
                                                                       String.valueOf( deviceId ),
                                                                       MeshService.getInstance().getApplicationCode(),
                                                                       "csrmesh",
                                                                       1,
                                                                       1,
                                                                       requestResponse,
                                                                       sensorWriteValueRequest,
                                                                       new RequestSentCallback()
                                                                       {
                                                                           @Override
                                                                           public void onRequestSent( int requestId, int meshRequestID,
                                                                                                      ErrorResponse errorResponse )
                                                                           {
                                                                               // A send failure is reported under 217 with the
                                                                               // status code from ErrorResponse.
                                                                               if ( errorResponse != null )
                                                                                   MeshEventReporter.reportError(deviceId, 217, meshRequestID,
                                                                                                        errorResponse.getStatusCode().intValue() );
                                                                           }
                                                                       },
                                                                       new SensorValueResponseCallback()
                                                                       {
                                                                           @Override
                                                                           public void onAckReceived( final com.calterex.internal.mesh.client.api.model.SensorValueResponse sensorValueResponse,
                                                                                                      final int requestId,
                                                                                                      final int meshRequestID,
                                                                                                      ErrorResponse errorResponse )
                                                                           {
                                                                               // An acknowledgement error is reported and takes
                                                                               // priority; otherwise a non-null response is turned
                                                                               // into a message.
                                                                               if ( errorResponse != null )
                                                                                   MeshEventReporter.reportError(deviceId, 217, meshRequestID,
                                                                                                        errorResponse.getStatusCode().intValue() );
                                                                               else if ( sensorValueResponse != null )
                                                                               {
                                                                                   // Both results default to null, and each one stays
                                                                                   // null unless its field is present in the reply.
                                                                                   SensorValue firstValue = null, secondValue = null;

                                                                                   final Message message =
                                                                                       MeshService.getInstance().getAppHandler()
                                                                                               .obtainMessage( 217 );
                                                                                   final Bundle bundle = new Bundle();
                                                                                   bundle.putInt( "DeviceIdSrc",
                                                                                                  sensorValueResponse.getValue()
                                                                                                                     .get( 0 )
                                                                                                                     .getDeviceId() );
                                                                                   bundle.putInt( "MESHREQUESTID",
                                                                                                  meshRequestID );

                                                                                   // The first value is built only when the response
                                                                                   // list exists, is non-empty and its first entry
                                                                                   // carries a value; otherwise null is stored under
                                                                                   // Value.
                                                                                   if ( sensorValueResponse.getValue() !=
                                                                                       null &&
                                                                                       sensorValueResponse.getValue()
                                                                                                          .size() > 0 &&
                                                                                       sensorValueResponse.getValue()
                                                                                                          .get( 0 )
                                                                                                          .getValue() !=
                                                                                       null )
                                                                                   {
                                                                                       // The reply's type is mapped back to SensorType
                                                                                       // through its cloud enum ordinal.
                                                                                       firstValue =
                                                                                           new SensorValue( SensorType.values()[sensorValueResponse.getValue()
                                                                                                                                                   .get( 0 )
                                                                                                                                                   .getType()
                                                                                                                                                   .ordinal()] );
                                                                                       firstValue.setEncodedValue( ByteUtils.toByteArray( sensorValueResponse.getValue()
                                                                                                                                                         .get( 0 )
                                                                                                                                                         .getValue() ) );
                                                                                   }

                                                                                   // The second value has the same guards but checks
                                                                                   // getValue2, so it is filled independently of the
                                                                                   // first.
                                                                                   if ( sensorValueResponse.getValue() !=
                                                                                       null &&
                                                                                       sensorValueResponse.getValue()
                                                                                                          .size() > 0 &&
                                                                                       sensorValueResponse.getValue()
                                                                                                          .get( 0 )
                                                                                                          .getValue2() !=
                                                                                       null )
                                                                                   {
                                                                                       secondValue =
                                                                                           new SensorValue( SensorType.values()[sensorValueResponse.getValue()
                                                                                                                                                   .get( 0 )
                                                                                                                                                   .getType2()
                                                                                                                                                   .ordinal()] );
                                                                                       // The second value's integers become bytes through
                                                                                       // ByteUtils.toByteArray, as for the first value.
                                                                                       secondValue.setEncodedValue( ByteUtils.toByteArray( sensorValueResponse.getValue()
                                                                                                                                                              .get( 0 )
                                                                                                                                                              .getValue2() ) );
                                                                                   }
                                                                                   // Both entries are always written, with null when a
                                                                                   // value was not built.
                                                                                   bundle.putParcelable( "Value",
                                                                                                         firstValue );
                                                                                   bundle.putParcelable( "Value2",
                                                                                                         secondValue );
                                                                                   message.setData( bundle );
                                                                                   message.sendToTarget();
                                                                               }
                                                                           }
                                                                       } );
                }
                catch ( ApiException exception )
                {
                    // Only the message of the ApiException is carried over.
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                // Any bearer other than BLUETOOTH or CLOUD stops the call here.
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }
}
