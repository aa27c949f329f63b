/*
 * Checks the page host behind the app's activity using small page fragments that log their resume
 * and pause calls. A kept-alive page is covered by the next page and returns when back is pressed.
 * A page that handles the back key stops the activity from finishing. A page opened from a worker
 * thread still ends up on top once the main looper runs. The shared event list is cleared and a
 * fresh host is built before every test.
 */
package com.oe.platform.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.oe.platform.android.R;
import com.ws.up.frame.CoreData;
import com.ws.utils.PortableOrm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page host the app's activity is: opening pages, kept-alive pages, the back key, navigation from background tasks. */
@RunWith(RobolectricTestRunner.class)
public class PageHostTest {
    /**
     * Static so the page fragments can append to it; setUp clears it, so each test sees only its
     * own events.
     */
    static final List<String> events = new ArrayList<>();

    public static class Host extends BaseActivity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // Uses the app's main layout, which gives the host its fragment container.
            setContentView(R.layout.activity_main);
        }
    }

    public static class Page extends BaseFragment {
        @Override protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            return new LinearLayout(getContext());
        }
        /**
         * Each hook logs the concrete class name, so events from a KeptPage and a Page can be told
         * apart.
         */
        @Override public void onFragmentResume() { events.add(getClass().getSimpleName() + " resume"); }
        @Override public void onFragmentPause() { events.add(getClass().getSimpleName() + " pause"); }
    }

    public static class KeptPage extends Page {
        @Override public boolean keepAlive() { return true; }
    }

    public static class BusyPage extends Page {
        /**
         * Returning true claims the back key, so the host must not finish behind it.
         */
        @Override public boolean onBackPressed() { return true; }
    }

    private Host host;

    @Before public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The core and the ORM take their context from these statics; they are set before the
        // activity is built.
        CoreData.application = app;
        PortableOrm.appContext = app;
        events.clear();
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void keptPageIsHiddenUnderTheNextAndShownAgainOnBack() {
        host.startFragment(KeptPage.class, null, false, true, false);
        idle();
        host.startFragment(Page.class, null, true, false, false);
        idle();
        assertEquals(Page.class, host.getTopFragment().getClass());
        // The kept page was opened first, so it sits at index 0 of the fragment list, still added
        // but hidden.
        Fragment kept = host.getSupportFragmentManager().getFragments().get(0);
        assertTrue(kept instanceof KeptPage && kept.isAdded() && kept.isHidden());
        // Opening the second page pauses the kept one and resumes the new one.
        assertTrue(events.containsAll(Arrays.asList("KeptPage pause", "Page resume")));
        events.clear();
        host.onBackPressed();
        idle();
        assertTrue(host.getTopFragment() instanceof KeptPage && !kept.isHidden());
        assertTrue(events.containsAll(Arrays.asList("Page pause", "KeptPage resume")));
        // With only the kept page left, back finishes the activity.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test public void topPageKeepsTheBackKeyAndPagesOpenedOffTheMainThreadOpenOnIt() throws Exception {
        host.startFragment(BusyPage.class, null, false, true, false);
        idle();
        host.onBackPressed();
        assertFalse(host.isFinishing());
        // join() only waits for the call to return; the page is on top after the main looper has
        // run.
        Thread worker = new Thread(() -> host.startFragment(Page.class, null, false, false, false));
        worker.start();
        worker.join();
        idle();
        assertEquals(Page.class, host.getTopFragment().getClass());
    }
}
