package com.oe.platform.android.activity;

import static com.oe.platform.android.activity.AppDriver.firstRow;
import static com.oe.platform.android.activity.AppDriver.inDialog;
import static com.oe.platform.android.activity.AppDriver.net;
import static com.oe.platform.android.activity.AppDriver.rowNamed;
import static com.oe.platform.android.activity.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.fragment.BindTargetFragment;
import com.oe.platform.android.fragment.DeviceMonitorFragment;
import com.oe.platform.android.fragment.MusicPlayerFragment;
import com.oe.platform.android.fragment.SensorControlFragment;
import com.oe.platform.android.styles.blue.BlueLightControl;
import com.oe.platform.android.styles.blue.BlueLoginFragment;
import com.oe.platform.android.styles.blue.BlueMain;
import com.oe.platform.android.styles.blue.BluePlaceFragment;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import standin.LanGateway;

/**
 * The shared device pages of fragment/ (sensor monitor, a remote's button bindings, music lighting), each
 * from the app's start through the blue style's pages, with the LAN gateway stand-in's devices at home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h640dp")
public class SharedDevicePagesTest {
    private final AppDriver d = new AppDriver();

    @BeforeClass public static void standIns() throws Exception {
        AppDriver.up(2);
    }

    @AfterClass public static void stop() {
        AppDriver.down();
    }

    @After public void close() {
        d.close();
    }

    /** The main page (local user), and the home LAN's devices found. */
    private void homeWithLan() throws Exception {
        d.start();
        d.home(BlueLoginFragment.class, R.id.btn_login_temp, BlueMain.class);
        d.lan();
    }

    /** The main page made again (as on coming back from the places page), so its lists hold the joined devices. */
    private View reopen() throws InterruptedException {
        d.click(R.id.ll_net);
        d.await(BluePlaceFragment.class);
        d.activity.onBackPressed();
        return d.await(BlueMain.class).getView();
    }

    /** The LAN device of that kind joined to the place and online (it has answered a status query): its stand-in. */
    private LanGateway.Device online(LanGateway.Kind kind, int type, String name) throws InterruptedException {
        DeviceTimers.Device conf = d.join(kind, type, name);
        for (int i = 0; i < 2; i++) until(() -> {
            ((BaseDevice) net().getDeviceActor(conf.devId)).fetchStatus(true);
            return net().listOnlineDevices().stream().anyMatch(x -> x.devId.equals(conf.devId));
        });
        assertTrue(name, net().listOnlineDevices().stream().anyMatch(x -> x.devId.equals(conf.devId)));
        return d.standIn(kind);
    }

    /** The row of the device list tab showing this name, once it does. */
    private static View deviceRow(View main, String name) throws InterruptedException {
        main.findViewById(R.id.ll_device).performClick();
        until(() -> main.findViewById(R.id.rv_device) != null);
        return rowNamed((RecyclerView) main.findViewById(R.id.rv_device), R.id.tv_name, name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A lamp's monitor (device menu): the energy it reports is shown, and a new reading replaces it. */
    @Test public void sensorReadingsAreShownAndRefreshed() throws Exception {
        homeWithLan();
        LanGateway.Device lamp = online(LanGateway.Kind.LIGHT, DeviceCatalog.LightType.lightRgbcw, "Desk lamp");
        deviceRow(reopen(), "Desk lamp").performLongClick();
        inDialog(R.id.rl_monitor).performClick();
        View page = d.await(DeviceMonitorFragment.class).getView();
        RecyclerView tags = (RecyclerView) page.findViewById(R.id.tagList);
        for (long raw : new long[]{120, 135}) {   // the energy used goes up: the page follows
            String shown = "" + TagInfo.Companion.getUIValue(81, raw);
            until(() -> {
                d.gateway.setTag(lamp, 81, raw);
                return tags.getChildCount() == 1 && shown.equals(text(tags.getChildAt(0), R.id.value));
            });
            assertEquals(1, tags.getChildCount());
            assertEquals(d.activity.getString(R.string.tag_n_power_total), text(tags.getChildAt(0), R.id.label));
            assertEquals(shown, text(tags.getChildAt(0), R.id.value));
        }
        assertEquals(View.GONE, page.findViewById(R.id.no_data).getVisibility());
    }

    /** A 4-button remote's page (from the recent tab): its first button is bound to the desk lamp (the remote stores the lamp's short id). */
    @Test public void remoteButtonIsBoundToALamp() throws Exception {
        homeWithLan();
        online(LanGateway.Kind.LIGHT, DeviceCatalog.LightType.lightRgbcw, "Desk lamp");
        LanGateway.Device remote = d.standIn(LanGateway.Kind.SOCKET);
        RecentStore.add(d.join(LanGateway.Kind.SOCKET, DeviceCatalog.RemoteType.remote4, "Remote").shortId);   // used before
        View main = reopen();
        main.findViewById(R.id.ll_recent).performClick();
        rowNamed((RecyclerView) main.findViewById(R.id.rv_recent), R.id.tv_name, "Remote").performClick();
        View page = d.await(SensorControlFragment.class).getView();
        firstRow(page, R.id.rv_bind).performClick();
        View bind = d.await(BindTargetFragment.class).getView();
        rowNamed((RecyclerView) bind.findViewById(R.id.rv_target), R.id.tv_device_name, "Desk lamp").performClick();
        d.click(R.id.btn_confirm);
        String done = d.activity.getString(R.string.operate_success);
        until(() -> done.equals(((TextView) inDialog(R.id.tv_waiting)).getText().toString()));
        assertEquals(done, ((TextView) inDialog(R.id.tv_waiting)).getText().toString());
        int lamp = net().findDeviceByUniId(d.standIn(LanGateway.Kind.LIGHT).id).shortId;
        assertEquals(Integer.valueOf(lamp), remote.groups.get(0));
        assertEquals(lamp, net().getGroupMap(remote.id, 0).shortId);
    }

    /** With no device online the bind page opens on the groups, the first (the place's "All") marked: confirm binds the remote's empty button to it. */
    @Test public void remoteButtonIsBoundToAGroupWhenNoDeviceIsOnline() throws Exception {
        homeWithLan();
        LanGateway.Device remote = d.standIn(LanGateway.Kind.SOCKET);
        remote.groups.put(0, 0xFFFF);   // its first button is bound to nothing yet
        RecentStore.add(d.join(LanGateway.Kind.SOCKET, DeviceCatalog.RemoteType.remote4, "Remote").shortId);
        net().updateGroupSlot(remote.id, 0, 0xFFFF, 0);   // the place knows that button, empty
        View main = reopen();
        main.findViewById(R.id.ll_recent).performClick();
        rowNamed((RecyclerView) main.findViewById(R.id.rv_recent), R.id.tv_name, "Remote").performClick();
        firstRow(d.await(SensorControlFragment.class).getView(), R.id.rv_bind).performClick();
        View bind = d.await(BindTargetFragment.class).getView();
        assertEquals("All", text(firstRow(bind, R.id.rv_target), R.id.tv_device_name));
        d.click(R.id.btn_confirm);
        // the place keeps the slot once the remote's reply is back, after the remote took it
        until(() -> Integer.valueOf(0).equals(remote.groups.get(0)) && net().getGroupMap(remote.id, 0).shortId == 0);
        assertEquals(Integer.valueOf(0), remote.groups.get(0));   // the short id of "All"
        assertEquals(0, net().getGroupMap(remote.id, 0).shortId);
    }

    /** The phone's music (MediaStore rows stand in for the tracks). */
    public static class Tracks extends ContentProvider {
        static final String SONG = "/sdcard/Music/rain.mp3";

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{"Rain", "The Band", SONG, 180_000L});
            return c;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** The phone's audio effect engine: the capture sizes it offers, and the spectrum of what plays. */
    @Implements(Visualizer.class)
    public static class AudioFx extends ShadowVisualizer {
        static AudioFx latest;

        @Implementation protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation protected static int getMaxCaptureRate() {
            return 20_000;
        }

        @Override @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener l, int rate, boolean wave, boolean fft) {
            latest = this;
            return super.setDataCaptureListener(l, rate, wave, fft);
        }
    }

    /** The light's music tab plays a track, and the light takes the colour of the music's spectrum. */
    @Test @Config(shadows = AudioFx.class)
    public void lightFollowsTheMusic() throws Exception {
        Robolectric.setupContentProvider(Tracks.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Tracks.SONG), new ShadowMediaPlayer.MediaInfo(180_000, 0));
        homeWithLan();
        LanGateway.Device lamp = online(LanGateway.Kind.LIGHT, DeviceCatalog.LightType.lightRgbcw, "Desk lamp");
        deviceRow(reopen(), "Desk lamp").performClick();
        Fragment control = d.await(BlueLightControl.class);
        d.click(R.id.tv_music);
        View music = null;
        for (Fragment f : control.getChildFragmentManager().getFragments())
            if (f instanceof MusicPlayerFragment) music = f.getView();
        View song = firstRow(music, R.id.rv_music_list);
        assertEquals("Rain", text(song, R.id.tv_music_name));
        song.performClick();
        assertNotNull(AudioFx.latest);
        byte[] before = lamp.rgbcw.clone();
        AudioFx.latest.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override public int getFft(byte[] fft) {   // loud, over the whole spectrum
                Arrays.fill(fft, (byte) 90);
                return Visualizer.SUCCESS;
            }
        });
        until(() -> {
            AudioFx.latest.triggerDataCapture();
            return !Arrays.equals(before, lamp.rgbcw);
        });
        assertFalse(Arrays.equals(before, lamp.rgbcw));
    }
}
