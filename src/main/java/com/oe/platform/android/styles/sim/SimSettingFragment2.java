/*
 * Builds a settings screen whose rows each open another screen for a result: account, place, theme
 * color, home style and module settings. The inflating createContentView finds the views, reads
 * the fromMain argument, wires the clicks and fills in the home style, network name, logo and
 * brand text. The no-argument createContentView returns the title layout stored by the first one,
 * so it must run after it. The static backEnabled flag decides whether back, from the icon or the
 * system key, pops normally or opens SimMainFragment once.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.widget.TintImageView;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * <pre>
 *     desc   : 设置列表
 * </pre>
 */
public class SimSettingFragment2 extends BaseFragment2 {
    private static final String TAG = SimSettingFragment2.class.getSimpleName();

    /**
     * Static, so every instance shares it; while false, the next back press opens SimMainFragment
     * instead of going back and sets this to true again.
     */
    public static boolean backEnabled = true;

    /**
     * Passed as the last argument to every startFragmentForResult call on this screen.
     */
    private final int delay = 100;
    private TextView accountText;
    /**
     * Taken from the "fromMain" argument and forwarded unchanged to ModuleSettingFragment; stays
     * false when no arguments were given.
     */
    private boolean fromMain = false;

    /**
     * Kept so the no-argument createContentView can return it.
     */
    private RelativeLayout titleLayout;


    @Override
    public LinearLayout createContentView(LayoutInflater inflater,
                                        ViewGroup container,
                                        Bundle savedInstanceState) {
        LinearLayout mRoot = (LinearLayout) inflater.inflate(R.layout.frag_sim_setting_old, container, false);
        titleLayout = (RelativeLayout) mRoot.findViewById(R.id.rl_title);
        TintImageView btnBack = (TintImageView) mRoot.findViewById(R.id.iv_back);
        ImageView ivLogo = (ImageView) mRoot.findViewById(R.id.iv_logo);
        TextView brandInfoTv = (TextView) mRoot.findViewById(R.id.tv_brand_info);
        LinearLayout llAccount = (LinearLayout)mRoot.findViewById(R.id.ll_account);
        accountText = (TextView)mRoot.findViewById(R.id.tv_account);
        LinearLayout llPlace = (LinearLayout) mRoot.findViewById(R.id.ll_place);
        TextView mTvPlaceName = (TextView) mRoot.findViewById(R.id.tv_place);
        LinearLayout llThemeColor = (LinearLayout) mRoot.findViewById(R.id.ll_theme_color);
        TintImageView ivThemeColor = (TintImageView) mRoot.findViewById(R.id.iv_theme_color);
        LinearLayout llHomeStyle = (LinearLayout) mRoot.findViewById(R.id.ll_style);
        TintImageView styleIcon = (TintImageView) mRoot.findViewById(R.id.iv_style);
        TextView styleNameText = (TextView) mRoot.findViewById(R.id.tv_home_style);
        LinearLayout llModule = (LinearLayout) mRoot.findViewById(R.id.ll_module);

        Bundle arguments = getArguments();
        if(arguments != null) {
            fromMain = arguments.getBoolean("fromMain", false);
        }

        // Same branch as onBackPressed, so the back icon and the system back key behave alike.
        btnBack.setOnClickListener((view) -> {
            if (backEnabled) {
                goBack();
            } else {
                startFragment(SimMainFragment.class, null,false,true,false);
                backEnabled = true;
            }
        });

        ivThemeColor.setTintColor(AppConfig.getThemeColor());

        // Opens AccountDetailFragment only when logged in with a user id other than the fixed one
        // compared here; otherwise, that id included, opens SimLoginFragment.
        llAccount.setOnClickListener(v ->{
            startFragmentForResult(Account.getInstance().isLoggedIn() && !"00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())?AccountDetailFragment.class: SimLoginFragment.class, null, delay);
        });
        llThemeColor.setOnClickListener(v -> startFragmentForResult(ThemeColorFragment.class, null, delay));
        llHomeStyle.setOnClickListener(v -> startFragmentForResult(SimHomeStyle.class, null, delay));
        // Home style 1 shows the block icon and name; every other value falls back to list.
        if (AppConfig.getHomeStyle() == 1) {
            styleIcon.setImageResource(R.drawable.block);
            styleNameText.setText(R.string.block);
        } else {
            styleIcon.setImageResource(R.drawable.list);
            styleNameText.setText(R.string.list);
        }

        // With no current network the place label is set to an empty string.
        GlobalNetwork net = CoreData.getInstance().networkManager.getCurrentNetwork();
        mTvPlaceName.setText(net != null ? net.getName() : "");
        llPlace.setOnClickListener(v -> startFragmentForResult(NetworkTipFragment.class, null, delay));

        loadImage(ivLogo, AppConfig.getLogoUrl(), R.drawable.oe_logo);
        llModule.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putBoolean("fromMain", fromMain);
            startFragmentForResult(ModuleSettingFragment.class, data, delay);
        });
        AppConfig.getBrandName();
        // Two lines: the app name, then the version_name string followed by the literal version
        // text.
        String brandInfo = getString(R.string.app_name) + "\n" + getResources().getString(R.string.version_name) + "1.5.6 (10506)";
        brandInfoTv.setText(brandInfo);
        return mRoot;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true after the redirect so the press counts as handled.
        if (backEnabled) {
            return super.onBackPressed();
        }else {
            startFragment(SimMainFragment.class, null,false,true,false);
            backEnabled = true;
            return true;
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Runs on each resume, so a login or logout done in a screen opened from here shows on
        // return; only isLoggedIn is checked here, not the user id.
        if(Account.getInstance().isLoggedIn()){
            accountText.setText(Account.getInstance().userName);
        }else {
            accountText.setText(R.string.not_login);
        }
    }

    @Override
    protected ViewGroup createContentView() {
        // titleLayout is set by the inflating overload, so that overload must have run first.
        titleLayout.setTag(true);
        return titleLayout;
    }
}
