/*
 * Reuses the parent name-editing page and, once the parent has set up the view, turns on tinting
 * for the confirm icon and colors it with simIconDefaultColor.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.ModifyNameFragment;
import com.oe.platform.android.widget.TintImageView;

/**
 * 输入框确认页
 */
public class SimConfirmFragment extends ModifyNameFragment {

    private final static String TAG = SimConfirmFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's setup runs first, so the tint set below is applied to the finished view.
        super.onViewCreated(view, savedInstanceState);
        ((TintImageView) view.findViewById(R.id.iv_confirm)).setTint(true);
        ((TintImageView) view.findViewById(R.id.iv_confirm))
                .setTintColor(getResources().getColor(R.color.simIconDefaultColor));
    }
}
