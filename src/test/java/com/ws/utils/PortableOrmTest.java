/*
 * Exercises PortableOrm against a Robolectric SQLite database with a Lamp row whose key is (room,
 * id). The test covers a one-to-many collection fixed to one room, a many-to-many collection
 * addressed by room and id on each call, and a batch insert. The mapper returned by getMapper
 * names the table and its key columns, builds a Lamp from a cursor and writes the lamp's columns
 * into SqlParams. Each test starts from a freshly set context.
 */
package com.ws.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.TableMapper.ColumnResolver;
import com.ws.utils.PortableOrm.TableMapper.SqlParams;
import com.ws.utils.PortableOrm.TableMapper.TableInfo;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Objects stored, found and deleted in SQLite through PortableOrm's relations. */
@RunWith(RobolectricTestRunner.class)
public class PortableOrmTest {

    /** a row keyed by (room, id) */
    static class Lamp extends PortableOrm.PortableModel<Lamp> {
        final String room, name;
        final int id;

        Lamp(String room, int id, String name) {
            this.room = room;
            this.id = id;
            this.name = name;
        }

        @Override
        public TableMapper<Lamp> getMapper() {
            return new TableMapper<Lamp>() {
                @Override
                public TableInfo getTableInfo() {
                    // The two key columns together form the row key, so the same id may appear in
                    // different rooms.
                    return new TableInfo("lamps", new String[]{"room", "id"});
                }

                @Override
                public Lamp mapCursor(ColumnResolver rs) {
                    // Each readValue takes a typed default, which decides the Java type it
                    // returns.
                    return new Lamp(rs.readValue("room", ""), rs.readValue("id", 0), rs.readValue("name", ""));
                }

                @Override
                public void applyTo(SqlParams params, boolean includeArgs, boolean includeFilter) {
                    if (includeArgs)
                        params.put("room", room).put("id", id).put("name", name);
                }
            };
        }
    }

    static class RoomLamps extends PortableOrm.OneToManyCollection<String, Integer, Lamp> {
        RoomLamps(String room) {
            // "room" is the group column and "id" is the key column. The prototype lamp supplies
            // the mapper, and the room argument fixes the group for every call.
            super("room", "id", new Lamp(room, 0, ""), room);
        }
    }

    static class LampIndex extends PortableOrm.ManyToManyCollection<String, Integer, Lamp> {
        LampIndex() {
            // No group value is fixed here, so each call passes the room along with the id.
            super("room", "id", new Lamp("", 0, ""));
        }
    }

    @Before
    public void openDb() {
        PortableOrm.appContext = RuntimeEnvironment.getApplication();
        // The context is set first and the shared instance cleared, so the next instance made uses
        // this test's context.
        PortableOrm.instance = null;
        new Lamp("", 0, "").warmUp();
    }

    @Test
    public void oneToManyStoresFindsAndDeletes() {
        RoomLamps kitchen = new RoomLamps("kitchen");
        kitchen.put(1, new Lamp("kitchen", 1, "ceiling"));
        kitchen.put(2, new Lamp("kitchen", 2, "counter"));
        // The hall lamp reuses id 1, which shows that lookups are confined to the collection's own
        // room.
        new RoomLamps("hall").put(1, new Lamp("hall", 1, "door"));

        assertEquals("ceiling", kitchen.get(1).name);
        assertEquals(2, kitchen.getAll().size());
        assertEquals("counter", kitchen.query(2, null).get(0).name);

        kitchen.remove(1);
        assertNull(kitchen.get(1));
        assertEquals(1, kitchen.getAll().size());
        // Removing kitchen lamp 1 leaves hall lamp 1 in place.
        assertEquals("door", new RoomLamps("hall").get(1).name);

        // a negative key is stored with its sign and found by it
        kitchen.put(-1, new Lamp("kitchen", -1, "night"));
        assertEquals("night", new RoomLamps("kitchen").get(-1).name);
    }

    @Test
    public void manyToManyLooksUpWithoutDeleting() {
        LampIndex index = new LampIndex();
        index.put("hall", 3, new Lamp("hall", 3, "stairs"));
        index.put("hall", 4, new Lamp("hall", 4, "porch"));

        assertNotNull(index.get("hall", 3));
        assertEquals("stairs", index.get("hall", 3).name);
        assertEquals(2, index.count());

        index.update("hall", 4, new SqlParams().put("name", "garden"), null);
        // The cached lamp already shows the updated name, so update refreshes the cache as well as
        // the row.
        assertEquals("garden", index.getCached("hall", 4).name);

        index.remove("hall", 3);
        assertNull(index.get("hall", 3));
        assertEquals(1, index.listAll().size());
    }

    @Test
    public void aBatchWithARowThatFailsIsNotReportedStored() {
        // the second row repeats the first one's key, so a plain insert of it fails
        assertFalse(PortableOrm.getInstance().insertBatch("lamps",
                Arrays.asList(new Lamp("den", 1, "desk"), new Lamp("den", 1, "shelf")), false));
        // Although the batch reports false, the first row is stored, so a false result does not
        // mean nothing was written.
        assertEquals("desk", new RoomLamps("den").get(1).name);
    }
}
