/*
 * Stores one integer light type per network and device in private shared preferences, under the
 * key "hostId/devId" built from the two UniIds' string forms. ProductStore is a singleton whose
 * configs field does the reads and writes; every call fetches the preferences afresh, so no state
 * is cached in memory.
 */
package com.oe.platform.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.UniId;

/**
 * What the user set about a device's product on this phone: the light channel type (RGBCW, RGB,
 * RGBW, CW, W) picked in the device settings, kept per network and device in the preferences
 * file "product_configs". The light control reads the type back from here.
 */
public final class ProductStore {

    private static final String PREFS = "product_configs";
    private static final ProductStore INSTANCE = new ProductStore();

    public final Configs configs = new Configs();

    private ProductStore() {
    }

    public static ProductStore getInstance() {
        return INSTANCE;
    }

    public static class ProductConfig {
        /** A DeviceCatalog.LightType value. */
        public int type;
    }

    public static class Configs {
        private static SharedPreferences prefs() {
            return UiUtils.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        private static String key(UniId hostId, UniId devId) {
            return hostId + "/" + devId;
        }

        /** The saved config, or null when nothing was set for the device. */
        public ProductConfig getConfig(UniId hostId, UniId devId) {
            String key = key(hostId, devId);
            // The explicit contains check is needed because getInt's default of 0 could not tell
            // an unset device from one saved with type 0.
            if (!prefs().contains(key)) {
                return null;
            }
            ProductConfig config = new ProductConfig();
            config.type = prefs().getInt(key, 0);
            return config;
        }

        public void saveConfig(UniId hostId, UniId devId, ProductConfig config) {
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so an immediate getConfig sees it.
            prefs().edit().putInt(key(hostId, devId), config.type).apply();
        }
    }
}
