/*
 * A bounded first-in-first-out queue guarded by one lock: offer evicts the oldest items to make
 * room, take removes the head, and listeners are told of additions and evictions asynchronously on
 * the worker thread.
 */
package com.ws.utils;

import java.util.ArrayList;

/**
 * 缓冲池，超出容量时丢弃最早的元素。
 */
public class BufferPool<BufType> {
    public static final String TAG = BufferPool.class.getSimpleName();

    private int maxSize = 32;
    private ArrayList<BufType> items = new ArrayList<>();

    private Object lock = new Object();

    public static class Listener<BufType> {
        public void onAdded(BufType item) {
        }

        public void onRemoved(BufType item) {
        }
    }

    /**
     * Only offer notifies listeners; take, remove and clear never fire onRemoved.
     */
    public final CallbackHolder<Listener<BufType>> listeners = new CallbackHolder<>();

    public BufferPool() {
        this(32);
    }

    public BufferPool(int maxSize) {
        if (maxSize < 1)
            throw new IllegalStateException("BufferPool must init with maxSize >= 1!");
        this.maxSize = maxSize;
    }

    public BufType take() {
        synchronized (lock) {
            // Returns null when empty instead of throwing.
            return items.isEmpty() ? null : items.remove(0);
        }
    }

    public boolean offer(BufType item) {
        synchronized (lock) {
            while (items.size() >= maxSize) {
                BufType removed = items.remove(0);
                // Notices are posted rather than called, so listener code runs outside the lock;
                // e.g. with maxSize 2 and items [a, b], offering c evicts a, then adds c.
                listeners.forEach(listener -> TaskScheduler.worker().post(() -> listener.onRemoved(removed)));
            }
            if (items.size() < maxSize && items.add(item)) {
                listeners.forEach(listener -> TaskScheduler.worker().post(() -> listener.onAdded(item)));
                return true;
            }
        }
        return false;
    }

    public int size() {
        synchronized (lock) {
            return items.size();
        }
    }

    public boolean remove(BufType item) {
        synchronized (lock) {
            return items.remove(item);
        }
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
        }
        // Runs outside the lock and drops every registered listener as well as the items.
        listeners.clear();
    }
}
