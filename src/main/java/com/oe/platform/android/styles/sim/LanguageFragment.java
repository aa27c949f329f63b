/*
 * Lets the user pick the app language from a list that shows every language known to
 * LanguageManager, sorted, with a tinted check mark on the picked one. Tapping a row only changes
 * the adapter's selection. Nothing is applied until the user leaves: onBackPressed then compares
 * the selection with the current language and asks for confirmation before calling
 * LanguageManager.applyLanguage. The back arrow goes through the same onBackPressed, so both ways
 * out behave alike.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.language.LanguageManager;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class LanguageFragment extends BaseFragment2 {
    private RelativeLayout titleLayout;
    /**
     * Created in createContentView and read by onBackPressed, so back handling needs the view to
     * have been built first.
     */
    private LanguageAdapter langAdapter;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.sim_frag_lang, container, false);
        titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
        TintImageView back = (TintImageView) view.findViewById(R.id.iv_back);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.rv_lang);
        langAdapter = new LanguageAdapter(getContext());
        recycler.setAdapter(langAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The 1 is the vertical orientation, which draws a divider between rows.
        recycler.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(getContext(), 1));
        back.setOnClickListener(p -> onBackPressed());
        return view;
    }

    @Override
    public boolean onBackPressed() {
        int i = langAdapter.getSelected();
        // A dialog appears only for a real change to a known id. For example, if the current
        // language is 2 and the user ticked id 5, which is in the map, the dialog appears.
        // Re-picking 2, or an id absent from the map, just closes the screen.
        if(i != LanguageManager.getCurrentLanguage() && LanguageManager.languages.containsKey(i)){
            // Both buttons close the screen; only confirm applies the language before closing.
            new AlertDialog.Builder(getContext()).setMessage(R.string.sure_to_change_lang)
                    .setNegativeButton(R.string.cancel,(d,w)->goBack())
                    .setPositiveButton(R.string.confirm,(d,w)->{
                        LanguageManager.applyLanguage(i,getResources());
                        goBack();
                    }).show();
        }else{
            goBack();
        }
        // Returns true in every branch, because this method closes the screen itself.
        return true;
    }

    private static class LanguageHolder extends RecyclerView.ViewHolder {
        TextView label;
        TintImageView check;

        public LanguageHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_lang);
            check = itemView.findViewById(R.id.iv_select);
        }
    }

    private static class LanguageAdapter extends RecyclerView.Adapter{
        /**
         * The language id of the ticked row, not its list position; it starts at the current
         * language.
         */
        private int selected;
        private final LayoutInflater inflater;
        private final ArrayList<LanguageManager.Language> languages;
        private Drawable checkedIcon;

        LanguageAdapter(Context context){
            this.selected = LanguageManager.getCurrentLanguage();
            this.inflater = LayoutInflater.from(context);
            this.languages = new ArrayList<>(LanguageManager.languages.values());
            // A sorted copy, so the display order follows Language's natural ordering rather than
            // the map's iteration order.
            Collections.sort(languages);
            // mutate() gives this adapter its own drawable state, so tinting it with the theme
            // color does not recolor other users of the same drawable.
            checkedIcon = UiUtils.getDrawable(R.drawable.checked).mutate();
            DrawableCompat.setTint(checkedIcon, ThemeColors.getThemeColor());
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }

        public LanguageHolder createHolder(ViewGroup parent, int viewType){
            return new LanguageHolder(inflater.inflate(R.layout.item_lang,parent,false));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
            bindLanguage(((LanguageHolder) v),i);
        }

        public void bindLanguage(LanguageHolder holder, int i){
            LanguageManager.Language item = languages.get(i);
            holder.label.setText(item.name);
            holder.check.setImageDrawable(item.id == selected?checkedIcon:null);
            holder.itemView.setOnClickListener(view -> {
                // The whole list is refreshed so the previously ticked row loses its check mark
                // too.
                this.selected = item.id;
                notifyDataSetChanged();
            });
        }

        public int getSelected(){
            return selected;
        }
    }

    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

}
