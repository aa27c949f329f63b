/*
 * Binds Login's annotated view fields to views in an inflated layout by id and releases them on
 * unbind. Each lookup requires the view to exist and to have the stated type, and puts the field
 * name in the error message.
 */
package com.oe.platform.android.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class Login_ViewBinding implements Unbinder {
  private Login target;

  public Login_ViewBinding(Login target, View source) {
    this.target = target;

    target.mEtAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mEtAccount'", EditText.class);
    target.mEtPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEtPassword'", EditText.class);
    target.mTvForget = Utils.findRequiredViewAsType(source, R.id.tv_forget, "field 'mTvForget'", TextView.class);
    target.mTvRegister = Utils.findRequiredViewAsType(source, R.id.tv_register, "field 'mTvRegister'", TextView.class);
    target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mBtnLogin'", Button.class);
    target.mBtnLoginTemp = Utils.findRequiredViewAsType(source, R.id.btn_login_temp, "field 'mBtnLoginTemp'", Button.class);
  }

  @Override
  public void unbind() {
    Login target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a repeated unbind hits the check above.
    this.target = null;

    target.mEtAccount = null;
    target.mEtPassword = null;
    target.mTvForget = null;
    target.mTvRegister = null;
    target.mBtnLogin = null;
    target.mBtnLoginTemp = null;
  }
}
