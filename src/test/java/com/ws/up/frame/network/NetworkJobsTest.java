/*
 * Exercises GlobalNetwork storage and cloud sync against a SyncServer that all tests in the class
 * share. Some tests keep a local network under the MAC_ID user and read it back from SQLite
 * through NetworkOwnerIndex. Others log in a fresh random user, create networks, and push, pull,
 * share or join them through the account server. fill stores one item of each kind and assertHolds
 * checks exactly those items, so any network loaded back can be compared. await runs the main
 * looper so callbacks posted there are delivered.
 */
package com.ws.up.frame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ws.datachannel.DataChannel;
import com.ws.datachannel.DataChannelListener;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.NetSyncOp.MapDataStore;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.NetworkInfo2;
import com.ws.up.frame.network.DeviceTimers.NetworkOwnerIndex;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.DeviceTimers.TagRelation;
import com.ws.up.frame.network.DeviceTimers.TimerItem;
import com.ws.utils.HttpApiPool;
import com.ws.utils.PortableOrm;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SyncServer;

/** Networks kept in SQLite, synced through the sync server stand-in, and shared. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private static SyncServer server;

    @BeforeClass public static void startServer() throws Exception {
        // Started once for the class with 0 as the port. setUp reads the port in use back through
        // getPort.
        server = new SyncServer(0).start();
    }

    @AfterClass public static void stopServer() {
        server.stop();
    }

    /**
     * Before each test, CoreData and PortableOrm get the application before any core call, and the
     * core's server list holds only the SyncServer address.
     */
    @Before public void setUp() {
        PortableOrm.appContext = RuntimeEnvironment.getApplication();
        CoreData.application = RuntimeEnvironment.getApplication();
        // the sync server the core talks to is the stand-in (as the ws.sync.server setting does)
        CoreData.getInstance().serverUrls = new HttpApiPool(new String[]{"http://127.0.0.1:" + server.getPort()});
    }

    /**
     * Like the LAN test's wait, but with 30 seconds allowed; each round runs only what is due on
     * the main looper now.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Signs a new user in; the app lists the user's networks first, as it does after a login. */
    private static String login() throws InterruptedException {
        // A random UUID gives each call a new user, so later calls switch to another user and
        // never reuse one. It fills the second and third arguments, and with a prefix the token.
        String user = UUID.randomUUID().toString();
        CoreData.getInstance().login("token-" + user, user, user, UUID.randomUUID().toString());
        AtomicReference<Integer> listed = new AtomicReference<>();
        // The network list must load with code 0 before the test goes on, as it does after a login
        // in the app.
        CoreData.getInstance().accountServer.reloadNetworks(true, (code, reason, list) -> listed.set(code));
        await(() -> listed.get() != null);
        assertEquals(0, (int) listed.get());
        return user;
    }

    private static GlobalNetwork create(String name) throws InterruptedException {
        AtomicReference<GlobalNetwork> made = new AtomicReference<>();
        CoreData.getInstance().networkManager.createNetwork(name, (code, reason, net) -> {
            // The reason is the assertion message, so a failed create shows why.
            assertEquals(reason, 0, code);
            made.set(net);
        });
        await(() -> made.get() != null);
        return made.get();
    }

    /** Stores a device, a group, a room with the device, a scene and a timer that powers the device. */
    private static Device fill(GlobalNetwork net) {
        // The lamp joins without scan info, so it is stored only as a network entry.
        Device lamp = net.newDevice(DeviceCatalog.LightType.lightRgbcw, "Lamp", null, null);
        assertTrue(net.joinDevice(lamp, null, true));
        assertTrue(net.saveGroup(net.newGroup("All lights", 0), null));
        Tag kitchen = new Tag(net.getSelfId(), UniId.newRandom(), "Kitchen", 0);
        assertTrue(net.saveTag(kitchen, null));
        // Links the lamp's devId to the tag's id, which assertHolds reads back through the first
        // tag.
        assertTrue(net.addTagRelation(new TagRelation(net.getSelfId(), lamp.devId, kitchen.tagId)));
        assertTrue(net.saveScene(new Scene(net.getSelfId(), UniId.newRandom(), "Evening"), null));
        TimerItem timer = new TimerItem(net.getSelfId());
        timer.devId = lamp.devId;
        // Timer id 1 is the entry assertHolds looks up with entryOf(1), and scheduleAfter(60000L)
        // gives the 60000 ms delay it checks.
        timer.timerId = 1;
        timer.type = 0;
        timer.setExt(new DeviceTimers.RemoteNetworkConfig(timer));
        timer.scheduleAfter(60000L);
        assertTrue(net.updateTimer(timer));
        return lamp;
    }

    /**
     * Reads the first tag and the first scene, so the check expects the network to hold only what
     * fill put there.
     */
    private static void assertHolds(GlobalNetwork net, Device lamp) {
        assertEquals("Lamp", net.getDeviceOrSelf(lamp.devId).name);
        assertTrue(net.getGroups().stream().anyMatch(g -> "All lights".equals(g.name)));
        Tag kitchen = net.getTags().get(0);
        assertEquals("Kitchen", kitchen.name);
        assertEquals(lamp.devId, net.getTagRelations(kitchen.tagId).get(0).targetId);
        assertEquals("Evening", net.getScenes().get(0).name);
        assertEquals(60000L, net.getTimerInfo(lamp.devId).entryOf(1).getDelay());
    }

    @Test public void localNetworkItemsComeBackFromSqlite() throws Exception {
        CoreData.getInstance().networkManager.setLocalUser(UniId.MAC_ID);
        GlobalNetwork net = create("Home");
        Device lamp = fill(net);

        // A new NetworkOwnerIndex reads the stored network entry for the MAC_ID owner. A
        // GlobalNetwork built from that entry must hold every item fill made, showing they came
        // back from storage.
        NetworkInfo2 stored = new NetworkOwnerIndex(new NetworkInfo2(UniId.MAC_ID)).get(UniId.MAC_ID, net.getSelfId());
        assertEquals("Home", stored.name);
        assertHolds(new GlobalNetwork(stored), lamp);
    }

    @Test public void aDeviceChangedOnTheCloudIsChangedInTheStoredNetwork() throws Exception {
        CoreData.getInstance().networkManager.setLocalUser(UniId.MAC_ID);
        GlobalNetwork net = create("Home");
        Device lamp = fill(net);
        MapDataStore change = new MapDataStore();
        change.put("name", "Desk");
        // applyRequest runs a DeviceModify that renames the lamp, with the change passed as
        // request params. The stored copy read below must show the new name.
        net.applyRequest(new NetworkRequest.Devices.DeviceModify(net, lamp.devId, change.toParams(), null));

        NetworkInfo2 stored = new NetworkOwnerIndex(new NetworkInfo2(UniId.MAC_ID)).get(UniId.MAC_ID, net.getSelfId());
        assertEquals("Desk", new GlobalNetwork(stored).getDeviceOrSelf(lamp.devId).name);
    }

    @Test public void cloudNetworkIsPulledBackOnAnotherInstall() throws Exception {
        login();
        GlobalNetwork net = create("Flat");
        Device lamp = fill(net);
        // Pushes the pending network and its items to the server, then waits until nothing is left
        // pending.
        CoreData.getInstance().accountServer.syncPending(false);
        await(() -> !CoreData.getInstance().accountServer.hasPendingSync());

        // another install: nothing of the network on this phone
        UniId netId = net.getSelfId();
        // The sync state is reset and the network removed, so the phone holds nothing of it and
        // getNetwork must return null.
        net.getConfig().resetSyncState();
        CoreData.getInstance().networkManager.removeNetwork(net);
        assertNull(CoreData.getInstance().networkManager.getNetwork(netId));

        // The wait ends only when the pulled network has its scene and its tag relation, so
        // assertHolds runs on a complete copy.
        CoreData.getInstance().accountServer.syncNetwork(true);
        await(() -> {
            GlobalNetwork back = CoreData.getInstance().networkManager.getNetwork(netId);
            return back != null && !back.getScenes().isEmpty() && !back.getTagRelations(back.getTags().get(0).tagId).isEmpty();
        });
        assertHolds(CoreData.getInstance().networkManager.getNetwork(netId), lamp);
    }

    @Test public void sharedNetworkIsJoinedWithItsCode() throws Exception {
        login();
        GlobalNetwork net = create("Office");
        AtomicReference<String> code = new AtomicReference<>();
        CoreData.getInstance().accountInfo.shareManager.shareNetwork(
                new NetworkShareManager.SharedNetwork(net.getSelfId(), "network.user.role.user"), "app",
                (result, reason, shareString) -> code.set(result == 0 ? shareString : "failed " + reason));
        await(() -> code.get() != null);
        assertTrue(code.get(), code.get().startsWith(NetworkShareManager.SharedNetwork.BASE_URL));

        // A second login switches to user b, who must not see the network yet.
        String b = login();
        UniId netId = net.getSelfId();
        assertNull(CoreData.getInstance().networkManager.getNetwork(netId));
        AtomicReference<NetworkShareManager.SharedNetwork> joined = new AtomicReference<>();
        CoreData.getInstance().accountInfo.shareManager.joinNetwork(code.get(), "hello", "app",
                (result, reason, shared) -> joined.set(shared));
        await(() -> joined.get() != null);
        assertEquals(netId, joined.get().netId);
        // Joining is complete when the network is present on this phone and lists user b.
        await(() -> {
            GlobalNetwork got = CoreData.getInstance().networkManager.getNetwork(netId);
            return got != null && got.getUserInfo(new UniId(b)) != null;
        });
        assertEquals("network.user.role.user", CoreData.getInstance().networkManager.getNetwork(netId).getRole());

        // a share code is good for one join
        login();
        AtomicReference<Integer> again = new AtomicReference<>();
        CoreData.getInstance().accountInfo.shareManager.joinNetwork(code.get(), "hello", "app",
                (result, reason, shared) -> again.set(shared == null ? result : 0));
        await(() -> again.get() != null);
        assertTrue(again.get() != 0);
    }

    @Test public void joinRequestEndsWhenTheOwnerSaysYes() throws Exception {
        // pushes reach the sync manager as App and the core's router (/share/networks/) hand them on; the
        // test, as the owner's phone, sees the request pushed
        List<String> pushed = new CopyOnWriteArrayList<>();
        // The channel listener is set before any login, so every push arrives here and its uri is
        // recorded in order.
        DataChannel.getInstance().init("app", "key", RuntimeEnvironment.getApplication());
        DataChannel.getInstance().setListener(new DataChannelListener() {
            @Override public void onReadyStateChanged(boolean connected) {
            }
            @Override public void onMessage(JSONObject message) {
                pushed.add(message.optString("uri"));
                CoreData.getInstance().accountServer.handleRequest(message);
            }
        });
        String owner = login();
        UniId netId = create("Studio").getSelfId();
        // The share code is built directly from the network and owner ids, without a shareNetwork
        // call.
        String code = new NetworkShareManager.SharedNetwork(netId, new UniId(owner), false, null, null).toShareString();

        login();
        AtomicReference<String> joined = new AtomicReference<>();
        CoreData.getInstance().accountInfo.shareManager.joinNetwork(code, "hello", "app",
                (result, reason, shared) -> joined.set(reason));
        await(() -> !pushed.isEmpty());
        // The request id is the last path segment of the first pushed uri; for example, a uri
        // ending in a/b/c gives c.
        String request = pushed.get(0).substring(pushed.get(0).lastIndexOf('/') + 1);
        // Granting the request as the owner must complete the joiner's call with the reason "Done"
        // and bring the network to this phone.
        new NetSyncTrans.ShareOps.ShareRequest(netId, new UniId(request), new NetSyncTrans.ShareOps.Grant()).execute(null);
        await(() -> joined.get() != null);
        assertEquals("Done", joined.get());
        assertNotNull(CoreData.getInstance().networkManager.getNetwork(netId));
    }
}
