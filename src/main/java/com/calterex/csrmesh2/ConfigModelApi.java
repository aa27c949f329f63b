package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponse;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigGetInfoRequest;
import com.calterex.internal.mesh.client.api.model.ConfigInfo;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponse;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigMessageParams;
import com.calterex.internal.mesh.client.api.model.ConfigMessageParamsResponse;
import com.calterex.internal.mesh.client.api.model.ConfigMessageParamsResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigParameters;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponse;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigResetDeviceRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetDeviceIdentifierRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetMessageParamsRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetParametersRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.Signatures;
import com.calterex.internal.mesh_le.ByteUtils;
import com.calterex.internal.mesh_le.LocalBearer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * The application uses this class to call methods exposed by the config model.
 * </p>
 * <p>
 * The config model is used to configure devices. Each request is sent either over the cloud
 * or over Bluetooth, depending on the active bearer of the MeshService.
 * </p>
 */
public class ConfigModelApi {
	/**
	 * Number of the config model.
	 */
	public static final int MODEL_NUMBER = 1;

	private static final com.calterex.internal.mesh.client.api.ConfigModelApi
		cloudApi = new com.calterex.internal.mesh.client.api.ConfigModelApi();
	
	/**
	 * Narrows each Integer to its low 8 bits, so wire values 0..255 become Java's signed bytes;
	 * 200 becomes -56. The result has one byte per list entry, and an empty list gives an empty
	 * array.
	 */
	private static byte[] toByteArray(List<Integer> bytes)
	{
		byte[] reply = new byte[bytes.size()];
		
		int counter =0;
		for(Integer b : bytes)
		{
			reply[counter++] = b.byteValue();
		}
		
		return reply;
	}
	
	/**
	 * This method computes the signature for the ResetDevice message. Device hash is a
	 * 64 bit identifier of the device.
	 * @param deviceHash 64 bit device hash (see {@link #discoverDevice(int) discoverDevice}).
	 * @param resetKey key used to generate device reset signature.
	 * @return Signature to be used with resetDevice method.
	 * @throws IllegalArgumentException if the signature cannot be computed with resetKey.
	 */
	public static byte[] computeResetDeviceSignatureWithDeviceHash(long deviceHash, byte[] resetKey) {
		// The hash is always serialized into exactly 8 bytes, and the signature is computed over
		// all 8 of them.
		byte[] bytes = new byte[8];
		ByteUtils.writeLong(deviceHash, bytes, 0, bytes.length, true);
		
		// Any failure inside the signature computation is reported as a bad key, so the original
		// cause and message are dropped.
		try {
			return Signatures.compute(bytes, resetKey, bytes.length);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid resetKey.");
		}
	}
	
	/**
	 * This method is used to discover a given device. The response delivers
	 * the device id and the 64 bit device hash.
	 * @param deviceId Id of the device to be discovered.
	 */
	public static void discoverDevice(final int deviceId)
	{
		// Start is reported before the bearer is checked, so a missing bearer still produces a
		// start event followed by the exception.
		MeshEventReporter.reportStart(deviceId);
		// Unlike the other methods here, this switch breaks instead of returning. The local
		// discovery after it runs for both the cloud and the Bluetooth bearer.
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			{
				MeshService.getInstance().ensureConnected();
				try {
					// Cloud requests identify the mesh by tenant, site and mesh ids and by the
					// device id, all as decimal strings. The remaining arguments are passed
					// unchanged by every method in this class.
					cloudApi.discoverDevice(
							String.valueOf(MeshService.getInstance().getTenantId()),
							String.valueOf(MeshService.getInstance().getSiteId()),
							String.valueOf(MeshService.getInstance().getMeshId()),
							String.valueOf(deviceId),
							MeshService.getInstance().getApplicationCode(),
							"csrmesh",
							1,
							1,
							// RequestSentCallback
							new RequestSentCallback() {
								@Override
								public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
									if (details != null)
										MeshEventReporter.reportFailure(
												deviceId, 202, meshRequestId, details.getStatusCode());
								}
								
							},
							// ConfigDeviceIdentifierResponseCallback
							new ConfigDeviceIdentifierResponseCallback() {
								
								@Override
								public void onAckReceived(ConfigDeviceIdentifierResponse meshResponse,
										int apiStatusCode, int meshRequestId, ErrorResponse errorDetails) {
									// A non-null error takes priority. A null response with no
									// error is silently ignored.
									if (errorDetails != null)
										MeshEventReporter.reportFailure(deviceId,  202, meshRequestId, errorDetails.getStatusCode());
									
									else if (meshResponse != null)
									{
										Message message = MeshService.getInstance().getHandler().obtainMessage(
												202);
										
										Bundle bundle = new Bundle();
										
										// Only the first device identifier in the response is
										// used. An empty list would throw inside the callback, not
										// in the caller.
										bundle.putInt("DeviceIdSrc",
												meshResponse.getDeviceIdentifier().get(0).getDeviceId());
										
										// The hash list is read back as one 8-byte long with the
										// same flag used when it was computed, so it matches the
										// value passed to resetDevice and setDeviceId.
										bundle.putLong("UUIDHASH64",
												ByteUtils.readLong(ConfigModelApi.toByteArray(meshResponse.getDeviceIdentifier().get(0).getDeviceHash()), 0, 8, true));
										
										bundle.putInt ("MESHREQUESTID", meshRequestId);
										
										message.setData(bundle);
										
										message.sendToTarget();
									}
								}
		                        
		                    });					
				} catch (ApiException e) {
					throw new CloudApiException(e.getMessage());
				}
			} break;
		case BLUETOOTH:
			break;
		default:
			throw new IllegalStateException("No bearer selected.");
		}
		LocalBearer.discover(deviceId);
	}

	/**
	 * <p>
	 * Gets a single information field from the specified device. For a list of all known
	 * fields see {@link DeviceInfo} enumeration.
	 * </p><p>
	 * Over the cloud bearer the answer is delivered in message 209. Its bundle holds the source
	 * device id ("DeviceIdSrc"), the request id ("MESHREQUESTID"), the information type ("Info")
	 * and the decoded value of the requested field.
	 * </p>
	 * @param deviceId Id of the device to be asked.
	 * @param infoType Type of information to be returned.
	 * @return Identifier of the request.
	 * @throws IllegalArgumentException if infoType is null.
	 */
	public static int getInfo(final int deviceId, DeviceInfo infoType)
	{
		MeshEventReporter.reportStart(deviceId);
		// Start has already been reported when this argument check fails.
		if (infoType == null) {
			throw new IllegalArgumentException("infoType cannot be null.");
		}
		
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			MeshService.getInstance().ensureConnected();
			
			ConfigGetInfoRequest infoRequest = new ConfigGetInfoRequest();
			// The enums are mapped by ordinal, so DeviceInfo and ConfigGetInfoRequest.InfoEnum
			// must declare their constants in the same order. Reordering either enum silently
			// sends a different field.
			infoRequest.setInfo(ConfigGetInfoRequest.InfoEnum.values()[infoType.ordinal()]);	
			
			try {
				// The return ends this case, and an ApiException is rethrown, so control never
				// falls through into the Bluetooth case below.
				return cloudApi.getInfo(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						1,
						infoRequest,						

						// RequestSentCallback
						new RequestSentCallback() {
							@Override
							public void onRequestSent(int arg0, int meshRequestId, ErrorResponse details) {
								if (details != null)
									MeshEventReporter.reportFailure(
											deviceId, 209, meshRequestId, details.getStatusCode());
							}
						},
						
						// ConfigInfoResponseCallback
						new ConfigInfoResponseCallback() {
							
							@Override
							public void onAckReceived(ConfigInfoResponse meshResponse, int apiStatusCode,
									int meshRequestId, ErrorResponse errorDetails) {
								if (errorDetails != null)
									MeshEventReporter.reportFailure(deviceId,  209, meshRequestId, errorDetails.getStatusCode());
								
								else if (meshResponse != null)
								{
									Message message = MeshService.getInstance().getHandler().obtainMessage(
											209);
									
									Bundle bundle = new Bundle();
									
									bundle.putInt("DeviceIdSrc",
											meshResponse.getInfo().get(0).getDeviceId());
									
									bundle.putInt ("MESHREQUESTID", meshRequestId);
									
									// "Info" holds the ordinal of the response's info type.
									// Listeners compare it against DeviceInfo ordinals.
									bundle.putInt ("Info", meshResponse.getInfo().get(0).getInfo().ordinal());
									
									ConfigInfo info = meshResponse.getInfo().get(0);
									byte [] infoBytes = toByteArray(info.getInformation());
									
									// The response type is mapped back to DeviceInfo by ordinal,
									// which relies on the same ordering rule as the request.
									putInformation(bundle, com.calterex.csrmesh2.DeviceInfo.values()[info.getInfo().ordinal()], infoBytes);
									message.setData(bundle);
									message.sendToTarget();
								}
							}
	                    });
				
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
			
		case BLUETOOTH:
			// Also mapped by ordinal, so LocalBearer.InfoType must follow the same order as
			// DeviceInfo.
			return LocalBearer.getInfo(deviceId, LocalBearer.InfoType.values()[infoType.ordinal()]);
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}

	/**
	 * Gets message parameters assigned to the specified device.
	 * Over the cloud bearer the result is delivered in message 255, whose bundle holds:
	 * 
	 * <table border="1" cellspacing="0" cellpadding="2">
	 * <tr>
	 *     <td>"DeviceIdSrc"</td>
	 *     <td>value of type Integer designating the source device ID</td>
	 * </tr>
	 * <tr>
	 *     <td>"TxDeviceRepeatCount"</td>
	 *     <td>value of type Integer designating TxDeviceRepeatCount</td>
	 * </tr>
	 * <tr>
	 *     <td>"TxRelayRepeatCount"</td>
	 *     <td>value of type Integer designating TxRelayRepeatCount</td>
	 * </tr>
	 * <tr>
	 *     <td>"TxQueueSize"</td>
	 *     <td>value of type Integer designating TxQueueSize</td>
	 * </tr>
	 * </table>
	 * 
	 * @param deviceId Id of the device to be asked.
	 * @return Identifier of the request.
	 */
	public static int getMessageParameters(final int deviceId) {
		
		MeshEventReporter.reportStart(deviceId);
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			try {
				return cloudApi.getMessageParams(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						1,
					new RequestSentCallback() {
						@Override
						public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
							if (details != null)
								MeshEventReporter.reportFailure(
										deviceId, 255, meshRequestId, details.getStatusCode());
						}
					},
					new ConfigMessageParamsResponseCallback() {					
						@Override
						public void onAckReceived(ConfigMessageParamsResponse meshResponse, int apiStatusCode,
								int meshRequestId, ErrorResponse errorDetails) {
							if (errorDetails != null)
								MeshEventReporter.reportFailure(deviceId,  255, meshRequestId, errorDetails.getStatusCode());
							
							else if (meshResponse != null)
							{
								Message message = MeshService.getInstance().getHandler().obtainMessage(
										255);
								
								Bundle bundle = new Bundle();
								
								// Only the first entry of the response's list is reported.
								ConfigMessageParams params= meshResponse.getMessageParams().get(0);
								
								bundle.putInt("DeviceIdSrc",
										params.getDeviceId());
									
								// The key names are shared with setMessageParameters, whose
								// response uses the same message number and layout.
								bundle.putInt("TxQueueSize",
										params.getTxQueueSize());
									
								bundle.putInt("TxRelayRepeatCount",
										params.getRelayRepeatCount());
								
								bundle.putInt("TxDeviceRepeatCount",
										params.getDeviceRepeatCount());
								
								bundle.putInt ("MESHREQUESTID", meshRequestId);
								
								message.setData(bundle);
								
								message.sendToTarget();
							}
						}					
					});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
		case BLUETOOTH:
			return LocalBearer.getMessageParams(deviceId);
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}
	
	/**
	 * Gets parameters assigned to the specified device.
	 * @param deviceId Id of the device to be asked.
	 * @return Identifier of the request.
	 */
	public static int getParameters(final int deviceId) {
		MeshEventReporter.reportStart(deviceId);
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			MeshService.getInstance().ensureConnected();
			try {
				return cloudApi.getParameters(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						1,
						new RequestSentCallback() {
							@Override
							public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
								if (details != null)
									MeshEventReporter.reportFailure(
											deviceId, 227, meshRequestId, details.getStatusCode());
							}
						},
						new ConfigParametersResponseCallback() {		
							@Override
							public void onAckReceived(ConfigParametersResponse meshResponse, int apiStatusCode,
									int meshRequestId, ErrorResponse errorDetails) {
								
								// An error is reported here, but the response is still handled if
								// it is present.
								if (errorDetails != null)
									MeshEventReporter.reportFailure(deviceId,  227, meshRequestId, errorDetails.getStatusCode());

								if (meshResponse != null)
								{
									Message message = MeshService.getInstance().getHandler().obtainMessage(
											227);

									Bundle bundle = new Bundle();

									// The bundle keys and message number match setParameters, so
									// one handler can serve both methods.
									ConfigParameters params= meshResponse.getParameters().get(0);

									bundle.putInt("DeviceIdSrc",
											meshResponse.getParameters().get(0).getDeviceId());

									bundle.putInt("TxInterval",
											params.getTxInterval());

									bundle.putInt("TxDuration",
											params.getTxDuration());

									bundle.putInt("RxDutyCycle",
											params.getRxDutyCycle());

									bundle.putInt("TxPower",
											params.getTxPower());

									bundle.putInt("TTL",
											params.getttl());

									bundle.putInt ("MESHREQUESTID", meshRequestId);

									message.setData(bundle);

									message.sendToTarget();
								}
							}	
						});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
		case BLUETOOTH:
			return LocalBearer.getParams(deviceId);
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}
	
	/**
	 * This method is used to reset a device.
	 * @param deviceId Id of the device to be reset.
	 * @param deviceHash 64 bit device hash (see {@link #discoverDevice(int) discoverDevice}
	 * method documentation).
	 * @param resetKey key used to generate device reset signature.
	 * @throws IllegalArgumentException if resetKey is null or invalid.
	 */
	public static void resetDevice(int deviceId, long deviceHash, byte[] resetKey) {
		MeshEventReporter.reportStart(deviceId);
		// This null check happens before the signature is computed. An invalid non-null key throws
		// IllegalArgumentException from the signature helper instead.
		if (resetKey == null)
			throw new IllegalArgumentException("resetKey cannot be null.");
		
		// The signature is computed once up front, so both bearers send the same bytes, and a bad
		// key fails before any request goes out.
		byte[] signature = computeResetDeviceSignatureWithDeviceHash(deviceHash, resetKey);
		
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			MeshService.getInstance().ensureConnected();
			try {
				// Each byte is widened without its sign, so the list holds values from 0 to
				// 255. For example, 0xC8 becomes 200, not -56.
				Integer[] intArray = new Integer[signature.length];
				for (int ii = 0; ii < signature.length; ++ii)
				{
					intArray[ii] = signature[ii] & 0xFF;
				}
				ConfigResetDeviceRequest resetRequest = new ConfigResetDeviceRequest();
				
				resetRequest.setSignature(Arrays.asList(intArray));
				
				// No acknowledgement callback is registered for a reset, so only send failures are
				// ever reported, under 101.
				cloudApi.resetDevice(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						resetRequest,
					new RequestSentCallback() {
						@Override
						public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
							if (details != null)
								MeshEventReporter.reportFailure(
										deviceId, 101, meshRequestId, details.getStatusCode());
						}	
							
					});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
			break;
		case BLUETOOTH:
			LocalBearer.resetDevice(deviceId, signature);
			break;
		default:
			throw new IllegalStateException("No bearer selected.");
		}
		
	}

	/**
	 * Sets device id for a given device.
	 * @param deviceId Id of the device to be assigned new device Id.
	 * @param deviceHash 64 bit device hash (see {@link #discoverDevice(int) discoverDevice}
	 * method documentation).
	 * @param newDeviceId New device id between 1 and 0xffff
	 * @return Identifier of the request.
	 * @throws IllegalArgumentException if newDeviceId is out of range.
	 */
	public static int setDeviceId(final int deviceId, long deviceHash, int newDeviceId) {
		MeshEventReporter.reportStart(deviceId);
		// Zero and values above 16 bits are rejected before any bearer is used. Start has already
		// been reported when this check fails.
		if (newDeviceId < 1 ||
				newDeviceId > 65535) {
            throw new IllegalArgumentException(
                    String.format("Device id out of range. Must be between 0x%4x and 0x%4x.", 1, 65535));
        }
        
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			MeshService.getInstance().ensureConnected();
			try {
				ConfigSetDeviceIdentifierRequest setDeviceIdRequest = new ConfigSetDeviceIdentifierRequest();
				
                setDeviceIdRequest.setDeviceId(newDeviceId);
                // The loop yields exactly 8 entries. For example, 0x0102030405060708 becomes
                // [8,7,6,5,4,3,2,1].
                List<Integer> deviceHashList = new ArrayList<Integer>();
                // device hash as 8 bytes, least significant byte first
                for (long mask = 0xFF, shift=0; shift < 64; mask <<= 8, shift += 8)
                {
                	// The final & 0xFF is required for the top byte, because the shift is
                	// arithmetic. A top byte of 0x80 shifts to a negative long, and the mask
                	// restores 128.
                	deviceHashList.add((int)((deviceHash & mask) >> shift) & 0xFF);
                }
                
                setDeviceIdRequest.setDeviceHash(deviceHashList);
                
				// The answer reuses message 202 and the discoverDevice bundle layout, carrying the
				// device's id and hash.
				return cloudApi.setDeviceIdentifier(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						1,
						setDeviceIdRequest,
						new RequestSentCallback() {
							@Override
							public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
								if (details != null)
									MeshEventReporter.reportFailure(
											deviceId, 202, meshRequestId, details.getStatusCode());
							}							
						},
						new ConfigDeviceIdentifierResponseCallback() {
							
							@Override
							public void onAckReceived(ConfigDeviceIdentifierResponse meshResponse,
									int apiStatusCode, int meshRequestId, ErrorResponse errorDetails) {
								if (errorDetails != null)
									MeshEventReporter.reportFailure(deviceId,  202, meshRequestId, errorDetails.getStatusCode());
								
								else if (meshResponse != null)
								{
									Message message = MeshService.getInstance().getHandler().obtainMessage(
											202);
									
									Bundle bundle = new Bundle();
									
									bundle.putInt("DeviceIdSrc",
											meshResponse.getDeviceIdentifier().get(0).getDeviceId());
									
									bundle.putLong("UUIDHASH64",
											ByteUtils.readLong(ConfigModelApi.toByteArray(meshResponse.getDeviceIdentifier().get(0).getDeviceHash()), 0, 8, true));
									
									bundle.putInt ("MESHREQUESTID", meshRequestId);
									
									message.setData(bundle);
									
									message.sendToTarget();
								}
							}	
						});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
		case BLUETOOTH:
			return LocalBearer.setDeviceId(deviceId, deviceHash, newDeviceId);
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}
	
	/**
	 * Sets message parameters for the specified device.
	 * @param deviceId Id of the device to be assigned the config parameters.
	 * @param txQueueSize Range 0-255.
	 * @param relayRepeatCount Range 0-255.
	 * @param deviceRepeatCount Range 0-255.
	 * @return Identifier of the request.
	 * @throws IllegalArgumentException All parameters must be in range 0-255.
	 */
	public static int setMessageParameters(final int deviceId, int txQueueSize, int relayRepeatCount, int deviceRepeatCount)
	{
		MeshEventReporter.reportStart(deviceId);
		// All three values must fit in one byte each. Any value outside 0-255 rejects the whole
		// call before anything is sent.
		if (txQueueSize < 0 || relayRepeatCount < 0 || deviceRepeatCount < 0 ||
				txQueueSize > 255 || relayRepeatCount > 255 || deviceRepeatCount > 255)
			throw new IllegalArgumentException("All parameters must be in range 0-255");
		
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
            {
                ConfigSetMessageParamsRequest setMessageParamsRequest = new ConfigSetMessageParamsRequest();

                setMessageParamsRequest.setTxQueueSize(txQueueSize);
                setMessageParamsRequest.setRelayRepeatCount(relayRepeatCount);
                setMessageParamsRequest.setDeviceRepeatCount(deviceRepeatCount);
        		
                try {
				// The return or the rethrow inside this block means the Bluetooth case below is
				// never reached from the cloud case.
				return cloudApi.setMessageParams(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						1,
						setMessageParamsRequest,
						new RequestSentCallback() {
							@Override
							public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
								if (details != null)
									MeshEventReporter.reportFailure(
											deviceId, 255, meshRequestId, details.getStatusCode());
							}																	
						},
						new ConfigMessageParamsResponseCallback() {
							
							@Override
							public void onAckReceived(ConfigMessageParamsResponse meshResponse,
									int apiStatusCode, int meshRequestId, ErrorResponse errorDetails) {
								if (errorDetails != null)
									MeshEventReporter.reportFailure(deviceId,  255, meshRequestId, errorDetails.getStatusCode());
								
								else if (meshResponse != null)
								{
									Message message = MeshService.getInstance().getHandler().obtainMessage(
											255);
									
									Bundle bundle = new Bundle();
									
									ConfigMessageParams response= meshResponse.getMessageParams().get(0);
									
									bundle.putInt("DeviceIdSrc",
											response.getDeviceId());
										
									bundle.putInt("TxQueueSize",
											response.getTxQueueSize());
										
									bundle.putInt("TxRelayRepeatCount",
											response.getRelayRepeatCount());
									
									bundle.putInt("TxDeviceRepeatCount",
											response.getDeviceRepeatCount());
									
									bundle.putInt ("MESHREQUESTID", meshRequestId);
									
									message.setData(bundle);
									
									message.sendToTarget();
								}
							}					
						});
                } catch (ApiException e) {
                	throw new CloudApiException(e.getMessage());
                }
            }
			
		case BLUETOOTH:
			return LocalBearer.setMessageParams(deviceId, txQueueSize, relayRepeatCount, deviceRepeatCount);
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}

	
	
	/**
	 * Sets parameters for the specified device.
	 * @param deviceId Id of the device to be assigned the config parameters.
	 * @param txInterval Range 0-0xffff.
	 * @param txDuration Range 0-0xffff.
	 * @param rxDutyCycle Range 0-0xff.
	 * @param txPower Range 0-0xff.
	 * @param timeToLive Range 0-0xff.
	 * @return Identifier of the request.
	 * @throws IllegalArgumentException if any of the parameters are out of range.
	 */
	public static int setParameters(
			final int deviceId, int txInterval, int txDuration, int rxDutyCycle, int txPower, int timeToLive) {
		MeshEventReporter.reportStart(deviceId);
        // The 16-bit limits apply to interval and duration, and the 8-bit limits apply to the
        // rest. The checks run in parameter order, so only the first bad value is named in the
        // exception.
        final int MAX_TX_INTERVAL = 0xFFFF;
        final int MAX_TX_DURATION = 0xFFFF;
        final int MAX_RX_DUTY_CYCLE = 0xFF;
        final int MAX_TX_POWER = 0xFF;
        final int MAX_TIME_TO_LIVE = 0xFF;
        
        if (txInterval < 0 || txInterval > MAX_TX_INTERVAL)
			throw new IllegalArgumentException("txInterval parameter is out of range.");
		
		if (txDuration < 0 || txDuration > MAX_TX_DURATION)
			throw new IllegalArgumentException("txDuration parameter is out of range.");
		
		if (rxDutyCycle < 0 || rxDutyCycle > MAX_RX_DUTY_CYCLE)
			throw new IllegalArgumentException("rxDutyCycle parameter is out of range.");
		
		if (txPower < 0 || txPower > MAX_TX_POWER)
			throw new IllegalArgumentException("txPower parameter is out of range.");
		
		if (timeToLive < 0 || timeToLive > MAX_TIME_TO_LIVE)
			throw new IllegalArgumentException("timeToLive parameter is out of range.");
		
		switch (MeshService.getInstance().getActiveBearer())
		{
		case CLOUD:
			MeshService.getInstance().ensureConnected();
			try {
                ConfigSetParametersRequest setParametersRequest = new ConfigSetParametersRequest();
                
                setParametersRequest.setTxInterval(txInterval);
                setParametersRequest.setTxDuration(txDuration);
                setParametersRequest.setRxDutyCycle(rxDutyCycle);
                setParametersRequest.setTxPower(txPower);
                setParametersRequest.setTimeToLive(timeToLive);
                
				// The cloud request carries the same validated values that the Bluetooth path
				// passes directly.
				return cloudApi.setParameters(
						String.valueOf(MeshService.getInstance().getTenantId()),
						String.valueOf(MeshService.getInstance().getSiteId()),
						String.valueOf(MeshService.getInstance().getMeshId()),
						String.valueOf(deviceId),
						MeshService.getInstance().getApplicationCode(),
						"csrmesh",
						1,
						1,
						setParametersRequest,
						new RequestSentCallback() {
							@Override
							public void onRequestSent(int __, int meshRequestId, ErrorResponse details) {
								if (details != null)
									MeshEventReporter.reportFailure(
											deviceId, 227, meshRequestId, details.getStatusCode());
							}																	
						},
						new ConfigParametersResponseCallback() {
							
							@Override
							public void onAckReceived(ConfigParametersResponse meshResponse,
									int apiStatusCode, int meshRequestId, ErrorResponse errorDetails) {
								if (errorDetails != null)
									MeshEventReporter.reportFailure(deviceId,  227, meshRequestId, errorDetails.getStatusCode());
								
								else if (meshResponse != null)
								{
									Message message = MeshService.getInstance().getHandler().obtainMessage(
											227);
									
									Bundle bundle = new Bundle();
									
									ConfigParameters params= meshResponse.getParameters().get(0);

									bundle.putInt("DeviceIdSrc",
											params.getDeviceId());

									bundle.putInt("TxInterval",
											params.getTxInterval());

									bundle.putInt("TxDuration",
											params.getTxDuration());

									bundle.putInt("RxDutyCycle",
											params.getRxDutyCycle());

									bundle.putInt("TxPower",
											params.getTxPower());

									bundle.putInt("TTL",
											params.getttl());

									bundle.putInt ("MESHREQUESTID", meshRequestId);

									
									message.setData(bundle);
									
									message.sendToTarget();
								}
							}
					});
			} catch (ApiException e) {
				throw new CloudApiException(e.getMessage());
			}
		case BLUETOOTH:
			return LocalBearer.setParameters(deviceId, txInterval, txDuration, rxDutyCycle, txPower, timeToLive);
		default:
			throw new IllegalStateException("No bearer selected.");
		}
	}

	/**
	 * Puts the pieces of a device's information reply (message 209) into its Bundle, by type.
	 */
	public static void putInformation(Bundle bundle, DeviceInfo infoType, byte[] infoBytes) {
									switch (infoType)
									{
									case VID_PID_VERSION: {
						                // 2 bytes vendor id, 2 bytes product id, 4 bytes version
						                int vid = ByteUtils.readInt(infoBytes, 0, 2, true);
						                int pid = ByteUtils.readInt(infoBytes, 2, 2, true);
						                byte[] version = new byte[4];
						                // The four version bytes are passed on raw, without being
						                // decoded into a number.
						                System.arraycopy(infoBytes, 4, version, 0, version.length);
						                bundle.putInt( "VidInformation", vid);
						                bundle.putInt( "PidInformation", pid);
						                bundle.putByteArray( "VersionInformation", version);
									} break;

									case UUID_HIGH:
									case UUID_LOW:
									case MODEL_LOW:			
									case MODEL_HIGH:
				                        // These fields are read as a full 8-byte value into
				                        // "Information".
				                        bundle.putLong("Information", ByteUtils.readLong(infoBytes, 0, 8, true));
				                        break;

									case APPEARANCE:
				                        // Appearance uses only the first 3 bytes, so the stored
				                        // long is always between 0 and 0xFFFFFF.
				                        bundle.putLong("Information", ByteUtils.readLong(infoBytes, 0, 3, true));
				                        break;

									case CONFORMANCE:
				                        // Conformance and stack version use their own bundle keys,
				                        // not "Information", so listeners must read them by those
				                        // keys.
				                        bundle.putLong("Conformance", ByteUtils.readLong(infoBytes, 0, 8, true));
				                        break;

									case STACK_VERSION:
				                        bundle.putLong("StackVersion", ByteUtils.readLong(infoBytes, 0, 8, true));
				                        break;

									case LAST_ETAG:
				                        bundle.putLong("Information", ByteUtils.readLong(infoBytes, 0, 8, true));
				                        break;

									// Any other type sends the message with only the id, request
									// id and "Info" fields set.
									default:
										break;
									}
	}
}
