/*
 * Stores a scene whose two rules target a Room group, then runs SceneController on the scene read
 * back from the network. Room is registered with moduleHub so actions for the group reach its
 * post. The off rule is added before the on rule, so on followed by off shows items run by their
 * time value (0, then 300), not by the order they were added.
 */
package com.ws.up.frame.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.LocalCore;
import com.ws.up.frame.LocalCore.Room;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scene stored in a network runs its items on the actors they name. */
@RunWith(RobolectricTestRunner.class)
public class SceneControllerTest {
    @Test public void storedSceneRunsItsItemsInTimeOrder() throws Exception {
        GlobalNetwork net = LocalCore.network("Scenes");
        DeviceTimers.Group lamps = net.newGroup("Lamps", 0);
        Room room = new Room(lamps, net.getSelfId());
        CoreData.getInstance().moduleHub.addGroup(room);

        DeviceTimers.Scene evening = new DeviceTimers.Scene(net.getSelfId(), UniId.newRandom(), "Evening");
        net.saveScene(evening, null);
        // The last argument of createRule is the item's time. Item ids are set by hand before the
        // items are added.
        DeviceTimers.SceneItemRecord on = evening.createRule(lamps.groupId, new DeviceTimers.ConfigKeyBase.OnOffType(true), 0);
        on.itemId = 1;
        DeviceTimers.SceneItemRecord off = evening.createRule(lamps.groupId, new DeviceTimers.ConfigKeyBase.OnOffType(false), 300);
        off.itemId = 2;
        net.addSceneItem(off);
        net.addSceneItem(on);

        AtomicReference<Integer> result = new AtomicReference<>();
        // The scene is read back from net, so it carries the items added above rather than the
        // bare object that was saved.
        new SceneController(net, net.getScene(evening.sceneId)).execute((code, message) -> result.set(code));
        // Polls up to 300 times with 10 ms sleeps, about 3 seconds. A result still null after that
        // fails the equals check.
        for (int i = 0; i < 300 && result.get() == null; i++) Thread.sleep(10);
        assertEquals(Integer.valueOf(0), result.get());
        assertEquals(2, room.got.size());
        assertTrue(((ActContext.PowerAction) room.got.get(0)).power.isOn());
        assertFalse(((ActContext.PowerAction) room.got.get(1)).power.isOn());
    }
}
