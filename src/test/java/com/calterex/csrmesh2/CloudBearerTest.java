package com.calterex.csrmesh2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.internal.mesh.client.api.MeshConfigApi;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.BlacklistDeviceRequest;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.meshcloud.MeshCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudBearerTest {
    private static final int LIGHT = 0x8002;
    private MeshCloudStandIn cloud;
    private final List<Message> replies = new ArrayList<>();

    @Before public void setUpTheCloudBearer() throws Exception {
        cloud = new MeshCloudStandIn(0).start();
        Config.setCONFIGServerUrl(cloud.url());
        Config.setCNCServerUrl(cloud.url());
        MeshService mesh = MeshService.getInstance();
        // Messages are recycled after dispatch, so each one is copied with Message.obtain before
        // it is kept.
        mesh.setHandler(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        mesh.setApplicationCode("app-code");
        mesh.setTenantId("t1");
        mesh.setSiteId("s1");
        mesh.setMeshId("m1");
        // These tenant, site and mesh ids match the ones the second test passes to
        // blacklistDevice.
        mesh.setActiveBearer(MeshService.Bearer.CLOUD);
    }

    @After public void stop() {
        cloud.stop();
    }

    /** Runs the main looper until the reply Message `what` comes, and gives its data. */
    private Bundle reply(int what) throws InterruptedException {
        // Polls for at most 10 s of wall time in 20 ms steps. Each pass idles the main looper so
        // the handler above can append replies.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : replies) {
                if (m.what == what) {
                    // The method returns right after the removal, so the iterator is not used
                    // again. The reply is consumed, so a second call for 207 waits for a newer
                    // one.
                    replies.remove(m);
                    return m.getData();
                }
            }
        }
        throw new AssertionError("no message " + what + " in " + replies);
    }

    @Test public void aLightCommandAndAQueryGiveTheStateThatWasSent() throws Exception {
        // The alpha of 200 in this ARGB colour is expected back as Level from the state query, and
        // the red and green values as Red and Green.
        int request = LightModelApi.setRgb(LIGHT, Color.argb(200, 10, 20, 30), 5, true);
        Bundle set = reply(207);
        assertEquals(request, set.getInt("MESHREQUESTID"));
        assertEquals(LIGHT, set.getInt("DeviceIdSrc"));
        assertEquals(30, set.getInt("Blue"));

        LightModelApi.getState(LIGHT);
        Bundle state = reply(207);
        assertEquals(200, state.getInt("Level"));
        assertEquals(10, state.getInt("Red"));
        assertEquals(20, state.getInt("Green"));
    }

    @Test public void aCommandTheServerRefusesReachesTheErrorMessage() throws Exception {
        List<Integer> done = new ArrayList<>();
        new MeshConfigApi().blacklistDevice("app-code", "t1", "s1", "m1", String.valueOf(LIGHT), "block", null,
                new BlacklistDeviceRequest(), (status, requestId, error) -> done.add(status));
        // Waits up to 500 × 20 ms = 10 s for the blacklist callback before asserting status 0.
        for (int i = 0; i < 500 && done.isEmpty(); i++) Thread.sleep(20);
        assertEquals(Integer.valueOf(0), done.get(0));

        int request = LightModelApi.setLevel(LIGHT, 100, true);
        // The level command to the blacklisted device is answered with message 228, which carries
        // expected message 207 and error code 403.
        Bundle error = reply(228);
        assertEquals(request, error.getInt("MESHREQUESTID"));
        assertEquals(207, error.getInt("_EXPECTEDMESSAGE"));
        assertEquals(403, error.getInt("ERRORCODE"));
    }

    @Test public void aStoredActionComesBackAsItsModelMessage() throws Exception {
        LightSetLevelRequest level = new LightSetLevelRequest();
        level.setLevel(50);
        ActionModelApi.setAction(LIGHT, 3, new MeshAction(0x8003, level), 60, 0, 0);
        assertEquals(3, reply(235).getInt("ActionId"));

        ActionModelApi.getAction(LIGHT, 3);
        Bundle got = reply(234);
        MeshAction action = got.getParcelable("Action");
        assertEquals(0x8003, action.getParameters().get("deviceID").getIntValue());
        assertEquals(50, ((LightSetLevelRequest) action.getRestModelMessage()).getLevel());
        assertEquals(60L, got.getLong("ACTIONSTARTTIME"));
    }

    @Test public void actionIdThirtyTwoCanBeDeleted() throws Exception {
        ActionModelApi.deleteAction(LIGHT, new int[] {1, 32});
        Bundle ack = reply(236);
        assertNotNull(ack);
        // Action id n maps to bit n-1. Ids 1 and 32 give bits 0 and 31, which is 0x80000001, a
        // negative int.
        assertEquals(1 | 1 << 31, ack.getInt("ActionIds"));
    }
}
