package com.oe.platform.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.fragment.SplashFragment;
import com.oe.platform.android.styles.sim.PermPickFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimPlaceFragment;

/**
 * The app's one activity (launcher). It hosts the pages (BaseFragment) in one container, starts
 * with SplashFragment, and hands back presses and activity results to the page on top.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private JoinRequest joinRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.setActivity(this);
        if (savedInstanceState == null) {
            startFragment(SplashFragment.class, null, false, true, false);
        }
    }

    @Override
    protected void onDestroy() {
        if (App.activity == this) {
            App.setActivity(null);
        }
        super.onDestroy();
    }

    /** The page on top of the container, or null. */
    public BaseFragment getTopFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof BaseFragment ? (BaseFragment) f : null;
    }

    /**
     * Opens a page. Without addToBackStack it replaces the page on top for good; with clearStack
     * the pages below go first. A page on top that keeps alive is hidden rather than removed.
     *
     * @return false when the page can't be opened now
     */
    public boolean startFragment(Class<? extends BaseFragment> cls, Bundle args, boolean addToBackStack, boolean clearStack, boolean animate) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return false;
        }
        BaseFragment page;
        try {
            page = cls.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + cls, e);
            return false;
        }
        page.setArguments(args);
        if (clearStack) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction t = fm.beginTransaction();
        if (animate) {
            t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        BaseFragment top = getTopFragment();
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
        if (startFragment(cls, args, true, false, false)) {
            getSupportFragmentManager().executePendingTransactions();
            getTopFragment().setTargetFragment(from, requestCode);
        }
    }

    /** Leaves the page on top: back to the page below, or out of the app on the first page. */
    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment top = getTopFragment();
        if (top != null && (top.isLoading() || top.onBackPressed())) {
            return;
        }
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment top = getTopFragment();
        if (top == null || !top.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Keeps a user's request to join a network and opens the page where the admin grants it. */
    public void showJoinRequest(JoinRequest request) {
        joinRequest = request;
        runOnUiThread(() -> startFragment(PermPickFragment.class, null));
    }

    public JoinRequest getJoinRequest() {
        return joinRequest;
    }

    public void clearJoinRequest() {
        joinRequest = null;
    }

    /** Opens the page that sets up places (networks), after delayMs. */
    public void openNetworkSetup(long delayMs) {
        getWindow().getDecorView().postDelayed(() -> startFragment(SimPlaceFragment.class, null), delayMs);
    }

    private void startFragment(Class<? extends BaseFragment> cls, Bundle args) {
        startFragment(cls, args, true, false, false);
    }
}
