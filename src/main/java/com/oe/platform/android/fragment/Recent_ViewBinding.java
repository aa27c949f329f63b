/*
 * Binds Recent's five view fields to views found by id in the given source view, and unbind nulls
 * them again. Utils.findRequiredViewAsType throws when a view is missing or has the wrong type.
 */
package com.oe.platform.android.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class Recent_ViewBinding implements Unbinder {
    private Recent target;

    public Recent_ViewBinding(Recent target, View source) {
        this.target = target;

        target.mRvRecent = Utils.findRequiredViewAsType(source, R.id.rv_recent, "field 'mRvRecent'", RecyclerView.class);
        target.mLlMusic = Utils.findRequiredViewAsType(source, R.id.ll_music, "field 'mLlMusic'", LinearLayout.class);
        target.mTvMusicStat = Utils.findRequiredViewAsType(source, R.id.play_stat, "field 'mTvMusicStat'", TextView.class);
        target.mTvMusicName = Utils.findRequiredViewAsType(source, R.id.tv_music_name, "field 'mTvMusicName'", TextView.class);
        target.mTvDevName = Utils.findRequiredViewAsType(source, R.id.tv_dev_name, "field 'mTvDevName'", TextView.class);
    }

    @Override
    public void unbind() {
        Recent target = this.target;
        // Clearing the target reference first makes a second unbind fail here instead of running
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvRecent = null;
        target.mLlMusic = null;
        target.mTvMusicStat = null;
        target.mTvMusicName = null;
        target.mTvDevName = null;
    }
}
