/*
 * Restyles the inherited name-editing screen in green: after the base view is created, it looks up
 * the back icon, confirm icon, header layout and title by id and recolors them.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.ModifyNameFragment;
import com.oe.platform.android.widget.TintImageView;

public class GreenConfirmFragment extends ModifyNameFragment {
    private static final String TAG = GreenConfirmFragment.class.getSimpleName();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViewById returns null for an absent id, so every id used here has to exist in the
        // inflated layout.
        TintImageView ivBack = (TintImageView) view.findViewById(R.id.iv_back);
        ivBack.setImageResource(R.drawable.green_back);
        ivBack.setTintColor(Color.WHITE);

        TintImageView ivConfirm=(TintImageView) view.findViewById(R.id.iv_confirm);
        ivConfirm.setTint(false);
        ivConfirm.setImageResource(R.drawable.green_confirm);
        view.findViewById(R.id.rl_top).setBackgroundColor(getResources().getColor(R.color.greenDefault));
        ((TextView) view.findViewById(R.id.title)).setTextColor(Color.WHITE);
    }
}
