/*
 * Shows the user's networks in a RecyclerView, grouped under owner header rows, and offers actions
 * on them: create, join by scanning a code, use, upload, share by QR code, sync, rename and
 * delete. refreshNetworks builds a fresh list of (owner id, rows) pairs on a background scheduler
 * and swaps it into groups on the UI thread. The adapter turns those pairs into a flat row list of
 * one header per group followed by that group's entries. viewCreated is set in createContentView
 * and onResume and cleared in onPause; refreshNetworks does nothing while it is false. Subclasses
 * supply the layout and the fragment class opened for scan, login or share.
 */
package com.oe.platform.android.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.google.zxing.WriterException;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetworkShareManager;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.Pair;
import com.ws.utils.TaskScheduler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclass layouts must contain views with the ids back, scan, add and rv_place, because the view
 * binding requires all four.
 */
public abstract class Place extends BaseFragment {
    private static final String TAG = Place.class.getSimpleName();
    @BindView(R.id.back)
    ImageView mBack;
    @BindView(R.id.scan)
    TintImageView mScan;
    @BindView(R.id.add)
    ImageView mAdd;
    @BindView(R.id.rv_place)
    RecyclerView mRvPlace;
    /**
     * Created in createContentView; stays null until then, which is why refreshNetworks checks it
     * before notifying.
     */
    private PlaceAdapter adapter;
    /**
     * Created lazily by uploadNetwork and reused on later uploads; onPause dismisses it if it is
     * still showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Each pair holds an owner id and its rows, which are GlobalNetwork objects or
     * DeviceTimers.NetworkInfo2 entries. The list is replaced as a whole on the UI thread and
     * never edited in place, so the adapter always reads one complete snapshot.
     */
    private List<Pair<UniId, List<Object>>> groups = new ArrayList<>();
    /**
     * Gates refreshNetworks and the post-upload dialog, so that no work is started for a fragment
     * that is paused.
     */
    private boolean viewCreated = false;

    /**
     * Fills the share dialog in three separate steps. The owner's contact is looked up in the
     * background. The online state is checked. A share code with the user role is then requested
     * and drawn as a QR image. A null network shows nothing.
     */
    private void showShareDialog(GlobalNetwork network) {
        if (null == network) {
            return;
        }
        runOnUi(() -> UiUtils.showDialog(getActivity(), R.layout.dialog_share_net, (dialog, window) -> {
            TextView mTvName = ((TextView) window.findViewById(R.id.tv_net_name));
            mTvName.setText(network.getNetworkName());
            ImageView mFinishView = (ImageView) window.findViewById(R.id.iv_finished);
            ImageView mIvCode = (ImageView) window.findViewById(R.id.iv_code);
            TextView mTvState = (TextView) window.findViewById(R.id.tv_state);
            TextView mTvOwner = (TextView) window.findViewById(R.id.tv_owner);
            TextView mTvCancel = (TextView) window.findViewById(R.id.tv_cancel);
            LinearLayout mLlRefresh = (LinearLayout) window.findViewById(R.id.ll_refresh);

            mTvCancel.setOnClickListener(view -> dialog.dismiss());
            mTvState.setTextColor(ThemeColors.getThemeColor());
            // Only a weak reference is held so that late callbacks can tell whether the dialog was
            // dismissed or collected, and skip updating its views if so.
            WeakReference<?> weakReference = new WeakReference<>(dialog);
            UiUtils.runInBackground(() -> {
                // The loop stops at the first user whose role is owner; if there is none, the
                // owner text keeps its layout default.
                for (DeviceTimers.GroupSync.UserInfoConf conf : network.listUsers()) {
                    if ("network.user.role.owner".equals(conf.role)) {
                        if (weakReference.get() != null && ((Dialog) weakReference.get()).isShowing()) {
                            runOnUi(() -> mTvOwner.setText(String.format("%s%s", getString(R.string.current_owner), conf.getContact())));
                        }
                        break;
                    }
                }
            });

            NetworkDialogs.checkOnlineState(new NetworkDialogs.ResultCallback() {
                @Override
                public void onSuccess() {
                    CoreData.instance().accountInfo.shareManager.shareNetwork(new NetworkShareManager.SharedNetwork(network.getSelfId(), "network.user.role.user"),
                            NetworkDialogs.getAppPackage(), (code, message, result) -> {
                                if (code != 0) {
                                    ToastHelper.show(R.string.share_failed, true);
                                } else if (result != null) {
                                    Bitmap mBitmap;
                                    // The QR image is square, with a side equal to four fifths of
                                    // the smaller screen dimension. For example, a minimum of 1080
                                    // px gives 1080 * 4 / 5 = 864 px.
                                    int smallestSize = UiUtils.getScreenMinSize() * 4 / 5;
                                    try {
                                        mBitmap = new BarcodeEncoder().encodeBitmap(result, BarcodeFormat.QR_CODE, smallestSize, smallestSize);
                                    } catch (WriterException e) {
                                        e.printStackTrace();
                                        UiUtils.showToast(R.string.share_failed, true);
                                        return;
                                    }
                                    // The result is shown after one second, and the dialog is
                                    // checked only when that second has passed, so a dialog closed
                                    // in the meantime is left alone.
                                    runOnUiDelayed(() -> {
                                        if (weakReference.get() == null || !((Dialog) weakReference.get()).isShowing()) {
                                            return;
                                        }
                                        runOnUi(() -> {
                                            mIvCode.setImageBitmap(mBitmap);
                                            mIvCode.setVisibility(View.VISIBLE);
                                            mFinishView.setVisibility(View.VISIBLE);
                                            mTvState.setText(R.string.sync_net_succ);
                                            mTvOwner.setVisibility(View.VISIBLE);
                                            mLlRefresh.setVisibility(View.VISIBLE);
                                            // Refresh clears the old image and calls this same
                                            // onSuccess again, which requests a new share code and
                                            // fills the same views when it arrives.
                                            mLlRefresh.setOnClickListener(view -> {
                                                mIvCode.setImageDrawable(null);
                                                onSuccess();
                                            });
                                        });
                                    }, 1000L);
                                }
                            });
                }

                @Override
                public void onFailure() {
                    // If the device is not online, the half-filled share dialog is closed before
                    // the failure toast is shown.
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    UiUtils.showToast(R.string.sync_net_failed, false);
                }
            });
        }));
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        unbinder = bindViews(this, rootView);
        viewCreated = true;
        mBack.setOnClickListener(view -> goBack());
        adapter = new PlaceAdapter();
        mRvPlace.setAdapter(adapter);
        mRvPlace.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Scanning starts a flow whose barcode result comes back through handleActivityResult.
        mScan.setOnClickListener(view -> NetworkDialogs.startScanOrLogin(this, getTargetClass()));
        mAdd.setOnClickListener(view -> {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(R.layout.dialog_create_net)
                    .create();
            // The dialog's views are looked up in the show listener, once its content view has
            // been set up, not straight after create().
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog window = (AlertDialog) dialogInterface;
                final Window win = window.getWindow();
                TextView mTitle = (TextView) win.findViewById(R.id.title);
                TextView mTips = (TextView) win.findViewById(R.id.tips);
                EditText mEdit = (EditText) win.findViewById(R.id.edit);
                TextView mCancel = (TextView) win.findViewById(R.id.cancel);
                TextView mConfirm = (TextView) win.findViewById(R.id.confirm);
                mTitle.setText(R.string.create_network);
                mTips.setText(R.string.inputNameToAddNetwork);
                mCancel.setOnClickListener(v -> dialog.dismiss());
                win.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
                mConfirm.setOnClickListener(v -> {
                    String name = mEdit.getText().toString().trim();
                    // An empty or all-whitespace name is rejected with a toast, and the dialog
                    // stays open so the user can retry.
                    if (TextUtils.isEmpty(name)) {
                        UiUtils.showToast(R.string.inputNameToAddNetwork, 0);
                        return;
                    }
                    // Only code 0 counts as success. The list is refreshed on the UI thread only
                    // after the network has been created.
                    CoreData.instance().networkManager.createNetwork(name, (code, message, net) -> {
                        switch (code) {
                            case 0:
                                UiUtils.showToast(getString(R.string.create_network_success), 0);
                                runOnUi(this::refreshNetworks);
                                break;
                            default:
                                UiUtils.showToast(getString(R.string.create_network_failed), 0);
                        }
                    });
                    // The dialog closes right away, without waiting for the create result, which
                    // is reported later by toast.
                    dialog.dismiss();
                });
            });
            dialog.show();
        });
        return (LinearLayout) rootView;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the barcode scanner
        if (requestCode == 49374) {
            // 0 and -1 are Activity.RESULT_CANCELED and RESULT_OK. Only RESULT_OK carries a
            // scanned code; any other result is reported as a failed share.
            switch (resultCode) {
                case 0:
                    ToastHelper.show(R.string.share_failed, true);
                    break;
                case -1:
                    String barCode = data.getStringExtra(Intents.Scan.RESULT);
                    // The scanned text is used as the share code for joining, with a fixed request
                    // message.
                    CoreData.instance().accountInfo.shareManager.joinNetwork(barCode, "Let me in", NetworkDialogs.getAppPackage(),
                            (code, message, res) -> {
                                // The list is refreshed as soon as the join answers, whatever the
                                // code, because the network set may have changed either way.
                                refreshNetworks();
                                if (code == 0) {
                                    ToastHelper.show(R.string.operate_success, false);
                                    // Joined networks may take time to appear locally. After 3 s
                                    // the joined id is looked up and the list refreshed again; if
                                    // the network is found, one more refresh follows 5 s later,
                                    // that is 8 s after the join.
                                    UiUtils.runOnUiDelayed(() -> {
                                        GlobalNetwork getNet = CoreData.instance().networkManager.getNetwork(res.netId);
                                        refreshNetworks();
                                        if (getNet != null) {
                                            UiUtils.showToast(getString(R.string.get_share_net_success), 1);
                                            UiUtils.runOnUiDelayed(this::refreshNetworks, 5000L);
                                        } else {
                                            UiUtils.showToast(getString(R.string.get_share_net_failed), 0);
                                        }
                                    }, 3000L);
                                } else if (code == ErrorCodes.NetworkErrorCodes.SHARE_NOT_EXIST
                                        || code == ErrorCodes.NetworkErrorCodes.NETWORK_ID_NOT_FOUND) {
                                    ToastHelper.show(R.string.share_id_failed, true);
                                } else if (code == ErrorCodes.NetworkErrorCodes.NETWORK_USER_ID_ALREADY_EXIST) {
                                    // Already being a member is still reported, and the list is
                                    // refreshed so the existing network shows.
                                    ToastHelper.show(R.string.already_joined, true);
                                    refreshNetworks();
                                } else if (code == ErrorCodes.GroupErrorCodes.NO_ACCESS_PERMISSION) {
                                    ToastHelper.show(R.string.permission_denied, true);
                                } else {
                                    // Codes with no specific message are shown with their text and
                                    // number, for example "…:<message>(code: 42)".
                                    UiUtils.showToast(getString(R.string.get_share_net_failed)
                                                    + ":"
                                                    + ErrorCodes.getMessage(code)
                                                    + "(code: "
                                                    + code + ")",
                                            0);
                                }
                            });
                    break;
                default:
                    ToastHelper.show(R.string.share_failed, true);
                    break;
            }
        } else {
            return super.handleActivityResult(requestCode, resultCode, data);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewCreated = true;
        UiUtils.runInBackground(this::refreshNetworks);
    }

    @Override
    public void onPause() {
        // A loading dialog left showing from an upload is closed so that it does not outlive the
        // visible fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared before the base class pauses, so that refresh requests arriving from now on are
        // dropped.
        viewCreated = false;
        super.onPause();
    }

    /**
     * Layout inflated by createContentView; it must contain the four bound views.
     */
    protected abstract int getLayoutId();

    /**
     * The first group is always the login identity with its user networks, even if there are none.
     * A second group keyed by UniId.MAC_ID is added only when the login id differs from MAC_ID and
     * that id has at least one network info. For example, two user networks and one info entry
     * give [(login, [n1, n2]), (MAC_ID, [i1])], which is five rows. viewCreated is checked only
     * when the call is made.
     */
    void refreshNetworks() {
        if (viewCreated) {
            TaskScheduler.getDefault().execute(() -> {
                List<Pair<UniId, List<Object>>> newGroups = new ArrayList<>();
                Map<UniId, GlobalNetwork> networks = CoreData.instance().networkManager.getUserNetworks();
                UniId loginIdentity = CoreData.instance().accountInfo.getLoginId();
                newGroups.add(new Pair<>(loginIdentity, new ArrayList<>(networks.values())));
                if (!UniId.MAC_ID.equals(loginIdentity)) {
                    List<DeviceTimers.NetworkInfo2> onlineNets = CoreData.instance().networkManager.getNetworkInfos(UniId.MAC_ID);
                    if (onlineNets.size() > 0) {
                        newGroups.add(new Pair<>(UniId.MAC_ID, new ArrayList<>(onlineNets)));
                    }
                }
                // The swap and notify happen 150 ms later on the UI thread. The adapter may still
                // be null if the view was never built.
                runOnUiDelayed(() -> {
                    groups = newGroups;
                    if (adapter != null) adapter.notifyDataSetChanged();
                }, 150L);
            });
        }
    }

    /**
     * Fragment class opened by the scan button and by the login prompt shown before sharing.
     */
    protected abstract Class<? extends BaseFragment> getTargetClass();

    /**
     * Header rows fill only nameView and rootView. infoView and usedView are set only for item
     * rows and are null in header holders.
     */
    class PlaceHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView infoView;
        public LinearLayout usedView;
        public View rootView;

        public PlaceHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

    /**
     * Each group takes one header row followed by one row per entry, in group order.
     */
    private class PlaceAdapter extends RecyclerView.Adapter {

        private final int TYPE_HEADER = 0;
        private final int TYPE_ITEM = 1;

        @Override
        public int getItemViewType(int position) {
            int index = 0;
            int type = TYPE_ITEM;
            for (int i = 0; i < groups.size(); i++) {
                if (position == index) {
                    type = TYPE_HEADER;
                    break;
                }
                index += groups.get(i).second.size() + 1;
            }
            return type;
        }

        // Each group is shown as a header row (its owner id) followed by its networks.
        Object getItem(int position) {
            // Example with group sizes 2 and 1 at position 4: group 0 gives header 0 and items 1
            // to 2, so index ends at 3. Group 1's header is 3, index becomes 4, and 4 < 1 + 4, so
            // the result is list.get(0). Positions past the last row return null.
            Object item = null;
            int index = 0;
            for (int i = 0; i < groups.size(); i++) {
                if (position == index) {
                    item = groups.get(i).first;
                    break;
                }
                index++;
                List<Object> list = groups.get(i).second;
                if (position < list.size() + index) {
                    item = list.get(position - index);
                    break;
                }
                index += list.size();
            }
            return item;
        }

        @Override
        public int getItemCount() {
            int result = 0;
            for (int i = 0; i < groups.size(); i++) {
                result += groups.get(i).second.size() + 1;
            }
            return result;
        }

        @Override
        public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Item rows inflate item_place. Header rows are a plain TextView with 8 dp padding on all
         * sides and a fixed background color, and that view serves as both rootView and nameView.
         */
        public PlaceHolder createHolder(ViewGroup parent, int viewtype) {
            PlaceHolder holder;
            if (viewtype == TYPE_ITEM) {
                View rootView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_place, parent, false);
                holder = new PlaceHolder(rootView);
                holder.nameView = (TextView) rootView.findViewById(R.id.name);
                holder.infoView = (TextView) rootView.findViewById(R.id.info);
                holder.usedView = (LinearLayout) rootView.findViewById(R.id.used);
            } else {
                TextView textView = new TextView(getActivity());
                int p = ToastHelper.dpToPx(8);
                textView.setBackgroundColor(0x10FFFFFF);
                textView.setPadding(p, p, p, p);
                holder = new PlaceHolder(textView);
                holder.nameView = textView;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PlaceHolder) holder, position);
        }

        public void bindHolder(PlaceHolder holder, final int position) {
            // A header row shows the local user name for MAC_ID and the account user name for any
            // other id.
            if (getItemViewType(position) == TYPE_HEADER) {
                UniId id = (UniId) getItem(position);
                holder.nameView.setText(UniId.MAC_ID.equals(id) ? ToastHelper.getString(R.string.local_user_name)
                        : Account.getInstance().userName);
            } else {
                Object item = getItem(position);
                holder.infoView.setVisibility(View.GONE);
                // A null item shows "--" and removes the click listener, because recycled holders
                // would otherwise keep the previous row's listener.
                if (item == null) {
                    holder.nameView.setText("--");
                    holder.rootView.setOnClickListener(null);
                    return;
                }
                holder.infoView.setVisibility(View.VISIBLE);
                // Rows from the login group are GlobalNetwork objects and rows from the MAC_ID
                // group are NetworkInfo2 entries; exactly one of net and info is non-null past
                // this point.
                GlobalNetwork net = item instanceof GlobalNetwork ? (GlobalNetwork) item : null;
                DeviceTimers.NetworkInfo2 info = net != null ? null : (DeviceTimers.NetworkInfo2) item;
                String name = net != null ? net.getNetworkName() : info.name;
                // For a GlobalNetwork the time shown is getLastFullSync; for an info entry it is
                // createUtc. Both use the default locale and time zone.
                String showtext = ToastHelper.getString(R.string.create_time) + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(net != null ? net.getLastFullSync() : info.createUtc);
                UniId networkId = net != null ? net.getSelfId() : info.networkId;
                GlobalNetwork currentNetwork = CoreData.instance().networkManager.getCurrentNetwork();
                // The row is marked as in use when its network id equals the current network's id;
                // with no current network, the comparison is against null and the row is not
                // marked.
                boolean used = networkId.equals(currentNetwork != null ? currentNetwork.getSelfId() : null);
                holder.nameView.setText(name);
                holder.infoView.setText(showtext);
                holder.usedView.setVisibility(used ? View.VISIBLE : View.GONE);
                // Final copies for capture by the dialog's lambdas, which run long after this bind
                // call.
                final boolean isUsed = used;
                final GlobalNetwork dialogNet = net;
                final DeviceTimers.NetworkInfo2 dialogNetInfo = info;
                holder.rootView.setOnClickListener(view -> UiUtils.showDialog(getActivity(), R.layout.dialog_place,
                        (dialog, window) -> {
                            TextView mTvShare = (TextView) window.findViewById(R.id.tv_share);
                            // The share label depends on whether the account id equals this fixed
                            // id string; the share handler below makes the same check.
                            mTvShare.setText("00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())
                                    ? R.string.upload_and_share : R.string.share_net);
                            TextView mUse = (TextView) window.findViewById(R.id.use);
                            // Entries with no GlobalNetwork offer upload; loaded networks offer
                            // use. Choosing the network that is already current does nothing.
                            mUse.setText(dialogNet == null ? R.string.upload_place : R.string.use_place);
                            mUse.setOnClickListener(v -> {
                                dialog.dismiss();
                                if (dialogNet == null) {
                                    uploadNetwork(dialogNetInfo.networkId, (code, message, rst) -> {
                                        if (code == 0) {
                                            UiUtils.runOnUi(() -> {
                                                // The upload may finish after the fragment has
                                                // paused; in that case no refresh or follow-up
                                                // dialog is shown.
                                                if (!viewCreated) return;
                                                refreshNetworks();
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(R.string.upload_net_success_use_now)
                                                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                                                        .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                                                            // The network is looked up by id again, because the
                                                            // upload replaced the local entry with a loaded
                                                            // network.
                                                            AppConfig.setCurrentNetwork(CoreData.instance().networkManager.getNetwork(dialogNetInfo.networkId));
                                                            dialogInterface.dismiss();
                                                        }).show();
                                            });
                                        }
                                    });
                                } else if (!isUsed) {
                                    AppConfig.setCurrentNetwork(dialogNet);
                                    // Rebinding moves the in-use marker to the newly chosen row.
                                    notifyDataSetChanged();
                                }
                            });
                            window.findViewById(R.id.rl_share).setOnClickListener(v -> {
                                // If the admin check fails, the action dialog stays open and
                                // nothing else happens.
                                if (!NetworkDialogs.ensureAdmin(true)) {
                                    return;
                                }
                                dialog.dismiss();
                                // For the fixed account id, sharing first asks the user to log in.
                                // The target fragment then gets fromShare set to true and shareId
                                // set to the chosen network's id, taken from the info entry if
                                // there is one.
                                if ("00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())) {
                                    new AlertDialog.Builder(getContext())
                                            .setMessage(R.string.need_login)
                                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                                            .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                                                dialogInterface.dismiss();
                                                Bundle args = new Bundle();
                                                args.putBoolean("fromShare", true);
                                                args.putString("shareId", dialogNetInfo != null
                                                        ? dialogNetInfo.networkId.toString() : dialogNet.getSelfId().toString());
                                                startFragment(getTargetClass(), args);
                                            }).show();
                                    return;
                                }
                                //online/offline place shared
                                if (dialogNet != null) {
                                    // Only an admin user of a loaded network may share it; anyone
                                    // else sees a toast.
                                    if (!dialogNet.isAdminUser()) {
                                        UiUtils.showToast(getString(R.string.not_admin), 1);
                                    } else {
                                        showShareDialog(dialogNet);
                                    }
                                } else {
                                    // A local entry is uploaded first and then shared under the
                                    // same id. The callback runs even when loading fails, and
                                    // showShareDialog returns early if the lookup finds no
                                    // network.
                                    uploadNetwork(dialogNetInfo.networkId, (code, message, rst) -> showShareDialog(CoreData.instance().networkManager.getNetwork(dialogNetInfo.networkId)));
                                }
                            });
                            // Sync only checks the online state and reports the outcome; this
                            // handler does not reload the list.
                            window.findViewById(R.id.rl_sync).setOnClickListener(v -> {
                                dialog.dismiss();
                                UiUtils.showToast(R.string.synchronizing_network, false);
                                NetworkDialogs.checkOnlineState(new NetworkDialogs.ResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        UiUtils.showToast(R.string.sync_net_succ, false);
                                    }

                                    @Override
                                    public void onFailure() {
                                        UiUtils.showToast(R.string.sync_net_failed, false);
                                    }
                                });
                            });
                            View mRlRename = window.findViewById(R.id.rl_modify_name);
                            // Rename is hidden for local entries, so the null check below is a
                            // second guard for the same case.
                            mRlRename.setVisibility(dialogNet == null ? View.GONE : View.VISIBLE);
                            mRlRename.setOnClickListener(v -> {
                                if (!NetworkDialogs.ensureAdmin(true)) {
                                    return;
                                }
                                dialog.dismiss();
                                if (dialogNet == null) {
                                    return;
                                }
                                // Uses the same dialog layout as network creation, retitled and
                                // prefilled with the current name.
                                AlertDialog dialog1 = new AlertDialog.Builder(getActivity())
                                        .setView(R.layout.dialog_create_net)
                                        .create();
                                dialog1.setOnShowListener(dialogInterface -> {
                                    AlertDialog window1 = (AlertDialog) dialogInterface;
                                    final Window win = window1.getWindow();
                                    TextView mTitle = (TextView) win.findViewById(R.id.title);
                                    TextView mTips = (TextView) win.findViewById(R.id.tips);
                                    EditText mEdit = (EditText) win.findViewById(R.id.edit);
                                    TextView mCancel = (TextView) win.findViewById(R.id.cancel);
                                    TextView mConfirm = (TextView) win.findViewById(R.id.confirm);
                                    mTitle.setText(R.string.rename_network);
                                    mTips.setText(R.string.input_new_name);
                                    mEdit.setText(dialogNet.getNetworkName());
                                    mCancel.setOnClickListener(v1 -> dialog1.dismiss());
                                    win.findViewById(R.id.close).setOnClickListener(v1 -> dialog1.dismiss());
                                    mConfirm.setOnClickListener(v1 -> {
                                        String newName = mEdit.getText().toString().trim();
                                        if (TextUtils.isEmpty(newName)) {
                                            UiUtils.showToast(R.string.inputNameToModifyNetwork, 0);
                                            return;
                                        }
                                        ToastHelper.show(R.string.modifying, false);
                                        // Confirm is disabled while the rename runs, to stop
                                        // duplicate requests. On success it is re-enabled, the
                                        // dialog is closed and the rows are rebound.
                                        mConfirm.setEnabled(false);
                                        dialogNet.renameNetwork(newName, (code, message) -> {
                                            ToastHelper.show(code == 0
                                                    ? R.string.operate_success : R.string.operate_failed, true);
                                            if (code == 0) {
                                                UiUtils.runOnUi(() -> {
                                                    mConfirm.setEnabled(true);
                                                    dialog1.dismiss();
                                                    adapter.notifyDataSetChanged();
                                                });
                                            }
                                        });
                                    });
                                });
                                dialog1.show();
                            });
                            window.findViewById(R.id.rl_delete).setOnClickListener(v -> {
                                dialog.dismiss();
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.sure_to_delete_network)
                                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                                        .setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                                            // One result handler serves both kinds of delete. It
                                            // reports the outcome on the UI thread and refreshes
                                            // only on code 0.
                                            ResultCodes.ResultDataCallback<GlobalNetwork> onResult = (code, message, netWork) -> UiUtils.runOnUi(() -> {
                                                if (code == 0) {
                                                    UiUtils.showToast(R.string.delete_success, 0);
                                                    refreshNetworks();
                                                } else {
                                                    UiUtils.showToast(R.string.delete_failed, 0);
                                                }
                                            });
                                            // Local entries are quit by id and not checked against
                                            // the one-network rule.
                                            if (dialogNetInfo != null) {
                                                CoreData.instance().networkManager.quitNetwork(dialogNetInfo.networkId, onResult);
                                            } else {
                                                if (groups != null &&
                                                        getFirstGroupSize() == 1) {
                                                    UiUtils.showToast(getString(R.string.only_one_net), 0);
                                                } else {
                                                    if (isUsed) {
                                                        GlobalNetwork network = null;
                                                        // When the deleted network is current, a replacement
                                                        // is tried from the rows before and after it. For
                                                        // example, at position 3 the rows 2, 1 and 4 are
                                                        // tried in that order. Row 0 is skipped, and headers
                                                        // and info entries fail the instanceof test. If no
                                                        // neighbour qualifies, the current network is left
                                                        // unchanged.
                                                        int[] neighbors = new int[]{position - 1, position - 2, position + 1};
                                                        for (int index : neighbors) {
                                                            if (index > 0 && getItem(index) instanceof GlobalNetwork) {
                                                                network = (GlobalNetwork) getItem(index);
                                                                break;
                                                            }
                                                        }
                                                        if (null != network) {
                                                            AppConfig.setCurrentNetwork(network);
                                                        }
                                                    }
                                                    CoreData.instance().networkManager.quitNetwork(dialogNet, onResult);
                                                }
                                            }
                                        }).show();
                            });
                        }));
            }
        }

        /**
         * Runs in this order: show progress, load the network by id, quit the local copy, then
         * reload the account's networks from the server, refreshing the list after each step. A
         * load failure stops the chain at once. Failures to quit or reload are only shown as
         * toasts. The callback always receives the load step's code, message and result, so code 0
         * means the load worked even if a later step failed.
         */
        private void uploadNetwork(UniId netWorkId, ResultCodes.ResultDataCallback<GlobalNetwork> resultCallback) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(getActivity());
            }
            progressDialog.setMessage(getString(R.string.uploading_network));
            progressDialog.show();
            CoreData.instance().networkManager.loadNetwork(netWorkId, (lCode, lMessage, res) -> {
                if (lCode != 0) {
                    runOnUi(() -> progressDialog.dismiss());
                    UiUtils.showToast(R.string.upload_net_failed, false);
                    if (resultCallback != null) {
                        resultCallback.onResult(lCode, lMessage, res);
                    }
                    return;
                }
                refreshNetworks();
                // Quitting the local network removes the local entry once the loaded copy exists,
                // so the same network is not listed twice.
                CoreData.instance().networkManager.quitNetwork(netWorkId, (code, message, net) -> {
                    if (code != 0) {
                        ToastHelper.showText(getString(R.string.delete_local_net_failed), false);
                    }
                    refreshNetworks();
                    runOnUi(() -> progressDialog.setMessage(getString(R.string.Synchronizing_network)));
                    CoreData.instance().accountServer.reloadNetworksWith(false, true, (sCode, sMessage, toUpdate) -> {
                        if (sCode != 0) {
                            UiUtils.showToast(R.string.sync_net_failed, false);
                        }
                        refreshNetworks();
                        progressDialog.dismiss();
                        if (resultCallback != null) {
                            resultCallback.onResult(lCode, lMessage, res);
                        }
                    });
                });
            });
        }

        /**
         * Entry count of the first group, which is the login identity's user networks; used to
         * refuse deleting the last of them.
         */
        private int getFirstGroupSize() {
            return groups.get(0).second.size();
        }
    }
}
