/*
 * Shows every icon in CoverImages.icons in a three-column grid and, when one is tapped, sends a
 * TransCustIconModify transaction with the target UniId and the tapped position, then navigates
 * back. The target id comes from the "uniId" string argument; when there are no arguments or the
 * string is empty it stays UniId(0L, 0L). Each cell is sized from the screen width so that three
 * square cells fill a row.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.common.res.CoverImages;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;

public class IconPicFragment extends BaseFragment2 {
    private RelativeLayout titleLayout;


    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_scene_icon_pic, container, false);
        TintImageView back = rootView.findViewById(R.id.iv_back);
        RecyclerView rvIcon = rootView.findViewById(R.id.rv_icon_pic);
        titleLayout = rootView.findViewById(R.id.rl_top);
        back.setOnClickListener((v) -> {
            goBack();
        });
        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields the empty-string default, which the isEmpty check below treats
            // the same as no argument.
            String uniIdStr = args.getString("uniId", "");
            if (!TextUtils.isEmpty(uniIdStr)) {
                uniId = new UniId(uniIdStr);
            }
        }
        // The grid uses three columns, matching the width / 3 sizing in bindIconHolder.
        IconAdapter adapter = new IconAdapter();
        rvIcon.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rvIcon.addItemDecoration(new GridSpacingDecoration(2, 3));
        rvIcon.setAdapter(adapter);
        return rootView;
    }

    private class IconAdapter extends android.support.v7.widget.RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // One cell per icon resource; the cell's position is also the icon index sent in the
            // transaction, so the order of CoverImages.icons matters.
            return CoverImages.icons.length;
        }

        public IconViewHolder createIconHolder(final ViewGroup parent, final int viewType) {
            // The holder's view is a bare ImageView built in code; parent and viewType are not
            // used, and the layout params are set on bind.
            ImageView imageView = new ImageView(getActivity());
            return new IconViewHolder(imageView);
        }

        public void bindIconHolder(IconViewHolder holder, final int position) {
            ImageView coverImage = (ImageView) holder.itemView;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
            // Each cell is a third of the screen width minus one pixel, and the first column gets
            // the pixel back; at 1080 px wide the columns are 360, 359 and 359.
            params.width = UiUtils.getScreenWidth() / 3 - 1;
            if (position % 3 == 0) {
                params.width++;
            }
            // Height equals width, so every cell is square.
            params.height = params.width;
            coverImage.setLayoutParams(params);
            // A 30 dp inset on every side keeps the icon smaller than its cell.
            int padding = UiUtils.dp2px(30.0F);
            coverImage.setPadding(padding, padding, padding, padding);
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverImage.setImageResource(CoverImages.icons[position]);
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.itemView.setOnClickListener(v -> {
                // The tapped position is sent as the icon index together with uniId; goBack runs
                // right after sending and does not wait for a reply.
                NetTrans.TransCustIconModify rename = new NetTrans.TransCustIconModify(15, uniId, position);
                sendTrans(rename);
                goBack();
            });
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createIconHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            bindIconHolder((IconViewHolder) holder, position);
        }
    }

    private class IconViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public IconViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * The field initializer runs before createContentView, so this default holds only until a
     * non-empty "uniId" argument replaces it.
     */
    UniId uniId = new UniId(0L, 0L);
}
