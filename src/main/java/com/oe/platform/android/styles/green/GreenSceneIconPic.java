/*
 * Shows nine scene icons in a three-column grid; tapping one stores its position in
 * GreenCreateScene.iconIndex and goes back. createContentView binds the views, then installs a
 * 3-span GridLayoutManager, a SpacingDecoration and an IconAdapter. The adapter sizes each plain
 * ImageView from the screen width, so the span, the decoration's column test and the adapter's
 * width math must all keep the same count of 3.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.GridLayoutManager;

public class GreenSceneIconPic extends GreenBaseFragment {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_icon_pic)
    RecyclerView mRvIconPic;
    private IconAdapter iconAdapter;

    /**
     * A cell's position indexes this array and is also the value stored as iconIndex, so
     * reordering the array changes the index reported for each icon.
     */
    private int[] iconResIds = new int[]{
            R.drawable.scene_icon_film,
            R.drawable.scene_icon_sport,
            R.drawable.scene_icon_music,
            R.drawable.scene_icon_drink,
            R.drawable.scene_icon_computer,
            R.drawable.scene_icon_read,
            R.drawable.scene_icon_house,
            R.drawable.scene_icon_pill,
            R.drawable.scene_icon_coffee

    };

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_icon_pic, container, false);
        // Binding has to come first because the lines that follow use the bound fields.
        unbinder = bindViews(this, rootView);
        mIvBack.setOnClickListener(v -> goBack());
        iconAdapter = new IconAdapter();
        mRvIconPic.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mRvIconPic.addItemDecoration(new SpacingDecoration(2));
        mRvIconPic.setAdapter(iconAdapter);

        return rootView;
    }


    @Override
    public void onRelease() {
        super.onRelease();
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;


        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * With spacing 2, position 4 gets left 2 and bottom 2, while position 3 gets left 0 and
         * bottom 2. A view with no adapter position gives -1, and -1 % 3 is -1 in Java, so such a
         * view keeps its left gap.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.bottom = spacing;

            // the first column of each row gets no left spacing
            int position = parent.getChildAdapterPosition(view);
            if (position % 3 == 0) {
                outRect.left = 0;
            }
        }
    }

    private class IconViewHolder extends RecyclerView.ViewHolder {

        public IconViewHolder(View itemView) {
            super(itemView);

        }
    }


    private class IconAdapter extends RecyclerView.Adapter<IconViewHolder> {

        /**
         * Cells are bare ImageViews made in code; parent and viewType are not used, and the size
         * is set at bind time.
         */
        public IconViewHolder createHolder(ViewGroup parent, int viewType) {
            ImageView iv = new ImageView(getActivity());
            return new IconViewHolder(iv);
        }

        public void bindHolder(IconViewHolder holder, int position) {
            ImageView iv = (ImageView) holder.itemView;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
            // Example: a 1080-pixel-wide screen gives 1080 / 3 - 1 = 359 for columns two and
            // three, and the first column adds the pixel back to get 360.
            params.width = UiUtils.getScreenWidth() / 3 - 1;
            if (position % 3 == 0) {
                ++params.width;
            }

            // Height copies width, so every cell is square.
            params.height = params.width;
            iv.setLayoutParams(params);
            int border = UiUtils.dp2px(30.0F);
            iv.setPadding(border, border, border, border);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            iv.setImageResource(iconResIds[position]);


            holder.itemView.setBackgroundColor(Color.WHITE);

            holder.itemView.setOnClickListener(v -> {
                GreenCreateScene.iconIndex = position;
                goBack();
            });

        }


        @Override
        public int getItemCount() {
            // Positions run from 0 to the array length minus one, so iconResIds[position] in
            // bindHolder stays in range.
            return iconResIds.length;
        }


        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }


}
