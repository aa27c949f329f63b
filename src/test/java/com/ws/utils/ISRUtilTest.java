/*
 * Round-trips a settings object through ISRUtil and JSON. save writes each field under its own
 * key, and the whole object is nested under "settings". The map is turned into JSON text and
 * parsed back with Util.jsonToMap, and restore then reads each key. Because restore sees only the
 * types that JSON parsing produces, the test shows the getters cope with those types for ints,
 * longs, strings, lists, maps, doubles and a nested restorable.
 */
package com.ws.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings saved to a map, written as JSON as ConfigStorage writes them, read back and restored. */
@RunWith(RobolectricTestRunner.class)
public class ISRUtilTest {

    /**
     * Covers each kind of value ISRUtil stores: the int and long primitives, a string, a list, a
     * map, a list of doubles and a nested ISaveRestore.
     */
    public static class Settings implements ISaveRestore {
        public int mode;
        public long stamp;
        public String name = "";
        public List<String> rooms = new ArrayList<>();
        public Map<String, Integer> levels = new HashMap<>();
        public List<Double> dims = new ArrayList<>();
        public SyncStamps sync = new SyncStamps();

        @Override
        public void save(Map<String, Object> map) {
            ISRUtil.putInt(mode, "mode", map);
            ISRUtil.putLong(stamp, "stamp", map);
            ISRUtil.saveValue(name, "name", map);
            ISRUtil.saveValue(rooms, "rooms", map);
            ISRUtil.saveValue(levels, "levels", map);
            ISRUtil.saveValue(dims, "dims", map);
            ISRUtil.saveRestorable(sync, "sync", map);
        }

        @Override
        public Object restore(Map<String, Object> map) {
            // Each getter takes the field's current value as its default, so a key missing from
            // the map leaves that field unchanged.
            mode = ISRUtil.getInt(mode, "mode", map);
            stamp = ISRUtil.getLong(stamp, "stamp", map);
            name = ISRUtil.restoreValue(name, "name", map);
            rooms = ISRUtil.restoreValue(rooms, "rooms", map);
            levels = ISRUtil.restoreValue(levels, "levels", map);
            dims = ISRUtil.restoreValue(dims, "dims", map);
            // The nested object is filled in place rather than replaced, so the sync instance
            // keeps its identity.
            ISRUtil.loadRestorable(sync, "sync", map);
            return this;
        }
    }

    @Test
    public void settingsSurviveJsonStorage() throws Exception {
        Settings saved = new Settings();
        saved.mode = 3;
        // The value 2^40 is beyond the int range, so it is stored and restored as a long.
        saved.stamp = 1L << 40;
        saved.name = "home";
        saved.rooms.addAll(Arrays.asList("kitchen", "hall"));
        saved.levels.put("kitchen", 80);
        // 0.25 is exactly representable as a double, so a plain equals comparison holds after the
        // text round trip.
        saved.dims.add(0.25);
        saved.sync.syncType = 3;
        // recordSuccess sets lastSucc and raises syncSuccTimes to 1, and both are asserted after
        // restoring.
        saved.sync.recordSuccess();

        Map<String, Object> out = new HashMap<>();
        ISRUtil.saveRestorable(saved, "settings", out);
        String json = new JSONObject(out).toString();
        // The restore reads this freshly parsed map, not the original objects, so everything it
        // sees went through the JSON text.
        Map<String, Object> in = Util.jsonToMap(new HashMap<String, Object>(), new JSONObject(json));

        Settings restored = new Settings();
        ISRUtil.loadRestorable(restored, "settings", in);
        assertEquals(3, restored.mode);
        assertEquals(1L << 40, restored.stamp);
        assertEquals("home", restored.name);
        assertEquals(Arrays.asList("kitchen", "hall"), restored.rooms);
        assertEquals(Integer.valueOf(80), restored.levels.get("kitchen"));
        assertEquals(Arrays.asList(0.25), restored.dims);
        assertEquals(saved.sync.lastSucc, restored.sync.lastSucc);
        assertEquals(1, restored.sync.syncSuccTimes);
    }
}
