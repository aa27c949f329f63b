/*
 * Restyles the parent group editor: a white top bar, back and confirm icons tinted with
 * simIconDefaultColor, and each item's add icon tinted with the current theme color.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.EditGroup;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;

public class SimGroupEditFragment extends EditGroup {
    private final static String TAG = SimGroupEditFragment.class.getSimpleName();

    @Override
    protected void onBindItem(DeviceViewHolder holder, final int position) {
        ((TImageView) holder.ivAdd).setTintColor(ThemeColors.getThemeColor());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRlTop.setBackgroundColor(Color.WHITE);
        // The casts below require mBack and mConfirm to be TintImageView instances.
        int color = getResources().getColor(R.color.simIconDefaultColor);
        ((TintImageView) mBack).setTintColor(color);
        ((TintImageView) mConfirm).setTintColor(color);
    }
}
