/*
 * Base page that maps the support Fragment lifecycle onto onFragment* hooks that skip hidden
 * pages, and hands navigation to the hosting BaseActivity. It also offers helpers for the main
 * thread, the mesh network, views and images. createContentView builds the view when the fragment
 * creates it, and the bound views, view cache and network watch are released when the view is
 * destroyed. While watching is on, a listener registered with CoreData turns network events into
 * onNetworkUpdated calls on the main thread, and each resume refreshes the state as well. Delayed
 * main-thread tasks are tied to the page and dropped when it is destroyed.
 */
package com.oe.platform.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.oe.platform.android.R;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.utils.TaskScheduler;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The page every screen of the app extends. The activity (BaseActivity) hosts one page at a time
 * in its fragment container; a page builds its content in {@link #createContentView}, gets the lifecycle as the
 * onFragment* hooks, and navigates through {@link #startFragment} and {@link #goBack}.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * One handler is shared by every page; posts made through runOnUiDelayed carry the page as
     * their token, so onDestroy can drop only that page's posts.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Views bound by ButterKnife in {@link #bindViews}; unbound when the view is destroyed. */
    protected Unbinder unbinder;
    /** The current network, as {@link #getNetwork()} last found it. */
    protected GlobalNetwork network;

    /**
     * Holds the layout returned by createContentView; it is null before the view exists and after
     * the view is destroyed.
     */
    private LinearLayout containerLayout;
    private final SparseArray<View> viewCache = new SparseArray<>();
    /**
     * True while networkListener is registered; setNetworkWatch keeps this flag and the
     * registration in step.
     */
    private boolean networkWatched = false;
    /**
     * Last link state reported by onNetworkError; it stays false until an event says otherwise.
     */
    private boolean bleConnected = false;
    private boolean keepState = false;
    private boolean refreshEnabled = false;

    /** Builds the page's content; its result is the page's container layout. */
    protected abstract LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** Called by pages with a title wrapper (BaseFragment2) once content, title and banner are in place. */
    public void onContentViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The network is refreshed before the subclass builds its content, so createContentView
        // can already read it.
        network = getNetwork();
        containerLayout = createContentView(inflater, container, savedInstanceState);
        return containerLayout;
    }

    //region lifecycle hooks
    @Override
    public void onStart() {
        super.onStart();
        onFragmentStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden kept-alive page was already paused by onHiddenChanged and must not resume just
        // because the activity does; onPause skips it for the same reason.
        if (!isHidden()) {
            onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        if (!isHidden()) {
            onFragmentPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        onFragmentStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first means no new network event reaches the page after its views are
        // gone.
        setNetworkWatch(false);
        // onRelease runs before unbinding, so subclasses can still touch their bound views there.
        onRelease();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        // The cached views belong to the old hierarchy; without this, a view created later would
        // be answered with stale ones.
        clearViewCache();
        containerLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removes only posts whose token is this page, which are those from runOnUiDelayed; posts
        // from runOnUi may still run after destruction.
        mainHandler.removeCallbacksAndMessages(this);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden page resumes it and hiding it pauses it, in the same way onResume and
        // onPause treat visible pages.
        onVisibilityChanged(!hidden);
    }

    /** A kept-alive page that is hidden or shown again pauses or resumes. */
    protected void onVisibilityChanged(boolean visible) {
        if (visible) {
            onFragmentResume();
        } else {
            onFragmentPause();
        }
    }

    public void onFragmentStart() {
    }

    public void onFragmentResume() {
        // Subclasses that override this must call super, or the network refresh on resume stops.
        if (networkWatched) {
            updateNetworkState(false);
        }
    }

    public void onFragmentPause() {
    }

    public void onFragmentStop() {
    }

    public void onRelease() {
    }
    //endregion

    //region flags
    public boolean showsTitle() {
        return true;
    }

    public boolean isTitleHidden() {
        return !showsTitle();
    }

    public boolean hasBackButton() {
        return false;
    }

    public boolean hasMenu() {
        return false;
    }

    /** A page kept alive is hidden, not removed, when another page opens over it. */
    public boolean keepAlive() {
        return keepState;
    }

    public void setKeepState(boolean keep) {
        keepState = keep;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public boolean isLoadMoreEnabled() {
        return false;
    }

    public boolean isFullscreen() {
        return false;
    }

    public boolean isEmbedded() {
        return false;
    }

    /** While true, the activity ignores the back key. */
    public boolean isLoading() {
        return false;
    }
    //endregion

    //region navigation
    private BaseActivity host() {
        FragmentActivity activity = getActivity();
        // This is null when the page is detached or hosted by another activity; the navigation
        // methods then do nothing, and startFragment returns false.
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    public void startFragment(Class<? extends BaseFragment> cls) {
        startFragment(cls, null);
    }

    public void startFragment(Class<? extends BaseFragment> cls, Bundle args) {
        // The defaults are: onto the back stack, without clearing it, without animation.
        startFragment(cls, args, true, false);
    }

    public void startFragment(Class<? extends BaseFragment> cls, Bundle args, boolean addToBackStack, boolean clearStack) {
        startFragment(cls, args, addToBackStack, clearStack, false);
    }

    /** @return false when the page could not be opened now (no host, or its state is saved) */
    public boolean startFragment(Class<? extends BaseFragment> cls, Bundle args, boolean addToBackStack, boolean clearStack, boolean animate) {
        BaseActivity activity = host();
        return activity != null && activity.startFragment(cls, args, addToBackStack, clearStack, animate);
    }

    public void startFragmentForResult(Class<? extends BaseFragment> cls, Bundle args, int requestCode) {
        BaseActivity activity = host();
        if (activity != null) {
            // The activity makes this page the new page's target, with requestCode, when both
            // share a FragmentManager.
            activity.startFragmentForResult(this, cls, args, requestCode);
        }
    }

    public void goBack() {
        BaseActivity activity = host();
        if (activity != null) {
            activity.goBack();
        }
    }

    /** @return true when the page handled the back key itself */
    public boolean onBackPressed() {
        return false;
    }

    /** The activity hands activity results to the top page; true when handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The activity has no bottom bar of its own (main pages draw their tabs): nothing to show or hide. */
    public void setBottomBarVisible(boolean visible) {
    }
    //endregion

    //region threads
    public void runOnUi(Runnable r) {
        // On the main thread the runnable runs at once, synchronously; elsewhere it is posted
        // without a token, so onDestroy does not remove it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** Runs later on the main thread, unless the page is gone by then. */
    public void runOnUiDelayed(Runnable r, long delayMs) {
        // The post uses this page as its token. For example, delayMs 500 schedules the runnable at
        // the current uptime plus 500 ms, and onDestroy cancels it if the page goes first.
        mainHandler.postAtTime(r, this, SystemClock.uptimeMillis() + delayMs);
    }

    public void removeCallbacks(Runnable r) {
        // Removes r from the shared handler whatever token it was posted with, so the same
        // runnable posted by another page is removed too.
        mainHandler.removeCallbacks(r);
    }

    public void runInBackground(Runnable r) {
        // Hands r to TaskScheduler; any work that touches views should come back through runOnUi.
        TaskScheduler.getInstance().execute(r);
    }
    //endregion

    //region network
    public GlobalNetwork getNetwork() {
        // Also updates the network field, so each call refreshes what later code reads there.
        network = CoreData.getInstance().networks.getCurrent();
        return network;
    }

    /**
     * A single instance per page, so the remove in setNetworkWatch matches the add.
     */
    private final NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onNetworkInitialized(GlobalNetwork globalNetwork) {
            // runOnUi moves the update onto the main thread. Initialization and reset always count
            // as a link change.
            runOnUi(() -> updateNetworkState(true));
        }

        @Override
        public void onNetworkReset(GlobalNetwork globalNetwork) {
            runOnUi(() -> updateNetworkState(true));
        }

        @Override
        public void onNetworkError(CommNetworkDetectors.DetectInfo detectInfo, boolean isError) {
            // changed is true only when the state flips. For example, bleConnected true with
            // isError true gives changed true and bleConnected false; bleConnected false with
            // isError true gives changed false.
            boolean changed = bleConnected == isError;
            bleConnected = !isError;
            runOnUi(() -> updateNetworkState(changed));
        }
    };

    /** While watched, the page hears network state through {@link #onNetworkUpdated}. */
    public void setNetworkWatch(boolean watch) {
        // Repeated calls with the same value do nothing, so the listener is never added twice.
        if (watch == networkWatched) {
            return;
        }
        networkWatched = watch;
        if (watch) {
            CoreData.getInstance().networkEventListeners.add(networkListener);
            // Tells the page the current state at once, as a refresh rather than a link change.
            updateNetworkState(false);
        } else {
            CoreData.getInstance().networkEventListeners.remove(networkListener);
        }
    }

    private void updateNetworkState(boolean linkChanged) {
        // Events that arrive after the page is detached are ignored.
        if (isAdded()) {
            // refresh is always the opposite of linkChanged: a link change reports refresh false,
            // while a resume or a new watch reports refresh true.
            onNetworkUpdated(getNetwork(), bleConnected, linkChanged, !linkChanged);
        }
    }

    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
    }

    /** Pages that talk to devices over the mesh watch the network. */
    public void setBluetoothRequired(boolean required) {
        setNetworkWatch(required);
    }

    /** Queues a transaction on the current network. */
    public void sendTrans(NetTrans trans) {
        GlobalNetwork net = getNetwork();
        // Without a network the transaction is dropped and the user sees an internal error toast.
        if (net == null) {
            showToast(R.string.internal_error);
            return;
        }
        net.transProcessor.enqueue(trans);
    }
    //endregion

    //region views
    public LinearLayout getContainerLayout() {
        return containerLayout;
    }

    public View getBackgroundView() {
        return getView();
    }

    /** The page's view; throws when the view is not created yet or already destroyed. */
    public final View requireView() {
        View v = getView();
        if (v == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return v;
    }

    /** The title wrapper's content; pages without a title wrapper have none. */
    public ViewGroup getContentView() {
        return null;
    }

    public void setTitleVisible(boolean visible) {
        ViewGroup title = getContentView();
        if (title != null) {
            title.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the title bar in this colour (a preview: AppConfig.saveTitleBarColor keeps it). */
    public void applyTitleBarColor(int color) {
        ViewGroup title = getContentView();
        if (title != null) {
            title.setBackgroundColor(color);
        }
    }

    public void setWhiteTitle(boolean white) {
        AppConfig.saveWhiteTitle(white);
    }

    /** Pages on a coloured title bar (the user picked a title colour, not the white bar) draw white icons and text. */
    public static boolean useWhiteIcons() {
        // White icons are used only when a title colour has been saved and the whiteTitle setting
        // is off.
        return !AppConfig.usesDefaultTitleColor() && !AppConfig.get("whiteTitle", false);
    }

    public int resolveColor(int colorRes) {
        return getResources().getColor(colorRes);
    }

    public void showToast(int res) {
        UiUtils.showToast(res, false);
    }

    public void showToast(String text) {
        UiUtils.showToast(text, false);
    }

    public void clickFeedback(View v) {
        UiUtils.clickFeedback(v);
    }

    public Unbinder bindViews(Object target, View source) {
        // The unbinder is kept so onDestroyView can unbind the views.
        unbinder = ButterKnife.bind(target, source);
        return unbinder;
    }

    public View findCachedView(int id) {
        View v = viewCache.get(id);
        // Without a view nothing is looked up or cached, and null is returned; a null result is
        // looked up again on the next call.
        if (v == null && getView() != null) {
            v = getView().findViewById(id);
            viewCache.put(id, v);
        }
        return v;
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    /** Toasts an internal error and leaves the page when a value the page needs is missing. */
    public boolean isInvalid(Object value) {
        // Returns true after leaving has started, so callers can stop with an early return.
        if (value == null) {
            showToast(R.string.internal_error);
            goBack();
            return true;
        }
        return false;
    }
    //endregion

    //region images
    public void loadImage(ImageView view, Object src, int placeholder) {
        if (view == null || !isAdded()) {
            return;
        }
        // An Integer is taken as a drawable resource and set directly, without Glide or the
        // placeholder; any other value is loaded by Glide from its string form.
        if (src instanceof Integer) {
            view.setImageResource((Integer) src);
        } else {
            Glide.with(this).load(String.valueOf(src)).placeholder(placeholder).into(view);
        }
    }

    public void loadImage(ImageView view, int res) {
        // res takes the Integer branch, so the placeholder argument is not used here.
        loadImage(view, res, res);
    }

    public void loadImage(ImageView view, String pathOrUrl) {
        loadImage(view, pathOrUrl, 0);
    }

    /** @param device a device, its Target, UniId or short id */
    public void loadDeviceIcon(Object device, ImageView view) {
        DeviceIconBinder.bindIcon(device, view);
    }

    /** @param group a group, its Target or UniId; null for the plain group icon */
    public void loadGroupIcon(Object group, ImageView view) {
        if (group == null) {
            // null shows the plain group icon directly; any other value is resolved by
            // DeviceIconBinder.
            view.setImageResource(R.drawable.icon_group);
        } else {
            DeviceIconBinder.bindIcon(group, view);
        }
    }

    public void setMarkIcon(ImageView view, int res) {
        view.setImageResource(res);
    }
    //endregion
}
