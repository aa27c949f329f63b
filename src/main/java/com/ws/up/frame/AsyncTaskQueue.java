/*
 * Runs queued transactions in the background and reports each outcome to registered listeners.
 * enqueue filters a task through canEnqueue, stores it in the shared pool and posts one process
 * call per accepted task to the background scheduler. The timeout variant runs tasks one at a
 * time: process leads to startNext, which takes a task, arms a main-thread timeout, binds the task
 * to the queue and executes it. The task's own finish call or the timeout, whichever comes first,
 * ends it through onTaskFinished, which notifies failure or success listeners and schedules the
 * next start.
 */
package com.ws.up.frame;

import com.ws.utils.BufferPool;
import com.ws.utils.CallbackHolder;
import com.ws.utils.TaskScheduler;

/**
 * 异步任务队列
 *
 * @param <TRANS_TYPE> 异步事务类型
 *
 * 该类管理一个异步事务队列, 加入队列的任务会在后台被处理
 *
 */
public abstract class AsyncTaskQueue<TRANS_TYPE> {
    private static final String TAG = EmptyErrorListener.class.getSimpleName();
    /**
     * Pending tasks: enqueue offers into this pool under its monitor, and
     * TimeoutTaskQueue.startNext takes from it.
     */
    protected BufferPool<TRANS_TYPE> queue = new BufferPool<>();

    /**
     * 错误侦听器列表
     */
    public final CallbackHolder<ErrorListener<TRANS_TYPE>> failureListeners
            = new CallbackHolder<>();
    /**
     * 任务处理后的结果侦听器列表
     */
    public final CallbackHolder<ResultListener<TRANS_TYPE>> successListeners
            = new CallbackHolder<>();

    /**
     *
     * @param task 需要加入异步事务队列的异步任务
     * @return 当成功加入队列时,返回true,反之则返回false
     *
     * 该方法是用于将任务加入队列的方法, 只有当任务不为空且{@link #canEnqueue}返回true时,
     * 该方法才会将任务加入队列中; 加入成功后, 在后台调用{@link #process}处理该任务, 任务结束时再通知结果侦听器
     */
    public boolean enqueue(final TRANS_TYPE task) {
        boolean ret = false;
        // A null task, or one rejected by canEnqueue, returns false without touching the queue.
        if (task != null && canEnqueue(task)) {
            synchronized (queue) {
                ret = queue.offer(task);
            }
            // Only an accepted offer schedules work, so process runs once per stored task. In the
            // timeout queue that call only triggers startNext, which may pick a different queued
            // task.
            if (ret) {
                TaskScheduler.background().post(new Runnable() {
                    @Override
                    public void run() {
                        process(task);
                    }
                });
            }
        }
        return ret;
    }

    protected abstract void process(TRANS_TYPE task);

    /**
     *
     * @param task 需要加入异步事务队列的异步任务
     * @return 可以加入队列时返回true
     *
     * 该方法是判定任务是否可以加入队列的方法, 默认总是返回true
     */
    protected synchronized boolean canEnqueue(TRANS_TYPE task) {
        return true;
    }

    /**
     * 服务器同步操作的结果侦听器类
     *
     * @param <TRANS_TYPE> 所执行的操作的类类型
     */
    public static interface ErrorListener<TRANS_TYPE> {
        void onError(TRANS_TYPE op, int errorCode, String errorMsg);
    }

    /**
     * 空结果错误侦听类
     * 只是实现了{@link ErrorListener}的类，不会对回调做任何处理
     * @param <TRANS_TYPE>
     */
    public static class EmptyErrorListener<TRANS_TYPE> implements ErrorListener<TRANS_TYPE> {

        @Override
        public void onError(TRANS_TYPE op, int errorCode, String errorMsg) {

        }
    }

    /**
     * 执行事务操作的结果侦听器类
     *
     * @param <TRANS_TYPE> 所执行的操作的类类型
     */
    public static interface ResultListener<TRANS_TYPE> {
        void onResult(TRANS_TYPE op, boolean success);
    }

    /**
     * Transaction
     *
     */
    public static abstract class TransTask extends TransInfo {
        public double progress = 0;
        /**
         * Queue running this task; bindOwner sets it just before execute, and finish clears it.
         */
        TimeoutTaskQueue<? extends TransTask> owner;

        /**
         * 如果该任务已经绑定到队列中,即owner不为空,则通知该队列任务已结束,并解除绑定
         * @param errCode 操作结束后需要传输的错误码信息
         * @param errMsg 操作结束后需要传输的错误信息
         */
        protected void finish(int errCode, String errMsg) {
            // Clearing owner after the first notification makes a repeated finish a no-op, e.g.
            // calling finish(0, null) twice sends one success.
            if (this.owner != null) {
                this.owner.onTaskFinished(this, errCode, errMsg);
            }
            this.owner = null;
        }
        protected void bindOwner(TimeoutTaskQueue<? extends TransTask> owner) {
            this.owner = owner;
        }
        public abstract boolean execute();
    }

    /**
     * 任务超时控制队列
     *
     * @param <TRANS> 所执行的操作的类类型
     *
     * 该队列逐个执行任务, 每个任务的超时时间为15s
     */
    public static class TimeoutTaskQueue<TRANS extends TransTask> extends AsyncTaskQueue<TRANS> {
        private static final String TAG = TimeoutTaskQueue.class.getSimpleName();

        private TRANS current = null;
        /**
         * Always 15000 ms here: the delay before the timeout reports the running task as failed
         * with code 1 and message "Timeout".
         */
        private final long timeoutMillis;
        private Runnable timeoutTask = new Runnable() {

            @Override
            public void run() {
                onTaskFinished(current, 1, "Timeout");
            }
        };

        public TimeoutTaskQueue() {
            super();
            this.timeoutMillis = 15000;
        }

        /**
         * 如果当前没有任务正在执行,则从队列中取出下一任务执行,否则直接返回
         * 执行任务时安排15s后的超时检测, 超时则执行{@link #timeoutTask}
         */
        synchronized void startNext() {
            // A non-null current means a task is running, so the extra calls from several process
            // posts do nothing and tasks run one at a time.
            if (this.current == null) {
                this.current = this.queue.take();
                if (this.current != null) {
                    // The timeout is posted on every start and bound to the task it was posted for;
                    // a timer left pending by a task that finished early is then ignored.
                    final TRANS started = this.current;
                    timeoutTask = new Runnable() {
                        @Override
                        public void run() {
                            onTaskFinished(started, 1, "Timeout");
                        }
                    };
                    TaskScheduler.mainThread().postDelayed(timeoutTask, timeoutMillis);
                    // Binding before execute lets a task that finishes synchronously inside
                    // execute still reach onTaskFinished, since the monitor is reentrant.
                    this.current.bindOwner(this);
                    this.current.execute();
                }
            }
        }

        protected void onTaskStarted(final TRANS task) {
            startNext();
        }

        /**
         * 该方法将在任务超时或执行结束时被调用
         *
         * @param task 结束的异步任务
         * @param jobResultCode 操作结束后的结果码
         * @param jobMsg 操作结束后的信息
         */
        synchronized void onTaskFinished(final TransTask task, int jobResultCode, String jobMsg) {
            // Only the running task is accepted; a finish from an unbound or already finished
            // task, or a late timeout, has no effect.
            if (this.current == task) {
                this.current = null;
                @SuppressWarnings("unchecked")
                final TRANS finished = (TRANS) task;
                // Code 0 is success; any other code, including the timeout's 1, goes to the
                // failure listeners. Listeners are called while this queue's monitor is held.
                if (jobResultCode != 0) {
                    failureListeners.dispatch(instance -> instance.onError(finished, jobResultCode, jobMsg));
                } else {
                    successListeners.dispatch(instance -> instance.onResult(finished, true));
                }
                // The next start is posted rather than called, so it runs after this method has
                // returned and released the monitor.
                TaskScheduler.background().post(new Runnable() {
                    @Override
                    public void run() {
                        startNext();
                    }
                });
            }
        }

        @Override
        protected void process(TRANS task) {
            // The argument is not used directly; it only signals that one more task waits in the
            // queue.
            onTaskStarted(task);
        }
    }
}
