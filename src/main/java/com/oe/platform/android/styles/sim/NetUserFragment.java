/*
 * Shows who can use one network: members from the network's user list, split into admins or owners
 * and everyone else, plus temporary joins fetched over HTTP. Members are sorted on a background
 * thread and temporary joins are parsed in an OkHttp callback, but the three shared lists are
 * changed only inside runOnUi blocks, after which the adapter is told to redraw. UserAdapter lays
 * the lists out as one RecyclerView with a header row before each non-empty section, and always a
 * header before the admin section. Tapping a row opens a dialog whose confirmed delete calls
 * UserItem.leave. That either changes a member's role to quit through the network manager or
 * deletes the temporary join with an HTTP DELETE.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.http.HttpResponses;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.NetSyncTrans;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.ui.config.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetUserFragment extends BaseFragment2 {

    private static final String TAG = NetUserFragment.class.getSimpleName();

    private RelativeLayout titleLayout;
    private TintImageView backButton;
    private TextView titleText;
    private TextView netText;
    private RecyclerView usersView;
    /**
     * Created only when a network is available; the role-change callback checks it for null before
     * notifying.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The three sections the adapter shows, in this order; every change to them happens inside a
     * runOnUi block, so the adapter's size-based row arithmetic works on lists that only change on
     * the UI thread.
     */
    private ArrayList<UserItem> adminUsers = new ArrayList<>();
    private ArrayList<UserItem> normalUsers = new ArrayList<>();
    private ArrayList<UserItem> tempJoins = new ArrayList<>();

    /**
     * One client serves both the temporary-join listing and the temporary-join deletes.
     */
    private okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();

    /**
     * Fetches the network's temporary joins with the access token in the query and, if the
     * response lists any tokens, replaces tempJoins with those that parse and have not expired. A
     * failed call is only printed, and an empty or missing tokens array leaves the current list as
     * it is.
     */
    private void loadTempJoins() {
        String url = String.format(Locale.getDefault(),
                "https://api.cloud-platform.example/share/networks/%s/tempJoins?body={\"accessToken\":\"%s\"}",
                network.getNetId(), com.ws.api.Account.getInstance().getAccessToken());

        final okhttp3.Call call = httpClient.newCall(new okhttp3.Request.Builder()
                .url(url)
                .get()
                .build());

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // This callback runs on an OkHttp background thread, so parsing happens here and
                // only the list swap is posted to the UI thread.
                JSONObject jo = HttpResponses.parseBody(response, false, fc -> {});
                if (jo != null) {
                    JSONArray tokens = jo.optJSONArray("tokens");
                    if (tokens != null && tokens.length() > 0) {
                        //noinspection rawtypes
                        final ArrayList items = new ArrayList();
                        for (int i = 0; i < tokens.length(); i++) {
                            // Expired entries and entries that fail to parse come back as null and
                            // are skipped.
                            TempJoinInfo info = TempJoinInfo.parse(tokens.optJSONObject(i));
                            if (info != null) {
                                items.add(new UserItem(info));
                            }
                        }
                        runOnUi(() -> {
                            // Clearing first makes each successful load a full replacement rather
                            // than an append.
                            tempJoins.clear();
                            //noinspection unchecked
                            tempJoins.addAll(items);
                            adapter.notifyDataSetChanged();
                        });
                    }
                }
            }
        });
    }

    /**
     * One row's user, backed by exactly one of a network member (auth) or a temporary join
     * (tempJoin); each constructor sets one and rejects null, so the accessors pick the source by
     * testing auth.
     */
    private class UserItem {
        private DeviceTimers.GroupSync.UserInfoConf auth = null;
        private TempJoinInfo tempJoin = null;

        UserItem(TempJoinInfo user) {
            if (user == null) throw new NullPointerException("user == null");
            tempJoin = user;
        }

        UserItem(DeviceTimers.GroupSync.UserInfoConf user) {
            if (user == null) throw new NullPointerException("auth == null");
            auth = user;
        }

        public String getName() {
            return null;
        }

        /**
         * A member shows its contact, a temporary join the joiner name read from the response.
         */
        public String getAccount() {
            return auth != null ? auth.getContact() : tempJoin.name;
        }

        public String getRole() {
            return auth != null ? auth.role : tempJoin.role;
        }

        /**
         * Owner counts as admin here; the comparison ignores case, and a null role gives false.
         */
        public boolean isAdmin() {
            String role = getRole();
            return "network.user.role.admin".equalsIgnoreCase(role)
                    || "network.user.role.owner".equalsIgnoreCase(role);
        }

        /**
         * Members get a fixed text: whole network for admins and owners, part of the devices
         * otherwise. A temporary join is described by the first of its shared items that still
         * resolves in the network, as that item's name plus an ellipsis, and falls back to the
         * same fixed text when nothing resolves or it has no permission targets.
         */
        public String getDescription() {
            String str = null;

            if (auth != null) {
                str = getString(isAdmin() ? R.string.whole_network : R.string.part_devices);
            } else {
                if (tempJoin.permissions == null || tempJoin.permissions.targets.isEmpty()) {
                    str = null;
                } else {
                    // Describe the share by the first resolvable tag, group or device
                    for (Map.Entry<String, NetSyncTrans.ShareOps.PermissionTargets> entry : tempJoin.permissions.targets.entrySet()) {
                        // Only the first id of each list is tried, tags before groups before
                        // devices; if it no longer resolves, the next list and then the next map
                        // entry are tried. For example, an entry with tags [t1] where t1 is gone
                        // and groups [g1] named Hall yields "Hall...".
                        if (!entry.getValue().tags.isEmpty()) {
                            DeviceTimers.Tag tag = network.getTag(entry.getValue().tags.get(0));
                            if (tag != null) {
                                str = tag.name + "...";
                                break;
                            }
                        }
                        if (!entry.getValue().groups.isEmpty()) {
                            DeviceTimers.Group group = network.getGroup(entry.getValue().groups.get(0));
                            if (group != null) {
                                str = group.name + "...";
                                break;
                            }
                        }
                        if (!entry.getValue().devices.isEmpty()) {
                            DeviceTimers.Device dev = network.findDeviceByUniId(entry.getValue().devices.get(0));
                            if (dev != null) {
                                str = dev.name + "...";
                                break;
                            }
                        }
                    }
                }
            }

            if (str == null) {
                str = getString(isAdmin() ? R.string.whole_network : R.string.part_devices);
            }
            return str;
        }

        /**
         * Members go through changeUserRole with the quit role, which also edits the member lists;
         * temporary joins are deleted by token id over HTTP, and on a parsed response this item is
         * taken out of tempJoins.
         */
        public void leave() {
            if (auth != null) {
                changeUserRole(auth, "network.user.role.quit");
            } else {

                String url = String.format(Locale.getDefault(),
                        "https://api.cloud-platform.example/share/networks/%s/tempJoins/%s?" + "body={\"accessToken\":\"%s\"}",
                        network.getNetId(),
                        tempJoin.tokenId,
                        com.ws.api.Account.getInstance().getAccessToken());

                // Only a default locale equal to Locale.CHINA asks for Chinese; every other
                // locale, including other Chinese regions, gets English.
                final okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(url)
                        .delete()
                        .addHeader("Accept-Language", Locale.CHINA.equals(Locale.getDefault()) ? "zh" : "en")
                        .build();
                final okhttp3.Call call = httpClient.newCall(request);
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        showToast(R.string.operate_failed);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        JSONObject jo = HttpResponses.parseBody(response, true, fc -> {});
                        if (jo != null) {
                            // The item is removed and the adapter told about it on the UI thread.
                            runOnUi(() -> {
                                // UserItem does not override equals, so this removes this exact
                                // item by identity.
                                tempJoins.remove(UserItem.this);
                                adapter.notifyDataSetChanged();
                            });
                        }
                    }
                });
            }
        }

        @Override
        public String toString() {

            return "name: " + getName() +
                    ", role: " +
                    getRole() +
                    ", account: " +
                    getAccount() +
                    ", description: " +
                    getDescription();
        }
    }

    /**
     * One temporary join from the tempJoins response; name and role come from its nested joiner
     * object.
     */
    private static class TempJoinInfo {
        String userId;
        String tokenId;
        String role;
        String name;
        long expires;
        long start;
        long times;
        NetSyncTrans.ShareOps.Permissions permissions;

        /**
         * Returns null for a null object, for any exception while reading, and for a join whose
         * start plus expires lies before the current time in milliseconds.
         */
        static TempJoinInfo parse(JSONObject jo) {
            try {
                if (jo != null) {
                    TempJoinInfo info = new TempJoinInfo();
                    info.permissions = NetSyncTrans.ShareOps.Permissions.fromJson(
                            jo.optJSONObject("permissions"));
                    info.userId = jo.optString("userId");
                    info.tokenId = jo.optString("tokenId");
                    info.expires = jo.optLong("expires");
                    info.start = jo.optLong("start");
                    info.times = jo.optInt("times");
                    JSONObject jjo = jo.optJSONObject("joiner");
                    // jjo is null when joiner is absent; the NullPointerException from this line
                    // is swallowed by the catch below, so such entries are dropped.
                    info.name = jjo.optString("name");
                    info.role = jjo.optString("role");
                    // Example: start 1000 and expires 500 stay valid while the clock reads at most
                    // 1500.
                    return (info.start + info.expires >= System.currentTimeMillis()) ? info : null;
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Binds the title and list views and, when a network is known, attaches the adapter before
     * starting both loads, so the background results have an adapter to notify. Without a network
     * it shows error code 1004 and returns the view with no adapter attached.
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_net_user, container, false);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        backButton = (TintImageView) rootView.findViewById(R.id.iv_back);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        netText = (TextView) rootView.findViewById(R.id.tv_net);
        usersView = (RecyclerView) rootView.findViewById(R.id.rv_users);

        backButton.setOnClickListener(v -> goBack());

        // Keeps a network that was already set and asks getNetwork only when none was.
        if (network == null) {
            network = getNetwork();
        }

        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
        } else {
            netText.setText(network.getName());

            adapter = new UserAdapter();
            usersView.setAdapter(adapter);
            usersView.setLayoutManager(new LinearLayoutManager(getContext()));

            // The users are sorted off the main thread. The lists are filled and redrawn on the UI
            // thread.
            runInBackground(() -> {
                final ArrayList<UserItem> admins = new ArrayList<>();
                final ArrayList<UserItem> normals = new ArrayList<>();
                // A null entry ends the scan, so no users after it are listed. The role test
                // matches isAdmin, so owners go into the admin section.
                for (DeviceTimers.GroupSync.UserInfoConf user : network.listUsers()) {
                    if (user == null) break;
                    if (user.role.equalsIgnoreCase("network.user.role.admin") || user.role.equalsIgnoreCase("network.user.role.owner")) {
                        admins.add(new UserItem(user));
                    } else {
                        normals.add(new UserItem(user));
                    }
                }
                runOnUi(() -> {
                    // The lists are appended to, not replaced.
                    adminUsers.addAll(admins);
                    normalUsers.addAll(normals);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                });
            });

            loadTempJoins();
        }
        return rootView;
    }

    /**
     * Returns the title bar tagged true; it relies on the inflating overload having run first,
     * because titleLayout is only assigned there.
     */
    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * Keeps the views of one user row so binding does not look them up again.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView nameText;
        private TextView accountText;
        private TextView descText;
        private TextView roleText;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            accountText = (TextView) itemView.findViewById(R.id.tv_account);
            descText = (TextView) itemView.findViewById(R.id.tv_decs);
            roleText = (TextView) itemView.findViewById(R.id.tv_role);
        }
    }

    // Rows: header, admins, [header, normal users], [header, temporary joins]
    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Maps a list position to its user, or null for header rows. With A admins and N normal
         * users, position p in 1..A is admin p-1, p in A+2..A+N+1 is normal p-A-2, and temporary
         * joins start after the next header. Example: A=2, N=3 and one temporary join give nine
         * rows, and position 8 maps to tempJoins index 8-2-3-3 = 0.
         */
        public UserItem getUser(int position) {
            UserItem item = null;
            if (getItemViewType(position) == 1) {
                if (position < getItemCount()) {
                    if (position <= adminUsers.size()) {
                        item = adminUsers.get(position - 1);
                    } else if (!normalUsers.isEmpty()) {
                        if (position > adminUsers.size() && position <= adminUsers.size() + normalUsers.size() + 1) {
                            item = normalUsers.get(position - adminUsers.size() - 2);
                        } else if (!tempJoins.isEmpty() && position > adminUsers.size() + normalUsers.size() + 2) {
                            item = tempJoins.get(position - adminUsers.size() - normalUsers.size() - 3);
                        }
                    } else if (!tempJoins.isEmpty() && position > adminUsers.size() && position <= adminUsers.size() + tempJoins.size() + 1) {
                        // With no normal users there is no normal header, so temporary joins start
                        // right after their own header at A+1.
                        item = tempJoins.get(position - adminUsers.size() - 2);
                    }
                }
            }
            return item;
        }

        /**
         * True for the header that opens the temporary-join section; its position depends on
         * whether the normal section exists. Example: with 2 admins, no normal users and some
         * temporary joins it is position 3.
         */
        private boolean isAppletRow(int position) {
            return (normalUsers.isEmpty() && !tempJoins.isEmpty() && position == adminUsers.size() + 1)
                    || (!normalUsers.isEmpty() && !tempJoins.isEmpty() && position == adminUsers.size() + normalUsers.size() + 2);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The header's inflated root is later cast to TextView in onBindViewHolder; the
            // anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            if (viewType == 0) {
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_recycler_index, viewGroup, false)) {};
            } else {
                return new UserViewHolder(inflater.inflate(R.layout.item_net_user, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Position 0 opens the full-authority section, the temporary-join header the applet
            // section, and the remaining header the partial section for normal users.
            if (getItemViewType(position) == 0) {
                ((TextView) holder.itemView).setText(position == 0 ? R.string.full_authority : (isAppletRow(position) ? R.string.applet_authority : R.string.partial_authority));
            } else {
                UserItem user = getUser(position);
                UserViewHolder viewHolder = (UserViewHolder) holder;
                String name = user.getName();
                viewHolder.nameText.setVisibility(name == null ? View.GONE : View.VISIBLE);
                if (name != null) {
                    viewHolder.nameText.setText(name);
                }
                viewHolder.accountText.setText(user.getAccount());
                // Owner and admin get their own label and badge background; any other role shows
                // as a plain user.
                boolean owner = user.getRole().equalsIgnoreCase("network.user.role.owner");
                boolean admin = user.getRole().equalsIgnoreCase("network.user.role.admin");
                viewHolder.roleText.setText(owner ? R.string.user_role_owner : admin ? R.string.user_role_admin : R.string.user_role_user);
                viewHolder.roleText.setBackgroundResource(owner ? R.drawable.bg_owner : (admin ? R.drawable.bg_admin : R.drawable.bg_normal_user));
                viewHolder.descText.setText(user.getDescription());
                holder.itemView.setOnClickListener(v ->
                        UiUtils.showDialog(
                                getActivity(),
                                R.layout.dialog_user_config,
                                (dialog, vt) -> {
                                    TextView userText = (TextView) vt.findViewById(R.id.tv_user);
                                    final TextView deleteTxt = (TextView) vt.findViewById(R.id.tv_delete);
                                    final TextView cancelTxt = (TextView) vt.findViewById(R.id.tv_cancel);

                                    // The dialog names the user by the text already bound to this
                                    // row.
                                    userText.setText(viewHolder.accountText.getText());

                                    cancelTxt.setOnClickListener(v1 -> dialog.dismiss());
                                    deleteTxt.setOnClickListener(v1 -> {
                                        dialog.dismiss();
                                        new android.support.v7.app.AlertDialog.Builder(
                                                getContext())
                                                .setMessage(R.string.sure_to_delete_user)
                                                .setPositiveButton(R.string.confirm,(dialog1, which) -> {
                                                    // Deleting requires the current user to be an admin
                                                    // of the network; otherwise a toast is shown and
                                                    // nothing is sent.
                                                    if (!network.isAdminUser()) {
                                                        UiUtils.showToast(R.string.admin_permission_req, false);
                                                        return;
                                                    }
                                                    user.leave();
                                                })
                                                .setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                                                .show();
                                    });
                                }));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0, the normal-section header at A+1 when normal users exist, and the
            // temporary-join header are type 0; every other row is a user.
            return position == 0 || (!normalUsers.isEmpty() && position == adminUsers.size() + 1) || isAppletRow(position) ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // The admin header is always counted, so an empty network still has one row; each
            // other section adds its size plus one header only when non-empty.
            int count = adminUsers.size() + 1;
            if (!normalUsers.isEmpty()) {
                count += normalUsers.size() + 1;
            }
            if (!tempJoins.isEmpty()) {
                count += tempJoins.size() + 1;
            }
            return count;
        }
    }

    /**
     * Changes a member's role through the network manager and mirrors a success locally. Quitting
     * oneself is refused before any request is sent. On success a quit removes the member from
     * both lists, since it may sit in either, and any other role is written onto the shared member
     * object, which getRole reads, before the list is redrawn.
     */
    private void changeUserRole(
            DeviceTimers.GroupSync.UserInfoConf user,
            String role)
    {
        if (user.userId.equals(network.getCurrentUserId()) && role.equals("network.user.role.quit")) {
            UiUtils.showToast(getString(R.string.dont_delete_self), false);
            return;
        }
        CoreData.getInstance().networkManager.changeRole(
                network,
                user.userId,
                role,
                (err, msg, obj) -> {
                    if (err != 0) {
                        ToastHelper.show(R.string.operate_failed, false);
                    } else {
                        ToastHelper.show(R.string.operate_success, true);
                        runOnUi(() -> {
                            if (role.equals("network.user.role.quit")) {
                                removeUser(adminUsers, user);
                                removeUser(normalUsers, user);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                user.role = role;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Walks backwards so removing an element does not shift entries not yet visited; matches by
     * reference to the member object and removes every row that wraps it.
     */
    private void removeUser(ArrayList<UserItem> items, DeviceTimers.GroupSync.UserInfoConf user) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).auth == user) {
                items.remove(i);
            }
        }
    }
}
