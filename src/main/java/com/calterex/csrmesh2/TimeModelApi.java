/*
 * Exposes the Time model: a Bluetooth-only broadcast of the current time, and a get and set of a
 * device's broadcast interval, each routed by MeshService's active bearer. On BLUETOOTH every call
 * goes straight to TimeBluetoothModel. On CLOUD the get and set go through one shared cloud client
 * with two anonymous callbacks: one reports send failures, and the other turns an acknowledgement
 * into a Message on the app handler. Both interval calls use code 232 for errors and for the
 * message, and return the mesh request ID from whichever path ran. A broadcast on CLOUD and a
 * missing bearer both end in IllegalStateException.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.TimeSetStateRequest;
import com.calterex.internal.mesh.client.api.model.TimeState;
import com.calterex.internal.mesh.client.api.model.TimeStateResponse;
import com.calterex.internal.mesh.client.api.model.TimeStateResponseCallback;
import com.calterex.internal.mesh_le.TimeBluetoothModel;

/**
 * The {@link TimeModelApi} class provides the model API for the Time feature.
 *
 */
public class TimeModelApi
{
    /**
     * Model number of the Time model.
     *
     */
    static public final int MODEL_NUMBER = TimeBluetoothModel.MODEL_NUMBER;

    /**
     * Single cloud client for the Time model, created once when the class loads and shared by
     * getState and setState. It is the internal TimeModelApi type, not this class.
     */
    private static final com.calterex.internal.mesh.client.api.TimeModelApi timeCloudApi =
        new com.calterex.internal.mesh.client.api.TimeModelApi();

    /**
     * Broadcasts the time. This method broadcasts the time via the {@link TimeBluetoothModel} class and is not supported in CLOUD.
     *
     * @param date The device time.
     * @param timezone The timezone.
     * @param requestResp A {@code boolean} value set to true if a response message is requested.
     *
     * @throws IllegalArgumentException Thrown if {@code timezone} is greater than 56 or lower than -48.
     */
    public static void broadcastTime( long date, byte timezone, boolean requestResp )
    {
        // The bearer is read before anything else, so on CLOUD the call fails before the timezone
        // check runs. This method takes no device ID and so does no device ID check.
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // The timezone must lie between -48 and 56 inclusive: 56 and -48 pass, while 57 or
                // -49 throw before anything is sent.
                if ( timezone > 56 || timezone < -48 )
                    throw new IllegalArgumentException( "Timezone value must be between -48 and 56" + (int) timezone );

                // The date and the response flag are passed to the Bluetooth model unchecked; this
                // method returns no request ID.
                TimeBluetoothModel.broadcastTime( date, timezone, requestResp );
                break;

            case CLOUD:
                // CLOUD is refused outright, so nothing is sent when that bearer is active.
                throw new IllegalStateException( "Not supported in CLOUD." );

            default:
                throw new IllegalStateException( "No bearer selected." );
        }
    }

    /**
     * Retrieves the broadcast interval for the Time Model.
     *
     * @param deviceId The device ID.
     *
     * @return The message ID.
     *
     */
    public static int getState( int deviceId )
    {
        // The device ID is checked before the bearer is read, so the check applies to both paths.
        MeshEventReporter.validateDeviceId(deviceId);

        int meshRequestID;
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // On Bluetooth the request ID comes straight from TimeBluetoothModel, and no
                // callbacks are set up here.
                meshRequestID = TimeBluetoothModel.getState( deviceId );
                break;

            case CLOUD:
                MeshService.getInstance().verifyCloudConfig();

                try
                {
                    // The get takes no request body, so the two callbacks follow directly after
                    // the fixed arguments that every cloud call in these classes passes.
                    meshRequestID = timeCloudApi.getState( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                           String.valueOf( MeshService.getInstance().getSiteId() ),
                                                           String.valueOf( MeshService.getInstance().getMeshId() ),
                                                           String.valueOf( deviceId ),
                                                           MeshService.getInstance().getApplicationCode(),
                                                           "csrmesh",
                                                           1,
                                                           1,
                                                           new RequestSentCallback()
                                                           {
                                                               @Override
                                                               public void onRequestSent( int requestId, int meshRequestID,
                                                                                          ErrorResponse errorResponse )
                                                               {
                                                                   // A send failure is reported under 232 with the mesh
                                                                   // request ID passed to this callback.
                                                                   if ( errorResponse != null )
                                                                       MeshEventReporter.reportError(deviceId, 232, meshRequestID,
                                                                                            errorResponse.getStatusCode().intValue() );
                                                               }
                                                           }, new TimeStateResponseCallback()
                                                           {
                                                               @Override
                                                               public void onAckReceived( final TimeStateResponse timeStateResponse,
                                                                                          final int requestId, final int meshRequestID,
                                                                                          ErrorResponse errorResponse )
                                                               {
                                                                   // An acknowledgement error takes priority; a
                                                                   // response with no error becomes a message, and when
                                                                   // both are null nothing happens.
                                                                   if ( errorResponse != null )
                                                                       MeshEventReporter.reportError(deviceId, 232, meshRequestID,
                                                                                            errorResponse.getStatusCode().intValue() );
                                                                   else if ( timeStateResponse != null )
                                                                   {
                                                                       final Message message =
                                                                           MeshService.getInstance().getAppHandler()
                                                                                       .obtainMessage( 232 );
                                                                       final Bundle bundle = new Bundle();
                                                                       bundle.putInt( "MESHREQUESTID",
                                                                                      meshRequestID );

                                                                       // Only the first state entry is read. Its device ID
                                                                       // and interval fill DeviceIdSrc and TimeInterval.
                                                                       TimeState timeState =
                                                                           timeStateResponse.getState().get( 0 );
                                                                       bundle.putInt( "DeviceIdSrc",
                                                                                      timeState.getDeviceId() );
                                                                       bundle.putInt( "TimeInterval",
                                                                                      timeState.getInterval() );

                                                                       message.setData( bundle );
                                                                       message.sendToTarget();
                                                                   }
                                                               }
                                                           } );
                }
                catch ( ApiException exception )
                {
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }

    /**
     * Sets the broadcast interval for the Time Model.
     *
     * @param deviceId The device ID.
     * @param timeIntervalInMinutes The broadcast interval in minutes, from 0 to 65535.
     *
     * @return The message ID.
     *
     */
    public static int setState( int deviceId, int timeIntervalInMinutes )
    {
        // The device ID is validated before the interval range is checked.
        MeshEventReporter.validateDeviceId(deviceId);

        // The interval must fit in 16 unsigned bits, from 0 to 65535 inclusive: 1440 passes, while
        // 65536 or -1 throw.
        if ( timeIntervalInMinutes < 0 || timeIntervalInMinutes > 0xFFFF )
            throw new IllegalArgumentException( "timeInterval should be between 0 and " + 0xFFFF );

        int meshRequestID;
        switch ( MeshService.getInstance().getActiveBearer() )
        {
            case BLUETOOTH:
                // After the range check the mask leaves the value unchanged (1440 & 0xFFFF is
                // 1440), so both paths send the same number.
                meshRequestID = TimeBluetoothModel.setState( deviceId, timeIntervalInMinutes & 0xFFFF );
                break;

            case CLOUD:
                MeshService.getInstance().verifyCloudConfig();

                TimeSetStateRequest timeSetStateRequest = new TimeSetStateRequest();
                // The cloud request gets the same masked interval as the Bluetooth path.
                timeSetStateRequest.setInterval( timeIntervalInMinutes & 0xFFFF );

                try
                {
                    // The acknowledgement is handled exactly as in getState, under the same code
                    // 232, so the handler cannot tell a set reply from a get reply by message
                    // code.
                    meshRequestID = timeCloudApi.setState( String.valueOf( MeshService.getInstance().getTenantId() ),
                                                           String.valueOf( MeshService.getInstance().getSiteId() ),
                                                           String.valueOf( MeshService.getInstance().getMeshId() ),
                                                           String.valueOf( deviceId ),
                                                           MeshService.getInstance().getApplicationCode(),
                                                           "csrmesh",
                                                           1,
                                                           1,
                                                           timeSetStateRequest,
                                                           new RequestSentCallback()
                                                           {
                                                               @Override
                                                               public void onRequestSent( int requestId, int meshRequestID,
                                                                                          ErrorResponse errorResponse )
                                                               {
                                                                   if ( errorResponse != null )
                                                                       MeshEventReporter.reportError(deviceId, 232, meshRequestID,
                                                                                            errorResponse.getStatusCode().intValue() );
                                                               }
                                                           }, new TimeStateResponseCallback()
                                                           {
                                                               @Override
                                                               public void onAckReceived( final TimeStateResponse timeStateResponse,
                                                                                          final int requestId, final int meshRequestID,
                                                                                          ErrorResponse errorResponse )
                                                               {
                                                                   if ( errorResponse != null )
                                                                       MeshEventReporter.reportError(deviceId, 232, meshRequestID,
                                                                                            errorResponse.getStatusCode().intValue() );
                                                                   else if ( timeStateResponse != null )
                                                                   {
                                                                       final Message message =
                                                                           MeshService.getInstance().getAppHandler()
                                                                                       .obtainMessage( 232 );
                                                                       final Bundle bundle = new Bundle();
                                                                       bundle.putInt( "MESHREQUESTID",
                                                                                      meshRequestID );

                                                                       TimeState timeState =
                                                                           timeStateResponse.getState().get( 0 );
                                                                       bundle.putInt( "DeviceIdSrc",
                                                                                      timeState.getDeviceId() );
                                                                       bundle.putInt( "TimeInterval",
                                                                                      timeState.getInterval() );

                                                                       message.setData( bundle );
                                                                       message.sendToTarget();
                                                                   }
                                                               }
                                                           } );
                }
                catch ( ApiException exception )
                {
                    // Only the message of the ApiException is carried into CloudApiException, and
                    // no request ID is returned.
                    throw new CloudApiException( exception.getMessage() );
                }
                break;

            default:
                throw new IllegalStateException( "No bearer selected." );
        }
        return meshRequestID;
    }
}
