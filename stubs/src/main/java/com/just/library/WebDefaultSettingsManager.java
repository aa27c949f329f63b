package com.just.library;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Stand-in for AgentWeb's default WebView settings (com.just.library, not served on Maven Central):
 * scripts, DOM storage and page fitting on, as a shop page needs.
 */
public class WebDefaultSettingsManager {

    private static final WebDefaultSettingsManager INSTANCE = new WebDefaultSettingsManager();

    public static WebDefaultSettingsManager getInstance() {
        return INSTANCE;
    }

    void apply(WebView view) {
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
    }
}
