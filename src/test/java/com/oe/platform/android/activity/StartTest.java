package com.oe.platform.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.fragment.SplashFragment;
import com.oe.platform.android.styles.blue.BlueLoginFragment;
import com.oe.platform.android.styles.green.GreenLoginFragment;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.ws.api.AccountCallbacks;
import com.ws.up.frame.CoreData;

import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.SyncServer;

/**
 * The start: the launcher activity under App shows the splash, App brings the core to state 3,
 * and the splash opens the login page of the chosen style (-Doe.style, 0 sim by default). Prints
 * the page's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /**
     * Indexed by AppConfig.getStyle(); index 0 and index 3 are two different classes that share a
     * simple name.
     */
    private static final Class<?>[] LOGIN = {SimLoginFragment.class, GreenLoginFragment.class, BlueLoginFragment.class,
            com.oe.platform.android.styles.simplicity.fragment.SimLoginFragment.class};

    static AccountServer account;
    private static SyncServer sync;

    /** The stand-ins are up before App starts the core. */
    @BeforeClass public static void standIns() throws Exception {
        // Both servers are created with port 0, and the ports they report are read back for the
        // properties below.
        account = new AccountServer(0);
        sync = new SyncServer(0).start();
        System.setProperty(AccountCallbacks.SERVER_PROPERTY, "http://127.0.0.1:" + account.port());
        System.setProperty("ws.sync.server", "http://127.0.0.1:" + sync.getPort());
    }

    @AfterClass public static void stop() {
        account.stop();
        sync.stop();
    }

    @Test public void splashOpensLoginOfStyle() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(String.valueOf(a.getTopFragment()), a.getTopFragment() instanceof SplashFragment);
        // Polls for up to 100 × 100 ms, about ten seconds, for the core to reach state 3; the
        // assert below fails if it never does.
        for (int i = 0; i < 100 && CoreData.getInstance().getState() != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, CoreData.getInstance().getState());
        // Three seconds of main-looper time let the splash move on to the login page.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(LOGIN[AppConfig.getStyle()], a.getTopFragment().getClass());

        View root = a.getWindow().getDecorView();
        printTexts(root);
        // The bitmap matches the decor view; with the w360dp-h640dp-xhdpi qualifiers that is 720 ×
        // 1280 pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * Walks the view tree depth first, printing each shown TextView, buttons included, and
     * recursing into groups; views that are neither are skipped.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown()) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
