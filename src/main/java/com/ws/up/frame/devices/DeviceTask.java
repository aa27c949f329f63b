/*
 * A named queue job whose status field ends up holding the error message it finished with. finish
 * records that message before handing on to the TransTask finish.
 */
package com.ws.up.frame.devices;

import com.ws.up.frame.AsyncTaskQueue;

/**
 * A device job run one at a time per destination through a TimeoutTaskQueue.
 */
public abstract class DeviceTask extends AsyncTaskQueue.TransTask {
    public final String name;
    public String status;

    public DeviceTask(String name, String status) {
        this.name = name;
        this.status = status;
    }

    @Override
    protected void finish(int errCode, String errMsg) {
        status = errMsg;
        super.finish(errCode, errMsg);
    }
}
