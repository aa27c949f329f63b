/*
 * Builds a WebView in the fragment's activity through a builder that records the parent, settings
 * and clients; createAgentWeb applies them, passes title, progress and icon events on to the given
 * chrome client and title callback, and adds the view to the parent. The returned object then
 * loads pages, goes back, and pauses, resumes or destroys that one view.
 */
package com.just.library;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for AgentWeb (com.just.library, not served on Maven Central): a plain WebView put into
 * the given parent, with the builder chain, back navigation and life cycle calls the shop page uses.
 */
public class AgentWeb {

    public enum SecurityType { strict, normal }

    public interface ReceivedTitleCallback {
        void onReceivedTitle(WebView view, String title);
    }

    public static class WebLifeCycle {
        private final WebView webView;

        WebLifeCycle(WebView webView) {
            this.webView = webView;
        }

        public void onPause() {
            webView.onPause();
        }

        public void onResume() {
            webView.onResume();
        }

        public void onDestroy() {
            if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
    }

    private final WebView webView;
    private final WebLifeCycle lifeCycle;

    private AgentWeb(WebView webView) {
        this.webView = webView;
        this.lifeCycle = new WebLifeCycle(webView);
    }

    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    /** Goes one page back in the web history; false when there is none. */
    public boolean back() {
        if (!webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }

    public WebLifeCycle getWebLifeCycle() {
        return lifeCycle;
    }

    public WebView getWebView() {
        return webView;
    }

    public static class Builder {
        private final Fragment fragment;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private WebDefaultSettingsManager settings;
        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;
        private ReceivedTitleCallback titleCallback;

        Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }

        /** The stand-in shows no progress line. */
        public Builder setIndicatorColorWithHeight(int color, int heightDp) {
            return this;
        }

        public Builder setAgentWebWebSettings(WebDefaultSettingsManager settings) {
            this.settings = settings;
            return this;
        }

        public Builder setWebViewClient(WebViewClient client) {
            this.webViewClient = client;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            this.webChromeClient = client;
            return this;
        }

        public Builder setReceivedTitleCallback(ReceivedTitleCallback callback) {
            this.titleCallback = callback;
            return this;
        }

        public Builder setSecurityType(SecurityType type) {
            return this;
        }

        public AgentWeb createAgentWeb() {
            WebView view = new WebView(fragment.getActivity());
            if (settings != null) settings.apply(view);
            view.setWebViewClient(webViewClient != null ? webViewClient : new WebViewClient());
            final WebChromeClient chrome = webChromeClient;
            final ReceivedTitleCallback title = titleCallback;
            view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView v, String t) {
                    if (title != null) title.onReceivedTitle(v, t);
                    if (chrome != null) chrome.onReceivedTitle(v, t);
                }

                @Override
                public void onProgressChanged(WebView v, int progress) {
                    if (chrome != null) chrome.onProgressChanged(v, progress);
                }

                @Override
                public void onReceivedIcon(WebView v, Bitmap icon) {
                    if (chrome != null) chrome.onReceivedIcon(v, icon);
                }
            });
            if (parent != null) parent.addView(view, params);
            return new AgentWeb(view);
        }
    }
}
