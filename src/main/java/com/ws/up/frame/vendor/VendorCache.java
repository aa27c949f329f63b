/*
 * Keeps vendor catalogue data in memory, parsed from JSON. Products, brands and app configs sit in
 * two-level tables keyed first by vendor and then by id. Package entries sit in a flat map, and
 * the time of the last pull and the time of the data for each id sit in Stamps. Each model reads
 * all its fields in its constructor: missing ids become null, missing numbers 0 and missing text
 * an empty string. Every store locks on itself, so each single call is atomic, but a get followed
 * by a put is not.
 */
package com.ws.up.frame.vendor;

import com.ws.up.frame.UniId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue entries of one vendor held in memory: app configs, products and brands by
 * (vendor, id), vendor entries by package id, and per id when it was last pulled and how old its
 * data is. Entries are read from JSON objects with the same field names.
 */
public class VendorCache {
    /** Data older than a day is pulled again. */
    static final long MAX_AGE_MS = 86400000L;

    public final UniId ownerId;

    public VendorCache(UniId ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Returns null both when the key is missing and when it holds JSON null, since isNull is true
     * for both; otherwise the getString value goes to UniId.
     */
    private static UniId id(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : new UniId(json.getString(key));
    }

    public static class AppConfig {
        public final UniId id, vendorId, brandId;

        /**
         * Any of the three ids may come back null; nothing here requires them.
         */
        public AppConfig(JSONObject json) throws JSONException {
            id = id(json, "id");
            vendorId = id(json, "vendorId");
            brandId = id(json, "brandId");
        }
    }

    public static class Brand {
        public final UniId id, vendorId;
        public final long version;
        public final String name;
        /** Address of the brand icon; empty when the catalogue gives none. */
        public final String icon;

        public Brand(JSONObject json) throws JSONException {
            id = id(json, "id");
            vendorId = id(json, "vendorId");
            // optLong gives 0 when version is missing or cannot be read as a number.
            version = json.optLong("version", 0);
            name = json.optString("name", "");
            icon = json.optString("icon", "");
        }
    }

    /** Which product of which vendor a package (a device id) is. */
    public static class Entry {
        public final UniId id, vendorId;
        public final long version;

        public Entry(JSONObject json) throws JSONException {
            id = id(json, "id");
            vendorId = id(json, "vendorId");
            version = json.optLong("version", 0);
        }
    }

    public static class Product {
        public final UniId id, vendorId, brandId;
        public final long version;
        public final String name;
        /** Icon address, icon shape ("normal", "roundCorner") and description; empty when the catalogue gives none. */
        public final String icon, iconStyle, info;

        public Product(JSONObject json) throws JSONException {
            id = id(json, "id");
            vendorId = id(json, "vendorId");
            brandId = id(json, "brandId");
            version = json.optLong("version", 0);
            name = json.optString("name", "");
            icon = json.optString("icon", "");
            iconStyle = json.optString("iconStyle", "");
            info = json.optString("info", "");
        }
    }

    /** The product made under ranges of device hashes. */
    public static class Production {
        public static class ProductionRange {
            public final Long start, end;

            ProductionRange(JSONObject json) throws JSONException {
                // Both bounds are required: getLong throws JSONException when either is missing or
                // not a number, and that aborts the whole Production.
                start = json.getLong("start");
                end = json.getLong("end");
            }
        }

        public final UniId id, vendorId;
        public final List<ProductionRange> ranges = new ArrayList<>();

        public Production(JSONObject json) throws JSONException {
            id = id(json, "id");
            vendorId = id(json, "vendorId");
            // ranges is required as well. An empty array gives an empty list, and one bad range
            // fails the constructor.
            JSONArray array = json.getJSONArray("ranges");
            for (int i = 0; i < array.length(); i++) ranges.add(new ProductionRange(array.getJSONObject(i)));
        }
    }

    /** A package with its entry and product, as far as they are known. */
    public static class Vendor {
        public final UniId id;
        public final Entry entry;
        public final Product product;

        /**
         * At least one of entry and product must be given; with both null it throws JSONException
         * instead of building a Vendor that knows nothing.
         */
        public Vendor(UniId id, Entry entry, Product product) throws JSONException {
            if (entry == null && product == null) throw new JSONException("Vendor needs an entry or a product");
            this.id = id;
            this.entry = entry;
            this.product = product;
        }

        /**
         * The brand comes only from the product, so a Vendor built from an entry alone returns
         * null here.
         */
        public UniId getBrand() {
            return product != null ? product.brandId : null;
        }
    }

    public static class Stamps {
        /**
         * touched holds when a pull of each id last started, stamps the time of the data held for
         * it; of() reads an unknown id as 0 in both.
         */
        private final Map<UniId, Long> touched = new HashMap<>(), stamps = new HashMap<>();

        private static long of(Map<UniId, Long> map, UniId id) {
            Long v = map.get(id);
            return v != null ? v : 0L;
        }

        /** Marks a pull of id as started now. */
        public synchronized void touch(UniId id) {
            touched.put(id, System.currentTimeMillis());
        }

        /**
         * Same as touch: restarts the age clock and leaves the data stamp alone.
         */
        public synchronized void reset(UniId id) {
            touch(id);
        }

        /** Milliseconds since the last touch. */
        public synchronized long age(UniId id) {
            // An id never touched counts from 0, so its age is the whole current clock value.
            return System.currentTimeMillis() - of(touched, id);
        }

        /**
         * Not synchronized itself; age takes the lock.
         */
        public long waitingTime(UniId id) {
            return age(id);
        }

        /** Time of the data held for id, 0 when none. */
        public synchronized long stamp(UniId id) {
            return of(stamps, id);
        }

        /**
         * utc has to be milliseconds on the System.currentTimeMillis clock, because expired
         * subtracts it from that clock.
         */
        public synchronized void setStamp(UniId id, long utc) {
            stamps.put(id, utc);
        }

        public synchronized boolean expired(UniId id) {
            // With no stamp the difference is the whole clock value, so an id with no data counts
            // as expired. With a stamp set 25 hours ago the difference is 90000000 ms, which is
            // above 86400000, so it is expired as well.
            return System.currentTimeMillis() - of(stamps, id) > MAX_AGE_MS;
        }

        /**
         * Drops only the data stamp, which makes the id expired at once; the touch time stays.
         */
        public synchronized void clear(UniId id) {
            stamps.remove(id);
        }

        /**
         * Package-private, reached through VendorCache.clear, which wipes every id.
         */
        synchronized void clear() {
            touched.clear();
            stamps.clear();
        }
    }

    /** Values by (vendor, id). */
    public static class Table<T> {
        /**
         * The outer key is the vendor id and the inner key the item id. An inner map is made on
         * first put and kept even after it is emptied.
         */
        private final Map<UniId, Map<UniId, T>> byVendor = new HashMap<>();

        public synchronized T get(UniId vendorId, UniId id) {
            Map<UniId, T> map = byVendor.get(vendorId);
            // An unknown vendor or an unknown id gives null.
            return map != null ? map.get(id) : null;
        }

        public synchronized void put(UniId vendorId, UniId id, T value) {
            Map<UniId, T> map = byVendor.get(vendorId);
            // A second put for the same (vendor, id) pair replaces the earlier value.
            if (map == null) byVendor.put(vendorId, map = new HashMap<>());
            map.put(id, value);
        }

        public synchronized void remove(UniId vendorId, UniId id) {
            Map<UniId, T> map = byVendor.get(vendorId);
            // Removing under an unknown vendor does nothing.
            if (map != null) map.remove(id);
        }

        synchronized void clear() {
            byVendor.clear();
        }
    }

    public static class Entries {
        /**
         * Keyed by package id only, without the vendor level Table has.
         */
        private final Map<UniId, Entry> entries = new HashMap<>();

        public synchronized Entry get(UniId id) {
            return entries.get(id);
        }

        public synchronized void put(UniId id, Entry entry) {
            entries.put(id, entry);
        }

        public synchronized void remove(UniId id) {
            entries.remove(id);
        }

        synchronized void clear() {
            entries.clear();
        }
    }

    public final Stamps timestamps = new Stamps();
    public final Table<Product> productCache = new Table<>();
    public final Table<Brand> brandCache = new Table<>();
    public final Table<AppConfig> appConfigCache = new Table<>();
    public final Entries vendorEntries = new Entries();

    /**
     * Empties the five stores one after another. Each step locks only its own store, so a reader
     * between steps can see a partly cleared cache.
     */
    public void clear() {
        timestamps.clear();
        productCache.clear();
        brandCache.clear();
        appConfigCache.clear();
        vendorEntries.clear();
    }
}
