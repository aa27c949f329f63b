/*
 * Keeps vendor data (app config, products, brands, production ranges and per-package vendor
 * entries) in memory and in a VendorCache, and refreshes parts of it from the server. The
 * constructor loads a JSON config from the cache file or the bundled asset through
 * applyServerConfig, which replaces config, rebuilds cache and refills the maps. Getters read the
 * cache first, fall back to the maps from the config, and start background pulls when timestamps
 * say an item is due. Each pull writes its result to the cache and notifies listeners when the
 * version changed. The enabled flag gates every pull and most public methods.
 */
package com.ws.up.frame.vendor;

import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.vendor.VendorCache.AppConfig;
import com.ws.up.frame.vendor.VendorCache.Brand;
import com.ws.up.frame.vendor.VendorCache.Entry;
import com.ws.up.frame.vendor.VendorCache.Product;
import com.ws.up.frame.vendor.VendorCache.Production;
import com.ws.up.frame.vendor.VendorCache.Vendor;
import com.ws.utils.CallbackHolder;
import com.ws.utils.FileUtil;
import com.ws.utils.Pair;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VendorManager is a info center maintains the vendor decorations and info things.
 *
 * It can:
 *      LOAD docs from disk,
 *      PULL docs from server,
 *      NOTIFY callback for docs update
 */
public class VendorManager {

    private static final String TAG = VendorManager.class.getSimpleName();

    /**
     * The comparator looks only at the range start, so two ranges with the same start count as one
     * key and the later put replaces the earlier. findProduction relies on this ordering by start
     * to find the nearest range with floorKey.
     */
    protected TreeMap<Pair<Long, Long>, Production> productions = new TreeMap<>((lhs, rhs) -> lhs.first.equals(rhs.first) ? 0 : lhs.first > rhs.first ? 1 : -1);
    /**
     * Filled from the config file and cleared on every applyServerConfig; used as a fallback when
     * cache has no entry for an id.
     */
    protected Map<UniId, Product> products = new HashMap<>();
    protected Map<UniId, Entry> entries = new HashMap<>();
    protected Map<UniId, Brand> brands = new HashMap<>();

    private AppConfig config = null;
    /**
     * Taken from the config body's lastUpdateUtc; stamped onto every config item that is stored
     * and checked by isStale in refreshConfig.
     */
    protected long lastUpdateUtc = 0;

    private boolean enabled = true;

    /**
     * Replaced in applyServerConfig by a new VendorCache owned by config.vendorId, so any
     * reference to an older one goes out of use after a reload.
     */
    private VendorCache cache = null;

    public CallbackHolder<Listener> listeners = new CallbackHolder<>();
    /**
     * Callbacks are dispatched through CallbackHolder: onUpdated from setEnabled, onAppConfig
     * three seconds after a config is applied, and the others after a pull whose version differs
     * from the cached one.
     */
    public interface Listener {
        void onAppConfig(UniId appId, AppConfig conf);
        void onBrand(UniId vendorId, Brand brand);
        void onVendor(UniId appId, Vendor vendor);
        void onProduct(UniId vendorId, Product prod);
        void onUpdated();
    }

    /**
     * On a miss, the loader builds the vendor from the cached entry or falls back to a default
     * built from the production ranges, and may start a pull. The pull does not change the
     * returned value; its result arrives later through listeners and the cache.
     */
    protected Util.Cache<UniId, Vendor> vendorCache = new Util.Cache<>(
            120000L, 3000L, 300,
            (key, old, now) -> {
                Vendor ven = loadCachedVendor(key);
                if (ven == null) {
                    ven = buildDefaultVendor(key);
                }
                // A pull is started when nothing could be built. For a key whose isNonZero() is
                // false it also starts when timestamps.expired(key) is true; for other keys it
                // starts when waitingTime(key) exceeds 15000 ms.
                if (ven == null || (!key.isNonZero() ? cache.timestamps.expired(key) : cache.timestamps.waitingTime(key) > 15000L)) {
                    pullVendor(key, null);
                }
                return ven;
            }
    );

    private String cachePath;
    private String assetPath;
    /**
     * refreshConfig checks this before pulling, and the pull's callback restarts it.
     */
    Util.Timeout throttle = new Util.Timeout(60000L)/*1-minute*/;

    /**
     * Loads the config at once, so construction throws IllegalArgumentException when neither file
     * yields a valid config.
     */
    public VendorManager(String assetFilePath, String cacheFilePath) {
        cachePath = cacheFilePath;
        assetPath = assetFilePath;
        loadConfig();
    }

    /*
     * === REQUEST API ===
     */

    private void pullRunConfig(UniId appId, UniId vendorId, ResultCodes.ResultCallback callback) {
        // A null callback becomes a no-op, so the code below can call it without checks.
        final ResultCodes.ResultCallback actualCb = callback == null ? (code, msg) -> { } : callback;
        if (! enabled) {
            // Code 10 means the manager is disabled; no request is sent. The other pulls use the
            // same code.
            actualCb.onResult(10, "Not enabled vendor manager pull anything...");
            return;
        }
        // The callers in this class pass config.id as the second argument, which is the same key
        // that applyServerConfig stamps.
        cache.timestamps.touch(vendorId);
        new VendorRequests.AppConfigApi.AppConfigRequest(appId, vendorId).execute((cd, err, req, rep) -> {
            int code = cd == 0 ? ErrorCodes.CommonErrorCodes.SUCCESS : ErrorCodes.CommonErrorCodes.OTHER_ERROR;
            if (code == ErrorCodes.CommonErrorCodes.SUCCESS) {
                // runConfig carries the whole config as JSON text, in the same form as the config
                // file.
                String json = rep.toJson().optString("runConfig", null);
                if (json == null) {
                    actualCb.onResult(3, "Server reply not exist AppRunConfig.");
                    return;
                }
                // The reply is saved to cachePath before it is applied, so the next loadConfig
                // prefers it over the asset. The result of the write does not change the flow.
                if (! FileUtil.writeFile(cachePath, json, true)) {
                }
                if (! applyServerConfig(json)) {
                    actualCb.onResult(3, "Server reply not valid.");
                    return;
                } else {
                    actualCb.onResult(0, "Use pulled.");
                }
            }
        });
    }

    private void pullProduct(UniId vendorId, UniId prodId, ResultCodes.ResultDataCallback<Product> callback) {
        final ResultCodes.ResultDataCallback<Product> actualCb = callback == null ? (code, msg, entry) -> { } : callback;
        if (! enabled) {
            actualCb.onResult(10, "Not enabled vendor manager pull anything...", null);
            return;
        }
        // Marks the product id in the cache timestamps before the request goes out.
        cache.timestamps.touch(prodId);
        new VendorRequests.ProductApi.ProductRequest(vendorId, prodId).execute((cd, err, req, rep) -> {
            int code = cd == 0 ? ErrorCodes.CommonErrorCodes.SUCCESS : ErrorCodes.CommonErrorCodes.OTHER_ERROR;
            if (code == ErrorCodes.CommonErrorCodes.SUCCESS) {
                // handle the result
                JSONObject prodJson = rep.toJson().optJSONObject("product");
                if (prodJson == null) {
                    actualCb.onResult(3, "Server reply not exist Product.", null);
                    return;
                }
                try {
                    // A malformed product throws JSONException and ends at the "not valid" reply
                    // below.
                    Product product = new Product(prodJson);
                    Product old = cache.productCache.get(vendorId, prodId);
                    // Cache and listeners are only updated when the version differs. The callback
                    // receives the pulled product in every case; the listener gets prodId as its
                    // first argument.
                    if (old == null || old.version != product.version) {
                        cache.productCache.put(vendorId, prodId, product);
                        listeners.dispatch(l -> l.onProduct(prodId, product));
                    }
                    actualCb.onResult(0, "Use pulled.", product);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                actualCb.onResult(3, "Server reply not valid.", null);
            }
        });
    }

    private void pullVendor(UniId appId, ResultCodes.ResultDataCallback<Vendor> callback) {
        final ResultCodes.ResultDataCallback<Vendor> actualCb = callback == null ? (code, msg, vendor) -> { } : callback;
        if (! enabled) {
            actualCb.onResult(10, "Not enabled vendor manager pull anything...", null);
            return;
        }
        cache.timestamps.touch(appId);
        // Recorded before the request so the reply can tell whether this is the first entry seen
        // for the package.
        final boolean needEntry = loadCachedVendor(appId) == null;
        // The entry is read back from request.entry, not from the reply object.
        VendorRequests.VendorApi.VendorRequest request = new VendorRequests.VendorApi.VendorRequest(config.vendorId, appId);
        request.execute((cd, err, req, rep) -> {
            int code = cd == 0 ? ErrorCodes.CommonErrorCodes.SUCCESS : ErrorCodes.CommonErrorCodes.OTHER_ERROR;
            if (code == ErrorCodes.CommonErrorCodes.NOT_FOUND) {
                cache.vendorEntries.remove(appId);
            } else {
                if (code == ErrorCodes.CommonErrorCodes.SUCCESS && request.entry == null) {
                }
                if (code == ErrorCodes.CommonErrorCodes.SUCCESS && request.entry != null) {
                    try {
                        // findProduct may itself start a product pull when the product's timestamp
                        // has expired.
                        Vendor vendor = new Vendor(appId, request.entry, findProduct(request.entry.vendorId, request.entry.id));
                        Entry oldEntry = cache.vendorEntries.get(appId);
                        if (oldEntry == null || oldEntry.version != request.entry.version) {
                            cache.vendorEntries.put(appId, request.entry);
                            listeners.dispatch(l -> l.onVendor(appId, vendor));
                        }
                        actualCb.onResult(0, "Use pulled.", vendor);
                        // When the first entry for the package belongs to this app's own vendor,
                        // the run config is pulled again on the scheduler thread.
                        if (needEntry && request.entry.vendorId.equals(config.vendorId))
                            TaskScheduler.getInstance().post(() -> pullRunConfig(config.vendorId, config.id, null));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Falls back to a vendor built from the production ranges, still reported as code
                // 0 with "Use config default".
                Vendor vendor = buildDefaultVendor(appId);
                if (vendor != null) {
                    actualCb.onResult(0, "Use config default", vendor);
                } else {
                    // Reports the mapped code and the reply's reason, or "Unknown error" when
                    // there is no reply.
                    actualCb.onResult(code, rep != null ? rep.reason : "Unknown error", null);
                }
            }
        });
    }

    /**
     * Time Related
     */

    private boolean isStale(long stamp) {
        // Stale means either a different day of the year or more than 24 hours old. A stamp at
        // 23:50 is stale at 00:10 the next day after 20 minutes. A stamp from the same day of the
        // previous year is caught by the 24-hour check.
        Calendar calBe = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calBe.setTimeInMillis(stamp);
        return calBe.get(Calendar.DAY_OF_YEAR) != calNow.get(Calendar.DAY_OF_YEAR)
                || calNow.getTimeInMillis() - stamp > /*1-days*/86400000L;
    }

    /*
     * === CONFIG LOAD & CLEAR ===
     */

    final private boolean applyServerConfig(String json) {
        boolean ret = false;
        // The do/while(false) lets break jump to the single return.
        do {
            if (json == null) break;
            try {
                JSONObject body = new JSONObject(json);
                // config is replaced before the rest is parsed; a later JSONException returns
                // false with the new config already set.
                config = new AppConfig(body.getJSONObject("app"));
                // The delayed lambda reads the config field when it runs, so a second apply within
                // three seconds makes both dispatches report the newer config.
                TaskScheduler.getInstance().postDelayed(() -> listeners.dispatch(l -> l.onAppConfig(config.id, config)), 3000L);
                // When the vendor owner changes, the old cache is cleared before a fresh one is
                // created for the new vendor.
                if (cache != null && ! cache.ownerId.equals(config.vendorId)) {
                    cache.clear();
                }
                lastUpdateUtc = body.getLong("lastUpdateUtc");
                cache = new VendorCache(config.vendorId);
                // An item is stored only when its recorded stamp is not newer than lastUpdateUtc.
                // With a stamp of 500 and a file lastUpdateUtc of 400, the entry is skipped.
                if (cache.timestamps.stamp(config.id) <= lastUpdateUtc) {
                    cache.appConfigCache.put(config.vendorId, config.id, config);
                    cache.timestamps.setStamp(config.id, lastUpdateUtc);
                }
                JSONArray products = body.getJSONArray("products");
                // The map is cleared first, so items skipped by the stamp check are absent from
                // memory until the next apply.
                this.products.clear();
                for (int ii = 0; ii < products.length(); ++ii) {
                    JSONObject product = products.getJSONObject(ii);
                    Product pro = new Product(product);
                    if (cache.timestamps.stamp(pro.id) <= lastUpdateUtc) {
                        this.products.put(pro.id, pro);
                        cache.timestamps.setStamp(pro.id, lastUpdateUtc);
                        cache.productCache.put(pro.vendorId, pro.id, pro);
                    }
                }
                JSONArray brands = body.getJSONArray("brands");
                this.brands.clear();
                for (int ii = 0; ii < brands.length(); ++ii) {
                    JSONObject brand = brands.getJSONObject(ii);
                    Brand bra = new Brand(brand);
                    if (cache.timestamps.stamp(bra.id) <= lastUpdateUtc) {
                        this.brands.put(bra.id, bra);
                        cache.timestamps.setStamp(bra.id, lastUpdateUtc);
                        cache.brandCache.put(bra.vendorId, bra.id, bra);
                    }
                }
                JSONArray productions = body.getJSONArray("productions");
                this.productions.clear();
                for (int ii = 0; ii < productions.length(); ++ii) {
                    JSONObject prod = productions.getJSONObject(ii);
                    Production pro = new Production(prod);
                    // The production is registered once per range. Ranges that share a start
                    // overwrite each other because of the comparator.
                    for (int rr = 0; rr < pro.ranges.size(); ++rr) {
                        Production.ProductionRange range = pro.ranges.get(rr);
                        this.productions.put(new Pair<>(range.start, range.end), pro);
                    }
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } while (false);
        return ret;
    }

    private boolean loadConfigFile(String filePath, boolean fromAsset) {
        boolean ret = false;
        do {
            // A missing or unreadable file gives null and a false result. The bytes are decoded
            // with the platform default charset.
            byte[] buf = fromAsset ? FileUtil.readAsset(filePath) : FileUtil.readFile(filePath);
            if (buf == null) break;
            if (! applyServerConfig(new String(buf))) {
                break;
            }
            ret = true;
        } while (false);
        return ret;
    }

    private void pullBrand(UniId vendorId, UniId brandId, ResultCodes.ResultDataCallback<Brand> callback) {
        final ResultCodes.ResultDataCallback<Brand> actualCb = callback == null ? (code, msg, brand) -> { } : callback;
        if (! enabled) {
            actualCb.onResult(10, "Not enabled vendor manager pull anything...", null);
            return;
        }
        // Unlike the other pulls, no timestamp is touched before this request.
        new VendorRequests.BrandApi.BrandRequest(vendorId, brandId).execute((cd, err, req, rep) -> {
            int code = cd == 0 ? ErrorCodes.CommonErrorCodes.SUCCESS : ErrorCodes.CommonErrorCodes.OTHER_ERROR;
            if (code == ErrorCodes.CommonErrorCodes.SUCCESS) {
                JSONObject brandJson = rep.toJson().optJSONObject("brand");
                if (brandJson == null) {
                    actualCb.onResult(3, "Server reply not exist Brand.", null);
                    return;
                }
                try {
                    Brand brand = new Brand(brandJson);
                    Brand old = cache.brandCache.get(vendorId, brandId);
                    // Stored and announced only on a version change; the callback receives the
                    // brand either way.
                    if (old == null || old.version != brand.version) {
                        cache.brandCache.put(vendorId, brandId, brand);
                        listeners.dispatch(l -> l.onBrand(brandId, brand));
                    }
                    actualCb.onResult(0, "Use pulled.", brand);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                actualCb.onResult(3, "Server reply not valid.", null);
            }
        });
    }

    private Production findProduction(UniId packageId) {
        // The package's shortHash is matched against the [start, end] ranges. With ranges
        // (100,199) and (200,299), hash 250 finds (200,299) and matches. Hash 300 also finds
        // (200,299) but fails the end check and returns null.
        final long hash = packageId.shortHash();
        Pair<Long, Long> key = productions.floorKey(new Pair<>(hash, hash));
        if (key == null || key.first > hash || key.second < hash) return null;
        return productions.get(key);
    }

    private void refreshConfig() {
        do {
            // A pull happens only when isStale(lastUpdateUtc) is false and throttle has not
            // expired. The callback restarts the throttle once the pull reports.
            if (isStale(lastUpdateUtc)) break;
            if (throttle.expired()) break;
            pullRunConfig(config.vendorId, config.id, (code, msg) -> throttle.restart());
        } while (false);
    }

    /*
     * === OPERATION API ===
     */

    public Brand getBrand(UniId vendorId, UniId brandId) {
        if (! enabled) {
            return null;
        }
        // The cached brand is preferred over the one from the config file.
        Brand brand = cache.brandCache.get(vendorId, brandId);
        if (brand == null) {
            brand = brands.get(brandId);
        }
        // Only pulls when the id is older than 3 s and expired. The timestamp is reset first so
        // repeated calls do not start more pulls, and the brand returned is the local one.
        if (cache.timestamps.age(brandId) > 3000L && cache.timestamps.expired(brandId)) {
            cache.timestamps.reset(brandId);
            pullBrand(vendorId, brandId, null);
        }
        return brand;
    }

    public Product getProduct(UniId packageId) {
        if (! enabled) {
            return null;
        }
        Product ret = null;
        do {
            // The vendor entry's product is tried first, then the production range matching the
            // package hash; null when neither yields a product.
            Entry entry = cache.vendorEntries.get(packageId);
            if (entry != null) {
                ret = findProduct(entry.vendorId, entry.id);
                if (ret != null) {
                    break;
                }
            }
            Production production = findProduction(packageId);
            if (production != null) {
                ret = findProduct(production.vendorId, production.id);
                if (ret != null) {
                    break;
                }
            }
        } while (false);
        return ret;
    }

    void loadConfig() {
        // The cache file is tried before the bundled asset, so a config pulled from the server
        // wins over the shipped one.
        if (loadConfigFile(cachePath, false)) {
            refreshConfig();
        } else if (loadConfigFile(assetPath, true)) {
            refreshConfig();
        } else {
            throw new IllegalArgumentException("Cannot load vendor config from none of the files: [" + assetPath + ", " + cachePath + "]");
        }
    }

    /**
     * Applies a config given as JSON text, in the form of the config file.
     */
    public boolean load(String json) {
        // Returns false for null or malformed text. Unlike pullRunConfig, it does not write the
        // cache file.
        return applyServerConfig(json);
    }

    public void invalidate(UniId packageId, boolean related) {
        if (! enabled) {
            return;
        }
        // Looking the vendor up through vendorCache may run its loader and start a pull.
        Vendor vendor = getCachedVendor(packageId, /*force*/false);
        if (vendor != null) {
            cache.vendorEntries.remove(packageId);
            cache.timestamps.touch(packageId);
            if (related && vendor.product != null) {
                cache.productCache.remove(vendor.product.vendorId, vendor.product.id);
                cache.timestamps.touch(vendor.product.id);

                if (vendor.product.brandId != null) {
                    cache.brandCache.remove(vendor.id, vendor.product.brandId);
                    cache.timestamps.touch(vendor.product.brandId);
                }
            }
            if (related && vendor.getBrand() != null) {
                cache.brandCache.remove(vendor.id, vendor.getBrand());
                cache.timestamps.touch(vendor.getBrand());
            }
        }
        // The in-memory vendor is dropped even when none was found, so the next get rebuilds it.
        vendorCache.remove(packageId);
    }

    /*
     * === PROPERTIES ===
     */

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // onUpdated is dispatched on every call, even when the value does not change.
        listeners.dispatch(Listener::onUpdated);
    }

    public AppConfig getConfig() {
        return enabled ? config : null;
    }

    protected Vendor buildDefaultVendor(UniId packageId) {
        Vendor ret = null;
        // The vendor has no entry; its product comes from the entry or the production range, and
        // it is null when no product is found.
        Product product = getProduct(packageId);

        if (product != null) {
            try {
                ret = new Vendor(packageId, null, product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public Vendor getCachedVendor(UniId packageId, boolean force) {
        if (! enabled) {
            return null;
        }
        // force only acts when the timestamp is older than 3 s. It resets and clears the
        // timestamps, and drops the in-memory vendor if it is older than 10 s so the loader runs
        // again.
        if (force && cache.timestamps.age(packageId) > 3000L) {
            cache.timestamps.reset(packageId);
            cache.timestamps.clear(packageId);

            if (vendorCache.age(packageId) > 10000L) {
                vendorCache.remove(packageId);
            }
        }
        return vendorCache.get(packageId);
    }

    public Product findProduct(UniId vendorId, UniId productId) {
        if (! enabled) {
            return null;
        }
        Product ret = null;
        do {
            // Cache first, then the config map. An expired timestamp starts a background pull, but
            // the value returned is whatever is local now.
            ret = cache.productCache.get(vendorId, productId);
            if (ret == null) {
                ret = products.get(productId);
            }
            if (cache.timestamps.expired(productId)) {
                pullProduct(vendorId, productId, null);
            }
        } while (false);
        return ret;
    }

    public Brand getDefaultBrand() {
        // Uses the vendor and brand ids of the current app config.
        return enabled ? getBrand(config.vendorId, config.brandId) : null;
    }

    protected Vendor loadCachedVendor(UniId packageId) {
        Vendor ret = null;
        Entry entry = cache.vendorEntries.get(packageId);
        // The product may be null when the entry exists but its product is not cached; a Vendor is
        // still built. Returns null only when there is no entry.
        Product product = entry == null ? null : cache.productCache.get(entry.vendorId, entry.id);
        if (entry != null) {
            try {
                ret = new Vendor(packageId, entry, product);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean isAvailable(UniId packageId) {
        // Returns true while disabled. Otherwise it resolves through vendorCache, which may start
        // pulls.
        return !enabled || getCachedVendor(packageId, /*force*/false) != null;
    }

}
