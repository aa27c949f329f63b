/*
 * Shows a fixed about screen. It inflates the layout, binds its views, writes the same version
 * string into two text views, wires the back icon to goBack, and makes the website row open a
 * browser through openUrl.
 */
package com.oe.platform.android.styles.blue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.peldebex.widget.RoundImageView;

public class BlueAboutUs extends BaseFragment {

    /**
     * These fields are assigned by BlueAboutUs_ViewBinding from the inflated layout and set back
     * to null when it unbinds.
     */
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_icon)
    RoundImageView ivIcon;
    @BindView(R.id.tv_product)
    TextView tvProduct;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    @BindView(R.id.tv_description)
    TextView tvDescription;
    @BindView(R.id.tv_version2)
    TextView tvVersion2;
    @BindView(R.id.ll_version)
    LinearLayout llVersion;
    @BindView(R.id.tv_website)
    TextView tvWebsite;
    @BindView(R.id.ll_website)
    LinearLayout llWebsite;
    @BindView(R.id.tv_bottom)
    TextView tvBottom;

    /**
     * Sends an ACTION_VIEW intent carrying the parsed URI; the fragment must be attached so that
     * getActivity() is non-null.
     */
    private void openUrl(String url) {
        Uri webUri = Uri.parse(url);

        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(webUri);

        getActivity().startActivity(webIntent);
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_blue_about_us, container, false );
        // Binding must run before the setText and listener calls below, because the view fields
        // stay null until then.
        unbinder = bindViews(this, view);
        String version = "V" + "1.5.6";
        tvVersion.setText(version);
        tvVersion2.setText(version);
        ivBack.setOnClickListener(view1 -> goBack());
        tvWebsite.setText("www.company.example");
        llWebsite.setOnClickListener(view1 -> openUrl("http://www.company.example"));
        return (LinearLayout) view;
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }
}
