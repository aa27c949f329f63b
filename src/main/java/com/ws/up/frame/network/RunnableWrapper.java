/*
 * Adapts a NetworkDispatcher to Runnable, so that running the wrapper calls the dispatcher's
 * dispatch once.
 */
package com.ws.up.frame.network;

final class RunnableWrapper implements Runnable {
    private final NetworkDispatcher task;

    private RunnableWrapper(final NetworkDispatcher task) {
        this.task = task;
    }

    static Runnable wrap(final NetworkDispatcher task){
        return new RunnableWrapper(task);
    }

    @Override
    public void run() {
        task.dispatch();
    }
}
