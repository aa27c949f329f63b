/*
 * Runs a 200 ms keyframe animation on scaleX and scaleY together: from 1 down to config.scale at
 * fraction config.ratio of the run, then back to 1. Config is a chained setter holder whose
 * defaults are 0.9 and 0.5. Instances come from of, with the defaults, or create, with a given
 * config. start returns at once when the view is null.
 */
package com.ws.up.ui.config.anim;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Press effect on a view: it shrinks to the configured scale and springs back.
 */
public class ClickAnimator {
    public static class Config {
        float scale = 0.9f;
        float ratio = 0.5f;

        public Config setScale(float scale) {
            this.scale = scale;
            return this;
        }

        /** Share of the effect spent shrinking; the rest springs back. */
        public Config setRatio(float ratio) {
            this.ratio = ratio;
            return this;
        }
    }

    private static final long DURATION = 200;
    private final View view;
    private final Config config;

    protected ClickAnimator(View view, Config config) {
        this.view = view;
        // A null config means the defaults, which is how of() gets them.
        this.config = config != null ? config : new Config();
    }

    public static ClickAnimator of(View view) {
        return new ClickAnimator(view, null);
    }

    public static ClickAnimator create(View view, Config config) {
        return new ClickAnimator(view, config);
    }

    private PropertyValuesHolder scaleOf(String property) {
        // Keyframe fractions are shares of the duration: with ratio 0.25 the smallest size comes
        // at 50 ms and the spring back takes the other 150 ms.
        return PropertyValuesHolder.ofKeyframe(property, Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(config.ratio, config.scale), Keyframe.ofFloat(1f, 1f));
    }

    public void start() {
        if (view == null) return;
        ObjectAnimator.ofPropertyValuesHolder(view, scaleOf("scaleX"), scaleOf("scaleY"))
                .setDuration(DURATION).start();
    }
}
