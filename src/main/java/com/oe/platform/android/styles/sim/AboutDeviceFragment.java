/*
 * Builds a device information screen for the device given by the "shortId" fragment argument. It
 * inflates the layout, looks the device up on the current network, and fills in the product name,
 * the catalog name for the device's network index, a brand label, a fixed info line and the device
 * icon. If no network can be obtained, it shows an error toast and returns the inflated layout
 * with none of these fields filled. Tapping the info line copies its text, and the back icon
 * returns to the previous screen.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.network.DeviceTimers;

public class AboutDeviceFragment extends BaseFragment2 {

    private RelativeLayout titleBar;
    private TintImageView backButton;
    private TextView titleText;
    private RoundImageView logoImage;
    private TextView productName;
    private TextView productType;
    private ImageView brandImage;
    private TextView brandText;
    private TextView infoText;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_about_device, container, false);

        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        backButton = (TintImageView) rootView.findViewById(R.id.iv_back);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        logoImage = (RoundImageView) rootView.findViewById(R.id.iv_logo);
        productName = (TextView) rootView.findViewById(R.id.tv_product_name);
        productType = (TextView) rootView.findViewById(R.id.tv_product_type);
        brandImage = (ImageView) rootView.findViewById(R.id.iv_product_brand);
        brandText = (TextView) rootView.findViewById(R.id.tv_product_brand);
        infoText = (TextView) rootView.findViewById(R.id.tv_product_info);

        // getArguments() must be non-null here; Bundle.getInt returns 0 when "shortId" is absent.
        int shortId = getArguments().getInt("shortId");

        // The inherited network field is fetched only when it is not already set, so a network
        // assigned earlier is reused.
        if (network == null) {
            network = getNetwork();
        }

        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return rootView;
        }

        DeviceTimers.Device device = network.findDevice(shortId);
        productType.setText(DeviceTimers.DeviceCatalog.nameOf(device.getNetworkIndex()));
        productName.setText(device.name);
        brandImage.setVisibility(View.GONE);
        brandText.setText(R.string.oe);
        infoText.setText("https://www.vendor.example");
        infoText.setOnClickListener((view) -> {
            // Reads the text at click time, so it copies whatever the view shows then, not the
            // value passed when the listener was set.
            String text = infoText.getText().toString();
            UiUtils.copyText(text);
        });
        loadDeviceIcon(device, logoImage);

        backButton.setOnClickListener((view) -> goBack());

        return rootView;
    }

    @Override
    protected ViewGroup createContentView() {
        // Depends on the inflating overload having run first, since titleBar is only assigned
        // there.
        titleBar.setTag(true);
        return titleBar;
    }
}
