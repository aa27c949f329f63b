/*
 * Generic base adapter for target lists. It keeps the fragment and network and binds each row's
 * shared parts (name, icon, markers, row click) through TargetBinder.bindCommon. Subclasses map a
 * position to a Target and add their own views on top.
 */
package com.oe.platform.android.styles.sim.adapters;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import android.support.v7.widget.RecyclerView;
import com.ws.up.frame.network.GlobalNetwork;

import java.lang.ref.WeakReference;

/**
 * Target页面的adapter，主要对项状态进行更新
 */
public abstract class TargetAdapter<V extends DeviceHolder> extends RecyclerView.Adapter<V> {
    private static final String TAG = TargetAdapter.class.getSimpleName();

    protected GlobalNetwork network;
    /**
     * Kept as a strong reference and passed to every bind call; subclasses read it directly.
     */
    protected BaseFragment context;
    private WeakReference<BaseFragment> contextRef;

    public TargetAdapter(BaseFragment activity, GlobalNetwork network) {
        this.context = activity;
        this.network = network;
        this.contextRef = new WeakReference<>(activity);
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        TargetBinder.bindCommon(context, network, getTarget(position), holder);
    }

    /**
     * Called on every bind, so it must return a Target for each position below getItemCount.
     */
    public abstract Target getTarget(int pos);
}
