/*
 * Lists system messages in a vertical RecyclerView backed by the msgs list held on the fragment.
 * When that list is empty at view creation, one built-in guide message is added, so the list shows
 * at least one row. The list outlives the view, so recreating the view does not add the message
 * twice. Each row shows title, formatted time, cover image and content, and a tap opens
 * ShopBrowserFragment with the message's title and url.
 */
package com.oe.platform.android.styles.sim;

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
import com.oe.platform.android.entity.SystemMsg;
import com.oe.platform.android.util.TimeUtil;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

/**
 * @desc 简约风格系统消息列表
 */
public class SimSystemMsgFragment extends BaseFragment2{
    /**
     * Only data source for MsgAdapter, which reads it by position; later changes show only after
     * the adapter is notified.
     */
    private ArrayList<SystemMsg> msgs = new ArrayList<>();
    private RecyclerView msgList;
    private RelativeLayout titleLayout;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mRoot = (LinearLayout) inflater.inflate(R.layout.frag_sim_system_msg, container, false);
        titleLayout = (RelativeLayout) mRoot.findViewById(R.id.rl_title);
        TintImageView btnBack = (TintImageView) mRoot.findViewById(R.id.iv_back);
        msgList = (RecyclerView) mRoot.findViewById(R.id.rv_user);

        btnBack.setOnClickListener(view -> {
           goBack();
        });

        // The default message's timestamp is now minus 1,000,000 ms, about 16.7 minutes earlier.
        if (msgs.isEmpty()) { // 列表为空时加入一条默认消息
            msgs.add(new SystemMsg(2, "新手指南, 带你玩转星禾智能家居系统",
                    "星禾智能家居系统涵盖了智能照明、智能家电、门磁传感等各个方面，一个手机让你掌控家里的一切",
                    "http://bbs.homeforum.example/forum.php?forumlist=1",
                    "https://www.homebrand.example/wp-content/uploads/2017/06/%E5%AE%98%E7%BD%91%E8%BD%AE%E6%92%ADbeacon.jpg",
                    System.currentTimeMillis()-1000000));
        }

        msgList.setAdapter(new MsgAdapter());
        msgList.setLayoutManager(new LinearLayoutManager(getContext()));
        return mRoot;
    }

    /**
     * titleLayout is assigned by the inflating overload, which must have run first.
     */
    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder casts; the cast holds because createHolder
     * builds only MsgViewHolder, whatever viewType is.
     */
    private class MsgAdapter extends Adapter{

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        public MsgViewHolder createHolder(ViewGroup parent, int viewType){
            return new MsgViewHolder(LayoutInflater.from(SimSystemMsgFragment.this.getContext()).inflate(R.layout.item_msg_pic_text, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindMsg((MsgViewHolder) holder, position);
        }

        /**
         * The click listener captures this message, and rebinding a recycled row replaces it, so a
         * tap opens the message the row currently shows.
         */
        public void bindMsg(MsgViewHolder viewHolder, int position){
            SystemMsg msg = msgs.get(position);
            viewHolder.titleView.setText(msg.title);
            viewHolder.timeView.setText(TimeUtil.formatTime(msg.timeStamp));
            SimSystemMsgFragment.this.loadImage(viewHolder.coverView,msg.picUrl);
            viewHolder.contentView.setText(msg.content);
            viewHolder.itemView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putString("title", msg.title);
                bundle.putString("url", msg.url);
                SimSystemMsgFragment.this.startFragment(ShopBrowserFragment.class, bundle);
            });
        }

        @Override
        public int getItemCount() {
            return msgs.size();
        }
    }

    /**
     * Looks up the four row views once per inflated row, so binding only sets their contents.
     */
    private class MsgViewHolder extends ViewHolder{
        private TextView titleView, timeView, contentView;
        private ImageView coverView;
        public MsgViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            coverView = (ImageView) itemView.findViewById(R.id.iv_cover);
        }
    }
}
