/*
 * Click listener that does nothing, used to swallow taps.
 */
package com.oe.platform.android.styles.sim.room

import android.view.View

internal object NoOpClickListener : View.OnClickListener{
    override fun onClick(v: View?) {
    }

}
