/*
 * Offers a fixed four-by-two grid of theme colors; tapping one saves it as the app theme color and
 * leaves the page. The adapter reads the color and name arrays by the same position. Each cell is
 * sized from the screen width so that four square cells fill a row. The check mark shows on the
 * cell whose resolved color equals the saved theme color.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;

public class SimThemeColorPic extends BaseFragment {

    @BindView(R.id.rv_theme_color)
    RecyclerView mRvThemeColor;

    /**
     * Color resources shown in grid order; getItemCount uses this array's length.
     */
    private int[] themeColors = new int[]{
            R.color.simplicityDefaultThemeColor,
            R.color.cyan,
            R.color.blue,
            R.color.violet,
            R.color.green,
            R.color.red,
            R.color.pink,
            R.color.yellow};

    /**
     * Label for the color at the same index; it must stay as long as themeColors, or binding the
     * extra positions fails with an index error.
     */
    private int[] themeColorNames = new int[]{
            R.string.orange,
            R.string.cyan,
            R.string.blue,
            R.string.violet,
            R.string.green,
            R.string.red,
            R.string.pink,
            R.string.yellow
    };

    /**
     * Assigned right after the adapter is attached; binding happens in a later layout pass, by
     * which time it is 4.
     */
    private int columnCount;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme_color_pic, container, false);
        unbinder = bindViews(this, view);
        view.findViewById(R.id.iv_back).setOnClickListener(v -> goBack());
        mRvThemeColor.setAdapter(new ColorAdapter());
        columnCount = 4; // 因为颜色picker是固定4X2
        // The decoration and the layout manager use the same column count as the cell-width
        // calculation in bindHolder.
        mRvThemeColor.addItemDecoration(new GridSpacingDecoration(1, columnCount));
        mRvThemeColor.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        return (LinearLayout) view;
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    /**
     * Looks up its three child views once, when the holder is created.
     */
    class ColorHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView selectView;
        TintImageView iconView;

        public ColorHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            selectView = (ImageView) itemView.findViewById(R.id.iv_select);
            iconView = (TintImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    private class ColorAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return themeColors.length;
        }

        public ColorHolder createHolder(ViewGroup parent, int viewType) {
            return new ColorHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_theme_color, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ColorHolder) holder, position);
        }

        public void bindHolder(ColorHolder holder, int position) {
            // Cells are square: the width is the screen width divided by columnCount, minus one,
            // plus one back in the first column, and the height copies it. With a 1080-pixel
            // screen, positions 0 and 4 get 270 and the rest get 269.
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // 每格减去1像素分隔线宽度
            params.width = UiUtils.getScreenWidth() / columnCount - 1;
            if (position % columnCount == 0) { // 边缘
                params.width = params.width + 1;
            }
            params.height = params.width;
            holder.itemView.setLayoutParams(params);

            // Resolved color values are compared, not resource ids, because setThemeColor below is
            // given the resolved color.
            final int color = getResources().getColor(themeColors[position]);
            holder.selectView.setVisibility(color == AppConfig.getThemeColor() ? View.VISIBLE : View.GONE);
            holder.iconView.setTintColor(color);
            holder.titleView.setText(themeColorNames[position]);
            // One listener serves both the cell and its icon. It saves the color only when it
            // differs, refreshes the check marks and returns to the previous page.
            View.OnClickListener listener = v -> {
                // 设置颜色,并通知界面刷新
                if (color != AppConfig.getThemeColor()) {
                    AppConfig.setThemeColor(color);
                }
                notifyDataSetChanged();
                goBack();
            };
            holder.itemView.setOnClickListener(listener);
            holder.iconView.setOnClickListener(listener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
