/*
 * Checks TaskScheduler's timers and queues and Util's Throttle and DelayedSender on real threads
 * under Robolectric, using wall-clock time. Latches and waitFor allow up to 5 s, so a slow machine
 * fails only when an expected run never comes. The lower bounds on elapsed time check that delays
 * are kept.
 */
package com.ws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Scheduled, repeated, cancelled and throttled tasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    @Test
    public void scheduledTasksRunWhenDueAndStopWhenCancelled() throws Exception {
        CountDownLatch once = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        TaskScheduler.getInstance().schedule(once::countDown, 100L);
        assertTrue(once.await(5, TimeUnit.SECONDS));
        // The one-shot task must not run before its 100 ms delay, whatever the scheduler's own
        // timing.
        assertTrue(System.currentTimeMillis() - start >= 100L);

        CountDownLatch ticks = new CountDownLatch(3);
        Runnable tick = ticks::countDown;
        // Runs at once and then every 20 ms; the latch needs three runs, so this proves the task
        // repeats and doesn't just run once.
        TaskScheduler.timer().schedule(tick, 0L, 20L);
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        // The first remove finds the repeating task still scheduled and gives true; the second
        // gives false because it is already gone.
        assertTrue(TaskScheduler.timer().remove(tick));
        assertFalse(TaskScheduler.timer().remove(tick));

        AtomicInteger runs = new AtomicInteger();
        Runnable late = runs::incrementAndGet;
        TaskScheduler.io().postDelayed(late, 200L);
        // Cancelled well before its 200 ms delay; the 400 ms sleep is twice that delay, so any run
        // that slipped through would show in runs.
        TaskScheduler.io().cancel(late);
        Thread.sleep(400L);
        assertEquals(0, runs.get());
    }

    /** The network syncs wait (Util.Waiter) on worker threads for replies that other worker tasks hand on. */
    @Test
    public void workerTasksWaitingForALaterTaskDoNotStarveIt() throws Exception {
        List<Util.Waiter> waiters = new CopyOnWriteArrayList<>();
        CountDownLatch waited = new CountDownLatch(8);
        // Eight worker tasks each block for up to 5000 ms until a ninth task, posted after them,
        // signals them all. The latch deadline of 3 s is shorter than the wait, so a timed-out
        // await, which returns false and is not counted, cannot pass the test. It passes only if
        // the ninth task runs while the eight still block.
        for (int i = 0; i < 8; i++) {
            Util.Waiter waiter = new Util.Waiter();
            waiters.add(waiter);
            TaskScheduler.worker().post(() -> {
                if (waiter.await(5000L)) waited.countDown();
            });
        }
        TaskScheduler.worker().post(() -> waiters.forEach(Util.Waiter::signal));
        assertTrue(waited.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void throttlesPassOncePerInterval() throws Exception {
        Util.Throttle gate = new Util.Throttle(60000L);
        // With a 60000 ms interval, a second try right after a pass falls in the same interval and
        // is refused.
        assertTrue(gate.tryPass());
        assertFalse(gate.tryPass());

        List<Long> runs = new CopyOnWriteArrayList<>();
        Util.Throttle refresh = new Util.Throttle(0L, -1L, 300L, () -> runs.add(System.currentTimeMillis()));
        refresh.trigger();
        waitFor(() -> runs.size() == 1);
        // Two triggers in a row must give a single second run, at least 250 ms after the first.
        // The bound sits below 300 to allow for timer slack. The 500 ms sleep then shows no third
        // run is owed.
        refresh.trigger();
        refresh.trigger();
        waitFor(() -> runs.size() == 2);
        assertTrue(runs.get(1) - runs.get(0) >= 250L);
        Thread.sleep(500L);
        assertEquals(2, runs.size());
        assertFalse(refresh.isRunning());
    }

    @Test
    public void delayedSenderSendsTheLatestValueAfterTheWait() throws Exception {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        Util.DelayedSender<Integer> sender = new Util.DelayedSender<>((count, value) -> {
            sent.add(value);
            return 300L;
        });
        sender.send(1);
        waitFor(() -> sent.size() == 1);
        // Both values are sent while the sender is still waiting after sending 1; only the latest,
        // 3, is sent, and 2 is dropped.
        sender.send(2);
        sender.send(3);
        waitFor(() -> sent.size() == 2);
        Thread.sleep(400L);
        assertEquals(Arrays.asList(1, 3), sent);
    }

    /**
     * Polls every 10 ms for up to 5 s. The last assert makes a timeout fail the test instead of
     * returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10L);
        assertTrue(condition.getAsBoolean());
    }
}
