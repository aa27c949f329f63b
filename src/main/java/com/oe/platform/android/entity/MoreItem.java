/*
 * Pairs an icon resource and a text resource with the fragment class they lead to, all set through
 * the constructor.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.base.BaseFragment;

public class MoreItem {

    public int icon, text;
    public Class<? extends BaseFragment> clazz;

    public MoreItem(int img, int textRes, Class<? extends BaseFragment> clazz) {
        this.icon = img;
        this.text = textRes;
        this.clazz = clazz;
    }
}
