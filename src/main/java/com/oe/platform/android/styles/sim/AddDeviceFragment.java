/*
 * Hosts the add-device screen: a title bar with back arrow and Bluetooth state icon, a refresh
 * button, and a ViewPager with a single BleAddFragment page. Pressing refresh spins the refresh
 * icon and tells that page to rescan through refreshDevices. Network updates from the base class
 * swap the Bluetooth icon between connected and disconnected images. The no-argument
 * createContentView hands back the title bar found by the inflating overload, so the inflating
 * overload must run first.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import android.support.v4.app.FragmentPagerAdapter;
import com.ws.up.frame.network.GlobalNetwork;

public class AddDeviceFragment extends BaseFragment2 {

    private static String TAG = AddDeviceFragment.class.getSimpleName();

    private RelativeLayout titleLayout;
    private TintImageView backIcon;
    private TImageView bleStateIcon;
    private TextView titleText;

    private ViewPager viewPager;


    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_sim_add_device, container, false);

        titleLayout = v.findViewById(R.id.rl_top);
        backIcon = v.findViewById(R.id.iv_back);
        bleStateIcon = v.findViewById(R.id.iv_ble_state);
        titleText = v.findViewById(R.id.tv_title);

        backIcon.setOnClickListener(v1 -> goBack());

        viewPager = v.findViewById(R.id.viewpager);
        // The child fragment manager makes the embedded page's lifecycle follow this fragment
        // rather than the activity.
        AddDevicePagerAdapter adapter = new AddDevicePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        v.findViewById(R.id.iv_refresh).setOnClickListener(v1 -> {
            // Rotates 40 full turns (360 * 40 = 14400 degrees) around the icon's own centre over
            // 40000 ms, which is one turn per second.
            RotateAnimation animation = new RotateAnimation(0, 360 * 40, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(40000);//设置动画持续时间
            v1.startAnimation(animation);
            // bleFragment is read when the click happens, so the call reaches whatever instance
            // instantiateItem last stored, including one the fragment manager restored.
            adapter.bleFragment.refreshDevices();
        });
        // The cast requires the root of frag_sim_add_device to be a LinearLayout; any other root
        // throws ClassCastException.
        return (LinearLayout) v;
    }

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        // Updates can arrive before the view exists, when bleStateIcon is still null.
        if (bleStateIcon != null) {
            // Tinting is turned off so the chosen drawable shows its own colours.
            bleStateIcon.setTint(false);
            if (useWhiteIcons()) {
                // The icon shows connected when bleConnected is true. It also has a white-style
                // variant.
                bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
            } else {
                bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected : R.drawable.ble_disconnected);
            }
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        setTitleVisible(true);
        setTitleVisible(true);
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }


    @Override
    protected ViewGroup createContentView() {
        // titleLayout is set only by the inflating createContentView, so that overload must run
        // first or this returns null.
        titleLayout.setTag(true);
        return titleLayout;
    }


    /**
     * Single-page adapter: getCount is 1, and getItem returns the same bleFragment for any
     * position.
     */
    private class AddDevicePagerAdapter extends FragmentPagerAdapter {

        BleAddFragment bleFragment = new BleAddFragment();

        AddDevicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public BaseFragment getItem(int position) {
            return bleFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can hand back a fragment the manager already holds, for example
            // after recreation, instead of calling getItem. Storing it here keeps refreshDevices
            // pointed at the page actually shown.
            bleFragment = (BleAddFragment) super.instantiateItem(container, position);
            return bleFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
