/*
 * Settings page that shows the current account, theme colour, home style, place (network) name,
 * brand logo and brand name with version text. Each of the four rows opens a sub-page for a
 * result, all with the same request code. Most values are read once when the view is created. The
 * account label is refreshed each time the page resumes.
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
import com.oe.platform.android.widget.TintImageView;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * 设置
 */

public class SimSetting extends BaseFragment {

  private static final String TAG = SimSetting.class.getSimpleName();
  @BindView(R.id.tv_account)
  TextView mTvAccount;
  @BindView(R.id.ll_account)
  LinearLayout mLlAccount;
  @BindView(R.id.tv_home_style)
  TextView mTvHomeStyle;
  @BindView(R.id.ll_style)
  LinearLayout mLlStyle;
  @BindView(R.id.iv_style)
  TintImageView mIvStyle;
  @BindView(R.id.ll_theme_color)
  LinearLayout mLlThemeColor;
  @BindView(R.id.iv_theme_color)
  TintImageView mIvThemeColor;
  @BindView(R.id.tv_place)
  TextView mTvPlace;
  @BindView(R.id.ll_place)
  LinearLayout mLlPlace;
  @BindView(R.id.iv_logo)
  ImageView mIvLogo;
  @BindView(R.id.tv_brand_info)
  TextView mTvBrandInfo;
  /**
   * Shared by all four sub-pages, so a returning result cannot be told apart by its request code
   * alone.
   */
  private final int requestCode = 100;


  @Override
  public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_setting, container, false);
    unbinder = bindViews(this, v);
    mIvThemeColor.setTintColor(AppConfig.getThemeColor());
    // the fixed placeholder user id opens the login page like a logged-out account
    mLlAccount.setOnClickListener(view -> {
      startFragmentForResult(Account.getInstance().isLoggedIn()
          && !"00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())
          ? SimAccDetail.class : SimLoginFragment.class, null, requestCode);
    });
    mLlThemeColor.setOnClickListener(view -> {
      startFragmentForResult(SimThemeColorPic.class, null, requestCode);
    });
    mLlStyle.setOnClickListener(view -> {
      startFragmentForResult(SimHomeStyle.class, null, requestCode);
    });
    // Matches SimHomeStyle's encoding: 1 shows block, and any other value shows list.
    if (AppConfig.getHomeStyle() == 1) {
      mIvStyle.setImageResource(R.drawable.block);
      mTvHomeStyle.setText(R.string.block);
    } else {
      mIvStyle.setImageResource(R.drawable.list);
      mTvHomeStyle.setText(R.string.list);
    }
    GlobalNetwork network = CoreData.getInstance().networkManager.getCurrentNetwork();
    // With no current network, the place row shows empty text rather than null.
    mTvPlace.setText(network != null ? network.getNetworkName() : "");
    mLlPlace.setOnClickListener(view -> {
      startFragmentForResult(SimPlaceFragment.class, null, requestCode);
    });
    String logoPath = AppConfig.getLogoUrl();
    loadImage(mIvLogo, logoPath, R.mipmap.ic_launcher);
    // Puts the brand name on the first line and the version label with its fixed number string on
    // the second.
    mTvBrandInfo.setText(AppConfig.getBrandName()+ "\n" +
        getResources().getString(R.string.version_name) + "1.5.6 (10506)");
    return (LinearLayout) v;
  }

  @Override
  public boolean showsTitle() {
    return true;
  }

  @Override
  public boolean hasBackButton() {
    return true;
  }

  @Override
  public void onFragmentResume() {
    super.onFragmentResume();
    if (Account.getInstance().isLoggedIn()) {
      mTvAccount.setText(Account.getInstance().userName);
    } else {
      mTvAccount.setText(R.string.not_login);
    }
  }

  @Override
  public void onRelease() {
    super.onRelease();
  }
}
