/*
 * Creates each of four process-wide TaskExecutors on first request and then returns that same
 * instance every time. The getters are synchronized, so two threads asking at once share one
 * executor. Every other getter returns worker() or main().
 */
package com.ws.utils;

import android.os.Looper;

/**
 * The app's shared executors: a worker pool for general tasks, a timer thread for timeouts,
 * an io pool for blocking work and the main (UI) looper.
 */
public class TaskScheduler {

    /**
     * Each stays null until its getter first runs; none is ever replaced afterwards.
     */
    private static TaskExecutor worker, timer, io, main;

    public static synchronized TaskExecutor worker() {
        if (worker == null)
            worker = new TaskExecutor("TaskScheduler-worker", 4);
        return worker;
    }

    public static synchronized TaskExecutor timer() {
        if (timer == null)
            timer = new TaskExecutor("TaskScheduler-timer", 1);
        return timer;
    }

    public static synchronized TaskExecutor io() {
        if (io == null)
            io = new TaskExecutor("TaskScheduler-io", 2);
        return io;
    }

    public static synchronized TaskExecutor main() {
        if (main == null)
            main = new TaskExecutor(Looper.getMainLooper());
        return main;
    }

    public static TaskExecutor getInstance() {
        return worker();
    }

    public static TaskExecutor instance() {
        return worker();
    }

    public static TaskExecutor get() {
        return worker();
    }

    public static TaskExecutor getDefault() {
        return worker();
    }

    public static TaskExecutor getScheduler() {
        return worker();
    }

    public static TaskExecutor getExecutor() {
        return worker();
    }

    public static TaskExecutor getWorker() {
        return worker();
    }

    public static TaskExecutor background() {
        return worker();
    }

    public static TaskExecutor getBackground() {
        return worker();
    }

    public static TaskExecutor getMain() {
        return main();
    }

    public static TaskExecutor mainThread() {
        return main();
    }
}
