/*
 * Binds and clears the name field and the confirm button of SimCreateFirstNet with ButterKnife. A
 * missing or wrongly typed view makes the constructor throw. unbind works only once.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class SimCreateFirstNet_ViewBinding implements Unbinder {
    private SimCreateFirstNet target;

    public SimCreateFirstNet_ViewBinding(SimCreateFirstNet target, View source) {
        this.target = target;

        target.mIvConfirm = Utils.
                findRequiredViewAsType(source, R.id.iv_confirm, "field \'mIvConfirm\'", ImageView.class);
        target.mEtNewName= Utils.
                findRequiredViewAsType(source, R.id.et_new_name, "field \'mEtNewName\'", EditText.class);

    }

    @Override
    public void unbind() {
        // Clearing the target first makes a repeated unbind throw.
        SimCreateFirstNet target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mIvConfirm = null;
        target.mEtNewName = null;

    }
}
