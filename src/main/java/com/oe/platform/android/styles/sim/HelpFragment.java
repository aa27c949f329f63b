/*
 * Builds a help screen: it inflates a title bar and a JavaScript-enabled WebView, reads an
 * optional "title" and "url" from the fragment arguments, and loads the given page, or a fixed
 * forum page when no URL is supplied. Links followed inside the page load into the same WebView.
 * The title bar found here is what the no-argument createContentView hands to the base class.
 */
package com.oe.platform.android.styles.sim;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;

public class HelpFragment extends BaseFragment2 {
    /**
     * Assigned in the inflating createContentView; the no-argument overload dereferences it, so
     * that overload must run after this one.
     */
    private LinearLayout titleBar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_help,container,false);
        layout.findViewById(R.id.iv_back).setOnClickListener(p->goBack());
        titleBar = layout.findViewById(R.id.ll_title);
        TextView tvTitle = layout.findViewById(R.id.tv_title);
        WebView web = layout.findViewById(R.id.web);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);//使用当前WebView加载新链接
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        Bundle data = getArguments();
        if(data != null){
            String title = data.getString("title");
            String url = data.getString("url");
            // An empty or missing title leaves the text from the layout in place.
            if( ! TextUtils.isEmpty(title))
                tvTitle.setText(title);
            // This is the same fallback page used when there are no arguments at all.
            if(url == null)
                url = "http://bbs.vendor.example/forum.php?mod=forumdisplay&fid=2";
            web.loadUrl(url);
        }else {
            web.loadUrl("http://bbs.vendor.example/forum.php?mod=forumdisplay&fid=2");
        }
        return layout;
    }

    @Override
    protected ViewGroup createContentView() {
        titleBar.setTag(true);
        return titleBar;
    }

}
