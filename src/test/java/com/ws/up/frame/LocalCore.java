package com.ws.up.frame;

import android.app.Application;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.PortableOrm;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

/** The core as App sets it up, and local networks made in it (test helper). */
public final class LocalCore {
    private LocalCore() {}

    public static CoreData start() {
        Application app = RuntimeEnvironment.getApplication();
        CoreData.application = app;
        PortableOrm.appContext = app;
        return CoreData.getInstance();
    }

    /** A new network of the local user (made on the phone, no server). */
    public static GlobalNetwork network(String name) {
        CoreData core = start();
        core.networkManager.setLocalUser(UniId.MAC_ID);
        AtomicReference<GlobalNetwork> made = new AtomicReference<>();
        core.networkManager.createNetwork(name, (code, reason, net) -> made.set(net));
        return made.get();
    }
}
