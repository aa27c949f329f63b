/*
 * Builds its page through a PlaceList helper set up with the fragment_place layout and
 * SimLoginFragment, and drives that helper from the fragment lifecycle. The helper refreshes on
 * start, pauses on stop, and receives one specific activity result. Every other result goes to the
 * base class. On start, tapping the ll_tip view opens a dialog whose tv_copy view closes it and is
 * tinted with the theme color. The no-argument createContentView returns the title layout captured
 * by the inflating overload, so that overload must run first.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.place.PlaceList;
import com.oe.platform.android.util.ThemeColors;

@Deprecated
public class NetworkTipFragment extends BaseFragment2 {
    private static final String TAG = NetworkTipFragment.class.getSimpleName();
    private PlaceList pageHelper;

    private RelativeLayout titleLayout;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The other lifecycle methods here use pageHelper without a null check, so they rely on
        // this method having run first.
        pageHelper = new PlaceList(this, R.layout.fragment_place, SimLoginFragment.class);
        LinearLayout layout = pageHelper.createView(inflater, container);
        titleLayout = layout.findViewById(R.id.rl_title);
        return layout;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // This request code is handled by the place list
        if (requestCode == 49374) {
            pageHelper.onActivityResult(requestCode, resultCode, data);
            handled = true;
        } else {
            handled = super.handleActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    @Override
    public void onFragmentStart() {
        super.onFragmentStart();
        pageHelper.refresh();
        getContentView().findViewById(R.id.ll_tip).setOnClickListener(view -> {
            android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setView(R.layout.dialog_network_tip).create();
            // The dialog's views are looked up once it is shown, because its content view is only
            // attached to the window then.
            alertDialog.setOnShowListener(dialogInterface -> {
                TextView tipView = alertDialog.getWindow().findViewById(R.id.tv_copy);
                tipView.setOnClickListener(v -> dialogInterface.dismiss());
                // mutate() gives this view its own drawable state, so the tint does not carry over
                // to other views that share the same background resource.
                Drawable drawable = tipView.getBackground().mutate();
                android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getThemeColor());
                tipView.setBackground(drawable);
            });
            alertDialog.show();
        });
    }

    @Override
    public void onFragmentStop() {
        pageHelper.onPause();
        super.onFragmentStop();
    }

    @Override
    protected ViewGroup createContentView() {
        // Returns the layout found in the inflating createContentView, so that method must run
        // before this one.
        titleLayout.setTag(true);
        return titleLayout;
    }
}
