/*
 * Stateless click listener that dismisses whatever dialog it is attached to; the single INSTANCE
 * is shared by every use.
 */
package com.oe.platform.android.styles.sim;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
