package com.ws.utils;

import java.util.Map;

/**
 * Records the local last try/succ time stamps of a sync process;
 * <p/>
 *
 */
public class SyncStamps implements ISaveRestore {
    /**
     * record the last time stamp when we tried to sync;
     */
    public long lastTry = 0;
    /**
     * record the last time stamp when we succ. synced;
     */
    public long lastSucc = 0;
    /**
     * minimum interval in milliseconds between two sync tries
     */
    public long tryGap = 15 * 1000;
    /**
     * for sync type 4, set this value to determine the process interval;
     */
    public long perGapValue = 3600 * 1000;
    /**
     * the sync type; 3 syncs once a day, 4 syncs every perGapValue
     */
    public int syncType = 0;
    /**
     * the number of times that process successfully completed
     */
    public int syncSuccTimes = 0;
    /**
     * the number of times that process failed to complete
     */
    public int syncFailedTimes = 0;
    /**
     * retries counts when request get failure response;
     */
    public int syncRetries = 0;
    /**
     * 900000 ms is 15 minutes, the reset period used by onTick.
     */
    Util.Throttle cooldown = new Util.Throttle(900000L);
    /**
     * A lastTry of 0 makes the interval the whole current epoch time, so a fresh or reset instance
     * passes the tryGap check at once. An unsuccessful process keeps retrying every tryGap, 15000
     * ms by default.
     */
    private boolean shouldSync() {
        boolean flag = false;
        long interval = System.currentTimeMillis() - lastTry;
        // if lastTry is 0, the process must be firstly run
        if (interval >= tryGap) {
            if (syncSuccTimes == 0) {
                // the process has not succeeded yet
                flag = true;
            } else {
                switch (syncType) {
                    case 3:
                        // only allow process once in a day
                        if (new DayBucket(lastSucc).index() != new DayBucket().index()) {
                            flag = true;
                        }
                        break;
                    case 4:
                        // Measured from lastTry, not lastSucc, so any recorded attempt restarts
                        // the perGapValue wait, which is 3600000 ms by default.
                        if ((System.currentTimeMillis() - lastTry) >= perGapValue) {
                            flag = true;
                        }
                        break;
                }
            }
        }
        return flag;
    }

    @Override
    public void save(Map<String, Object> objectsMap) {
        ISRUtil.putInt(syncType, "syncType", objectsMap);
        ISRUtil.putLong(tryGap, "tryGap", objectsMap);
        ISRUtil.putLong(perGapValue, "perGapValue", objectsMap);
        // Stamps and counters are persisted only for type 3 and above. A type 0 instance always
        // restores with zeroed stamps, and syncRetries is never persisted.
        if (syncType >= 3) {
            ISRUtil.putLong(lastTry, "lastTry", objectsMap);
            ISRUtil.putLong(lastSucc, "lastSucc", objectsMap);
            ISRUtil.putInt(syncSuccTimes, "syncSuccTimes", objectsMap);
            ISRUtil.putInt(syncFailedTimes, "syncFailedTimes", objectsMap);
        }
    }

    public boolean needsSync() {
        return shouldSync();
    }

    @Override
    public Object restore(Map<String, Object> objectsMap) {
        syncType = ISRUtil.getInt(syncType, "syncType", objectsMap);
        tryGap = ISRUtil.getLong(tryGap, "tryGap", objectsMap);
        perGapValue = ISRUtil.getLong(perGapValue, "perGapValue", objectsMap);
        if (syncType >= 3) {
            lastTry = ISRUtil.getLong(lastTry, "lastTry", objectsMap);
            lastSucc = ISRUtil.getLong(lastSucc, "lastSucc", objectsMap);
            syncSuccTimes = ISRUtil.getInt(syncSuccTimes, "syncSuccTimes", objectsMap);
            syncFailedTimes = ISRUtil.getInt(syncFailedTimes, "syncFailedTimes", objectsMap);
        }
        return this;
    }

    /**
     * resets the stamps for sync type 0 when the 15 minute throttle allows it
     */
    public void onTick() {
        if (syncType == 0) {
            if (cooldown.isDue()) {
                this.reset();
            }
        }
    }

    public void reset() {
        lastTry = 0;
        lastSucc = 0;
        syncFailedTimes = 0;
        syncSuccTimes = 0;
        syncRetries = 0;
    }

    public void clear() {
        reset();
    }

    /**
     * lets the next needsSync check pass the tryGap wait at once
     */
    public void restart() {
        lastTry = 0;
    }

    public void recordSuccess() {
        this.lastTry = System.currentTimeMillis();
        // lastSucc takes the very same stamp as lastTry, so after a success both checks measure
        // from one moment.
        this.lastSucc = this.lastTry;
        this.syncSuccTimes++;
    }

    public void recordFailure() {
        this.lastTry = System.currentTimeMillis();
        this.syncFailedTimes++;
    }
}
