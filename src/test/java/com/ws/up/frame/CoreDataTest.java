/*
 * Starts the core with LocalCore.start after the API server property is set, then checks two
 * things. Stored networks appear only once the core's state is set to 3, and the shipped product
 * catalogue names any device id "Smart light" and reports it as available.
 */
package com.ws.up.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core as App starts it: its stored networks, its state walk and the vendor catalogue it ships. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    private CoreData core;

    @Before public void setUp() {
        // Set before LocalCore.start so the core reads this address.
        System.setProperty("ws.api.server", "http://127.0.0.1:9/api");
        core = LocalCore.start();
    }

    @Test public void coreStartsWithItsStoredNetworksAndReachesState3() {
        // The Home network is created through LocalCore before storage starts; only its id is
        // kept.
        UniId home = LocalCore.network("Home").getSelfId();
        core.accountInfo.setUserId(UniId.MAC_ID);
        core.startStorage();
        core.networkManager.setLocalUser(UniId.newRandom());
        // Before state 3 the stored network is not yet loaded into the network manager.
        assertNull(core.networkManager.getNetwork(home));

        // Going to state 3 loads the stored networks, so Home can be found afterwards.
        core.setState(3);
        assertEquals(3, core.getState());
        assertNotNull(core.networkManager.getNetwork(home));
    }

    @Test public void vendorCatalogueNamesADeviceFromTheShippedConfig() {
        // A random id still gets the product name, so the catalogue lookup does not depend on a
        // matching id.
        assertEquals("Smart light", core.appConfigFile.getProduct(UniId.newRandom()).name);
        assertTrue(core.appConfigFile.isAvailable(UniId.newRandom()));
    }
}
