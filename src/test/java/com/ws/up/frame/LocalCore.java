/*
 * Sets up the CoreData singleton on the Robolectric application and builds phone-only networks for
 * other tests. start puts the application into both static contexts before it asks for the
 * singleton, and network calls start itself. Room is a GroupDevice whose post only records the
 * actions it receives in got, so a test can check what was sent to a group without any device
 * link.
 */
package com.ws.up.frame;

import android.app.Application;

import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.groupdevice.GroupDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.PortableOrm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

/** The core as App sets it up, and local networks made in it (test helper). */
public final class LocalCore {
    private LocalCore() {}

    public static CoreData start() {
        Application app = RuntimeEnvironment.getApplication();
        // Both static contexts are set before getInstance is called, so the singleton and the ORM
        // already have the application when it is first built.
        CoreData.application = app;
        PortableOrm.appContext = app;
        return CoreData.getInstance();
    }

    /** A new network of the local user (made on the phone, no server). */
    public static GlobalNetwork network(String name) {
        CoreData core = start();
        core.networkManager.setLocalUser(UniId.MAC_ID);
        AtomicReference<GlobalNetwork> made = new AtomicReference<>();
        // made is read as soon as createNetwork returns, so network returns null unless the
        // callback has already run by then.
        core.networkManager.createNetwork(name, (code, reason, net) -> made.set(net));
        return made.get();
    }

    /** A group (a room of lights) whose members are not reached here: its actor keeps the actions it is given. */
    public static class Room extends GroupDevice {
        /**
         * A CopyOnWriteArrayList, so a test reading got sees actions added on other threads
         * without extra locking.
         */
        public final List<ActContext.ActionRecord> got = new CopyOnWriteArrayList<>();

        public Room(DeviceTimers.Group conf, UniId networkId) {
            super(conf, networkId);
        }

        /**
         * The callback is never called, so a caller waiting for a result code from this group gets
         * none.
         */
        @Override public void post(ActContext.ActionRecord action, ProtocolCallback callback) {
            got.add(action);
        }
    }
}
