/*
 * Shows the user's networks as a list grouped under user headers, loading the data in the
 * background and acting on each row through dialogs. reloadPlaces collects the current user's
 * networks and, when that user id differs from UniId.MAC_ID, the network infos stored under
 * MAC_ID. It then swaps the result into places on the UI thread after 150 ms. PlaceAdapter
 * flattens those groups into header and item rows, and a tap on an item opens a dialog whose
 * actions (use or upload, share, sync, rename, delete) call the network manager and then reload.
 * createView must run first to build the adapter and set active; onPause clears active, refresh
 * sets it again, and reloadPlaces does nothing while it is false.
 */
package com.oe.platform.android.place;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.Intents;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.dialog.ConfirmDialog;
import com.ws.api.Account;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.Pair;
import com.ws.utils.TaskScheduler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaceList {
    // region field
    private static final String TAG = PlaceList.class.getSimpleName();

    /**
     * Groups shown by the adapter: each pair is a header id followed by its rows, which are
     * GlobalNetwork objects in the first group and NetworkInfo2 objects in the optional second
     * group. Only reloadPlaces replaces it, as a whole, on the UI thread, so the adapter counts
     * and indexes one consistent snapshot. It starts empty, so no rows appear before the first
     * load.
     */
    private List<Pair<UniId, List<Object>>> places = new ArrayList<>();

    private PlaceAdapter adapter;
    /**
     * Strong reference to the host, used directly by click handlers, dialogs and the adapter for
     * context and strings.
     */
    private BaseFragment page;
    /**
     * Weak reference to the same host, used only by postToUi and postToUiDelayed so that posted
     * work is skipped once the host is gone.
     */
    private WeakReference<BaseFragment> pageRef;
    /**
     * Created lazily by uploadNetwork and reused for later uploads; onPause dismisses it if it is
     * showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Starts false, so any reloadPlaces call before createView returns without loading anything.
     */
    private boolean active = false;
    /**
     * Layout inflated by createView; its root must be a LinearLayout with back, add, scan and
     * rv_place children, because createView casts the root and looks those views up by id.
     */
    private final int layoutRes;

    /**
     * Fragment class opened by the scan button, and by the share-login prompt with fromShare and
     * shareId arguments.
     */
    private final Class<? extends BaseFragment> targetPage;
    // endregion

    public PlaceList(BaseFragment host, int layoutRes, Class<? extends BaseFragment> targetPage) {
        // Only stores references; the adapter and views exist once createView has run.
        this.page = host;
        this.pageRef = new WeakReference<>(host);
        this.layoutRes = layoutRes;
        this.targetPage = targetPage;
    }

    /**
     * Single place where the share prompt is opened; callers pass either a listed network or one
     * looked up after an upload.
     */
    private void shareNetwork(GlobalNetwork net) {
        NetworkDialogs.shareNetworkPrompt(net);
    }

    /**
     * Runs the work on the host's UI thread only while the weak reference still resolves;
     * otherwise the runnable is silently dropped.
     */
    private void postToUi(Runnable runnable) {
        BaseFragment f = pageRef.get();
        if (null != f) {
            f.runOnUi(runnable);
        }
    }

    /**
     * Same as postToUi but after delayMills milliseconds, and also dropped if the host has been
     * collected.
     */
    private void postToUiDelayed(Runnable runnable, long delayMills) {
        BaseFragment f = pageRef.get();
        if (null != f) {
            f.runOnUiDelayed(runnable, delayMills);
        }
    }

    /**
     * Rebuilds the grouped list off the UI thread and publishes it on the UI thread. Example: a
     * logged-in user with two networks and one stored info under MAC_ID gets
     * [(userId,[n1,n2]),(MAC_ID,[i1])], which the adapter shows as five rows.
     */
    private void reloadPlaces() {
        if (!active) {
            return;
        }

        // The snapshot is built in a local list so the adapter keeps reading the old one until the
        // swap; the network manager is queried on the scheduler's thread.
        TaskScheduler.instance().submit(() -> {
            // load data
            List<Pair<UniId, List<Object>>> places = new ArrayList<>();
            Map<UniId, GlobalNetwork> nets = CoreData.getInstance().networkManager.getUserNetworks();
            UniId localUserId = CoreData.getInstance().accountInfo.getUserId();
            // The current user's group is added first every time, even with zero networks, which
            // is what firstGroupCount and the header rendering rely on.
            places.add(new Pair<>(localUserId,
                    new ArrayList<>(nets.values())));

            // The second group is added only for a user id other than MAC_ID, and only when that
            // id has at least one stored info, so no empty header appears.
            if (!UniId.MAC_ID.equals(localUserId)) {
                List<DeviceTimers.NetworkInfo2> infs = CoreData.getInstance().networkManager
                        .getNetworkInfos(UniId.MAC_ID);
                if (infs.size() > 0) {
                    places.add(new Pair<>(UniId.MAC_ID, new ArrayList<>(infs)));
                }
            }

            // show view
            postToUiDelayed(() -> {
                PlaceList.this.places = places;
                // Covers a reload that finishes before createView has created the adapter.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }, 150);
        });
    }

    // region view
    public LinearLayout createView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the layout, wires the back, add and scan buttons and the recycler, and marks
        // the list active. It loads no data itself, so the rows appear only after refresh or an
        // action that calls reloadPlaces.
        View v = inflater.inflate(this.layoutRes, container, false);

        TintImageView back = (TintImageView) v.findViewById(R.id.back);
        TintImageView add = (TintImageView) v.findViewById(R.id.add);
        TintImageView right = (TintImageView) v.findViewById(R.id.scan);

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.rv_place);

        // Set here and in refresh, cleared in onPause. reloadPlaces and the upload dialog check it before
        // touching the UI.
        active = true;

        back.setOnClickListener(view -> page.goBack());

        adapter = new PlaceAdapter();
        rv.setAdapter(adapter);
        rv.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(page.getActivity()));

        // region button listener
        right.setOnClickListener((view) -> {
            // The scan button hands both the host and targetPage to NetworkDialogs, which decides
            // between scanning and login.
            NetworkDialogs.startScanOrLogin(page, targetPage);
        });

        add.setOnClickListener(view -> {
            // add net work
            AlertDialog dialog = new AlertDialog.Builder(page.getActivity()).setView(R.layout.dialog_create_net).create();
            // The dialog's views exist only after it is shown, so every lookup and listener is set
            // inside the show listener.
            dialog.setOnShowListener(di -> {
                AlertDialog dialog1 = (AlertDialog) di;
                Window w = dialog1.getWindow();

                TextView title = (TextView) w.findViewById(R.id.title);
                TextView tips = (TextView) w.findViewById(R.id.tips);
                EditText edit = (EditText) w.findViewById(R.id.edit);
                TextView cancel = (TextView) w.findViewById(R.id.cancel);
                TextView confirm = (TextView) w.findViewById(R.id.confirm);

                title.setText(R.string.create_network);
                tips.setText(R.string.inputNameToAddNetwork);

                cancel.setOnClickListener(view1 -> dialog.dismiss());
                w.findViewById(R.id.close).setOnClickListener(view1 -> dialog.dismiss());

                confirm.setOnClickListener(view1 -> {
                    String str = edit.getText().toString().trim();
                    // The name is trimmed first, so a name of only spaces is rejected with a hint
                    // toast and the dialog stays open.
                    if (TextUtils.isEmpty(str)) {
                        UiUtils.showToast(R.string.inputNameToAddNetwork, Toast.LENGTH_SHORT);
                    } else {
                        // A result of 0 means success and triggers a reload through the host's UI
                        // runner; any other code only shows the failure toast.
                        CoreData.getInstance().networkManager.createNetwork(str, (result, msg, data) -> {
                            switch (result) {
                                case 0:
                                    UiUtils.showToast(page.getString(R.string.create_network_success), Toast.LENGTH_SHORT);
                                    page.runOnUi(this::reloadPlaces);
                                    break;
                                default:
                                    UiUtils.showToast(page.getString(R.string.create_network_failed), Toast.LENGTH_SHORT);
                                    break;
                            }
                        });
                        // The dialog closes right after the request is sent, without waiting for
                        // its result.
                        dialog.dismiss();
                    }
                });
            });
            dialog.show();
        });

        return (LinearLayout) v;
    }
    // endregion

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Header holders set only rootView and nameView, which are the same TextView; item holders
         * also set infoView and usedView, so bindHolder touches those two only for items.
         */
        public View rootView;
        public TextView nameView;
        public TextView infoView;
        public LinearLayout usedView;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

    /**
     * Maps flat adapter positions onto the groups: each group takes one header row followed by its
     * items. Every lookup walks the groups from the start, and the adapter keeps no copy of the
     * data, so it always reflects the current places.
     */
    private class PlaceAdapter extends RecyclerView.Adapter {
        // region field
        private final int typeHeader = 0;
        private final int typeItem = 1;
        // endregion

        @Override
        public int getItemCount() {
            // Each group adds one header plus its item count; groups of sizes 2 and 1 give 3 + 2 =
            // 5 rows, and a group with no items still contributes its header.
            int count = 0;
            for (int i = 0; i < PlaceList.this.places.size(); i++) {
                count += 1 + PlaceList.this.places.get(i).second.size();
            }
            return count;
        }

        Object getItem(int position) {
            // p is the position of group i's header. For groups of sizes 2 and 1: position 0 is
            // the user id header; position 2 makes p = 3 and picks index 2 - 3 + 2 = 1, the second
            // network; position 3 is the MAC_ID header; position 4 makes p = 5 and picks index 4 -
            // 5 + 1 = 0.
            for (int i = 0, p = 0; i < PlaceList.this.places.size(); ++i) {
                if (position == p) {
                    return PlaceList.this.places.get(i).first;
                }
                p += 1 + PlaceList.this.places.get(i).second.size();
                if (position < p) {
                    return PlaceList.this.places.get(i).second.get(position - p + PlaceList.this.places.get(i).second.size());
                }
            }
            // Reached only past the last row; bindHolder renders this null as "--".
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Only positions that land exactly on a group's start are headers; every other
            // position, including one past the end, counts as an item.
            for (int i = 0, p = 0; i < PlaceList.this.places.size(); ++i) {
                if (position == p) {
                    return typeHeader;
                }
                p += 1 + PlaceList.this.places.get(i).second.size();
            }
            return typeItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        /**
         * Items inflate item_place; headers are a plain TextView built here with 8 dp padding and
         * a fixed background color, so header styling lives in this method and not in a layout.
         */
        public PlaceViewHolder createHolder(ViewGroup parent, int viewType) {
            PlaceViewHolder vh;
            if (viewType == typeItem) {
                View view = LayoutInflater.from(page.getActivity()).inflate(R.layout.item_place, parent, false);
                vh = new PlaceViewHolder(view);
                vh.nameView = (TextView) view.findViewById(R.id.name);
                vh.infoView = (TextView) view.findViewById(R.id.info);
                vh.usedView = (LinearLayout) view.findViewById(R.id.used);
            } else {
                TextView t = new TextView(page.getActivity());
                final int p = ToastHelper.dp(8);
                t.setBackgroundColor(0x10FFFFFF);
                t.setPadding(p, p, p, p);
                vh = new PlaceViewHolder(t);
                vh.nameView = t;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.bindHolder((PlaceViewHolder) holder, position);
        }

        public void bindHolder(PlaceViewHolder holder, int position) {
            // A MAC_ID header shows the local user name string; any other id shows the account's
            // user name.
            if (getItemViewType(position) == typeHeader) {
                UniId uid = (UniId) getItem(position);
                holder.nameView.setText(UniId.MAC_ID.equals(uid) ?
                        ToastHelper.resolveString(R.string.local_user_name) :
                        Account.getInstance().userName);
            } else {
                Object o = getItem(position);
                // infoView is hidden first so that a recycled holder shows no stale date for a
                // null item; the click listener is cleared for the same reason.
                holder.infoView.setVisibility(View.GONE);
                if (o == null) {
                    holder.nameView.setText("--");
                    holder.rootView.setOnClickListener(null);
                    return;
                }

                holder.infoView.setVisibility(View.VISIBLE);
                GlobalNetwork net;
                DeviceTimers.NetworkInfo2 inf;
                // Only objects of the first group are GlobalNetwork; everything else is cast to
                // NetworkInfo2.
                if (o instanceof GlobalNetwork) {
                    net = (GlobalNetwork) o;
                    inf = null;
                } else {
                    net = null;
                    inf = (DeviceTimers.NetworkInfo2) o;
                }
                // Name, date and id come from whichever of net or inf is set; a live network shows
                // its last full sync time, while a stored info shows its createUtc.
                String name = net != null ? net.getNetworkName() : inf.name;
                String info = ToastHelper.resolveString(R.string.create_time) + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(net != null ? net.getLastFullSync() : inf.createUtc);
                UniId netId = net != null ? net.getSelfId() : inf.networkId;
                GlobalNetwork cur = CoreData.getInstance().networkManager.getCurrentNetwork();
                // Current status is decided by comparing ids, so a null current network makes
                // every row non-current.
                boolean isCurrent = netId.equals(cur != null ? cur.getSelfId() : null);

                holder.nameView.setText(name);
                holder.infoView.setText(info);

                holder.usedView.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                // net, inf, isCurrent and position are captured at bind time, so the dialog acts
                // on these values even if the list is reloaded while it is open.
                holder.rootView.setOnClickListener(view -> {
                    // p is dismissed at the start of each action, and every action label and
                    // visibility is set when the dialog is built.
                    UiUtils.showDialog(page.getActivity(), R.layout.dialog_place, (p, w) -> {
                        ((TextView) w.findViewById(R.id.tv_share)).setText("00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId()) ? R.string.upload_and_share :
                                R.string.share_net);

                        // use
                        TextView use = (TextView) w.findViewById(R.id.use);
                        // Stored infos offer an upload, while live networks offer to be used.
                        use.setText(net == null ? R.string.upload_place : R.string.use_place);
                        use.setOnClickListener(v1 -> {
                            p.dismiss();
                            // A stored info is uploaded first; only a zero result reloads the list
                            // and asks whether to use the network now, and only while the page is
                            // still active.
                            if (net == null) {
                                uploadNetwork(inf.networkId, (result, msg, data) -> {
                                    if (result == 0) {
                                        postToUi(() -> {
                                            if (active) {
                                                reloadPlaces();

                                                new AlertDialog.Builder(page.getActivity())
                                                        .setMessage(R.string.upload_net_success_use_now)
                                                        .setNegativeButton(R.string.cancel, (d, i) -> d.dismiss())
                                                        .setPositiveButton(R.string.confirm, (d, i) -> {
                                                            // The network is looked up by the info's id when the
                                                            // user confirms, after the upload has loaded it into
                                                            // the network manager.
                                                            AppConfig.setCurrentNetwork(CoreData.getInstance().networkManager.getNetwork(inf.networkId));
                                                            d.dismiss();
                                                        }).show();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Picking the network that is already current does nothing;
                                // otherwise every row rebinds so the used marker moves to the new
                                // one.
                                if (!isCurrent) {
                                    AppConfig.setCurrentNetwork(net);
                                    this.notifyDataSetChanged();
                                }
                            }
                        });

                        // share - 分享
                        w.findViewById(R.id.rl_share).setOnClickListener((view1) -> {
                            // The admin check runs before the dialog closes, so a failed check
                            // leaves the row dialog open.
                            if (!NetworkDialogs.ensureAdmin(true)) return;

                            p.dismiss();
                            // For this fixed user id, sharing first asks to log in; confirming
                            // opens targetPage with fromShare set to true and the tapped entry's
                            // id as shareId.
                            if ("00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())) {
                                // 未登录
                                new AlertDialog.Builder(page.getContext())
                                        .setMessage(R.string.need_login)
                                        .setNegativeButton(R.string.cancel, (d, i) -> d.dismiss())
                                        .setPositiveButton(R.string.confirm, (d, i) -> {
                                            d.dismiss();
                                            Bundle b = new Bundle();
                                            b.putBoolean("fromShare", true);
                                            b.putString("shareId", inf != null ? inf.networkId.toString() : net.getSelfId().toString());
                                            page.startFragment(targetPage, b);
                                        }).show();
                            } else {
                                // 已登录
                                if (net != null) {
                                    // A live network can be shared only by its admin, and anyone
                                    // else gets a toast.
                                    if (!net.isAdminUser()) {
                                        UiUtils.showToast(page.getString(R.string.not_admin), Toast.LENGTH_LONG);
                                    } else {
                                        PlaceList.this.shareNetwork(net);
                                    }
                                } else {
                                    // A stored info is uploaded first, and the share prompt then
                                    // receives the network looked up by the same id.
                                    uploadNetwork(inf.networkId, (result, msg, data) -> {
                                        shareNetwork(CoreData.getInstance().networkManager.getNetwork(inf.networkId));
                                    });
                                }
                            }
                        });
                        // region - synchronized net data - 同步数据
                        w.findViewById(R.id.rl_sync).setOnClickListener((view1 -> {
                            // Sync only reports the outcome of checkOnlineState through toasts and
                            // does not reload the list.
                            p.dismiss();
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
                        }));
                        // endregion
                        //region - rename - 改名
                        View renameView = w.findViewById(R.id.rl_modify_name);
                        // Rename is hidden for stored infos; the null check below guards the click
                        // path as well.
                        renameView.setVisibility(net == null ? View.GONE : View.VISIBLE);
                        renameView.setOnClickListener((view1 -> {
                            if (!NetworkDialogs.ensureAdmin(true)) return;

                            p.dismiss();
                            if (net == null) {
                                return;
                            }

                            AlertDialog dialog = new AlertDialog.Builder(page.getActivity()).setView(R.layout.dialog_create_net).create();
                            dialog.setOnShowListener(di -> {
                                AlertDialog dialog1 = (AlertDialog) di;
                                Window w1 = dialog1.getWindow();

                                TextView title = (TextView) w1.findViewById(R.id.title);
                                TextView tips = (TextView) w1.findViewById(R.id.tips);
                                EditText edit = (EditText) w1.findViewById(R.id.edit);
                                TextView cancel = (TextView) w1.findViewById(R.id.cancel);
                                TextView confirm = (TextView) w1.findViewById(R.id.confirm);

                                title.setText(R.string.rename_network);
                                tips.setText(R.string.input_new_name);
                                // The edit box starts with the current name, so confirming without
                                // changes sends the same name.
                                edit.setText(net.getNetworkName());

                                cancel.setOnClickListener(view11 -> dialog.dismiss());
                                w1.findViewById(R.id.close).setOnClickListener(view11 -> dialog.dismiss());

                                confirm.setOnClickListener(view11 -> {
                                    String name1 = edit.getText().toString().trim();
                                    if (TextUtils.isEmpty(name1)) {
                                        UiUtils.showToast(R.string.inputNameToModifyNetwork, Toast.LENGTH_SHORT);
                                    } else {
                                        ToastHelper.showToast(R.string.modifying, false);
                                        // Confirm is disabled while the rename runs; on success it
                                        // is enabled again, the dialog closes, and the rows rebind
                                        // to show the new name.
                                        confirm.setEnabled(false);
                                        net.renameNetwork(name1, (result, msg) -> {
                                            ToastHelper.showToast(result == 0 ? R.string.operate_success : R.string.operate_failed, true);
                                            if (result == 0) {
                                                UiUtils.runOnUi(() -> {
                                                    confirm.setEnabled(true);
                                                    dialog.dismiss();
                                                    adapter.notifyDataSetChanged();
                                                });
                                            }
                                        });
                                    }
                                });
                            });

                            dialog.show();
                        }));
                        //endregion
                        //region - delete - 删除
                        w.findViewById(R.id.rl_delete).setOnClickListener((view1 -> {
                            p.dismiss();
                            //region deleteNetwork inner method
                            final Runnable deleteNetwork = () -> {
                                // Results are handled on the UI thread: 0 shows the success toast
                                // and reloads the list, and any other code shows the failure
                                // toast.
                                ResultCodes.ResultDataCallback<GlobalNetwork> out = (r, m, n) -> {
                                    UiUtils.runOnUi(() -> {
                                        if (r == 0) {
                                            UiUtils.showToast(R.string.delete_success, Toast.LENGTH_SHORT);
                                            reloadPlaces();
                                        } else
                                            UiUtils.showToast(R.string.delete_failed, Toast.LENGTH_SHORT);
                                    });
                                };
                                // Stored infos are quit directly by id. When the current user's
                                // group holds exactly one network, that live network is not
                                // deleted and only a toast appears.
                                if (inf != null) {
                                    CoreData.getInstance().networkManager.quitNetwork(inf.networkId, out);
                                } else if (places != null && firstGroupCount() == 1) {
                                    UiUtils.showToast(page.getString(R.string.only_one_net),
                                            Toast.LENGTH_SHORT);
                                } else {
                                    // When the current network is deleted, current moves to a
                                    // neighbour first: rows position-1, position-2 and position+1
                                    // are tried in that order, and the first GlobalNetwork found
                                    // wins. Example: deleting row 2 in groups of sizes 2 and 1
                                    // tries row 1, the first network. If none is found, current is
                                    // left as it was.
                                    if (isCurrent) {
                                        // make the below or uptop net current
                                        GlobalNetwork newCur = null;
                                        int[] all = {position - 1, position - 2, position + 1};
                                        //find first one
                                        for (int j : all) {
                                            if (j > 0) {
                                                Object candidate = getItem(j);
                                                if (candidate instanceof GlobalNetwork) {
                                                    newCur = (GlobalNetwork) getItem(j);
                                                    break;
                                                }
                                            }
                                        }
                                        if (newCur != null) {
                                            AppConfig.setCurrentNetwork(newCur);
                                        }
                                    }
                                    CoreData.getInstance().networkManager.quitNetwork(net, out);
                                }
                            };
                            //endregion

                            if (net != null && net.isLocalOwner()) {
                                // Networks owned by the local user need a typed confirmation, and
                                // all others get a simple confirm dialog.
                                AlertDialog dialog = new AlertDialog.Builder(page.getActivity()).setView(R.layout.dialog_delete_net).create();
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface di) {
                                        ColorDrawable cd = new ColorDrawable(0);
                                        Window w = dialog.getWindow();
                                        w.setBackgroundDrawable(cd);
                                        TextView tv_tip3 = (TextView) w.findViewById(R.id.tv_tip3);
                                        EditText et_confim = (EditText) w.findViewById(R.id.et_confirm);
                                        TextView tv_reopen = (TextView) w.findViewById(R.id.tv_reopen);
                                        TextView tv_cancel = (TextView) w.findViewById(R.id.tv_cancel);
                                        tv_tip3.setText(Html.fromHtml(page.getString(R.string.net_delete_consequences3)));
                                        tv_cancel.setOnClickListener(view -> dialog.dismiss());
                                        tv_reopen.setOnClickListener(view -> {
                                            dialog.dismiss();
                                            deleteNetwork.run();
                                        });
                                        // The delete button starts disabled and is enabled when
                                        // the typed text equals i_confirm_delete, ignoring case
                                        // and surrounding spaces.
                                        tv_reopen.setEnabled(false);
                                        et_confim.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                            }

                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                if (s != null) {
                                                    String txt = s.toString();
                                                    if (!TextUtils.isEmpty(txt)) {
                                                        String confirm = page.getString(R.string.i_confirm_delete);
                                                        tv_reopen.setEnabled(confirm.trim().toLowerCase().equals(txt.trim().toLowerCase()));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                            } else {
                                ConfirmDialog dialog1 = new ConfirmDialog(page.getActivity());
                                dialog1.setTitle(UiUtils.getString(R.string.sure_to_delete_network)).setMessage(UiUtils.getString(R.string.delete_network_tip))
                                        .setOnButtonClickListener((dialog, which) -> {
                                            dialog.dismiss();
                                            // Every button closes the dialog, and only which == 1
                                            // runs the deletion.
                                            if (which == 1) {
                                                deleteNetwork.run();
                                            }
                                        }).setCancelable(false).show();
                            }
                        }));
                        //endregion
                    });

                });
            }
        }

        /**
         * Loads the stored network into the network manager, quits the network with the same id,
         * then reloads networks from the account server, reloading the list after each step. Each
         * step starts inside the previous step's callback, so the order is fixed. The callback
         * receives the load result; a failed quit or sync only shows a toast.
         */
        private void uploadNetwork(UniId netId, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
            // One loading dialog is shared across uploads and stays up until either a load failure
            // or the last step finishes.
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(page.getActivity());
            }
            progressDialog.setMessage(page.getString(R.string.uploading_network));
            progressDialog.show();

            CoreData.getInstance().networkManager.loadNetwork(netId, (result, msg, data) -> {
                if (result != 0) {
                    UiUtils.showToast(R.string.upload_net_failed, false);
                    progressDialog.dismiss();
                    if (callback != null) {
                        callback.onResult(result, msg, data);
                    }
                } else {
                    reloadPlaces();
                    CoreData.getInstance().networkManager.quitNetwork(netId, (result2, msg2, data2) -> {
                        if (result2 != 0) {
                            ToastHelper.showToast(page.getString(R.string.delete_local_net_failed), false);
                        }

                        reloadPlaces();

                        // The message change is posted to the UI thread because it happens inside
                        // a network callback.
                        postToUi(() -> {
                            progressDialog.setMessage(page.getString(R.string.Synchronizing_network));
                        });
                        CoreData.getInstance().accountServer.reloadNetworksWith(
                                false,
                                true,
                                (result3, msg3, data3) -> {
                                    if (result3 != 0) {
                                        // sync failed
                                        UiUtils.showToast(R.string.sync_net_failed, false);
                                    }

                                    reloadPlaces();
                                    progressDialog.dismiss();
                                    if (callback != null) {
                                        callback.onResult(result, msg, data);
                                    }
                                }
                        );

                    });
                }
            });
        }

        private int firstGroupCount() {
            // Relies on reloadPlaces always putting the current user's group at index 0.
            return places.get(0).second.size();
        }
    }


    public void refresh() {
        // The page is active again after onPause. Runs on the UI thread, so the active check and
        // the submit happen in the caller's order.
        active = true;
        // Posting through UiUtils makes reloadPlaces read active on the UI thread, after the
        // assignment above.
        UiUtils.runOnUi(this::reloadPlaces);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 49374 is handled. A cancel, or any result other than RESULT_OK, shows
        // the share-failed toast, and RESULT_OK joins the network named by the scanned text.
        if (requestCode == 49374) {
            if (resultCode == Activity.RESULT_CANCELED) {
                ToastHelper.showToast(R.string.share_failed, true);
            } else {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String contents = data
                                .getStringExtra(Intents.Scan.RESULT);

                        CoreData.getInstance().accountInfo.shareManager.joinNetwork(contents,
                                "let me in", NetworkDialogs.getAppPackage(),
                                (result, msg, data1) -> {
                                    // The list reloads once right away, whatever the join result.
                                    reloadPlaces();
                                    if (result == 0) {
                                        ToastHelper.showToast(R.string.operate_success, false);
                                        // After a successful join, the network is looked up by the
                                        // returned id 3 s later. If it is present, the list
                                        // reloads again after another 5 s; otherwise a failure
                                        // toast appears.
                                        UiUtils.runOnUiDelayed(() -> {
                                            GlobalNetwork net = CoreData.getInstance().networkManager.getNetwork(data1.netId);
                                            reloadPlaces();
                                            if (null == net)
                                                UiUtils.showToast(page.getString(R.string.get_share_net_failed), Toast.LENGTH_SHORT);
                                            else {
                                                UiUtils.showToast(page.getString(R.string.get_share_net_success), Toast.LENGTH_LONG);
                                                UiUtils.runOnUiDelayed(() -> reloadPlaces(), 5000L);
                                            }
                                        }, 3000);
                                    } else {
                                        // Known error codes map to specific toasts, and any other
                                        // code falls back to a message that includes the code.
                                        if (result == ErrorCodes.NetworkErrorCodes.SHARE_NOT_EXIST
                                                || result == ErrorCodes.NetworkErrorCodes.NETWORK_ID_NOT_FOUND) {
                                            ToastHelper.showToast(R.string.share_id_failed, true);
                                        } else if (result == ErrorCodes.NetworkErrorCodes.NETWORK_USER_ID_ALREADY_EXIST) {
                                            ToastHelper.showToast(R.string.already_joined, true);
                                            reloadPlaces();
                                        } else if (result == ErrorCodes.GroupErrorCodes.NO_ACCESS_PERMISSION) {
                                            ToastHelper.showToast(R.string.permission_denied, true);
                                        } else {
                                            UiUtils.showToast(page.getString(R.string.get_share_net_failed) + ":" + ErrorCodes.getMessage(result)
                                                    + "(code: " + result + ")", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                        break;
                    default:
                        ToastHelper.showToast(R.string.share_failed, true);
                        break;
                }
            }
        }
    }

    public void onPause() {
        // Closes a visible upload dialog and stops further reloads until refresh. Callbacks
        // already in flight still run, but their reloadPlaces calls return early while the list is
        // inactive.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        this.active = false;
    }
}
