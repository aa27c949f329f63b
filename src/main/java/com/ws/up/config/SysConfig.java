/*
 * Holds the app configuration: static feature flags, server and report locations, version and
 * first-launch state in the nested UpdateInfo, and this phone's own device record. The constructor
 * fills that record from the device's brand, model and info map. save writes seven of the static
 * flags, the UpdateInfo object and the phone's device id into a map through ISRUtil, and restore
 * reads them back under the same keys. restore then replaces a zero device id with a random one
 * and sets the first-launch flag.
 */
package com.ws.up.config;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.DeviceInfo;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 *	Application Config class
 *	Centralize those app configurable entries
 *
 */
public class SysConfig implements ISaveRestore
{
	/**
	 * Static, so shared by every instance; save and restore below persist seven of these flags,
	 * and the rest start from these defaults.
	 */
	public static boolean maintainLastRgbcw = false;
	public static boolean spareFlag = false;
	public static boolean spareToggle = true;
	public static boolean enableAutoClearReconnLe = false;
	public static boolean spareOption = false;
	public static boolean spareSetting = false;
	public static boolean disconnectWhenBackground = false;
	public static boolean enableDefGradiantLighting = true;
	public static boolean enableDoNotDisturb = true;
	public static boolean enableSupportNotValidDev = true;
	public static boolean enableSupportConnNotOwnDev = true;
	public static boolean reserveFlag = false;
	public static boolean reserveToggle = true;
	public static boolean reserveOption = false;
	public static boolean reserveSetting = false;

	public static boolean syncPeerNetworks = false;
	public static boolean prePunchHoles = false;
	/** the id of the one global internet LAN that every network shares */
	public static final UniId globalLanId = new UniId(0L, 0L);

	public static final UniId appUniId = new UniId(-9184949154172468984L, -9194554360698738586L);

	/**
	 * Read while the static fields initialize to pick the default hosts below; changing it later
	 * does not change them.
	 */
	private static boolean useProdServer = true;
	/** the cloud relay host (UDP 28108); the system property ws.relay.host points the app at another one */
	public static final String serverHost = System.getProperty("ws.relay.host",
			useProdServer ? "bapi.vendor.example" : "192.168.1.227");
	/** the sync server; the system property ws.sync.server points the app at another one */
	public static final String serverUrl = System.getProperty("ws.sync.server",
			useProdServer ? "https://api.vendor.example" : "http://192.168.1.227");

	// Elsewhere configurable entries
	public static final String errReportDir = "CoreData" + File.separator + "ErrReports";

	public static String crashReportUrl = "feedback.vendor.example/CrashReport/Android/X-Light/";
	public static String crashLogFileName = "crashes.log";
	public static String feedbackExecUrl = "feedback.vendor.example/exec.php";
	public static String crashFilePrefix = "crash";
	public static String logFileSuffix = ".log";

	/**
	 * Information related to version & update;
	 * Some application configurable may also goes here...
	 */
	public static final class UpdateInfo implements ISaveRestore
	{
		public final String appName = "Acme-Lamps";
		public final String updateHost = "openfileserver.vendor.example";
		/**
		 * The last entry reads appName, which must stay declared above because field initializers
		 * run in order.
		 */
		public final String[] updatePaths = new String[] {
				"/Apps/Android/X-Light/",
				"/Apps/Android/W-Light/",
				"/Apps/Android/Smart-Light/",
				"/Apps/Android/Customed-Light/" + appName + "/"
		};
		/**
		 * toString joins host, this path and versionFileName, giving
		 * openfileserver.vendor.example/Apps/Android/X-Light/x_light_ver.json.
		 */
		public final String updatePath = updatePaths[0];
		public final String[] versionFileNames = new String[] {"x_light_ver.json", "light_ver.json"};
		public final String versionFileName = versionFileNames[0];

		public final String charset = "UTF-8";
		public long lastVer;
		/**
		 * Equals 2^32; resolveFirstLaunch compares lastVer to it, and the SysConfig constructor
		 * uses it as the phone's currBuild.
		 */
		public final long noVersionCode = 4294967296L;

		/**
		 * ConfigDbHelper passes this to SQLiteOpenHelper as the database version.
		 */
		public final int formatVersion = 1;
		private boolean reservedFlag;
		private boolean firstLaunch;
		private boolean welcomePageDisped;

		public UpdateInfo()
		{
			resolveFirstLaunch();
			// These defaults are assigned after resolving and replace its result.
			lastVer = 0L;
			reservedFlag = false;
			firstLaunch = true;
			welcomePageDisped = false;
		}

		/**
		 * Worked cases: lastVer 0 gives firstLaunch false, welcomePageDisped false and lastVer set
		 * to noVersionCode; lastVer already equal to noVersionCode gives both flags true and
		 * leaves lastVer alone.
		 */
		private void resolveFirstLaunch()
		{
			firstLaunch = lastVer == noVersionCode;
			welcomePageDisped = firstLaunch;
			if (lastVer != noVersionCode)
				lastVer = noVersionCode;
		}

		public String getVersionName() { return "1.0.0"; }

		@Override
		public void save(Map<String, Object> out)
		{
			// firstLaunch and reservedFlag are not saved; restore derives firstLaunch from
			// lastVer.
			ISRUtil.saveValue(lastVer, "lastVer", out);
			ISRUtil.saveValue(welcomePageDisped, "welcomePageDisped", out);
		}

		@Override
		public Object restore(Map<String, Object> in)
		{
			lastVer = ISRUtil.restoreValue(lastVer, "lastVer", in);
			welcomePageDisped = ISRUtil.restoreValue(welcomePageDisped, "welcomePageDisped", in);
			// Runs after reading, so the restored welcomePageDisped is replaced by the derived
			// firstLaunch value.
			resolveFirstLaunch();

			return this;
		}

		public boolean isFirstLaunch() { return firstLaunch; }

		@Override
		public String toString()
		{
			return updateHost + updatePath + versionFileName;
		}
	}

	/**
	 * One static instance shared by all SysConfig objects and read by ConfigDbHelper and
	 * ErrorReporter; restore replaces it with whatever ISRUtil returns.
	 */
	public static UpdateInfo updateInfo = new UpdateInfo();

	public LinkedList<Object> pendingQueue = new LinkedList<>();
	/**
	 * Starts with UniId(0L, 0L); restore swaps in the stored id, or a random one when that is
	 * zero.
	 */
	public DeviceTimers.Device userPhoneConfig = new DeviceTimers.Device(new UniId(0L, 0L));
	public final PhoneConfig phoneConfig = new PhoneConfig();

	/** who this phone is: its own device id and the user logged in on it */
	public static final class PhoneConfig
	{
		/**
		 * Mirrors userPhoneConfig.devId; the constructor and restore both set it from that field.
		 */
		public UniId phoneId;
		public UniId userId;
	}

	public SysConfig()
	{
		userPhoneConfig.shortId = 32768;
		userPhoneConfig.setType(DeviceTimers.DeviceCatalog.AgentType.userAgent);
		userPhoneConfig.role = 0;
		userPhoneConfig.idProtVer = 3;
		DeviceTimers.DeviceInfoExt extension = new DeviceTimers.DeviceInfoExt(userPhoneConfig);
		Map<String, String> machineInfo = DeviceInfo.collect();
		// A missing brand or model key shows up as the text null in the name.
		userPhoneConfig.name = machineInfo.get("brand") + " " + machineInfo.get("model");
		extension.deviceDesc = machineInfo.toString();
		// Map.toString wraps entries in braces, so {brand=X, model=Y} becomes brand=X, model=Y
		// here.
		extension.deviceDesc = extension.deviceDesc.substring(1, extension.deviceDesc.length() - 1);
		extension.currBuild = SysConfig.updateInfo.noVersionCode;
		userPhoneConfig.setExtension(extension);
		phoneConfig.phoneId = userPhoneConfig.devId;
	}

	public void setFirstLaunch(boolean firstLaunch)
	{
		// Writes straight into the shared static updateInfo, reaching its private field from the
		// outer class.
		updateInfo.firstLaunch = firstLaunch;
	}

	public boolean isFirstLaunch() { return updateInfo.isFirstLaunch(); }

	@Override
	public void save(Map<String, Object> out)
	{
		// These static flags are saved from an instance, so any SysConfig writes the same values.
		ISRUtil.saveValue(enableAutoClearReconnLe, "ENABLE_AUTO_CLEAR_RECONN_LE", out);
		ISRUtil.saveValue(disconnectWhenBackground, "ENABLE_DISCONNECT_WHEN_BACKGROUND", out);
		ISRUtil.saveValue(maintainLastRgbcw, "ENABLE_MAINTAIN_LAST_RGBCW", out);
		ISRUtil.saveValue(enableDoNotDisturb, "ENABLE_DO_NOT_DISTURB", out);
		ISRUtil.saveValue(enableDefGradiantLighting, "ENABLE_DEF_GRADIANT_LIGHTING", out);
		ISRUtil.saveValue(enableSupportNotValidDev, "ENABLE_SUPPORT_NOT_VALID_DEV", out);
		ISRUtil.saveValue(enableSupportConnNotOwnDev, "ENABLE_SUPPORT_CONN_NOT_OWN_DEV", out);
		// Save updater info
		ISRUtil.saveValue(updateInfo, "updateInfo", out);
		// Save user phone device id
		ISRUtil.saveValue(userPhoneConfig.devId.toString(), "userPhoneConfig.devId", out);
	}

	@Override
	public Object restore(Map<String, Object> in)
	{
		// Restore enableAutoClearReconnLe
		enableAutoClearReconnLe = ISRUtil.restoreValue(enableAutoClearReconnLe, "ENABLE_AUTO_CLEAR_RECONN_LE", in);
		// Restore disconnectWhenBackground
		disconnectWhenBackground = ISRUtil.restoreValue(disconnectWhenBackground, "ENABLE_DISCONNECT_WHEN_BACKGROUND", in);
		// Restore maintainLastRgbcw
		maintainLastRgbcw = ISRUtil.restoreValue(maintainLastRgbcw, "ENABLE_MAINTAIN_LAST_RGBCW", in);
		// Restore enableDoNotDisturb
		enableDoNotDisturb = ISRUtil.restoreValue(enableDoNotDisturb, "ENABLE_DO_NOT_DISTURB", in);
		// Restore enableDefGradiantLighting
		enableDefGradiantLighting = ISRUtil.restoreValue(enableDefGradiantLighting, "ENABLE_DEF_GRADIANT_LIGHTING", in);
		// Restore enableSupportNotValidDev
		enableSupportNotValidDev = ISRUtil.restoreValue(enableSupportNotValidDev, "ENABLE_SUPPORT_NOT_VALID_DEV", in);
		// Restore enableSupportConnNotOwnDev
		enableSupportConnNotOwnDev = ISRUtil.restoreValue(enableSupportConnNotOwnDev, "ENABLE_SUPPORT_CONN_NOT_OWN_DEV", in);
		// Restore updater info
		updateInfo = ISRUtil.restoreValue(updateInfo, "updateInfo", in);
		// Restore user phone device id
		userPhoneConfig.devId = new UniId(ISRUtil.restoreValue(userPhoneConfig.devId.toString(), "userPhoneConfig.devId", in));
		// A zero id, such as the initial UniId(0L, 0L) round-tripped, is replaced by one built
		// from a random UUID string.
		if (!userPhoneConfig.devId.isNonZero())
			userPhoneConfig.devId = new UniId(UUID.randomUUID().toString());
		phoneConfig.phoneId = userPhoneConfig.devId;

		// After this, isFirstLaunch is true whatever was restored.
		if (!this.isFirstLaunch())
			setFirstLaunch(true);

		return this;
	}
}
