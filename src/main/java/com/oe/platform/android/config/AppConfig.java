/*
 * Static access to the app's settings: one preferences file, the bundled JSON in assets, and the
 * core's network manager and vendor catalogue, reached through CoreData. init(Context) must run
 * first, because every preference read and asset read goes through the stored context. The id of
 * the network in use is kept both in a static field and in the preferences, and init() reloads the
 * field from the saved value. Brand and product look-ups fall back to the app's default brand or
 * to empty strings rather than returning null.
 */
package com.oe.platform.android.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oe.platform.android.R;
import com.oe.platform.android.util.AppSettings;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.api.Account;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.GlobalNetworkManager;
import com.ws.up.frame.vendor.VendorCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's configuration: the build description in assets/appConfig.json (which the core's
 * vendor manager reads; brands and products are looked up there), the UI style, the current
 * network, the look the user picked (theme and title colours, list or grid home) and other
 * settings, kept in the preferences file "config", and each user's order of the main modules.
 */
public final class AppConfig {

    /** System property that picks the UI style: 0 sim, 1 green, 2 blue, 3 simplicity. */
    public static final String STYLE_PROPERTY = "oe.style";

    private static final String PREFS = "config";
    private static final String ASSET = "appConfig.json";

    private static Context context;
    /**
     * Cached JSON text; it stays null until load succeeds, so getCoreConfig tries again after a
     * failed read.
     */
    private static String coreConfig;

    /** Id of the network in use; App only handles events of this network. */
    public static UniId currentNetworkId;

    private AppConfig() {
    }

    public static void init(Context ctx) {
        // The context is stored for all later calls; init() needs it straight away to open the
        // preferences.
        context = ctx;
        init();
    }

    /** Re-reads what is saved for the user (after a login): the network in use. */
    public static void init() {
        String id = prefs().getString("currentNetworkId", null);
        // When no id is saved the field is null, which getCurrentNetwork treats as nothing to
        // restore.
        currentNetworkId = id == null ? null : new UniId(id);
    }

    /** Reads the build description from assets/appConfig.json. */
    public static void load() {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the asset in 4096-byte chunks until read reports no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // The text is decoded as UTF-8. If opening or reading fails, the stack trace is
            // printed and coreConfig keeps its previous value.
            coreConfig = out.toString("UTF-8");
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
        // Integer.getInteger reads the JVM system property and falls back to AppSettings.getMode()
        // when the property is unset or not a number.
        return Integer.getInteger(STYLE_PROPERTY, AppSettings.getMode());
    }

    //region network
    /** The network in use; when the core has none (after a login, at the start), the one saved as in use, if the user's networks hold it. */
    public static GlobalNetwork getCurrentNetwork() {
        GlobalNetworkManager manager = CoreData.getInstance().networkManager;
        // The saved network is restored only when the core has none in use; whatever getNetwork
        // returns for the saved id is passed on as it is.
        if (manager.getCurrentNetwork() == null && currentNetworkId != null) {
            manager.setCurrentNetwork(manager.getNetwork(currentNetworkId));
        }
        return manager.getCurrentNetwork();
    }

    /** Switches to the network and remembers it; false while the network in use is busy. */
    public static boolean setCurrentNetwork(GlobalNetwork network) {
        // The network manager decides; when it refuses, neither the field nor the saved id
        // changes.
        if (!CoreData.getInstance().networkManager.setCurrentNetwork(network)) {
            return false;
        }
        currentNetworkId = network == null ? null : network.getNetId();
        // putString with a null value removes the key, so a later init() reads null; apply writes
        // to disk asynchronously.
        prefs().edit().putString("currentNetworkId", currentNetworkId == null ? null : currentNetworkId.toString()).apply();
        return true;
    }

    public static void setCurrentNetworkId(UniId id) {
        setCurrentNetwork(id == null ? null : CoreData.getInstance().networkManager.getNetwork(id));
    }

    /** The network saved as the one in use. */
    public static UniId getDefaultNetworkId() {
        // Reloads from the preferences first, so the result is the saved id even if the field was
        // changed elsewhere.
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
        // With no saved colour, this falls back to the theme_color resource.
        return prefs().getInt("themeColor", context.getResources().getColor(R.color.theme_color));
    }

    public static void setThemeColor(int color) {
        prefs().edit().putInt("themeColor", color).apply();
    }

    public static boolean usesDefaultTitleColor() {
        // Only a saved titleBarColor key makes this false, and any call to saveTitleBarColor sets
        // that key.
        return !prefs().contains("titleBarColor");
    }

    public static int getTitleBarColor() {
        // An unsaved title colour follows the theme colour, which in turn falls back to the
        // resource.
        return prefs().getInt("titleBarColor", getThemeColor());
    }

    public static void saveTitleBarColor(int color) {
        prefs().edit().putInt("titleBarColor", color).apply();
    }


    public static void saveWhiteTitle(boolean white) {
        prefs().edit().putBoolean("whiteTitle", white).apply();
    }
    //endregion

    public static boolean get(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    /** Whether the light control uses the light type set in the device settings (ProductStore); setting "typeCache", on by default. */
    public static boolean isTypeCacheEnabled() {
        return prefs().getBoolean("typeCache", true);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        // Boolean, Integer and Long keep their types; anything else, Float included, is stored as
        // String.valueOf(value), so null becomes the text "null" and must be read back as a
        // string.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    //region brand and products (the core's vendor catalogue)
    public static boolean hasBrand() {
        return CoreData.getInstance().appConfigFile.getDefaultBrand() != null;
    }

    /** The brand of the app. */
    public static String getBrandName() {
        VendorCache.Brand brand = CoreData.getInstance().appConfigFile.getDefaultBrand();
        // The name is empty when the catalogue has no default brand.
        return brand == null ? "" : brand.name;
    }

    /** The address of the brand's logo (setting "logoUrl"); empty when none is set, so callers show their placeholder. */
    public static String getLogoUrl() {
        return prefs().getString("logoUrl", "");
    }

    /** The brand of a device's product, else the brand of the app. */
    public static String getBrandName(UniId devId) {
        VendorCache.Product product = devId == null ? null : CoreData.getInstance().appConfigFile.getProduct(devId);
        // Two look-ups: the device's product, then that product's brand by vendor id and brand id;
        // a null devId or a miss at either step falls back to the app's brand name.
        VendorCache.Brand brand = product == null ? null : CoreData.getInstance().appConfigFile.getBrand(product.vendorId, product.brandId);
        return brand == null ? getBrandName() : brand.name;
    }

    /** The product name of a device. */
    public static String getModelName(UniId devId) {
        VendorCache.Product product = CoreData.getInstance().appConfigFile.getProduct(devId);
        return product == null ? "" : product.name;
    }

    /** The icon address of the brand of a device's product (catalogue field "icon"), else of the app's brand; empty when none. */
    public static String getBrandIconUrl(UniId devId) {
        VendorCache.Product product = devId == null ? null : CoreData.getInstance().appConfigFile.getProduct(devId);
        VendorCache.Brand brand = product == null ? null : CoreData.getInstance().appConfigFile.getBrand(product.vendorId, product.brandId);
        // Same chain as getBrandName(UniId), but the fallback is the default brand's icon.
        if (brand == null) brand = CoreData.getInstance().appConfigFile.getDefaultBrand();
        return brand == null ? "" : brand.icon;
    }

    /** The description of a device's product (catalogue field "info"). */
    public static String getProductInfo(UniId devId) {
        VendorCache.Product product = CoreData.getInstance().appConfigFile.getProduct(devId);
        return product == null ? "" : product.info;
    }

    /** The icon address of a device's product (catalogue field "icon"); empty when none, so callers show their placeholder. */
    public static String getIconPath(UniId devId) {
        VendorCache.Product product = CoreData.getInstance().appConfigFile.getProduct(devId);
        return product == null ? "" : product.icon;
    }

    /** The shape of a device's product icon (catalogue field "iconStyle": "normal", "roundCorner", else round). */
    public static String getIconStyle(UniId devId) {
        VendorCache.Product product = CoreData.getInstance().appConfigFile.getProduct(devId);
        return product == null ? "" : product.iconStyle;
    }
    //endregion

    //region modules of the main page
    public static List<String> getDefaultModules() {
        // Returns a fresh mutable list on each call, so callers can reorder or save it without
        // changing the defaults.
        return new ArrayList<>(Arrays.asList("recent", "device", "group", "setting", "scene", "room", "timer", "information", "store", "bbs"));
    }

    /** The modules in the order the user saved (ModuleSettingFragment), else the default order. */
    public static List<String> getModules() {
        // The saved order is looked up with the account's contact and read back as a JSON list of
        // names; no saved value, or JSON null, gives the default order.
        String saved = UiUtils.getPref("mdconfig", Account.getInstance().getContact(), null);
        List<String> modules = saved == null ? null : new Gson().<List<String>>fromJson(saved, new TypeToken<List<String>>() {}.getType());
        return modules == null ? getDefaultModules() : modules;
    }
    //endregion

    private static SharedPreferences prefs() {
        // Every call fetches the "config" file through the context set by init(Context); Android
        // hands back the same cached instance each time.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
