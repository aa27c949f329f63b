/*
 * Base adapter for rows that use the common target layout; it binds each row in two steps. The
 * first is TargetAdapter's shared binding (name, icon, row click), then TargetBinder.bindTarget
 * for the switch, execute button and status. The tag returned by the second step goes to
 * onBindExtra, so subclasses can add their own work and later check whether the row has since been
 * rebound. Subclasses supply getTarget and may turn off use recording through isTargetEnabled.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * target页面的通用布局
 */

public abstract class CommonTargetAdapter extends TargetAdapter {
    private static final String TAG2 = CommonTargetAdapter.class.getSimpleName();

    private long pendingTag = 0L;

    public CommonTargetAdapter(BaseFragment activity, GlobalNetwork network) {
        super(activity, network);
        this.context = activity;
        this.network = network;
    }

    public TargetHolder createTargetHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        return new TargetHolder(LayoutInflater.from(context.getActivity()).inflate(R.layout.item_common_target_l, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh1, int position) {
        TargetHolder vh = (TargetHolder) vh1;
        bindTarget(vh, position);
    }

    public void bindTarget(TargetHolder vh, int position) {
        // The argument is a TargetHolder, so this resolves to TargetAdapter's DeviceHolder
        // overload and runs TargetBinder.bindCommon before the target-specific binding below.
        super.onBindViewHolder(vh, position);
        // isTargetEnabled becomes bindTarget's record flag, which decides whether pressing the
        // on/off or execute buttons records the target's use.
        long tag = TargetBinder.bindTarget(context, network, getTarget(position), vh, isTargetEnabled());
        onBindExtra(vh, position, tag);
    }

    /**
     * The tag equals the one stamped on vh.itemView; an override doing async work can compare it
     * with itemView.getTag() to skip a row that has been rebound.
     */
    public void onBindExtra(TargetHolder vh, int position, long tag) {
    }

    @Override
    public void onBindViewHolder(DeviceHolder vh1, int position) {
        TargetHolder vh = (TargetHolder) vh1;
        bindTarget(vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTargetHolder(parent, viewType);
    }

    /**
     * Returning false keeps the buttons working but stops them recording use.
     */
    public boolean isTargetEnabled() {
        return true;
    }
}
