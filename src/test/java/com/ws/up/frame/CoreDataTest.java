/*
 * Starts a local core before each test and checks three things it loads at startup. Stored
 * networks reach the network manager only once the state is set to 3. Settings whose main file is
 * unreadable are restored from the backup copy. The shipped vendor config supplies product names.
 */
package com.ws.up.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ws.up.config.ConfigStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core as App starts it: its stored networks, its state walk and the vendor catalogue it ships. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    private CoreData core;

    @Before public void setUp() {
        // This is set before the core starts, so anything the core reads from this property during
        // startup sees the loopback address.
        System.setProperty("ws.api.server", "http://127.0.0.1:9/api");
        core = LocalCore.start();
    }

    @Test public void coreStartsWithItsStoredNetworksAndReachesState3() {
        UniId home = LocalCore.network("Home").getSelfId();
        core.accountInfo.setUserId(UniId.MAC_ID);
        core.startStorage();
        core.networkManager.setLocalUser(UniId.newRandom());
        // With storage started but the state not yet advanced, the stored Home network is still
        // absent from the network manager.
        assertNull(core.networkManager.getNetwork(home));

        // Reaching state 3 is what brings the stored networks into the manager, as the next
        // assertion checks.
        core.setState(3);
        assertEquals(3, core.getState());
        assertNotNull(core.networkManager.getNetwork(home));
    }

    @Test public void storedSettingsThatCannotBeReadComeBackFromTheBackup() throws Exception {
        UniId phone = UniId.newRandom();
        core.sysConfig.userPhoneConfig.devId = phone;
        ConfigStorage storage = new ConfigStorage();   // in this test's app folder
        storage.save();
        storage.save();   // the first file is now the backup
        File dir = CoreData.application.getDir("CoreData", Context.MODE_PRIVATE);
        // Corrupting the main file forces reload to fall back to the copy kept from the first
        // save.
        Files.write(new File(dir, "storage").toPath(), "{not json".getBytes());
        // The live value is changed here, so the original id can only come back through the
        // reload.
        core.sysConfig.userPhoneConfig.devId = UniId.newRandom();
        storage.reload();
        assertEquals(phone, core.sysConfig.userPhoneConfig.devId);
    }

    @Test public void vendorCatalogueNamesADeviceFromTheShippedConfig() {
        // Even a freshly random id resolves to the product named "Smart light" and is reported
        // available.
        assertEquals("Smart light", core.appConfigFile.getProduct(UniId.newRandom()).name);
        assertTrue(core.appConfigFile.isAvailable(UniId.newRandom()));
    }
}
