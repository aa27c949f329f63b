/*
 * Gives a task a weakly held device, so the task does not keep its device reachable, plus an abort
 * flag that subclasses must check themselves.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * A task run on behalf of a mesh device. A task that cannot run aborts.
 */
abstract class BaseTask {
    WeakReference<MeshDevice> deviceRef;
    private boolean aborted;

    void abort() {
        aborted = true;
    }

    boolean isAborted() {
        return aborted;
    }

    abstract boolean onMessage(Bundle message);

    abstract void execute();
}
