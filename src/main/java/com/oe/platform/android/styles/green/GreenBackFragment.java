/*
 * Gives the inherited network-sharing screen a green header after the base view setup: a green
 * back image, a greenDefault header background and a white title.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.R;
import com.oe.platform.android.fragment.ShareNetworkFragment;

public class GreenBackFragment extends ShareNetworkFragment implements View.OnClickListener {
private static final String TAG = GreenBackFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tint is turned off before the green back image is set.
        backImage.setTint(false);
        backImage.setImageResource(R.drawable.green_back);
        topLayout.setBackgroundColor(getResources().getColor(R.color.greenDefault));
        titleView.setTextColor(Color.WHITE);
    }
}
