/*
 * Shows a five-column grid of shortcut sites under a search box. The list `sites` starts with a
 * search header, holds one entry for each key in `siteOrder`, and ends with a "no more sites"
 * footer. The user's order of site keys is read as a JSON list from the "information_list"
 * preference in createContentView, repaired or rebuilt if its size is wrong, and written back in
 * onRelease. Long-pressing a site starts an ItemTouchHelper drag, and SiteAdapter.onItemMove keeps
 * `sites` and `siteOrder` in step. Tapping a site or running a search opens the URL in
 * ShopBrowserFragment.
 */
package com.oe.platform.android.styles.sim;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import com.peldebex.widget.recycler.ItemDragCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SimInformationFragment extends BaseFragment2 {


    /**
     * One grid row: either a site with URL, icon and label, or a marker row (search header, "more"
     * label, end footer) that carries only a type.
     */
    private class SiteEntry {
        //0: search 1: site 2: 展开更多 3: 无更多
        public int type;
        public int iconRes;
        public int nameRes;
        public String url;

        public SiteEntry(String url, int iconRes, int nameRes) {
            this.url = url;
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.type = 1;
        }

        /**
         * Marker rows leave url null and both resource ids at 0; onBindViewHolder never sends them
         * to bindSite.
         */
        public SiteEntry(int _type) {
            this.type = _type;
        }
    }

    /**
     * Views of the search header: the engine picker, the picked engine's icon, the keyword field
     * and the search button.
     */
    private class SearchHolder extends RecyclerView.ViewHolder {
        Spinner engineSpinner;
        ImageView engineIcon;
        EditText keyword;
        ImageView searchButton;

        public SearchHolder(View view) {
            super(view);
            engineSpinner = (Spinner) view.findViewById(R.id.sp_engine);
            engineIcon = (ImageView) view.findViewById(R.id.iv_engine);
            keyword = (EditText) view.findViewById(R.id.et_key_word);
            searchButton = (ImageView) view.findViewById(R.id.iv_search);
        }

    }

    private class SiteHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;

        public SiteHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            name = (TextView) view.findViewById(R.id.tv_name);
        }
    }

    /**
     * Binds the search header, site cells and text rows, and receives drag moves from
     * ItemDragCallback.
     */
    private class SiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemDragCallback.ItemMoveListener {
        /**
         * Index into engineIcons and into the switch in bindSearch; restored from the
         * "searchEngine" preference, or 0 when nothing was saved.
         */
        private int engine = UiUtils.getIntPref("config", "searchEngine", 0);
        private EngineAdapter engineAdapter = new EngineAdapter();


        /**
         * Spinner adapter that lists engines by icon only, one padded ImageView per engine.
         */
        private class EngineAdapter extends BaseAdapter {
            private int padding = UiUtils.dp2px(8);

            @Override
            public int getCount() {
                return engineIcons.size();
            }

            @Override
            public Object getItem(int p) {
                return engineIcons.get(p);
            }

            @Override
            public long getItemId(int p) {
                return p;
            }

            @Override
            public View getView(int p, View c, ViewGroup parent) {
                // Any recycled view came from this method, so it is an ImageView and can be reused
                // as is.
                ImageView layout = (ImageView) (c == null ? new ImageView(getContext()) : c);
                layout.setPadding(padding, padding, padding, padding);
                layout.setImageResource(engineIcons.get(p));
                return layout;
            }
        }

        private void bindSearch(SearchHolder holder) {
            holder.engineSpinner.setAdapter(engineAdapter);
            holder.engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> p, View s, int pos, long id) {
                    // Picking an engine updates the header icon and the stored preference
                    // together, so the choice outlasts the screen.
                    holder.engineIcon.setImageResource(engineIcons.get(pos));
                    engine = pos;
                    UiUtils.putIntPref("config", "searchEngine", engine);
                }

                @Override
                public void onNothingSelected(AdapterView<?> p) {
                }
            });
            // Puts the saved engine back into the spinner each time the header is bound.
            holder.engineSpinner.setSelection(engine);
            holder.searchButton.setOnClickListener(p -> {
                String search = holder.keyword.getText().toString();
                // An empty keyword only shows a toast; nothing is opened.
                if (TextUtils.isEmpty(search)) {
                    showToast(R.string.input_cannot_be_empty);
                } else {
                    // Uri.encode percent-escapes the keyword, so "a b&c" becomes "a%20b%26c" and
                    // is appended as a single query value.
                    String query = Uri.encode(search);
                    String url;
                    // Engines 1 and 2 each have their own search URL; 0 and any other value use
                    // the default one.
                    switch (engine) {
                        case 1:
                            url = "https://www.sogou.com/web?query=" + query;
                            break;
                        case 2:
                            url = "https://cn.bing.com/search?q=" + query;
                            break;
                        default:
                            url = "https://m.baidu.com/s?wd=" + query;
                            break;
                    }
                    openUrl(url);
                }
            });
        }

        private void bindSite(SiteHolder holder, int position) {
            // position indexes `sites`, which includes the search header at 0.
            SiteEntry ability = sites.get(position);
            holder.icon.setImageResource(ability.iconRes);
            holder.icon.setImageResource(ability.iconRes);
            holder.name.setText(ability.nameRes);
            holder.itemView.setOnClickListener(p -> {
                UiUtils.hideKeyboard(p);
                openUrl(ability.url);
            });
            // Returning true consumes the long press, so no click fires after the drag starts.
            holder.itemView.setOnLongClickListener(p -> {
                itemTouchHelper.startDrag(holder);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return sites.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header sits only at position 0. Text rows got their text when created, so they
            // need no binding.
            if (position == 0) bindSearch((SearchHolder) holder);
            else if (!(holder instanceof TextHolder))
                bindSite((SiteHolder) holder, position);
        }

        /**
         * Every URL, from a site or a search, goes through here to ShopBrowserFragment under the
         * "url" key.
         */
        private void openUrl(String url) {
            Bundle data = new Bundle();
            data.putString("url", url);
            startFragment(ShopBrowserFragment.class, data);
        }


        //0: search 1: site 2: 展开更多 3: 无更多
        @Override
        public int getItemViewType(int position) {
            // The type comes from the entry itself, so the "more" entry stored in siteMap under
            // key 10 moves with drags like a site.
            return sites.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            switch (viewType) {
                case 0:
                    return new SearchHolder(inflater.inflate(R.layout.header_information, parent, false));
                case 2:
                case 3:
                    TextView view = new TextView(getContext());
                    // The footer is 44dp high with centered text; the "more" row is 80dp high with
                    // its text at the bottom left.
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp2px(viewType == 3 ? 44 : 80)));
                    view.setTextColor(resolveColor(R.color.subTextColor));
                    if (viewType == 3) {
                        view.setGravity(Gravity.CENTER);
                        view.setText(R.string.no_more_sites);
                    } else {
                        view.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                        view.setText(R.string.more);
                        int padding = UiUtils.dp2px(22);
                        view.setPadding(padding, 0, padding, UiUtils.dp2px(12));
                    }
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    return new TextHolder(view);
                case 1:
                default:
                    return new SiteHolder(inflater.inflate(R.layout.item_information_site, parent, false));
            }
        }

        @Override
        public void onItemMove(int si, int ti) {
            // Both ends must lie between the first site and the second-to-last row. With 31 rows
            // (header, 29 entries, footer), only indices 1 to 29 can move, so the header and
            // footer never move and are never displaced.
            if (ti <= 0 || ti >= getItemCount() - 1 || si <= 0 || si >= getItemCount() - 1) return;
            // siteOrder has no header, so sites index i matches siteOrder index i-1. Moving 3 to 5
            // swaps sites 3↔4 and 4↔5, and siteOrder 2↔3 and 3↔4, which carries the key forward
            // two slots in both lists.
            if (si < ti) {
                for (int i = si; i < ti; i++) {
                    Collections.swap(sites, i, i + 1);
                    Collections.swap(siteOrder, i - 1, i);
                }
            } else {
                // This mirrors the forward case: moving 5 to 3 swaps sites 5↔4 and 4↔3, and
                // siteOrder 4↔3 and 3↔2.
                for (int i = si; i > ti; i--) {
                    Collections.swap(sites, i, i - 1);
                    Collections.swap(siteOrder, i - 1, i - 2);
                }
            }
            // One notifyItemMoved covers the whole move, because all the swaps are already done.
            notifyItemMoved(si, ti);
        }

        @Override
        public void onItemDismiss(int i) {

        }
    }

    /**
     * Wraps the plain TextView built in onCreateViewHolder for the "more" and footer rows.
     */
    private class TextHolder extends RecyclerView.ViewHolder {
        TextView text;

        public TextHolder(View view) {
            super(view);
            text = (TextView) view;
        }
    }


    private LinearLayout titleLayout;

    /**
     * Built along with the fragment; it reads sites, siteOrder and engineIcons, which are filled
     * later in createContentView.
     */
    private SiteAdapter adapter = new SiteAdapter();
    private Gson gson = new Gson();
    /**
     * The rows shown: the header, the site entries in siteOrder order, then the footer.
     */
    private ArrayList<SiteEntry> sites = new ArrayList<>();
    /**
     * Keys of siteMap in display order; this list is what gets saved as JSON.
     */
    private ArrayList<Integer> siteOrder = new ArrayList<>();
    /**
     * Fixed table from key to entry; key 10 is the "more" marker rather than a site.
     */
    private HashMap<Integer, SiteEntry> siteMap = new HashMap<>();
    /**
     * Engine icons, indexed by engine number.
     */
    private ArrayList<Integer> engineIcons = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;
    /**
     * Keys run from 0 to 28 (29 in total), and the order holds every one of them.
     */
    private final int maxSites = 29;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_information, container, false);
        TintImageView back = (TintImageView) layout.findViewById(R.id.iv_back);
        RecyclerView recycler = (RecyclerView) layout.findViewById(R.id.recycler);
        titleLayout = (LinearLayout) layout.findViewById(R.id.ll_title);
        back.setOnClickListener(p -> goBack());
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        layoutManager.setSpanSizeLookup(new android.support.v7.widget.GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header, "more" and footer rows take the full width; each site takes one
                // cell, giving five per line.
                switch (adapter.getItemViewType(position)) {
                    case 0:
                    case 2:
                    case 3:
                        return layoutManager.getSpanCount();
                    case 1:
                    default:
                        return 1;
                }
            }
        });
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // Defaults to null, so an order that was never saved skips parsing and falls through to
        // the default.
        String orderJson = UiUtils.getPref("config", "information_list", null);

        try {
            // If parsing fails, siteOrder keeps its current value.
            if (!TextUtils.isEmpty(orderJson))
                this.siteOrder = gson.fromJson(orderJson, new TypeToken<ArrayList<Integer>>() {
                }.getType());
        } catch (com.google.gson.JsonSyntaxException e) {
            // unreadable saved order, fall back to the default one below
        }
        // An order saved while key 28 was left out keeps its keys and gets 28 at its end.
        if (siteOrder.size() == maxSites - 1 && !siteOrder.contains(maxSites - 1)) siteOrder.add(maxSites - 1);
        // A saved list of any other length is thrown away and rebuilt as 0..28.
        if (siteOrder.size() != maxSites) siteOrder.clear();
        // The default order is simply keys 0 to 28.
        if (siteOrder.isEmpty())
            for (int i = 0; i < maxSites; i++) {
                siteOrder.add(i);
            }
        // This guard stops the table from being filled twice if createContentView runs again on
        // the same instance.
        if (siteMap.isEmpty()) {
            siteMap.put(0, new SiteEntry("https://www.zhihu.com/", R.drawable.zhihu, R.string.zhihu));
            siteMap.put(1, new SiteEntry("https://sspai.com/", R.drawable.sspai, R.string.sspai));
            siteMap.put(2, new SiteEntry("http://www.jianshu.com/", R.drawable.jianshu, R.string.jianshu));
            siteMap.put(3, new SiteEntry("http://www.ifanr.com/", R.drawable.ifanr, R.string.ifanr));
            siteMap.put(4, new SiteEntry("http://www.sohu.com/", R.drawable.sohu, R.string.sohu));
            siteMap.put(5, new SiteEntry("http://36kr.com/", R.drawable._36kr, R.string._36kr));
            siteMap.put(6, new SiteEntry("http://www.mafengwo.cn/", R.drawable.mafengwo, R.string.mafengwo));
            siteMap.put(7, new SiteEntry("http://www.iqiyi.com/", R.drawable.iqiyi, R.string.iqiyi));
            siteMap.put(8, new SiteEntry("http://music.baidu.com/", R.drawable.bdmusic, R.string.bdmusic));
            siteMap.put(9, new SiteEntry("http://maoyan.com/", R.drawable.maoyan, R.string.maoyan));
            siteMap.put(10, new SiteEntry(2));

            siteMap.put(11, new SiteEntry("https://www.guokr.com/", R.drawable.guokr, R.string.guokr));
            siteMap.put(12, new SiteEntry("https://www.douban.com/", R.drawable.douban, R.string.douban));
            siteMap.put(13, new SiteEntry("https://www.coolapk.com/apk/", R.drawable.coolapk, R.string.coolapk));
            siteMap.put(14, new SiteEntry("http://www.163.com/", R.drawable._163, R.string._163));
            siteMap.put(15, new SiteEntry("http://news.qq.com/", R.drawable.qqnews, R.string.qqnews));
            siteMap.put(16, new SiteEntry("http://wufazhuce.com/", R.drawable.one, R.string.one));
            siteMap.put(17, new SiteEntry("https://m.weibo.cn/p/102803?featurecode=H5tuiguang0623&featurecode=H5tuiguang0623&need_head_cards=1&wm=5399_0013&luicode=10000011&lfid=102803", R.drawable.weibo, R.string.weibo));
            siteMap.put(18, new SiteEntry("https://m.bilibili.com/", R.drawable.bilibili, R.string.bilibili));
            siteMap.put(19, new SiteEntry("https://m.youku.com/", R.drawable.youku, R.string.youku));
            siteMap.put(20, new SiteEntry("https://www.douyu.com/", R.drawable.douyu, R.string.douyu));

            siteMap.put(21, new SiteEntry("http://www.huya.com/", R.drawable.huya, R.string.huya));
            siteMap.put(22, new SiteEntry("http://www.ximalaya.com/explore/", R.drawable.ximalaya, R.string.ximalaya));
            siteMap.put(23, new SiteEntry("http://neihanshequ.com/bar/1/", R.drawable.neihan, R.string.neihan));
            siteMap.put(24, new SiteEntry("http://www.zealer.com/", R.drawable.zealer, R.string.zealer));
            siteMap.put(25, new SiteEntry("https://www.huxiu.com/", R.drawable.huxiu, R.string.huxiu));
            siteMap.put(26, new SiteEntry("http://www.kuaidi100.com", R.drawable.kuaidi100, R.string.kuaidi100));
            siteMap.put(27, new SiteEntry("http://www.moji.com/", R.drawable.moji, R.string.moji));
            siteMap.put(28, new SiteEntry("http://www.xiachufang.com/", R.drawable.xiachufang, R.string.xiachufang));
        }
        // engineIcons is filled under the same guard, so the icon list and `sites` are each built
        // once per instance.
        if (sites.isEmpty()) {
            engineIcons.add(R.drawable.icon_baidu);
            engineIcons.add(R.drawable.icon_sogou);
            engineIcons.add(R.drawable.icon_bing);
            sites.add(new SiteEntry(0));
            // Keys with no table entry are skipped.
            for (Integer pos : siteOrder) {
                SiteEntry entry = siteMap.get(pos);
                if (entry != null) {
                    sites.add(entry);
                }
            }
            sites.add(new SiteEntry(3));
            // The adapter was attached before the list was filled, so it is told to refresh.
            adapter.notifyDataSetChanged();
        }
        // Kept in a field so the long-press handler in bindSite can start drags.
        itemTouchHelper = new ItemTouchHelper(new ItemDragCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recycler);
        return layout;
    }

    @Override
    public void onRelease() {
        // Saves the current order, including any drags, for the next createContentView to read.
        UiUtils.putPref("config", "information_list", gson.toJson(siteOrder));
        super.onRelease();
    }

    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }
}
