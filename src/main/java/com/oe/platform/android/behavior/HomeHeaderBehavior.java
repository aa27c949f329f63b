/*
 * Header scroll behaviour that makes its view depend on any LinearLayout sibling in the
 * CoordinatorLayout and reports a change whenever one of them changes.
 */
package com.oe.platform.android.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 主页顶端头部的滚动行为，依赖于 LinearLayout 类型的视图
 */
public class HomeHeaderBehavior extends HeaderScrollBehavior {
    public HomeHeaderBehavior(){}

    /**
     * 构造函数： 头部滚动行为
     * @param context
     * @param attrs
     */
    public HomeHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof LinearLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Returning true tells CoordinatorLayout that the child was changed after each dependency
        // change.
        return true;
    }
}
