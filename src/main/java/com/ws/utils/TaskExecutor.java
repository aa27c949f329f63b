/*
 * Puts two back ends behind one schedule call: a one-thread scheduler that times tasks and hands
 * them to a ForkJoinPool, or an Android Handler on a looper. schedule wraps each Runnable in a
 * Task, records it in pending under that Runnable, then enqueues it. A one-shot Task drops itself
 * from pending before it runs, and a periodic one re-enqueues itself after each run. remove takes
 * the Runnable's whole set out of pending, marks each Task cancelled and withdraws it. A run
 * already under way finishes but does not repeat.
 */
package com.ws.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a thread pool or on a looper's thread, at once, after a delay or every period.
 * A Runnable may be posted several times; cancel/remove drop every pending run of it, as
 * Handler.removeCallbacks does.
 */
public class TaskExecutor {

    private final ScheduledExecutorService pool;
    private final ExecutorService runner;
    private final Handler handler;
    /**
     * Each Runnable maps to its live Tasks, so posting the same Runnable twice puts two Tasks in
     * one set. The key disappears when its set empties.
     */
    private final Map<Runnable, Set<Task>> pending = new ConcurrentHashMap<>();

    TaskExecutor(final String name, int threads) {
        // This scheduler only keeps time: its single daemon thread hands each due task to runner,
        // so a long task never delays when another becomes due.
        ScheduledThreadPoolExecutor p = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        // Cancelled futures leave the scheduler's queue at once instead of staying until their due
        // time.
        p.setRemoveOnCancelPolicy(true);
        pool = p;
        // the due tasks run here; a task that waits (Util.Waiter) for a reply that another
        // task hands on (the network syncs do) gets a spare thread meanwhile, so the others still run
        runner = new ForkJoinPool(threads, fj -> {
            ForkJoinWorkerThread t = new ForkJoinWorkerThread(fj) { };
            t.setName(name);
            return t;
        }, null, true);
        // A null handler is how enqueue and remove tell the pool form from the looper form.
        handler = null;
    }

    TaskExecutor(Looper looper) {
        pool = null;
        runner = null;
        handler = new Handler(looper);
    }

    /**
     * One posted run of target, where period <= 0 means once. cancelled and future are volatile
     * because remove reads and sets them from threads other than the one running the task.
     */
    private class Task implements Runnable {
        final Runnable target;
        final long period;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        Task(Runnable target, long period) {
            this.target = target;
            this.period = period;
        }

        @Override
        public void run() {
            // A task cancelled after the scheduler already handed it to the pool stops here
            // instead of running.
            if (cancelled)
                return;
            // A one-shot task leaves pending before target runs. So remove(r) called from inside
            // target returns false for it, and a repost from inside target is tracked as a new
            // Task.
            if (period <= 0)
                forget(this);
            try {
                // A throwing target is printed and swallowed, so a periodic task keeps repeating
                // and no pool thread is lost.
                target.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The next run is timed from the end of this one. Period 1000 with a 200 ms run gives
            // starts 1200 ms apart.
            if (period > 0 && !cancelled)
                enqueue(this, period);
        }
    }

    private void forget(Task task) {
        // Removing the key when the set empties happens in one atomic step with schedule's
        // compute, so a Task added meanwhile for the same Runnable is not lost.
        pending.computeIfPresent(task.target, (k, tasks) -> {
            tasks.remove(task);
            return tasks.isEmpty() ? null : tasks;
        });
    }

    private void enqueue(Task task, long delay) {
        // Negative delays count as 0. In the pool form the future is kept on the Task so remove
        // can cancel it before it is due.
        if (handler != null)
            handler.postDelayed(task, Math.max(delay, 0));
        else
            task.future = pool.schedule(() -> runner.execute(task), Math.max(delay, 0), TimeUnit.MILLISECONDS);
    }

    /**
     * runs r after delay ms, then every period ms while period > 0 (0 = once)
     */
    public boolean schedule(Runnable r, long delay, long period) {
        if (r == null)
            return false;
        Task task = new Task(r, period);
        // The Task is registered before it is enqueued, so a remove that runs at the same moment
        // can already find and cancel it.
        pending.compute(r, (k, tasks) -> {
            Set<Task> set = tasks != null ? tasks : ConcurrentHashMap.<Task>newKeySet();
            set.add(task);
            return set;
        });
        try {
            enqueue(task, delay);
        } catch (RuntimeException e) {
            forget(task);
            return false;
        }
        return true;
    }

    public boolean schedule(Runnable r) {
        return schedule(r, 0, 0);
    }

    public boolean schedule(Runnable r, long delay) {
        return schedule(r, delay, 0);
    }

    /**
     * post, postDelayed, execute and submit all schedule a single run; execute drops the result.
     */
    public boolean post(Runnable r) {
        return schedule(r, 0, 0);
    }

    public boolean post(Runnable r, long delay) {
        return schedule(r, delay, 0);
    }

    public boolean postDelayed(Runnable r, long delay) {
        return schedule(r, delay, 0);
    }

    public void execute(Runnable r) {
        schedule(r, 0, 0);
    }

    public boolean submit(Runnable r) {
        return schedule(r, 0, 0);
    }

    /**
     * drops every pending run of r; returns true if one was still pending
     */
    public boolean remove(Runnable r) {
        // Taking the whole set out first means Tasks posted for r after this point are left alone.
        Set<Task> tasks = r == null ? null : pending.remove(r);
        if (tasks == null)
            return false;
        boolean found = false;
        for (Task task : tasks) {
            // A periodic Task between runs still counts, because it stays in pending until
            // cancelled.
            found |= !task.cancelled;
            task.cancelled = true;
            // The looper form removes this exact Task object. The pool form cancels without
            // interrupting, so a run in progress completes.
            if (handler != null)
                handler.removeCallbacks(task);
            else if (task.future != null)
                task.future.cancel(false);
        }
        return found;
    }

    public void cancel(Runnable r) {
        remove(r);
    }
}
