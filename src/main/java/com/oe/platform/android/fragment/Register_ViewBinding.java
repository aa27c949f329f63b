/*
 * Binds Register's nine view fields to views looked up by id in the given source view, keeping the
 * target so unbind can null every field again. Utils.findRequiredViewAsType throws when a view
 * with that id is missing or is not the expected type, so a layout returned by getLayoutId must
 * contain all nine ids.
 */
package com.oe.platform.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class Register_ViewBinding implements Unbinder {
    private Register target;

    public Register_ViewBinding(Register target, View source) {
        this.target = target;

        target.mEtAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mEtAccount'", EditText.class);
        target.mEtCaptcha = Utils.findRequiredViewAsType(source, R.id.et_captcha, "field 'mEtCaptcha'", EditText.class);
        target.mBtnCaptcha = Utils.findRequiredViewAsType(source, R.id.btn_captcha, "field 'mBtnCaptcha'", Button.class);
        target.mEtPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEtPassword'", EditText.class);
        target.mEtConfirmPassword = Utils.findRequiredViewAsType(source, R.id.et_confirm_password, "field 'mEtConfirmPassword'", EditText.class);
        target.mIvCaptcha = Utils.findRequiredViewAsType(source, R.id.iv_captcha, "field 'mIvCaptcha'", ImageView.class);
        target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
        target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
        // The register button is bound as a TextView, so the layout may use any TextView subclass
        // for it.
        target.mBtnRegister = Utils.findRequiredViewAsType(source, R.id.btn_register, "field 'mBtnRegister'", TextView.class);
    }

    @Override
    public void unbind() {
        Register target = this.target;
        // The target reference is cleared before the fields, so calling unbind a second time
        // throws instead of repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEtAccount = null;
        target.mEtCaptcha = null;
        target.mBtnCaptcha = null;
        target.mEtPassword = null;
        target.mEtConfirmPassword = null;
        target.mIvCaptcha = null;
        target.mIvBack = null;
        target.mTvTitle = null;
        target.mBtnRegister = null;
    }
}
