/*
 * Caches the views of one tag info row, which shows either a numeric value with unit token and
 * unit name, or a level text in place of the value. TargetBinder.bindTagInfo fills these views and
 * toggles which of valueLayout and levelView is visible. layoutRes names the layout whose ids the
 * constructor looks up.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;

/**
 * tag信息的Holder
 */

public class TagInfoHolder extends RecyclerView.ViewHolder {
    public ImageView iconView;
    public TextView labelView;
    public TextView valueView;
    public TextView unitTokenView;
    public TextView unitNameView;
    public LinearLayout valueLayout;

    /**
     * Shown only for level-type tags; bindTagInfo then hides valueLayout in its place.
     */
    public TextView levelView;

    /**
     * Inflate this layout for the holder; the constructor's lookups expect its ids.
     */
    public static int layoutRes() {
        return R.layout.item_tag_info_white;
    }

    public TagInfoHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        labelView = (TextView) itemView.findViewById(R.id.label);
        valueView = (TextView) itemView.findViewById(R.id.value);
        unitTokenView = (TextView) itemView.findViewById(R.id.unit_token);
        unitNameView = (TextView) itemView.findViewById(R.id.unit_name);
        valueLayout = (LinearLayout) itemView.findViewById(R.id.llValue);
        levelView = (TextView) itemView.findViewById(R.id.tvLevel);
    }
}
