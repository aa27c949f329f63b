/*
 * Animates the view's waveShiftRatio property, through its setter found by name, from 0 to 1 over
 * 1000 ms, linearly and repeating without end. Each set invalidates the view, which redraws the
 * waves. stop cancels, leaving the shift where it was.
 */
package com.peldebex.widget.wave;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves a WaveView's waves by one width each second, over and over, between start and stop.
 */
public class WaveAnimator {
    private final ObjectAnimator animator;

    public WaveAnimator(WaveView waveView) {
        animator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
    }

    public void start() {
        animator.start();
    }

    public void stop() {
        animator.cancel();
    }
}
