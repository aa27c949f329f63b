/*
 * Restyles the shared name-editing screen after its base setup. The top bar gets the blueDefault
 * color and the title turns white. The back and confirm icons are tinted white, and the back icon
 * is swapped for the blue arrow.
 */
package com.oe.platform.android.styles.blue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.ModifyNameFragment;
import com.oe.platform.android.widget.TintImageView;

public class BlueTopBarFragment extends ModifyNameFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TintImageView mBack = (TintImageView) view.findViewById(R.id.iv_back);
        mBack.setImageResource(R.drawable.blue_back);
        mBack.setTintColor(Color.WHITE);

        ((TintImageView) view.findViewById(R.id.iv_confirm)).setTintColor(Color.WHITE);

        // The fixed blueDefault color resource is used here, not the ThemeColors value used by the
        // other blue screens.
        view.findViewById(R.id.rl_top).setBackgroundColor(getResources().getColor(R.color.blueDefault));
        ((TextView) view.findViewById(R.id.title)).setTextColor(Color.WHITE);
    }
}
