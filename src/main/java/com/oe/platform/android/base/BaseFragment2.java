/*
 * Builds a header block for the fragment: a content view supplied by the subclass, a one-pixel
 * divider and a banner row, stacked vertically and inserted at the top of the container layout
 * once the view is created. On each network update, the banner either gets a Bluetooth notice or
 * is hidden and emptied. The notice's close icon turns the notice off for every fragment, and
 * tapping the notice opens a dialog with shortcuts to the Bluetooth and location settings. A
 * background colour or drawable is stored per instance and painted onto the background view and
 * the content view, after which text and tintable image descendants turn white. The colour state
 * in the static fields is shared by every instance, and the configured colour is read only once
 * for the class.
 */
package com.oe.platform.android.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.styles.sim.AboutFragment;
import com.oe.platform.android.styles.sim.HelpFragment;
import com.oe.platform.android.styles.sim.AccountDetailFragment;
import com.oe.platform.android.styles.sim.LanguageFragment;
import com.oe.platform.android.styles.sim.ModuleSettingFragment;
import com.oe.platform.android.styles.sim.ShopBrowserFragment;
import com.oe.platform.android.styles.sim.SimInformationFragment;
import com.oe.platform.android.styles.sim.SimSettingFragment;
import com.oe.platform.android.styles.sim.SimSettingFragment2;
import com.oe.platform.android.styles.sim.ThemeColorFragment;
import com.oe.platform.android.styles.simplicity.fragment.SimStyle;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.BannerWidgets;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.network.GlobalNetwork;

import java.util.WeakHashMap;

/**
 * 带标题内容视图、分隔线和横幅区域的基础片段，
 * 在蓝牙异常时于横幅区域显示提示，点击提示可查看处理方法。
 */
public abstract class BaseFragment2 extends BaseFragment {
    /**
     * 定义TAG
     */
    private static final String TAG = BaseFragment2.class.getSimpleName();
    /**
     * 是否尚未从配置中读取全局颜色
     */
    private static boolean initialized = true;
    /**
     * 全局保存的颜色值
     */
    private static int pendingColor = -1;
    /**
     * 是否启用全局保存的颜色
     */
    private static boolean bannerActive = false;
    /**
     * 内容视图
     */
    private ViewGroup contentView;
    /**
     * 线性布局对象包装
     */
    private LinearLayout wrapperLayout;
    /**
     * 用于封装或管理横幅（Banner）布局
     */
    private LinearLayout bannerLayout;
    /**
     * 内容视图与横幅之间的分隔线
     */
    private View divider;
    /**
     * 标记是否已设置背景
     */
    private boolean backgroundSet = false;
    /**
     * 存储背景颜色的私有变量
     */
    private int backgroundColor = -1;
    /**
     * 用于存储可绘制背景的私有变量，初始化为null
     */
    private Drawable backgroundDrawable = null;
    /**
     * 不显示蓝牙异常提示的片段类
     */
    private static WeakHashMap<Class<? extends BaseFragment>, Integer> excludedClasses;

    /**
     * 初始化数据
     */
    static {
        // Keys act as a set: onNetworkUpdated checks only whether getClass() is a key, so the
        // exact runtime class must be listed, and a subclass of a listed fragment is not matched.
        // The value 0 is never read.
        excludedClasses = new WeakHashMap<>();
        // 以下片段不显示蓝牙异常的提醒
        excludedClasses.put(SimInformationFragment.class, 0);
        excludedClasses.put(SimSettingFragment.class, 0);
        excludedClasses.put(SimSettingFragment2.class, 0);
        excludedClasses.put(ShopBrowserFragment.class, 0);
        excludedClasses.put(ThemeColorFragment.class, 0);
        excludedClasses.put(ModuleSettingFragment.class, 0);
        excludedClasses.put(SimStyle.class, 0);
        excludedClasses.put(LanguageFragment.class, 0);
        excludedClasses.put(HelpFragment.class, 0);
        excludedClasses.put(AboutFragment.class, 0);
        excludedClasses.put(AccountDetailFragment.class, 0);
    }

    /**
     * 创建内容视图抽象方法
     *
     * @return 内容视图
     */
    protected abstract ViewGroup createContentView();




    /**
     * 当内容视图创建完成后调用
     * <p>
     * 本方法作为生命周期回调，当相关内容视图成功创建后被触发，允许开发者在此执行必要的后续初始化操作。
     *
     * @param view            已创建的视图实例，用于进一步的初始化或引用。
     * @param savedInstanceState 保存实例的状态，如果组件之前被创建并保存了其状态，则该参数包含该状态；否则为null。
     */
    public void onContentViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * 填充公告栏消息
     * <p>
     * 先清空公告栏并更新其可见性，
     * 如果show为true，再使用populator来填充公告栏
     *
     * @param populator 公告栏填充器，提供填充公告栏内容的逻辑
     * @param show      是否显示公告栏内容
     */
    protected void populateBanner(BannerWidgets.Populator populator, boolean show) {
        // 检查公告栏是否可用
        if (bannerLayout != null) {
            // 清除公告栏上的所有子视图
            bannerLayout.removeAllViews();
            // 更新公告栏的可见性
            updateBannerVisibility();
            // 如果需要显示公告栏内容
            if (show) {
                // 使用填充器填充公告栏
                populator.populate(bannerLayout);
            }
        }
    }



    /**
     * 当网络状态更新时调用
     * <p>
     * 根据当前类、标题的显示状态、蓝牙连接状态和提示开关，决定是否显示蓝牙信息横幅。
     * 如果显示蓝牙信息横幅，则填充横幅并设置关闭按钮和查看处理方法的点击事件；
     * 否则隐藏并清空横幅。
     *
     * @param network          网络状态信息对象
     * @param bleConnected     为true时不显示蓝牙信息横幅
     * @param linkChanged      传递给父类
     * @param refresh          传递给父类
     */
    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        // 确保父类的方法被调用，以保持父类逻辑的完整性
        super.onNetworkUpdated(network, bleConnected, linkChanged, refresh);


        // 检查公告栏是否可用
        if (bannerLayout != null) {
            // 根据当前类、标题隐藏状态、连接状态和提示开关，决定是否显示蓝牙信息横幅
            if (excludedClasses.containsKey(getClass()) || isTitleHidden() || bleConnected || !Global.bluetoothTipEnabled || !shouldShowBluetoothBanner()) {
                // 不满足显示条件时，隐藏并清空横幅
                resetBanner(true);
            } else {
                // 满足显示条件时，填充横幅，并设置关闭按钮的点击事件
                populateBanner(bannerLayout -> {
                    // 蓝牙异常UI
                    LinearLayout bannerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.message_bluetooth, bannerLayout, false);
                    // These ids must exist in the message_bluetooth layout. The row was inflated
                    // with attachToRoot false, so it stays detached until the addView call below.
                    ImageView iconView = (ImageView) bannerView.findViewById(R.id.iv_icon);      // 图标
                    ImageView closeView = (ImageView) bannerView.findViewById(R.id.iv_close);    // 关闭
                    TextView messageView = (TextView) bannerView.findViewById(R.id.tv_message); // 文本
                    TextView actionView = (TextView) bannerView.findViewById(R.id.tv_check);    // 提示检查

                    // 设置图标和文本
                    iconView.setImageResource(R.drawable.ble_disconnected);
                    // network.isUsingWan() chooses which of the two message strings is shown.
                    messageView.setText(network.isUsingWan() ? R.string.using_wan_but_ble_better : R.string.bluetooth_reconnecting);

                    // 设置按钮文本
                    actionView.setText(R.string.check);
                    actionView.setTextColor(resolveColor(R.color.red));
                    actionView.setGravity(Gravity.CENTER_VERTICAL); // 文本垂直居中
                    bannerView.setBackgroundColor(getResources().getColor(R.color.simplicityBackground));

                    // 设置关闭按钮的图标，并着色
                    Drawable closeDrawable = getResources().getDrawable(R.drawable.cha).mutate();
                    // mutate() gives this drawable its own state, so tinting it with the accent
                    // colour does not recolour other views that load the same cha resource.
                    DrawableCompat.setTint(closeDrawable, ThemeColors.getAccentColor());
                    closeView.setImageDrawable(closeDrawable);

                    // 设置关闭按钮的点击事件，隐藏横幅
                    closeView.setOnClickListener(v -> {
                        // 关闭后不再显示蓝牙提示
                        Global.bluetoothTipEnabled = false;
                        // The flag is static, so after a close, every fragment's next
                        // onNetworkUpdated takes the hide branch until something sets it true
                        // again. resetBanner(true) also hides the divider.
                        resetBanner(true);
                    });

                    // 添加横幅布局到填充片段中
                    bannerLayout.addView(bannerView);
                    // 设置横幅布局点击事件 显示蓝牙断开连接提示和解决方法
                    bannerLayout.setOnClickListener(v ->{
                        // 点击事件中的解决方法
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(R.layout.dialog_bluetooth_disconnected).create();
                        // The dialog's views are looked up in the show listener, after the dialog
                        // has been shown and its dialog_bluetooth_disconnected layout inflated
                        // into the window.
                        alertDialog.setOnShowListener(dialogInterface -> {
                            Window window = alertDialog.getWindow();
                            TextView to_open = (TextView) window.findViewById(R.id.to_open);
                            TextView to_reopen = (TextView) window.findViewById(R.id.to_reopen);
                            TextView to_open_location = (TextView) window.findViewById(R.id.to_open_location);
                            TextView tv_copy = (TextView) window.findViewById(R.id.tv_copy);

                            // The background is mutated before tinting so the accent tint stays on
                            // this button's drawable. getBackground() must not be null here, so
                            // the layout has to give tv_copy a background.
                            Drawable drawable = tv_copy.getBackground().mutate();
                            DrawableCompat.setTint(drawable, ThemeColors.getAccentColor());
                            tv_copy.setBackground(drawable);
                            tv_copy.setOnClickListener(v1 -> {
                                // The tv_copy button only dismisses the dialog.
                                dialogInterface.dismiss();
                            });

                            // 打开蓝牙设置
                            View.OnClickListener to_bluetooth = v1-> {
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            };

                            // 设置点击事件
                            to_open.setOnClickListener(to_bluetooth);
                            // to_open and to_reopen share one listener that opens the system
                            // Bluetooth settings screen.
                            to_reopen.setOnClickListener(to_bluetooth);
                            to_open_location.setOnClickListener(v1 -> {
                                // Opens the system location settings screen.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            });
                        });
                        // Each tap on the banner builds and shows a new dialog.
                        alertDialog.show();
                    });
                }, true);
            }
        }
    }


    /**
     * 设置背景颜色
     * <p>
     * 该方法用于更改对象的背景颜色它首先调用一个私有方法来实际应用颜色变化，然后
     * 更新内部状态变量，包括标志位和存储的颜色与背景drawable对象
     *
     * @param color 要设置的背景颜色
     */
    protected void setBackgroundColor(int color) {
        // The colour is applied at once; while contentView is still null, only the background view
        // changes. backgroundSet and backgroundColor record the colour so onViewCreated can
        // reapply it to a newly built content view.
        applyBackgroundColor(color);
        backgroundSet = true;
        backgroundColor = color;
        backgroundDrawable = null;
    }

    /**
     * 设置保存的颜色
     * <p>
     * 如果传入的颜色为-1，则将bannerActive设置为false，表明不使用保存的颜色；
     * 否则保存该颜色，并将bannerActive设置为true
     *
     * @param color 需要保存的颜色，如果为-1，则表示没有颜色需要保存
     */
    protected void setSavedColor(int color) {
        // Here -1 means "no colour": it only switches bannerActive off and leaves pendingColor as
        // it was. Both fields are static, so the change reaches every instance. If checkBluetooth
        // has not run yet, its first call replaces both with the configured values.
        if (color == -1) {
            bannerActive = false;
        } else {
            pendingColor = color;
            bannerActive = true;
        }
    }

    /**
     * 重置公告栏
     * <p>
     * 本方法用于清空公告栏，根据传入的参数决定是否先隐藏公告栏和分隔线
     *
     * @param shouldHideAll 为true时先隐藏公告栏和分隔线
     */
    protected void resetBanner(boolean shouldHideAll) {
        // bannerLayout is null before onViewCreated, or when the container layout was missing;
        // then nothing happens.
        if (bannerLayout != null) {
            if (shouldHideAll) {
                hideBannerViews();
            }
            bannerLayout.removeAllViews();
        }
    }

    /**
     * 设置是否启用全局保存的颜色
     *
     * @param active 布尔值，指示是否启用全局保存的颜色
     */
    public void setBannerActive(boolean active) {
        // Static, so this changes the flag for all instances. checkBluetooth's first call may
        // still overwrite it from configuration.
        bannerActive = active;
    }

    /**
     * 判断标题是否隐藏
     * <p>
     * 当参数中包含 showTitle 且其值为false时，标题隐藏
     *
     * @return 标题隐藏时返回true；否则返回false
     */
    @Override
    public boolean isTitleHidden() {
        Bundle args = this.getArguments();
        // No arguments, or arguments without showTitle, count as shown. Only an explicit false
        // hides the title, and that also makes onNetworkUpdated hide the banner.
        return args != null && !args.getBoolean("showTitle", true);
    }

    /**
     * 判断是否显示标题。
     * <p>
     * 该方法通过调用{@link #isTitleHidden()}来获取标题的隐藏状态，并据此返回相反的状态。
     *
     * @return <code>true</code> 如果标题应该显示；
     *         <code>false</code> 如果标题应该被隐藏。
     */
    @Override
    public boolean showsTitle() {
        return !isTitleHidden();
    }

    /**
     * 在对用户可见时调用。
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Every resume asks for the bottom bar to be shown, whatever state an earlier screen left
        // it in.
        setBottomBarVisible(true);
    }

    /**
     * 视图创建完成后调用
     * <p>
     * 创建内容视图、分隔线和横幅布局，应用背景，并添加到容器布局的最上方
     *
     * @param view             已经创建的视图对象
     * @param savedInstanceState 保存实例的状态，如果视图在之前的生命周期中被创建并保存了状态，则包含该状态信息
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the container is null, nothing is built: contentView, bannerLayout and divider stay
        // null, the banner methods do nothing, and onContentViewCreated is not called.
        LinearLayout layout = getContainerLayout();
        if (layout != null) {
            // 创建内容视图
            contentView = createContentView();
            // 根据标题是否隐藏来设置内容视图的显示状态
            contentView.setVisibility(isTitleHidden() ? View.GONE : View.VISIBLE);
            wrapperLayout = new LinearLayout(getContext());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and the height of the
            // children.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            wrapperLayout.setLayoutParams(layoutParams);
            wrapperLayout.setOrientation(LinearLayout.VERTICAL);
            bannerLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams bannerLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            bannerLayout.setLayoutParams(bannerLayoutParams);
            divider = new View(getContext());
            // The divider is exactly one pixel tall (pixels, not dp) and spans the full width.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, 1);
            divider.setBackgroundColor(getResources().getColor(R.color.simplicityLineColor));
            divider.setLayoutParams(dividerParams);
            Object viewTag = contentView.getTag();
            // A Boolean true tag marks a content view that already sits in another layout. It is
            // detached first, because adding a view that still has a parent throws. Without the
            // tag, createContentView must return an unattached view.
            boolean isDivider = viewTag != null && viewTag instanceof Boolean && (Boolean) viewTag;
            if (isDivider) {
                // 从原父布局中移除
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            // The order inside the wrapper is fixed: content at index 0, divider at 1, banner at
            // 2. A hidden title hides only the content; the divider and banner are still added.
            wrapperLayout.addView(contentView, 0);
            wrapperLayout.addView(divider, 1);
            wrapperLayout.addView(bannerLayout, 2);
            // 默认隐藏横幅布局
            hideBannerViews();
            // 是否设置背景
            if (!backgroundSet) {
                // 未单独设置背景时使用全局保存的颜色
                if (checkBluetooth()) {
                    // With no background of its own, the fragment uses the shared colour.
                    // checkBluetooth loads it from configuration on its first call and returns
                    // whether it is enabled; when it is not, no background is applied.
                    applyBackgroundColor(pendingColor);
                }
            } else if (backgroundColor != -1) {
                // 非默认背景
                applyBackgroundColor(backgroundColor);
            } else if (backgroundDrawable != null) {
                // 非默认图片
                applyBackgroundDrawable(backgroundDrawable);
            }
            // 添加wrapperLayout
            layout.addView(wrapperLayout, 0);
            // Called last, so subclasses find the content, divider and banner already in the
            // container. The view passed is the fragment root, not the content view.
            onContentViewCreated(view, savedInstanceState);
        }
    }

    /**
     * 应用背景图片并着色相关视图
     * 此方法设置背景视图和内容容器的背景图片并对可着色的相关视图进行着色
     *
     * @param backgroundDrawable 要应用的背景Drawable
     */
    private void applyBackgroundDrawable(Drawable backgroundDrawable) {
        // 设置背景视图
        View parent = getBackgroundView();
        // getBackgroundView may return null, in which case only the content view is painted.
        if (parent != null) {
            parent.setBackground(backgroundDrawable);
        }
        // 设置内容容器背景
        contentView.setBackground(backgroundDrawable);
        // contentView is not null-checked here; the only caller is onViewCreated, after
        // contentView has been assigned.
        applyTintRecursively(contentView);
    }

    /**
     * 应用背景颜色
     * <p>
     * 本方法旨在更改背景视图和内容容器的背景颜色，并递归应用着色
     *
     * @param color 要应用的颜色值
     */
    private void applyBackgroundColor(int color) {
        // 设置背景视图颜色
        View parent = getBackgroundView();
        if (parent != null) {
            parent.setBackgroundColor(color);
        }
        // 设置内容容器颜色
        if (contentView != null) {
            contentView.setBackgroundColor(color);
            // After painting, every descendant not opted out by a false tag is tinted white so it
            // stays readable on the new colour.
            applyTintRecursively(contentView);
        }
    }

    /**
     * 递归地对视图及其子视图应用着色
     * <p>
     * 如果给定的视图是ViewGroup，则遍历其所有子视图，并递归调用本方法
     * 如果不是ViewGroup，则直接对视图进行着色
     *
     * @param view 要着色的视图
     */
    private void applyTintRecursively(View view) {
        // 检查视图是否为ViewGroup，如果不是，直接进行着色
        if (!(view instanceof ViewGroup)) {
            // A root that is not a group is tinted directly. A group root is not tinted itself,
            // only its descendants.
            tintView(view);
        } else {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View childAt = viewGroup.getChildAt(i);
                    // 标签为false的子视图不着色
                    Object tag = childAt.getTag();
                    // A Boolean false tag skips the child and its whole subtree. A missing tag, a
                    // non-Boolean tag or true still tints. Example: a TextView tagged false keeps
                    // its own colour while its untagged siblings turn white.
                    if (tag == null || !(tag instanceof Boolean) || (Boolean) tag) {
                        tintView(childAt);
                        applyTintRecursively(childAt);
                    }
                }
            }

        }
    }

    /**
     * 对视图进行着色
     * <p>
     * 如果视图是TintImageView或TImageView，则将其着色为白色
     * 如果视图是TextView，则将其文本颜色设置为白色
     *
     * @param view 要着色的视图
     */
    private void tintView(View view) {
        // -1 is the int value of opaque white (0xFFFFFFFF). Views matching none of the three types
        // are left unchanged.
        if (view instanceof TintImageView) {
            ((TintImageView) view).setTintColor(-1);
        } else if (view instanceof TImageView) {
            ((TImageView) view).setTintColor(-1);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(-1);
        }
    }

    /**
     * 显示横幅布局，并设置分隔线的可见性
     *
     * @param shouldShow 布尔值，控制分隔线是否应该显示
     */
    private void setBannerVisible(boolean shouldShow) {
        // 检查bannerLayout和divider是否不为空，以避免NullPointerException
        if (bannerLayout != null && divider != null) {
            // The banner itself is always made visible here; the flag only decides whether the
            // divider shows.
            bannerLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 获取是否启用全局保存的颜色
     *
     * @return 启用时返回true；否则返回false
     */
    public static boolean isBannerActive() {
        return bannerActive;
    }

    /**
     * 更新横幅可见性
     * <p>
     * 调用canShowBanner()来确定分隔线是否显示，然后调用setBannerVisible()来设置横幅的可见性
     *
     * @see #canShowBanner()
     */
    private void updateBannerVisibility() {
        // Called from populateBanner right after clearing, so the banner shows, and the divider
        // follows whatever canShowBanner returns.
        setBannerVisible(canShowBanner());
    }

    /**
     * 隐藏横幅视图
     * <p>
     * 本方法用于将横幅布局和分隔线视图设置为不可见。这是通过将它们的可见性属性设置为View.GONE来实现的。
     */
    protected void hideBannerViews() {
        // Both views must exist; before onViewCreated this does nothing.
        if (bannerLayout != null && divider != null) {
            bannerLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * 横幅显示时是否同时显示分隔线
     *
     * @return 默认返回true
     */
    protected boolean canShowBanner() {
        // Subclasses can override this to drop the divider above a visible banner.
        return true;
    }

    /**
     * 判断是否应显示蓝牙横幅
     *
     * @return 如果应该显示蓝牙横幅，则返回true；否则返回false
     */
    public boolean shouldShowBluetoothBanner() {
        // Subclasses can return false to keep the Bluetooth notice away; onNetworkUpdated then
        // hides and empties the banner.
        return true;
    }

    /**
     * 判断是否设置了背景或启用了全局保存的颜色
     *
     * @return 设置了背景或启用了全局保存的颜色时返回true；否则返回false
     */
    public boolean isBackgroundOverridden() {
        // True if this instance stored its own colour through setBackgroundColor, or if the shared
        // colour flag is on for all instances.
        return backgroundSet || bannerActive;
    }


    /**
     * 获取内容视图
     *
     * @return 返回内容视图的ViewGroup对象
     */
    public ViewGroup getContentView() {
        // Null until onViewCreated builds it, and it stays null if the container layout was
        // missing.
        return contentView;
    }



    /**
     * 读取全局颜色设置
     * <p>
     * 首次调用时从配置中读取是否启用全局颜色以及颜色值
     *
     * @return 是否启用全局保存的颜色
     */
    protected boolean checkBluetooth() {
        // 检查是否已读取
        if (initialized) {
            // initialized starts true and is set false on the first call, so configuration is read
            // only once for the class. Later calls just return the shared flag, which
            // setSavedColor and setBannerActive may have changed.
            initialized = false;
            bannerActive = useWhiteIcons();   // a stored title colour, unless the white bar was chosen since
            pendingColor = (AppConfig.getTitleBarColor());
        }
        return bannerActive;
    }
}
