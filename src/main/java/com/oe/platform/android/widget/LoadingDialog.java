/*
 * A ProgressDialog with no progress value that a tap outside it does not close.
 */
package com.oe.platform.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinning "please wait" dialog pages show while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }
}
