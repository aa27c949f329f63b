/*
 * Shows an about page for one device, chosen by the integer shortId argument: its icon, name,
 * model, brand, brand icon, product info and product type. The device is looked up when the view
 * is created. If it is invalid, an empty LinearLayout is returned and no field is filled. On every
 * resume the device is looked up again and its actor on the current network is asked to refresh
 * its info.
 */
package com.oe.platform.android.styles.simplicity.fragment;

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
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.NetworkDialogs;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;

public class SimAboutDevice extends BaseFragment {
    @BindView(R.id.iv_back)
    TintImageView mIvBack;
    @BindView(R.id.iv_logo)
    RoundImageView mIvLogo;
    @BindView(R.id.tv_product_name)
    TextView mTvName;
    @BindView(R.id.tv_product_info)
    TextView mTvInfo;
    @BindView(R.id.tv_product_brand)
    TextView mTvBrand;
    @BindView(R.id.tv_model_name)
    TextView mTvModelName;
    @BindView(R.id.tv_product_type)
    TextView mTvProductType;
    @BindView(R.id.iv_product_brand)
    ImageView mIvProductBrand;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_about_device, container, false);
        unbinder = bindViews(this, view);
        mIvBack.setOnClickListener(v -> goBack());
        // The arguments must carry a shortId; it picks both the device and its display name.
        int shortId = getArguments().getInt("shortId");
        DeviceTimers.Device device = NetworkDialogs.getDeviceByShortId(shortId);
        // An invalid device yields a blank page, though the back button is already wired.
        if (isInvalid(device))
            return new LinearLayout(getActivity());

        UniId devId = device.devId;
        loadDeviceIcon(devId, mIvLogo);
        mTvName.setText(NetworkDialogs.getNameOf(shortId));
        mTvModelName.setText(AppConfig.getModelName(devId));

        // The brand icon loads asynchronously. On failure the default icon stays.
        loadImage(mIvProductBrand, AppConfig.getBrandIconUrl(devId), R.drawable.product_default_icon);

        mTvBrand.setText(AppConfig.getBrandName(devId));
        mTvModelName.setText(AppConfig.getModelName(devId));
        mTvBrand.setText(AppConfig.getBrandName(devId));
        mTvInfo.setText(AppConfig.getProductInfo(devId));
        // The product type name comes from the current network's device record, through its
        // network index and DeviceCatalog.nameOf.
        mTvProductType.setText(
                DeviceTimers.DeviceCatalog.nameOf(CoreData.getInstance().networkManager.getCurrentNetwork().
                        getDeviceOrSelf(devId).getNetworkIndex()));
        return (LinearLayout) view;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The device is looked up again on resume instead of being kept from createContentView.
        UniId devId = NetworkDialogs.getDeviceByShortId(getArguments().getInt("shortId")).devId;
        if (devId != null) {
            CoreData.getInstance().networkManager.getCurrentNetwork().
                    getDeviceActorById(devId).refreshAndGetInfo(true, false);
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }
}
