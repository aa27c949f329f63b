/*
 * Changes a long count by one under the object lock after asking accept, then tells listeners
 * outside the lock with values captured inside it. release subtracts one and lengthens the run of
 * releases. reset adds one and sets the run back to zero.
 */
package com.ws.utils;

/**
 * A counter that a subclass may refuse changes to (see {@link #accept}); listeners hear each
 * change with the new count and the number of releases in a row.
 */
public class Counter {

    public interface CounterListener {
        void onChanged(long count, long consecutive);
    }

    public final CallbackHolder<CounterListener> listeners = new CallbackHolder<>();
    private long count;
    private long consecutive;

    public Counter(long init) {
        count = init;
    }

    protected boolean accept(long count, long delta) {
        return true;
    }

    private void change(long delta) {
        final long c, n;
        synchronized (this) {
            // A refused change leaves the count and the run untouched and notifies nobody.
            if (!accept(count, delta))
                return;
            count += delta;
            // Example: from count 5, two releases give 4 and then 3, with runs 1 and 2; a reset
            // then gives 4 with run 0.
            consecutive = delta < 0 ? consecutive + 1 : 0;
            c = count;
            n = consecutive;
        }
        // Listeners get c and n, copied under the lock, so a change racing this one cannot alter
        // the values they receive.
        listeners.dispatch(l -> l.onChanged(c, n));
    }

    public synchronized long count() {
        return count;
    }

    /** takes one unit back */
    public void release() {
        change(-1);
    }

    /** adds one unit and starts a new run of releases */
    public void reset() {
        change(1);
    }
}
