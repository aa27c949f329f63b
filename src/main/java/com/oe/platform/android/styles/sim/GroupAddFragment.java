/*
 * Lists the network's groups as targets for the shared list screen in SimTargetsFragment. It also
 * fills a header whose add button opens SimEditGroupFragment through
 * NetworkDialogs.addDeviceAndOpen. loadTargets builds one Target per group from the network's
 * sorted list. Views found by id are kept in a lazily built map that is emptied in onDestroyView.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分组列表页面
 */
public final class GroupAddFragment extends SimTargetsFragment {

    @Override
    public Target.Type getTargetType() {
        return Target.Type.TYPE_GROUP;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    /**
     * Runs after super, so the shared layout exists when the add button and header texts are
     * looked up.
     */
    @Override
    public void onContentViewCreated(View view, Bundle savedInstanceState) {
        super.onContentViewCreated(view, savedInstanceState);
        ((TintImageView) this.findCachedView(R.id.ivAdd))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        NetworkDialogs.addDeviceAndOpen( (BaseFragment) GroupAddFragment.this, SimEditGroupFragment.class);
                    }
                });
        TextView textView = (TextView) this.findCachedView(R.id.tvAddTitle);
        textView.setText(this.getString(R.string.create_group));
        textView = (TextView) this.findCachedView(R.id.tvAddDes);
        textView.setText(this.getString(R.string.group_benefit));
    }

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<Integer, View>();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is emptied after the view is destroyed, so a recreated view is never served
        // old widgets.
        this.clearViewCache();
    }

    /**
     * Returns an empty list when there is no network or no group list, and fetches the network
     * first if it is not yet set.
     */
    public ArrayList<Target> reloadTargets() {
        ArrayList<Target> list = new ArrayList<>();
        if (this.network == null) {
            this.network = this.getNetwork();
        }

        GlobalNetwork network = this.network;
        if (network != null) {
            List<Group> groups = network.listGroupsSorted();
            if (groups != null) {
                for (Group group : groups) {
                    list.add(new Target(group));
                }
            }
        }

        return list;
    }

    @Override
    public List loadTargets() {
        return this.reloadTargets();
    }

    private HashMap viewCache;
}
