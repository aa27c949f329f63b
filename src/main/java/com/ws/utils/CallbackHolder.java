/*
 * Keeps listeners in a CopyOnWriteArrayList. add ignores null, and it ignores a listener that is
 * already equal to one in the list. Several methods are other names for add, remove and dispatch.
 */
package com.ws.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners; dispatch hands each one to a Receiver.
 */
public class CallbackHolder<T> {

    public interface Receiver<T> {
        void receive(T listener);
    }

    private final CopyOnWriteArrayList<T> items = new CopyOnWriteArrayList<>();

    public CallbackHolder() {
    }

    public void add(T listener) {
        if (listener != null)
            items.addIfAbsent(listener);
    }

    public void remove(T listener) {
        items.remove(listener);
    }

    public void addListener(T listener) {
        add(listener);
    }

    public void removeListener(T listener) {
        remove(listener);
    }

    public void register(T listener) {
        add(listener);
    }

    public void unregister(T listener) {
        remove(listener);
    }

    public void dispatch(Receiver<T> receiver) {
        // Iterates a snapshot, so a listener may add or remove listeners during dispatch; the
        // change shows from the next dispatch.
        for (T listener : items) {
            // An exception from one listener ends the loop, and later listeners are not called.
            receiver.receive(listener);
        }
    }

    public void each(Receiver<T> receiver) {
        dispatch(receiver);
    }

    public void forEach(Receiver<T> receiver) {
        dispatch(receiver);
    }

    public void notifyEach(Receiver<T> receiver) {
        dispatch(receiver);
    }

    public void callAll(Receiver<T> receiver) {
        dispatch(receiver);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }
}
