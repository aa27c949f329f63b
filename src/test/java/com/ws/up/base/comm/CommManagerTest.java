/*
 * Checks that a state change on a mesh channel reaches the listener passed to CommManager, as the
 * manager's own state for that channel's slot.
 */
package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommManagerTest {
    /** A channel's state change reaches the manager's listeners as the manager-level state of its slot. */
    @Test public void meshChannelStateReachesTheListeners() {
        CoreData.application = RuntimeEnvironment.getApplication();
        // -1 means the listener was never called.
        AtomicInteger reported = new AtomicInteger(-1);
        CommManager manager = new CommManager(new CommManager.StateListener() {
            @Override public void onState(int state) {
                reported.set(state);
            }
        }, new UniId(0L, 0L));
        DeviceTimers.RouteConfig mesh = DeviceTimers.RouteConfig.createGlobalLan();
        mesh.lanType = 1;
        // Looks up the channel for a route with lanType 1 and casts it to MeshManager.
        MeshManager channel = (MeshManager) manager.channelOf(mesh);
        channel.updateState(1);
        channel.updateState(3);
        // After the channel goes through state 1 and then 3, the latest value the listener got is
        // 1, so the channel state is not passed on unchanged.
        assertEquals(1, reported.get());
    }
}
