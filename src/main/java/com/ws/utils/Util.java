/*
 * Gathers standalone helpers used across the app in nested static classes. All timing reads the
 * wall clock through now(). Deferred work, meaning Throttle runs, DelayedSender passes and the
 * caches' background reloads, is posted to TaskScheduler.worker(), whose pool is what Waiter.await
 * cooperates with through managedBlock. The light value types are plain data that convert between
 * colour and channel forms.
 */
package com.ws.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

/**
 * Shared helpers: JSON to map, byte helpers, timing (throttles, timeouts, delayed senders),
 * caches and the light values that actions carry.
 */
public class Util {

    /**
     * Wall-clock ms shared by every timer here, so changing the device clock moves all their
     * deadlines with it.
     */
    static long now() {
        return System.currentTimeMillis();
    }

    ///
    /// JSON
    ///

    public static Map<String, Object> jsonToMap(String json, String charset) throws JSONException {
        return parseMap(json, charset);
    }

    public static Map<String, Object> parseMap(String json, String charset) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        return fillMap(new HashMap<String, Object>(), new JSONObject(json));
    }

    public static Map<String, Object> jsonToMap(Map<String, Object> into, JSONObject object) throws JSONException {
        return fillMap(into, object);
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        return fillMap(new HashMap<String, Object>(), object);
    }

    /**
     * copies the object into the map: nested objects become maps, arrays lists, JSON null null
     */
    public static Map<String, Object> fillMap(Map<String, Object> into, JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // get never gives a Java null: JSON null comes as JSONObject.NULL and fromJson turns
            // it into null, so the key is kept with a null value.
            into.put(key, fromJson(object.get(key)));
        }
        return into;
    }

    /**
     * Recurses through nested objects and arrays, giving nested HashMaps and ArrayLists. Strings,
     * numbers and booleans pass through as org.json gave them.
     */
    private static Object fromJson(Object v) throws JSONException {
        if (v instanceof JSONObject)
            return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                list.add(fromJson(array.get(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    ///
    /// bytes
    ///

    /** big-endian */
    public static byte[] intToBytes(int v) {
        // For example 0x01020304 gives {1, 2, 3, 4}; each byte cast keeps only the low 8 bits of
        // the shifted value.
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public static byte[] subBytes(byte[] src, int offset, int length) {
        // Throws if offset is negative or beyond src.length, or if length is negative. A range
        // running past the end is filled with zeros.
        return Arrays.copyOfRange(src, offset, offset + length);
    }

    /** the text's UTF-8 bytes, cut or padded with zeros to length */
    public static byte[] toFixedBytes(String text, int length) {
        byte[] raw = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        // "ab" with length 4 gives 'a', 'b', 0, 0. Cutting can split a multi-byte character, and
        // null text gives length zero bytes.
        return Arrays.copyOf(raw, length);
    }

    /** an IPv4 address held as Android's WifiInfo holds it (little-endian) */
    public static byte[] ipToBytes(int ip) {
        // Lowest byte first: 0x04030201 gives {1, 2, 3, 4}.
        return new byte[]{(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
    }

    ///
    /// timing
    ///

    /**
     * Lets something pass at most once per interval. With a task, it also runs the task on the
     * worker: trigger() runs it after delay, no sooner than interval after the last run;
     * restart() runs it interval after the last call, postponed no more than maxWait (when
     * positive) past the first waiting call; schedule/start(ms) run it after ms. A positive
     * repeat runs it again every repeat ms.
     */
    public static class Throttle {
        protected final long interval;
        private final long delay, repeat, maxWait;
        private final Runnable task;
        /**
         * Starts at 0, so the first tryPass passes for any interval shorter than the time since
         * 1970.
         */
        private long lastPass;
        private long firstWait;
        /**
         * True from when a run is posted until fire starts it. trigger uses this to ignore calls
         * while a run waits.
         */
        private boolean pending;
        /**
         * One Runnable object for every post, so worker().remove(runner) withdraws the earlier
         * post before a new one.
         */
        private final Runnable runner = this::fire;

        public Throttle(long interval) {
            // No task: only the tryPass family does anything useful, and repeat and maxWait of -1
            // are off.
            this(0, -1, interval, -1, null);
        }

        public Throttle(long delay, long repeat, long interval, Runnable task) {
            this(delay, repeat, interval, -1, task);
        }

        public Throttle(long delay, long repeat, long interval, long maxWait, Runnable task) {
            // A negative delay becomes 0; repeat or maxWait of 0 or less turn those features off.
            this.delay = Math.max(delay, 0);
            this.repeat = repeat;
            this.interval = interval;
            this.maxWait = maxWait;
            this.task = task;
        }

        public synchronized boolean tryPass() {
            // A pass records now. With interval 1000, calls 0, 400 and 1000 ms after a pass give
            // fail, fail, pass.
            long now = now();
            if (now - lastPass >= interval) {
                lastPass = now;
                return true;
            }
            return false;
        }

        /** a look: true once interval has passed since the last pass, counting none */
        public synchronized boolean isElapsed() {
            return now() - lastPass >= interval;
        }

        /**
         * These names all call tryPass and so count a pass when they return true, unlike
         * isElapsed.
         */
        public boolean isDue() {
            return tryPass();
        }

        public boolean ready() {
            return tryPass();
        }

        public boolean isReady() {
            return tryPass();
        }

        public boolean allow() {
            return tryPass();
        }

        public boolean tryAcquire() {
            return tryPass();
        }

        public boolean check() {
            return tryPass();
        }

        /** ms since the last pass or run */
        public synchronized long elapsed() {
            return now() - lastPass;
        }

        /** counts a pass now */
        public synchronized void reset() {
            lastPass = now();
        }

        public synchronized void restart() {
            // Without a task this only counts a pass. With one, each call reposts the run interval
            // ms ahead, so calls closer together than interval keep pushing it back. firstWait
            // marks the first call of a waiting streak, and maxWait caps the push. With interval
            // 500 and maxWait 2000, calls every 100 ms from 0 make the run fire at 2000 ms.
            if (task == null) {
                reset();
                return;
            }
            long now = now();
            if (!pending)
                firstWait = now;
            long wait = interval;
            if (maxWait > 0)
                wait = Math.max(0, Math.min(wait, firstWait + maxWait - now));
            post(wait);
        }

        public void restart(long ms) {
            schedule(ms);
        }

        public synchronized void trigger() {
            // Without a task this clears lastPass so the next tryPass passes. With one, a call
            // while a run is pending does nothing; otherwise the run waits the longer of delay and
            // what is left of interval since the last run. Interval 1000, delay 100 and a run 300
            // ms ago give 700 ms; before any run only delay counts.
            if (task == null) {
                lastPass = 0;
                return;
            }
            if (!pending) {
                firstWait = now();
                post(Math.max(delay, interval - elapsed()));
            }
        }

        public synchronized void schedule(long ms) {
            // Replaces any pending run with one ms from now, whatever interval says.
            if (!pending)
                firstWait = now();
            post(ms);
        }

        public void start(long ms) {
            schedule(ms);
        }

        public synchronized void cancel() {
            // A repeat stops too, since only fire posts the next one.
            pending = false;
            TaskScheduler.worker().remove(runner);
        }

        public synchronized boolean isRunning() {
            return pending;
        }

        /**
         * The earlier post is always removed first, so at most one run waits. Callers hold the
         * lock.
         */
        private void post(long wait) {
            TaskScheduler.worker().remove(runner);
            pending = true;
            TaskScheduler.worker().postDelayed(runner, wait);
        }

        /**
         * State changes happen under the lock, but the task runs outside it, so the task can call
         * trigger or restart without waiting on itself. The repeat is posted before the task runs,
         * so starts are repeat ms apart however long the task takes.
         */
        private void fire() {
            synchronized (this) {
                pending = false;
                lastPass = now();
                if (repeat > 0)
                    post(repeat);
            }
            if (task != null)
                task.run();
        }
    }

    /**
     * A Throttle that polls: trigger() runs the task soon, triggerDelayed(ms) after ms.
     */
    public static class PollTask extends Throttle {
        public PollTask(long delay, long repeat, long interval, Runnable task) {
            super(delay, repeat, interval, task);
        }

        public PollTask(long delay, long repeat, long interval, long maxWait, Runnable task) {
            super(delay, repeat, interval, maxWait, task);
        }

        /**
         * Like schedule(ms): it replaces any pending run.
         */
        public void triggerDelayed(long ms) {
            schedule(ms);
        }
    }

    /**
     * Expires a fixed time after it was made or last reset. isExpired/expired only look;
     * isTimeout, elapsed and checkAndReset also start a new period when it has expired.
     */
    public static class Timeout {
        private final long timeout;
        /**
         * The first period starts when the object is made.
         */
        private long start = now();

        public Timeout(long timeout) {
            this.timeout = timeout;
        }

        public synchronized boolean isExpired() {
            // A timeout of 0 or less is always expired.
            return now() - start >= timeout;
        }

        public boolean expired() {
            return isExpired();
        }

        public synchronized boolean checkAndReset() {
            // Check and reset share one lock, so of two threads polling at once only one sees true
            // for a given expiry. The new period starts at the check, not at the moment of expiry.
            if (isExpired()) {
                reset();
                return true;
            }
            return false;
        }

        public boolean isTimeout() {
            return checkAndReset();
        }

        public boolean elapsed() {
            return checkAndReset();
        }

        public synchronized void reset() {
            start = now();
        }

        public void restart() {
            reset();
        }
    }

    /**
     * The same gate as Throttle.tryPass: last starts at 0, so the first call passes.
     */
    public static class RateLimiter {
        private final long interval;
        private long last;

        public RateLimiter(long interval) {
            this.interval = interval;
        }

        public synchronized boolean tryAcquire() {
            long now = now();
            if (now - last >= interval) {
                last = now;
                return true;
            }
            return false;
        }
    }

    /**
     * Counts attempts in a window: get() adds the loader's weight (a Number; else 1, reloaded at
     * most every refresh ms) and returns the sum since the window began, starting at initial;
     * a window ends window ms after it began.
     */
    public static class Backoff<T> {
        private final int initial;
        private final long window, refresh;
        private final CachedValue.Loader<T> loader;
        private T weight;
        private long windowStart, loaded;
        private int count;

        public Backoff(int initial, long window, long refresh, CachedValue.Loader<T> loader) {
            this.initial = initial;
            this.window = window;
            this.refresh = refresh;
            this.loader = loader;
            this.count = initial;
        }

        public synchronized int get() {
            // windowStart starts at 0, so the first call opens a window and returns initial
            // without calling the loader. With initial 1 and weight 2, calls 10 s apart in a 60 s
            // window return 1, 3, 5, and the first call after the window ends returns 1 again.
            long now = now();
            if (now - windowStart >= window) {
                windowStart = now;
                count = initial;
                return count;
            }
            if (now - loaded >= refresh) {
                // The loader gets the previous weight, which is null the first time.
                weight = loader.load(weight);
                loaded = now;
            }
            // A null or non-Number weight counts as 1.
            count += weight instanceof Number ? ((Number) weight).intValue() : 1;
            return count;
        }
    }

    /** one thread waits until another signals, or the time runs out */
    public static class Waiter {
        /**
         * Stays set until an await uses it, so a signal that comes before await is not lost.
         */
        private boolean signalled;

        public synchronized void signal() {
            signalled = true;
            notifyAll();
        }

        /**
         * true if signalled in time; the signal is used up. On a TaskScheduler thread the wait is a
         * managed block: the pool runs its other tasks (the reply's among them) on a spare thread.
         */
        public boolean await(long ms) {
            // The deadline is fixed once, so a spurious wakeup waits again only for the time left.
            long end = now() + ms;
            try {
                // managedBlock calls isReleasable first, then block until it returns true. On a
                // ForkJoinPool thread the pool may add a spare thread meanwhile; elsewhere this is
                // a plain wait.
                ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                    @Override
                    public boolean block() throws InterruptedException {
                        synchronized (Waiter.this) {
                            long left = end - now();
                            // wait(0) would wait forever, so the wait happens only while time is
                            // left.
                            if (!signalled && left > 0)
                                Waiter.this.wait(left);
                        }
                        return isReleasable();
                    }

                    @Override
                    public boolean isReleasable() {
                        synchronized (Waiter.this) {
                            return signalled || now() >= end;
                        }
                    }
                });
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers further up. A signal that arrived stays
                // for a later await.
                Thread.currentThread().interrupt();
                return false;
            }
            synchronized (this) {
                // Reading and clearing together makes one signal release one await. After a
                // timeout, got is false unless a signal landed right at the end.
                boolean got = signalled;
                signalled = false;
                return got;
            }
        }
    }

    /** sends a value; returns the ms to wait before the next send */
    public interface SendHandler<T> {
        /**
         * count starts at 0 and rises by one for each value handled. A negative return counts as
         * 0.
         */
        long handle(long count, T value);
    }

    /**
     * DelayCallback, TickCallback and DelayedCallback only let a callback be written as onDelayed,
     * onTick or onSend instead of handle.
     */
    public static abstract class DelayCallback<T> implements SendHandler<T> {
        public abstract long onDelayed(long count, T value);

        @Override
        public long handle(long count, T value) {
            return onDelayed(count, value);
        }
    }

    public static abstract class TickCallback<T> implements SendHandler<T> {
        public abstract long onTick(long count, T value);

        @Override
        public long handle(long count, T value) {
            return onTick(count, value);
        }
    }

    public static abstract class DelayedCallback implements SendHandler<Object> {
        public abstract long onSend(long count, Object value);

        @Override
        public long handle(long count, Object value) {
            return onSend(count, value);
        }
    }

    /**
     * Sends values through a handler on the worker, one at a time: a value sent while the
     * handler's returned wait runs replaces any other waiting value, and goes when the wait ends.
     */
    public static class DelayedSender<T> {
        private final SendHandler<T> handler;
        private T next;
        /**
         * busy is set from the first send until a drain pass finds no value waiting. While it is
         * set, send only replaces next and posts nothing.
         */
        private boolean hasNext, busy;
        private long count;
        private final Runnable runner = this::drain;

        public DelayedSender(SendHandler<T> handler) {
            this.handler = handler;
        }

        public synchronized void send(T value) {
            // If a, b and c are sent while the handler's wait of 100 ms after a is running, b is
            // replaced by c, and c goes 100 ms after a.
            next = value;
            hasNext = true;
            if (!busy) {
                busy = true;
                TaskScheduler.worker().post(runner);
            }
        }

        public void submit(T value) {
            send(value);
        }

        public void schedule(T value) {
            send(value);
        }

        /** drops the waiting value */
        public synchronized void cancel() {
            // busy stays set: the drain already posted finds nothing and ends the chain.
            hasNext = false;
            next = null;
        }

        /**
         * After each handled value this reposts itself after the returned wait, and only a pass
         * that finds nothing clears busy. So the wait always separates two handled values, and one
         * extra empty pass ends the chain.
         */
        private void drain() {
            T value;
            long n;
            synchronized (this) {
                if (!hasNext) {
                    busy = false;
                    return;
                }
                value = next;
                next = null;
                hasNext = false;
                n = count++;
            }
            long wait = 0;
            try {
                // A throwing handler is printed and counts as wait 0, so the chain goes on.
                wait = handler.handle(n, value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            TaskScheduler.worker().postDelayed(runner, Math.max(wait, 0));
        }
    }

    ///
    /// caches
    ///

    /**
     * A keyed cache of at most max entries (least recently used go first). An entry older than
     * the timeout is loaded again before it is returned; with a refresh time, an entry older than
     * that is returned and reloaded on the worker.
     */
    public static class ExpiringCache<K, V> {
        public interface Loader<K, V> {
            V load(K key, V target, long keyUpdateTime);
        }

        /**
         * stamp is when value was last loaded or put. reloading stops a second background reload
         * of the same entry.
         */
        private static class Entry<V> {
            V value;
            long stamp;
            boolean reloading;
        }

        private long timeout;
        private final long refresh;
        private final Loader<K, V> loader;
        private final LinkedHashMap<K, Entry<V>> entries;

        public ExpiringCache(long timeout, int max, Loader<K, V> loader) {
            this(timeout, 0, max, loader);
        }

        public ExpiringCache(long timeout, long refresh, final int max, Loader<K, V> loader) {
            this.timeout = timeout;
            this.refresh = refresh;
            this.loader = loader;
            // Access order (the third argument true) moves a key to the end on each get, so
            // removeEldestEntry drops the least recently used once size passes max. A max of 0 or
            // less means no limit.
            entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                    return max > 0 && size() > max;
                }
            };
        }

        /**
         * Applies to entries already held too, since age is checked at each get.
         */
        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public V get(final K key) {
            final Entry<V> e;
            // A fresh hit stays under the lock. A miss or an expired entry is loaded outside it,
            // so a slow loader blocks no other key, but two threads missing the same key both call
            // the loader.
            final long now = now();
            synchronized (this) {
                Entry<V> found = entries.get(key);
                if (found != null && now - found.stamp < timeout) {
                    // With timeout 60000 and refresh 30000, an entry 40 s old is returned now and
                    // reloaded on the worker.
                    if (refresh > 0 && now - found.stamp >= refresh && !found.reloading) {
                        found.reloading = true;
                        TaskScheduler.worker().post(() -> load(key, found, true));
                    }
                    return found.value;
                }
                // An expired entry is reused, so the loader gets its old value and stamp. A new
                // key gives null and 0.
                e = found != null ? found : new Entry<V>();
            }
            return load(key, e, false);
        }

        /** a background reload that gives nothing keeps the held value */
        private V load(K key, Entry<V> e, boolean background) {
            V value = loader.load(key, e.value, e.stamp);
            synchronized (this) {
                e.reloading = false;
                // A foreground load giving null drops the key, so the next get calls the loader
                // again.
                if (value == null) {
                    if (!background)
                        entries.remove(key);
                } else {
                    e.value = value;
                    e.stamp = now();
                    // Putting the entry back also restores a key that was invalidated or evicted
                    // while the loader ran.
                    entries.put(key, e);
                }
            }
            return value;
        }

        public synchronized void put(K key, V value) {
            // Stores without calling the loader, and the entry's age starts now.
            Entry<V> e = new Entry<>();
            e.value = value;
            e.stamp = now();
            entries.put(key, e);
        }

        public synchronized void invalidate(K key) {
            entries.remove(key);
        }

        public void remove(K key) {
            invalidate(key);
        }

        public synchronized void clear() {
            entries.clear();
        }

        /** ms since the key was loaded, -1 if it is not held */
        public synchronized long age(K key) {
            Entry<V> e = entries.get(key);
            return e == null ? -1 : now() - e.stamp;
        }
    }

    /**
     * The same cache; the two-argument form has no size limit.
     */
    public static class TimedCache<K, V> extends ExpiringCache<K, V> {
        public TimedCache(long timeout, long refresh, int max, Loader<K, V> loader) {
            super(timeout, refresh, max, loader);
        }

        public TimedCache(long timeout, int max, Loader<K, V> loader) {
            super(timeout, max, loader);
        }

        public TimedCache(long timeout, Loader<K, V> loader) {
            super(timeout, 0, loader);
        }
    }

    public static class Cache<K, V> extends ExpiringCache<K, V> {
        public Cache(long timeout, long refresh, int max, Loader<K, V> loader) {
            super(timeout, refresh, max, loader);
        }
    }

    /**
     * One cached value, loaded from the previous one when older than the timeout; with a refresh
     * time, a value older than that is returned and reloaded on the worker.
     */
    public static class CachedValue<V> {
        public interface Loader<V> {
            V load(V prev);
        }

        private final long timeout, refresh;
        private final Loader<V> loader;
        private V value;
        /**
         * 0 means not loaded, which is also how invalidate forces the next get to load.
         */
        private long stamp;
        private boolean reloading;

        public CachedValue(V init, long timeout, long refresh, Loader<V> loader) {
            this.value = init;
            this.timeout = timeout;
            this.refresh = refresh;
            this.loader = loader;
        }

        public V get() {
            long now = now();
            synchronized (this) {
                // Because stamp starts at 0, the first get always loads; the init value is only
                // what the loader gets as prev.
                if (stamp != 0 && now - stamp < timeout) {
                    if (refresh > 0 && now - stamp >= refresh && !reloading) {
                        reloading = true;
                        TaskScheduler.worker().post(this::load);
                    }
                    return value;
                }
            }
            return load();
        }

        private V load() {
            V prev;
            synchronized (this) {
                prev = value;
            }
            // Runs outside the lock, so foreground gets at the same time may each call the loader,
            // and the last to finish wins. Unlike ExpiringCache, a null result is stored too.
            V v = loader.load(prev);
            synchronized (this) {
                value = v;
                stamp = now();
                reloading = false;
            }
            return v;
        }

        public synchronized void invalidate() {
            // The value is kept, so the next load still gets it as prev.
            stamp = 0;
        }
    }

    /**
     * No background refresh: a value older than timeout is reloaded during get.
     */
    public static class Cached<V> extends CachedValue<V> {
        public Cached(V init, long timeout, Loader<V> loader) {
            super(init, timeout, 0, loader);
        }
    }

    ///
    /// light values
    ///

    /** a value that a light action sets: a colour, or a white tone and brightness */
    public static abstract class LightValue {
    }

    /**
     * A colour held both as HSV (each 0..1) and as RGB (each 0..255).
     */
    public static class UIColor extends LightValue {
        private final double hue, saturation, value;
        private final int red, green, blue;

        public UIColor(double hue, double saturation, double value) {
            // The HSV fields keep the numbers as given; only the RGB channels use the wrapped hue
            // and the clamped saturation and value.
            this.hue = hue;
            this.saturation = saturation;
            this.value = value;
            // The hue is wrapped into 0..1 and scaled to 0..6, so its whole part picks one of six
            // sectors and f is the way through that sector.
            double h = (hue - Math.floor(hue)) * 6, s = clamp(saturation), v = clamp(value);
            int sector = (int) h;
            double f = h - sector, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
            // Each row gives r, g, b for one sector. Hue 0.25 with s and v of 1 gives h 1.5,
            // sector 1, f 0.5, so row {q, v, p} gives (0.5, 1, 0), which becomes (128, 255, 0).
            double[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
            red = (int) Math.round(rgb[sector][0] * 255);
            green = (int) Math.round(rgb[sector][1] * 255);
            blue = (int) Math.round(rgb[sector][2] * 255);
        }

        public UIColor(int red, int green, int blue) {
            // Each channel keeps only its low 8 bits, so 256 becomes 0.
            this.red = red & 0xFF;
            this.green = green & 0xFF;
            this.blue = blue & 0xFF;
            int max = Math.max(this.red, Math.max(this.green, this.blue));
            int min = Math.min(this.red, Math.min(this.green, this.blue));
            double d = max - min, h = 0;
            // The largest channel picks the hue's sixth. For example (255, 128, 0) gives max red,
            // d 255 and h = 128/255/6 ≈ 0.084, with saturation 1 and value 1; a grey (d 0) gets
            // hue 0.
            if (d > 0) {
                if (max == this.red)
                    h = (this.green - this.blue) / d;
                else if (max == this.green)
                    h = (this.blue - this.red) / d + 2;
                else
                    h = (this.red - this.green) / d + 4;
                h = h / 6;
                // Red largest with blue above green gives a negative h, which wraps into 0..1.
                if (h < 0)
                    h += 1;
            }
            hue = h;
            saturation = max == 0 ? 0 : d / max;
            value = max / 255.0;
        }

        public UIColor(int argb) {
            // Each shift puts one channel in the low byte, and the other constructor masks off the
            // rest, so alpha is dropped.
            this(argb >> 16, argb >> 8, argb);
        }

        private static double clamp(double v) {
            return v < 0 ? 0 : v > 1 ? 1 : v;
        }

        public int getRed() {
            return red;
        }

        public int getGreen() {
            return green;
        }

        public int getBlue() {
            return blue;
        }

        public double getHue() {
            return hue;
        }

        public double getSaturation() {
            return saturation;
        }

        public double getValue() {
            return value;
        }

        public double getBrightness() {
            return value;
        }

        /** the white share: 1 - saturation */
        public double getWhite() {
            return 1 - saturation;
        }

        /** the place on a hue bar: the hue */
        public double getPosition() {
            return hue;
        }

        public int toRgbInt() {
            // No alpha; toArgb adds a fully opaque one.
            return red << 16 | green << 8 | blue;
        }

        public int toArgb() {
            return 0xFF000000 | toRgbInt();
        }

        public int toColorInt() {
            return toArgb();
        }

        public int toColor() {
            return toArgb();
        }

        public int getColor() {
            return toArgb();
        }

        public int getPrimaryColor() {
            return toArgb();
        }

        /** the same hue at half the brightness */
        public int getSecondaryColor() {
            return new UIColor(hue, saturation, value / 2).toArgb();
        }

        @Override
        public String toString() {
            return "{h:" + hue + ", s:" + saturation + ", v:" + value + "}";
        }
    }

    /**
     * White light as a tone (temp 0 = all warm .. 1 = all cool) and a brightness (0..1), or as
     * cool and warm channel levels (0..255, the brighter channel at brightness * 255).
     */
    public static class CoolWarm extends LightValue {
        /**
         * Public and unchecked; getCool and getWarm give channel levels only for temp in 0..1.
         */
        public double temp, brightness;

        public CoolWarm(double temp, double brightness) {
            this.temp = temp;
            this.brightness = brightness;
        }

        public CoolWarm(int cool, int warm) {
            cool &= 0xFF;
            warm &= 0xFF;
            // For cool 100 and warm 200: brightness 200/255 ≈ 0.78 and temp 100/300 ≈ 0.33. Both
            // zero give temp 0 and brightness 0.
            brightness = Math.max(cool, warm) / 255.0;
            temp = cool + warm == 0 ? 0 : cool / (double) (cool + warm);
        }

        private double peak() {
            // Dividing by the larger share lifts the brighter channel to brightness * 255. With
            // temp 1/3 and brightness 200/255, the peak is 2/3, giving warm 200 and cool 100, the
            // inverse of the int constructor. For temp in 0..1 the peak is at least 0.5.
            return Math.max(temp, 1 - temp);
        }

        public int getCool() {
            return (int) Math.round(255 * brightness * temp / peak());
        }

        public int getWarm() {
            return (int) Math.round(255 * brightness * (1 - temp) / peak());
        }

        /** the tone on a 0..255 scale */
        public int getTemperature() {
            // temp 0.5 gives round(127.5) = 128.
            return (int) Math.round(255 * temp);
        }

        @Override
        public String toString() {
            return "{temp:" + temp + ", brightness:" + brightness + "}";
        }
    }

    /** the names the screens use for a (tone, brightness) white */
    public static class CwPair extends CoolWarm {
        public CwPair(double temp, double brightness) {
            super(temp, brightness);
        }
    }

    /**
     * ColorTemp, WhiteColor, CwColor, CWColor and Ratio add nothing to CoolWarm. An instanceof
     * test for one does not match the others.
     */
    public static class ColorTemp extends CoolWarm {
        public ColorTemp(double temp, double brightness) {
            super(temp, brightness);
        }
    }

    public static class WhiteColor extends CoolWarm {
        public WhiteColor(double temp, double brightness) {
            super(temp, brightness);
        }
    }

    public static class CwColor extends CoolWarm {
        public CwColor(double temp, double brightness) {
            super(temp, brightness);
        }
    }

    public static class CWColor extends CoolWarm {
        public CWColor(double temp, double brightness) {
            super(temp, brightness);
        }
    }

    public static class Ratio extends CoolWarm {
        public Ratio(double temp, double brightness) {
            super(temp, brightness);
        }
    }

    /** a CIE 1931 chromaticity point */
    public static class XyColor extends LightValue {
        public double x, y;

        public XyColor(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /** a hue (0..1) at a level (0..1) */
    public static class ColorAlpha extends LightValue {
        public double hue, alpha;

        public ColorAlpha(double hue, double alpha) {
            this.hue = hue;
            this.alpha = alpha;
        }
    }

    /** raw cool and warm channel bytes */
    public static class Span extends LightValue {
        /**
         * Java bytes are signed, so a level above 127 reads back negative unless masked with 0xFF.
         */
        public byte cool, warm;

        public Span(byte cool, byte warm) {
            this.cool = cool;
            this.warm = warm;
        }
    }
}
