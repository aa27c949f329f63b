/*
 * Shared click listener whose only action is the common click feedback on the tapped view.
 */
package com.oe.platform.android.styles.sim

import android.view.View
import com.oe.platform.android.util.UiUtils

internal object ClickDelegate : View.OnClickListener {
    override fun onClick(v: View?) {
        UiUtils.clickFeedback(v)
    }
}
