package com.ws.up.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.PortableOrm;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core as App starts it: its stored networks, its state walk and the vendor catalogue it ships. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    private CoreData core;

    @Before public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        CoreData.application = app;
        PortableOrm.appContext = app;
        System.setProperty("ws.api.server", "http://127.0.0.1:9/api");
        core = CoreData.getInstance();
    }

    @Test public void coreStartsWithItsStoredNetworksAndReachesState3() {
        core.networkManager.setLocalUser(UniId.MAC_ID);
        AtomicReference<GlobalNetwork> made = new AtomicReference<>();
        core.networkManager.createNetwork("Home", (code, reason, net) -> made.set(net));
        UniId home = made.get().getSelfId();
        core.accountInfo.setUserId(UniId.MAC_ID);
        core.startStorage();
        core.networkManager.setLocalUser(UniId.newRandom());
        assertNull(core.networkManager.getNetwork(home));

        core.setState(3);
        assertEquals(3, core.getState());
        assertNotNull(core.networkManager.getNetwork(home));
    }

    @Test public void vendorCatalogueNamesADeviceFromTheShippedConfig() {
        assertEquals("Smart light", core.appConfigFile.getProduct(UniId.newRandom()).name);
        assertTrue(core.appConfigFile.isAvailable(UniId.newRandom()));
    }
}
