/*
 * Reads the socket label strings once, when the class is initialized, through UiUtils' app
 * context, which must already be set.
 */
package com.oe.platform.android.common.res;

import com.oe.platform.android.R;
import com.oe.platform.android.util.UiUtils;

/** The names offered for what a socket powers, one per icon of CoverImages.socketIcons. */
public final class SocketLabels {

    public static final String[] labels = UiUtils.getAppContext().getResources().getStringArray(R.array.socket_labels);

    private SocketLabels() {
    }
}
