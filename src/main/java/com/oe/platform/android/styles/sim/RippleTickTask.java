/*
 * Wraps a RippleImageView in a Runnable whose run starts that view's ripple, so starting the
 * ripple can be posted as a delayed UI task.
 */
package com.oe.platform.android.styles.sim;

import com.oe.platform.android.widget.RippleImageView;

/** RippleTick动画任务 */
final class RippleTickTask implements Runnable
{
	private final RippleImageView view;

	private RippleTickTask(RippleImageView view)
	{
		this.view = view;
	}

	static Runnable wrap(RippleImageView view) {
		return new RippleTickTask(view);
	}

	@Override public void run() { view.startRipple(); }
}
