/*
 * Shows a web page in an embedded AgentWeb view, starting at `shopUrl` or at a non-empty `url`
 * argument. The page title is copied into the title bar. The back button and divider are hidden
 * while the start URL is loading and shown for any other page. Back presses and the back button
 * step through web history before leaving, the finish button leaves at once, and pause, resume and
 * release are forwarded to the web view's lifecycle.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.just.library.AgentWeb;
import com.just.library.WebDefaultSettingsManager;
import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;

public class ShopBrowserFragment extends BaseFragment2 implements View.OnClickListener {
    private static final String TAG = ShopBrowserFragment.class.getSimpleName();
    protected ImageView backButton;
    protected ImageView finishButton;
    protected TextView titleView;
    protected RelativeLayout titleBar;
    protected View dividerLine;

    protected AgentWeb agentWeb;

    /**
     * Default start page, replaced by a non-empty `url` argument. `onPageStarted` compares against
     * this field to detect the start page.
     */
    protected String shopUrl = "http://shop.m.taobao.com/shop/shop_index.htm?shop_id=000000000";

    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // This is an exact string match, so the start URL with any extra query or fragment
            // counts as another page and shows the back controls.
            if( url.equals(shopUrl) ) {
                updateControlsVisibility(View.GONE);
            } else {
                updateControlsVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://") && url.contains("com.youku.phone")) {
                return true;
            }
            return false;
        }
    };

    private void updateControlsVisibility(int visibility) {
        backButton.setVisibility(visibility);
        dividerLine.setVisibility(visibility);
    }

    protected WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.frag_sim_browser, container, false);
        titleBar = (RelativeLayout) contentView.findViewById(R.id.rl_title);
        backButton = (ImageView) contentView.findViewById(R.id.iv_back);
        dividerLine = contentView.findViewById(R.id.view_line);
        finishButton = (ImageView) contentView.findViewById(R.id.iv_finish);
        titleView = (TextView) contentView.findViewById(R.id.tv_title);

        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        if( getArguments() != null ) {
            String url = getArguments().getString("url", null);
            String mode = getArguments().getString("mode", null);
            if( !TextUtils.isEmpty(url) ) {
                shopUrl = url;
            }
            // The `store` mode only changes the title size to 20sp.
            if( "store".equals(mode) ) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        }

        // The builder attaches the web view to `contentView` with match-parent size, applies the
        // clients above, and starts loading `shopUrl` immediately.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(contentView, new LinearLayout.LayoutParams(-1, -1))
            .setIndicatorColorWithHeight(-1, 2)
            .setAgentWebWebSettings(WebDefaultSettingsManager.getInstance())
            .setWebViewClient(webViewClient)
            .setWebChromeClient(webChromeClient)
            .setReceivedTitleCallback((webView, title) -> {
                titleView.setText(title);
            })
            .setSecurityType(AgentWeb.SecurityType.strict)
            .createAgentWeb()
            .ready()
            .go(shopUrl)
            ;

        // Hides the back controls up front, matching the start page before its first
        // `onPageStarted`.
        updateControlsVisibility(View.GONE);
        return contentView;
    }

    @Override
    public boolean onBackPressed() {
        // When the web view can go back in its history, that step consumes the press; otherwise
        // the fragment handles it.
        if( agentWeb.back() ) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onFragmentPause() {
        // The web view is paused before the fragment and resumed, below, before the fragment's own
        // resume.
        agentWeb.getWebLifeCycle().onPause();
        super.onFragmentPause();
    }

    @Override
    public void onFragmentResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onFragmentResume();
    }

    @Override
    public void onRelease() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onRelease();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.iv_back:
                // Behaves like the system back: history first, then leave the screen.
                if( !agentWeb.back() ) {
                    goBack();
                }
                break;
            case R.id.iv_finish:
                goBack();
                break;
        }
    }

    @Override
    protected ViewGroup createContentView() {
        // Returns the inflated title bar as the header, so this must run after `createContentView`
        // has set `titleBar`.
        titleBar.setTag(true);
        return titleBar;
    }
}
