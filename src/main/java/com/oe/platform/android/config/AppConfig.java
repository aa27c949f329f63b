package com.oe.platform.android.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.oe.platform.android.R;
import com.oe.platform.android.entity.AppBuildInfo;
import com.oe.platform.android.util.AppSettings;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's configuration: the build description in assets/appConfig.json (which the core's
 * vendor manager also reads), the UI style, the current network, and the look the user picked
 * (theme and title colours, list or grid home), kept in the preferences file "config".
 */
public final class AppConfig {

    /** System property that picks the UI style: 0 sim, 1 green, 2 blue, 3 simplicity. */
    public static final String STYLE_PROPERTY = "oe.style";

    private static final String PREFS = "config";
    private static final String ASSET = "appConfig.json";

    private static Context context;
    private static String coreConfig;
    private static AppBuildInfo buildInfo;

    /** Id of the network in use; App only handles events of this network. */
    public static UniId currentNetworkId;

    private AppConfig() {
    }

    public static void init(Context ctx) {
        context = ctx;
        init();
    }

    /** Re-reads what is saved for the user (after a login): the network in use. */
    public static void init() {
        String id = prefs().getString("currentNetworkId", null);
        currentNetworkId = id == null ? null : new UniId(id);
    }

    /** Reads the build description from assets/appConfig.json. */
    public static void load() {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            coreConfig = out.toString("UTF-8");
            buildInfo = new Gson().fromJson(coreConfig, AppBuildInfo.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The build description as JSON text, for CoreData.appConfigFile. */
    public static String getCoreConfig() {
        if (coreConfig == null) {
            load();
        }
        return coreConfig;
    }

    /** The UI style: the setting {@link #STYLE_PROPERTY}, else the app's mode (0, sim). */
    public static int getStyle() {
        return Integer.getInteger(STYLE_PROPERTY, AppSettings.getMode());
    }

    //region network
    public static GlobalNetwork getCurrentNetwork() {
        return CoreData.getInstance().networkManager.getCurrentNetwork();
    }

    /** Switches to the network and remembers it; false while the network in use is busy. */
    public static boolean setCurrentNetwork(GlobalNetwork network) {
        if (!CoreData.getInstance().networkManager.setCurrentNetwork(network)) {
            return false;
        }
        currentNetworkId = network == null ? null : network.getNetId();
        prefs().edit().putString("currentNetworkId", currentNetworkId == null ? null : currentNetworkId.toString()).apply();
        return true;
    }

    public static void setCurrentNetworkId(UniId id) {
        setCurrentNetwork(id == null ? null : CoreData.getInstance().networkManager.getNetwork(id));
    }

    /** The network saved as the one in use. */
    public static UniId getDefaultNetworkId() {
        init();
        return currentNetworkId;
    }
    //endregion

    //region look
    /** 0 list, 1 grid. */
    public static int getHomeStyle() {
        return prefs().getInt("homeStyle", 0);
    }

    public static void setHomeStyle(int style) {
        prefs().edit().putInt("homeStyle", style).apply();
    }

    public static int getGridColumns() {
        return context.getResources().getInteger(R.integer.grid_columns);
    }

    public static int getThemeColor() {
        return prefs().getInt("themeColor", context.getResources().getColor(R.color.theme_color));
    }

    public static void setThemeColor(int color) {
        prefs().edit().putInt("themeColor", color).apply();
    }

    public static boolean usesDefaultTitleColor() {
        return !prefs().contains("titleBarColor");
    }

    public static int getTitleBarColor() {
        return prefs().getInt("titleBarColor", getThemeColor());
    }

    public static void saveTitleBarColor(int color) {
        prefs().edit().putInt("titleBarColor", color).apply();
    }


    public static void saveWhiteTitle(boolean white) {
        prefs().edit().putBoolean("whiteTitle", white).apply();
    }
    //endregion

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
