/*
 * Hosts the app's pages as fragments in one container and routes all navigation through the
 * support FragmentManager. Pages call startFragment, startFragmentForResult and goBack, which
 * first move to the main thread if needed, then build a transaction or pop the back stack. Back
 * presses and activity results go to the page currently in the container before any default
 * handling. A page that keeps alive is hidden under the new page, so its state survives until the
 * user comes back to it.
 */
package com.oe.platform.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.oe.platform.android.R;

/**
 * The app's activities: AppCompat with a cache for the views they look up, and the host of the
 * pages (BaseFragment) in the container R.id.fragment_container: it opens them, hands back presses
 * and activity results to the page on top, and goes back.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    private final SparseArray<View> viewCache = new SparseArray<>();

    /** findViewById, kept after the first look-up. */
    public View findCachedView(int id) {
        // When a look-up finds nothing, null is stored; get also returns null for an absent key,
        // so a missing view is searched for again on every call.
        View v = viewCache.get(id);
        if (v == null) {
            v = findViewById(id);
            viewCache.put(id, v);
        }
        return v;
    }

    /** The page on top of the container, or null. */
    public BaseFragment getTopFragment() {
        // findFragmentById picks the fragment added to the container last, so after a hide-and-add
        // it returns the new page, not the hidden one.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof BaseFragment ? (BaseFragment) f : null;
    }

    /**
     * Opens a page. Without addToBackStack it replaces the page on top for good; with clearStack
     * the pages below go first. A page on top that keeps alive is hidden rather than removed.
     *
     * Called off the main thread (pages navigate from their background tasks), it opens the page
     * on the main thread.
     *
     * @return false when the page can't be opened now
     */
    public boolean startFragment(Class<? extends BaseFragment> cls, Bundle args, boolean addToBackStack, boolean clearStack, boolean animate) {
        // Off the main thread this returns true at once, before the posted call knows whether the
        // page opens.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> startFragment(cls, args, addToBackStack, clearStack, animate));
            return true;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Committing after the state is saved would throw, so the page is refused instead.
        if (fm.isStateSaved()) {
            return false;
        }
        BaseFragment page;
        try {
            // The page class needs a public no-argument constructor; otherwise the failure is
            // logged and nothing opens.
            page = cls.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + cls, e);
            return false;
        }
        page.setArguments(args);
        if (clearStack) {
            // Pops every back-stack entry; the pop is queued and runs together with the
            // transaction below.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // reordered with a pop before it, the pages cleared away are not made again just to go
        FragmentTransaction t = fm.beginTransaction().setReorderingAllowed(true);
        if (animate) {
            t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        BaseFragment top = getTopFragment();
        // Hiding needs a back-stack entry, because popping that entry is what shows the hidden
        // page again; without one, the top page is replaced.
        if (top != null && addToBackStack && top.keepAlive()) {
            t.hide(top).add(R.id.fragment_container, page);
        } else {
            t.replace(R.id.fragment_container, page);
        }
        if (addToBackStack) {
            t.addToBackStack(cls.getName());
        }
        t.commit();
        return true;
    }

    /** Opens a page for a result: the page finds the caller and the request code as its target. */
    public void startFragmentForResult(BaseFragment from, Class<? extends BaseFragment> cls, Bundle args, int requestCode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> startFragmentForResult(from, cls, args, requestCode));
        } else if (startFragment(cls, args, true, false, false)) {
            // Runs the commit now, so the new page is in the container and getTopFragment returns
            // it rather than the caller.
            getSupportFragmentManager().executePendingTransactions();
            // a page inside another page (a pager tab) is not in this manager and cannot be a target
            if (from.getFragmentManager() == getSupportFragmentManager()) getTopFragment().setTargetFragment(from, requestCode);
        }
    }

    /** Leaves the page on top: back to the page below, or out of the activity on the first page. */
    public void goBack() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::goBack);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Popping reverses the last transaction: a hidden kept-alive page is shown again, and
            // a replaced page is recreated.
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment top = getTopFragment();
        // A loading page swallows the key. Otherwise the page gets it first, and an unhandled
        // press navigates through goBack instead of the default handling.
        if (top != null && (top.isLoading() || top.onBackPressed())) {
            return;
        }
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment top = getTopFragment();
        // Results that no page claims fall through to the default handling.
        if (top == null || !top.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
