/*
 * Checks how sendIrKey builds an IR frame from a row of IrCodes.Tables, using the code index
 * stored in the device config. Blaster overrides sendCommand to keep each Message2 and report
 * success instead of sending it, so the test reads the frame directly. The network is made
 * current, irCodeIndex 0 is stored, and POWER is sent once with that index and once with index 5.
 * Only the first call may produce a frame.
 */
package com.ws.up.frame.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.LocalCore;
import com.ws.up.frame.devices.ir.IrCodes;
import com.ws.up.frame.devices.ir.remote.IrKey;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An IR remote keeps the code row it was set to and sends a key's code from it. */
@RunWith(RobolectricTestRunner.class)
public class IrRemoteTest {
    /** An IR blaster whose link is not reached here: it keeps the messages it is given to send. */
    static class Blaster extends Role3Device {
        final List<Message2> sent = new CopyOnWriteArrayList<>();

        Blaster(DeviceTimers.Device conf, GlobalNetwork network) {
            super(conf, network);
        }

        @Override public boolean sendCommand(Message2 msg, int mid, ResponseHandler response, SendOptions opts) {
            sent.add(msg);
            return true;
        }
    }

    @Test public void remoteStoresItsCodeAndSendsAKey() {
        GlobalNetwork net = LocalCore.network("Remotes");
        CoreData.getInstance().networkManager.setCurrentNetwork(net);

        // The config is the device entry of this network, and the network's own id is passed as
        // the device id.
        DeviceTimers.Device conf = new DeviceTimers.Device(net.getSelfId());
        conf.prop.put("irCodeIndex", 0);
        Blaster remote = new Blaster(conf, net);
        remote.sendIrKey(1, conf.getProp("irCodeIndex", -1), IrKey.POWER);
        // The size check below expects this call, with index 5, to send nothing.
        remote.sendIrKey(1, 5, IrKey.POWER);

        assertEquals(1, remote.sent.size());
        byte[] row = IrCodes.Tables.getCodes(1)[0];
        // n is the key's position counting from 1. For example, if POWER's ordinal were 0, n would
        // be 1 and row bytes 1 and 2 would be taken.
        int n = IrKey.POWER.ordinal() + 1;
        // Expected body: the row's first byte, then the byte pair for key n, padded with four zero
        // bytes to seven bytes in all.
        assertArrayEquals(new byte[]{row[0], row[2 * n - 1], row[2 * n], 0, 0, 0, 0}, ((Message2.Frame) remote.sent.get(0)).rawBody);
    }
}
