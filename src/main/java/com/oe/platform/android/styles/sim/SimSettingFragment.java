/*
 * Settings screen whose entries for account, language, theme colour, home style, module
 * management, about and help each open another fragment. The static defaultStyle flag changes back
 * navigation: while it is false, both the back icon and system back open SimMainFragment and set
 * the flag to true, instead of going back. The account line is refreshed in onFragmentResume, so
 * it reflects a login or logout done in a child fragment.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.language.LanguageManager;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.widget.TintImageView;
import com.ws.api.Account;

public class SimSettingFragment extends BaseFragment2 {
    /**
     * Every fragment started for a result here shares this one code, so results cannot be told
     * apart by request code.
     */
    private final int requestCode = 100;
    private boolean fromMain = false;
    /**
     * Static, so its value is shared by every instance; it is reset to true after it has
     * redirected one back navigation.
     */
    public static boolean defaultStyle =true;
    private TextView accountText;
    private RelativeLayout titleLayout;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_setting, container, false);
        titleLayout = layout.findViewById(R.id.rl_title);
        TintImageView back = layout.findViewById(R.id.iv_back);
        LinearLayout accountLL = layout.findViewById(R.id.ll_account);
        LinearLayout languageLL = layout.findViewById(R.id.ll_language);
        TextView language = layout.findViewById(R.id.tv_language);
        accountText = layout.findViewById(R.id.tv_account);
        LinearLayout themeColorLL = layout.findViewById(R.id.ll_theme_color);
        TintImageView themeColor = layout.findViewById(R.id.iv_theme_color);
        LinearLayout homeStyleLL = layout.findViewById(R.id.ll_style);
        TintImageView homeIconIv = layout.findViewById(R.id.iv_style);
        TextView homeStyle = layout.findViewById(R.id.tv_home_style);
        LinearLayout modelManage = layout.findViewById(R.id.ll_module);
        Bundle args = getArguments();
        if (args != null) {
            // Read here and forwarded unchanged to ModuleSettingFragment.
            fromMain = args.getBoolean("fromMain", false);
        }

        back.setOnClickListener(view -> {
            if(defaultStyle){
                goBack();
            }else{
                // Mirrors the non-default branch of onBackPressed; the two must stay in step.
                startFragment(SimMainFragment.class, null,false, true,false);
                defaultStyle = true;
            }
        });
        themeColor.setTintColor(AppConfig.getThemeColor());
        // The language table must contain an entry for the current language, or reading name
        // fails.
        language.setText(LanguageManager.languages.get(LanguageManager.getCurrentLanguage()).name);
        languageLL.setOnClickListener(view -> startFragment(LanguageFragment.class));
        // A logged-in account whose user id differs from one fixed id opens AccountDetailFragment;
        // any other state opens SimLoginFragment.
        accountLL.setOnClickListener(view ->
                startFragmentForResult(Account.getInstance().isLoggedIn() && !"00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId()) ? AccountDetailFragment.class : SimLoginFragment.class, null, requestCode));
        themeColorLL.setOnClickListener(view -> startFragmentForResult(ThemeColorFragment.class, null, requestCode));
        homeStyleLL.setOnClickListener(view -> startFragmentForResult(SimHomeStyle.class, null, requestCode));
        // Home style 1 is shown as block; every other value is shown as list.
        if (AppConfig.getHomeStyle() == 1) {
            homeIconIv.setImageResource(R.drawable.block);
            homeStyle.setText(R.string.block);
        } else {
            homeIconIv.setImageResource(R.drawable.list);
            homeStyle.setText(R.string.list);
        }
        modelManage.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromMain", fromMain);
            startFragmentForResult(ModuleSettingFragment.class, bundle, requestCode);
        });
        layout.findViewById(R.id.ll_about).setOnClickListener(view -> startFragment(AboutFragment.class));
        layout.findViewById(R.id.ll_help).setOnClickListener(view -> {
            Bundle arguments = new Bundle();
            // The help entry opens a forum page inside ShopBrowserFragment, passed through the
            // "url" argument.
            arguments.putString("url", "http://forum.example/forum.php?mod=forumdisplay&fid=2");
            startFragment(ShopBrowserFragment.class, arguments);

        });
        return layout;
    }

    @Override
    public boolean onBackPressed() {
        if(defaultStyle){
            // Returning true tells the caller the back press was handled by opening
            // SimMainFragment.
            return super.onBackPressed();
        }else{
            startFragment(SimMainFragment.class, null,false, true,false);
            defaultStyle = true;
            return true;
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Runs on every resume, so the account line follows login changes made in child fragments.
        if (Account.getInstance().isLoggedIn()) {
            accountText.setText(Account.getInstance().userName);
        } else {
            accountText.setText(R.string.not_login);
        }
    }

    @Override
    protected ViewGroup createContentView() {
        // Tags the title bar with true before returning it; titleLayout is set only by the
        // inflating createContentView.
        titleLayout.setTag(true);
        return titleLayout;
    }
}
