/*
 * Lets the user pick a title bar style and a theme color. Three rows call selectTheme with black,
 * white or follow-theme codes; it moves the check icon, saves the white flag and bar color in
 * AppConfig and repaints the bar. onFragmentResume works out the current code from saved config
 * and replays it. A four-column grid of eight swatches marks the saved theme color; a tap saves
 * the new color, retints the follow icon, recolors the bar when the follow style is active, and
 * leaves the screen. selectedIndex links the two halves.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class ThemeColorFragment extends BaseFragment2 {
    private static final String TAG = ThemeColorFragment.class.getSimpleName();
    /**
     * Parallel to themeColorNames: entry i of each describes the same swatch, and both must keep
     * the same length because getItemCount uses this array to bound both.
     */
    private int[] themeColors = new int[]{R.color.simplicityDefaultThemeColor, R.color.cyan, R.color.blue, R.color.violet, R.color.green, R.color.red, R.color.pink, R.color.yellow};
    private int[] themeColorNames = new int[]{R.string.orange, R.string.cyan, R.string.blue, R.string.violet, R.string.green, R.string.red, R.string.pink, R.string.yellow};
    /**
     * Set to 4 before the layout manager is attached, so no cell binds while it is still 0, which
     * would divide by zero in bindColor.
     */
    private int spanCount;

    private TintImageView backIcon;
    private ImageView[] selectIcons;
    private RelativeLayout titleLayout;
    private TextView titleView;

    /**
     * 0 black, 1 white, 2 follow theme; read by a swatch tap to decide whether to recolor the
     * title bar.
     */
    private int selectedIndex = 0;
    private TintImageView followIcon;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_theme_color_pic, container, false);
        backIcon = (TintImageView) root.findViewById(R.id.iv_back);
        backIcon.setOnClickListener((view) -> {
            goBack();
        });

        LinearLayout blackLayout = (LinearLayout)root.findViewById(R.id.ll_black);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        ImageView selectIcon0 = (ImageView) root.findViewById(R.id.iv_select_black);
        LinearLayout whiteLayout = (LinearLayout)root.findViewById(R.id.ll_white);
        TintImageView selectIcon1 = (TintImageView) root.findViewById(R.id.iv_select_white);
        LinearLayout followLayout = (LinearLayout)root.findViewById(R.id.ll_follow);
        ImageView selectIcon2 = (ImageView) root.findViewById(R.id.iv_select_follow);
        followIcon = (TintImageView) root.findViewById(R.id.iv_follow);
        followIcon.setTintColor(ThemeColors.getFollowColor());

        // mutate gives this drawable its own state, so tinting it does not tint other views using
        // the same drawable.
        Drawable select = getResources().getDrawable(R.drawable.select).mutate();
        android.support.v4.graphics.drawable.DrawableCompat.setTint(select, resolveColor(R.color.simIconDefaultColor));
        selectIcon1.setImageDrawable(select);

        // Index i of layouts toggles selectIcons[i]; this order matches the 0/1/2 codes
        // selectTheme takes.
        selectIcons = new ImageView[]{selectIcon0, selectIcon1, selectIcon2};
        LinearLayout[] layouts = new LinearLayout[]{blackLayout, whiteLayout, followLayout};
        for (int i = 0; i < layouts.length; i++) {
            int index = i;
            layouts[i].setOnClickListener(v -> selectTheme(index));
        }

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_theme_color);
        titleLayout = (RelativeLayout) root.findViewById(R.id.rl_title);
        recyclerView.setAdapter(new ColorAdapter());
        spanCount = 4;
        GridSpacingDecoration decoration = new GridSpacingDecoration(1, spanCount);
        recyclerView.addItemDecoration(decoration);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        return root;
    }

    // 0: 黑色标题栏, 1: 白色标题栏, 2: 跟随主题色
    public void selectTheme(int index) {
        selectedIndex = index;
        // Only the icon at index stays visible; an index outside 0 to 2 hides all three.
        for (int i = 0; i < selectIcons.length; i++) {
            if (i != index) {
                selectIcons[i].setVisibility(View.GONE);
            } else {
                selectIcons[i].setVisibility(View.VISIBLE);
            }
        }
        AppConfig.saveWhiteTitle(index == 1);
        // -1 marks the white style, which saves no bar color; index 0 resolves black and 2 the
        // follow color.
        int newColor = -1;
        if (index == 0) {
            newColor = resolveColor(R.color.blackTitleBar);
        }else if (index == 2) {
            newColor = ThemeColors.getFollowColor();
        }

        // Black and follow colors are applied and saved; the white style instead paints the
        // content view with the title background color and resets title text and back icon to
        // their default colors.
        if (newColor != -1) {
            applyTitleBarColor(newColor);
            AppConfig.saveTitleBarColor(newColor);
        } else {
            ViewGroup container = getContentView();
            if (container != null) {
                int color = resolveColor(R.color.simTitleBackground);
                container.setBackgroundColor(color);
                View titleBar = getContentView();
                if (titleBar != null) {
                    titleBar.setBackgroundColor(color);
                }
                titleView.setTextColor(resolveColor(R.color.titleColor));
                backIcon.setTintColor(resolveColor(R.color.simIconDefaultColor));
            }
        }
        applyTitleBarColor(newColor);
        setWhiteTitle(index == 1);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Defaults to white; when white icons are in use, a saved bar color equal to the black
        // resource gives 0 and any other gives 2. selectTheme then saves that choice again on
        // every resume.
        int index = 1;
        if (useWhiteIcons()) {
            index = AppConfig.getTitleBarColor() == resolveColor(R.color.blackTitleBar) ? 0 : 2;
        }
        selectTheme(index);
    }

    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }


    class ColorViewHolder extends ViewHolder {
        TextView nameView;
        TintImageView colorView;
        ImageView checkView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_title);
            checkView = (ImageView) itemView.findViewById(R.id.iv_select);
            colorView = (TintImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    /**
     * Raw Adapter type, so onBindViewHolder casts; createHolder builds only ColorViewHolder, which
     * keeps the cast valid.
     */
    private class ColorAdapter extends Adapter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ColorViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(ThemeColorFragment.this.getActivity()).inflate(R.layout.item_theme_color, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindColor((ColorViewHolder) holder, position);
        }

        public void bindColor(ColorViewHolder viewHolder, int position) {
            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            // Square cells a quarter of the screen width less one, with the first column getting
            // that one back; a width of 1080 gives 269, and 270 in column 0. Integer division
            // drops any remainder.
            params.width = UiUtils.getScreenWidth() / spanCount - 1;
            if (position % spanCount == 0) {
                params.width += 1;
            }
            params.height = params.width;
            viewHolder.itemView.setLayoutParams(params);
            // Resolved to a color int so it can be compared with the saved theme color, both for
            // the check mark and in the tap handler.
            int color = ThemeColorFragment.this.getResources().getColor(themeColors[position]);
            viewHolder.checkView.setVisibility(color == AppConfig.getThemeColor() ? View.VISIBLE : View.GONE);
            viewHolder.colorView.setTintColor(color);
            viewHolder.nameView.setText(themeColorNames[position]);

            // Shared by the cell and the swatch, so tapping either does the same; tapping the
            // current color skips the save but still refreshes and goes back.
            View.OnClickListener l = view ->{
                if (color != AppConfig.getThemeColor()) {
                    AppConfig.setThemeColor(color);
                }
                notifyDataSetChanged();
                followIcon.setTintColor(ThemeColors.getFollowColor());
                // Only with the follow style does the bar take the new color and store it.
                if (selectedIndex == 2) {
                    AppConfig.saveTitleBarColor(color);
                    ThemeColorFragment.this.applyTitleBarColor(color);
                    ThemeColorFragment.this.applyTitleBarColor(color);
                }
                ThemeColorFragment.this.goBack();
            };
            viewHolder.itemView.setOnClickListener(l);
            viewHolder.colorView.setOnClickListener(l);
        }

        @Override
        public int getItemCount() {
            return themeColors.length;
        }
    }
}
