/*
 * Hosts the app's pages and registers itself with App while alive. The first creation opens the
 * splash page, while a recreated activity relies on the pages restored from saved state. A join
 * request is kept here from the moment its page is opened until clearJoinRequest answers it, and
 * openNetworkSetup schedules a page change on the window's view.
 */
package com.oe.platform.android.activity;

import android.os.Bundle;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.fragment.SplashFragment;
import com.oe.platform.android.styles.sim.PermPickFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimPlaceFragment;
import com.ws.up.frame.network.NetSyncTrans;

/**
 * The app's one activity (launcher). It hosts the pages (BaseActivity) and starts with
 * SplashFragment; App shows its dialogs over it and hands it users' requests to join a network.
 */
public class MainActivity extends BaseActivity {

    private JoinRequest joinRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before the first page opens, so App can reach the activity as soon as it
        // exists.
        App.setActivity(this);
        // After a recreation, the saved state restores the pages, so the splash page is only
        // opened the first time.
        if (savedInstanceState == null) {
            startFragment(SplashFragment.class, null, false, true, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if App still points here, so a newer instance that has already registered
        // is not unset.
        if (App.activity == this) {
            App.setActivity(null);
        }
        super.onDestroy();
    }

    /** Keeps a user's request to join a network and opens the page where the admin grants it. */
    public void showJoinRequest(JoinRequest request) {
        // A new request replaces any unanswered one, which is then never sent.
        joinRequest = request;
        startFragment(PermPickFragment.class, null);
    }

    public JoinRequest getJoinRequest() {
        return joinRequest;
    }

    /**
     * The request handed back by its page (when the page is destroyed): the answer goes to the
     * server with the permissions picked, once (a later call has no request left to answer).
     */
    public void clearJoinRequest() {
        // The grant goes out with the request's own permissions, and the field is cleared
        // afterwards, so a second call sends nothing.
        if (joinRequest != null) {
            NetSyncTrans.ShareOps.Grant permit = new NetSyncTrans.ShareOps.Grant();
            permit.permissions = joinRequest.perms;
            new NetSyncTrans.ShareOps.ShareRequest(joinRequest.network.getSelfId(), joinRequest.request.extraUserId, permit).execute(null);
        }
        joinRequest = null;
    }

    /** Opens the page that sets up places (networks), after delayMs. */
    public void openNetworkSetup(long delayMs) {
        // Posting to the decor view runs the page change on the main thread after the delay.
        getWindow().getDecorView().postDelayed(() -> startFragment(SimPlaceFragment.class, null), delayMs);
    }

    private void startFragment(Class<? extends BaseFragment> cls, Bundle args) {
        startFragment(cls, args, true, false, false);
    }
}
