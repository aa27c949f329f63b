/*
 * Recolors the shared group editor. The top bar takes the theme color, the back and confirm icons
 * turn white with the back icon swapped for the blue arrow, and each bound row's add icon is
 * tinted with the theme color.
 */
package com.oe.platform.android.styles.blue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.EditGroup;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;

public class BlueEditGroupFragment extends EditGroup {

    /**
     * Only the row's add icon is tinted here. The cast requires ivAdd to be a TImageView.
     */
    @Override protected void onBindItem(DeviceViewHolder viewHolder, int position) {
        ((TImageView) viewHolder.ivAdd).setTintColor(ThemeColors.getThemeColor());
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRlTop.setBackgroundColor(ThemeColors.getThemeColor());

        mBack.setImageResource(R.drawable.blue_back);

        ((TintImageView) mConfirm).setTintColor(Color.WHITE);
        ((TintImageView) mBack).setTintColor(Color.WHITE);
    }
}
