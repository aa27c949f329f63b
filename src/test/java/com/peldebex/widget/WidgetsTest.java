/*
 * Robolectric tests that drive each widget only through its public entry points (dialogs, adapter,
 * touch events, layout passes) and check what its listener or layout produced. Each test builds
 * its widget on the `activity` field, feeds it clicks or synthetic touches from the `touch`
 * helper, and asserts on values collected into local lists. The picker and input dialog tests find
 * the shown dialog through `ShadowDialog.getLatestDialog`, so the dialog must be shown before the
 * lookup.
 */
package com.peldebex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.peldebex.widget.country.Country;
import com.peldebex.widget.country.CountryPicker;
import com.peldebex.widget.dialog.InputDialog;
import com.peldebex.widget.recycler.IndexItem;
import com.peldebex.widget.recycler.LetterIndexAdapter;
import com.peldebex.widget.recycler.SideBar;
import com.peldebex.widget.refreshlayout.BGANormalRefreshViewHolder;
import com.peldebex.widget.refreshlayout.BGARefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new test instance per method, so every test gets its own activity already
     * taken through its lifecycle by Robolectric.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    /**
     * Sends one single-pointer event at x = 5 with equal down and event times; x = 5 stays inside
     * the 20 px wide side bar, and the event is recycled after dispatch.
     */
    private static void touch(View view, int action, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void pickingACountryGivesItsCodeWhichSurvivesTheSavedForm() {
        List<Country> picked = new ArrayList<>();
        CountryPicker.newInstance(null, picked::add).showPicker(activity.getSupportFragmentManager(), "country");
        // Runs the pending show transaction now, otherwise the dialog and its list would not exist
        // yet for the lookup below.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_country);
        // The row is found by the raw "code,name" entry in the resource array, so the click
        // position assumes the list keeps the array's order.
        int china = Arrays.asList(activity.getResources().getStringArray(R.array.widget_countries)).indexOf("86,China");
        list.performItemClick(null, china, china);
        // Round-trips the picked country through its string form, so both the code and the name
        // must survive `toString` followed by `parse`.
        Country saved = Country.parse(picked.get(0).toString());
        assertEquals(86, saved.code);
        assertEquals("China", saved.name);
    }

    @Test public void theConfirmButtonHandsOverTheTypedText() {
        List<String> got = new ArrayList<>();
        InputDialog dialog = new InputDialog(activity).setTitle("Group");
        // The listener records "which:text"; the expected "1:Kitchen" means the confirm button
        // reports 1 and the text is read while the dialog is still shown.
        dialog.setOnButtonClickListener((d, which) -> got.add(which + ":" + dialog.getInputText(2))).show();
        Dialog shown = ShadowDialog.getLatestDialog();
        ((EditText) shown.findViewById(R.id.et_dialog_input)).setText("Kitchen");
        shown.findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals(Arrays.asList("1:Kitchen"), got);
    }

    @Test public void theSideBarLetterLeadsToItsHeader() {
        List<IndexItem> items = new ArrayList<>();
        // Each item is a lambda returning its pinyin, and "4k" starts with a digit so it cannot
        // fall under a letter.
        for (String py : new String[]{"chen", "an", "bei", "4k"}) items.add(() -> py);
        // Holder creation and binding are stubbed because only the adapter's grouping and letter
        // positions are checked.
        LetterIndexAdapter<?> adapter = new LetterIndexAdapter<android.support.v7.widget.RecyclerView.ViewHolder>(items) {
            protected android.support.v7.widget.RecyclerView.ViewHolder createLetterHolder(ViewGroup p, int t) { return null; }
            protected android.support.v7.widget.RecyclerView.ViewHolder createTargetHolder(ViewGroup p, int t) { return null; }
            protected void bindLetter(android.support.v7.widget.RecyclerView.ViewHolder h, LetterEntry e, int p) { }
            protected void bindTarget(android.support.v7.widget.RecyclerView.ViewHolder h, IndexItem e, int p) { }
        };
        SideBar sideBar = new SideBar(activity);
        List<Integer> jumps = new ArrayList<>();
        sideBar.setOnLetterChangeListener(new SideBar.OnLetterChangeListener() {
            @Override public void onLetterChanged(String letter) { jumps.add(adapter.getPositionForLetter(letter)); }
        });
        // 260 px over the letter rows gives 10 px per row, so y = 25 falls in C's row and y = 35
        // in D's.
        sideBar.layout(0, 0, 20, 260);
        touch(sideBar, MotionEvent.ACTION_DOWN, 25);  // row 2 of 26: C
        touch(sideBar, MotionEvent.ACTION_MOVE, 35);  // D: no entry
        touch(sideBar, MotionEvent.ACTION_UP, 35);
        // Sorted with headers the items are A(0) an(1) B(2) bei(3) C(4) chen(5) #(6) 4k(7), so C
        // maps to 4 and D, having no entry, to -1; the UP at the same y adds no third callback.
        assertEquals(Arrays.asList(4, -1), jumps);
        // The non-letter "4k" is grouped under "#", placed after the letter groups at index 6.
        assertEquals("#", ((LetterIndexAdapter.LetterEntry) adapter.getItems().get(6)).getLetter());
    }

    @Test public void aProgressSetBeforeMeasuringIsShownOnTheFirstDraw() {
        ColorSeeker seeker = new ColorSeeker(activity, Robolectric.buildAttributeSet().build());
        // The progress is set while the seeker still has no width, so it must be kept and applied
        // once layout gives it one.
        seeker.setProgress(0.5f, false);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(seeker, new ViewGroup.LayoutParams(300, -2));
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        parent.layout(0, 0, 300, 200);
        parent.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        View slider = seeker.findViewById(R.id.iv_slider);
        // Slider travel is the parent width minus the slider width, so half progress puts its left
        // edge at (300 - w) * 0.5, within half a pixel.
        assertEquals((300 - slider.getMeasuredWidth()) * 0.5f, slider.getX(), 0.5f);
    }

    @Test public void pullingDownFarEnoughCallsTheDelegate() {
        BGARefreshLayout layout = new BGARefreshLayout(activity);
        layout.addView(new View(activity), new ViewGroup.LayoutParams(-1, 400));
        layout.setRefreshViewHolder(new BGANormalRefreshViewHolder(activity, false));
        List<BGARefreshLayout> begun = new ArrayList<>();
        layout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout l) { begun.add(l); }
            @Override public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout l) { return false; }
        });
        // Attaching and idling the main looper lets posted layout work finish, so the header has a
        // size before the drags.
        activity.setContentView(layout);
        ShadowLooper.idleMainLooper();
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // A 50 px drag must stay short of the refresh threshold, so no refresh begins.
        touch(layout, MotionEvent.ACTION_MOVE, 60);
        touch(layout, MotionEvent.ACTION_UP, 60);
        assertTrue(begun.isEmpty());
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        // A 290 px drag passes the threshold, and the release must report the layout to the
        // delegate exactly once.
        touch(layout, MotionEvent.ACTION_MOVE, 300);
        touch(layout, MotionEvent.ACTION_UP, 300);
        assertEquals(Arrays.asList(layout), begun);
    }
}
