/*
 * Runs the form for either creating an account or resetting a password, chosen by the "isRegister"
 * argument. Submitting validates the fields, shows a progress dialog and sends a register or reset
 * request for an email or phone account. The replies come back through accountListener and
 * captchaListener, which are registered only between resume and pause. Success opens an activation
 * dialog. There a phone user enters a code that triggers activate or resetPassword, and the final
 * success shows a toast and opens the subclass's target fragment.
 */
package com.oe.platform.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.PhoneUtils;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.ws.api.Account;
import com.ws.api.AccountCallbacks;
import com.ws.up.frame.ErrorCodes;

public abstract class Register extends BaseFragment {
    private static final String TAG = Register.class.getSimpleName();

    @BindView(R.id.et_account)
    public EditText mEtAccount;
    @BindView(R.id.et_captcha)
    public EditText mEtCaptcha;
    @BindView(R.id.btn_captcha)
    public Button mBtnCaptcha;
    @BindView(R.id.et_password)
    public EditText mEtPassword;
    @BindView(R.id.et_confirm_password)
    public EditText mEtConfirmPassword;
    @BindView(R.id.iv_captcha)
    public ImageView mIvCaptcha;
    @BindView(R.id.iv_back)
    public ImageView mIvBack;
    @BindView(R.id.tv_title)
    public TextView mTvTitle;
    @BindView(R.id.btn_register)
    public TextView mBtnRegister;

    protected abstract Class<? extends BaseFragment> getTargetClass();

    protected abstract int getLayoutId();

    private ProgressDialog progressDialog;
    private AlertDialog dialog;
    /**
     * Set on submit and later read by the activation dialog, so a phone number is stored here with
     * its country code prefix.
     */
    private String account;
    private String password;

    private boolean isRegister;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(getLayoutId(), container, false);
        unbinder = bindViews(this, linearLayout);
        Bundle bundle = getArguments();
        // Without any arguments isRegister keeps its default of false, so the fragment opens in
        // reset mode; with arguments but no key it defaults to register mode.
        if (bundle != null)
            isRegister = bundle.getBoolean("isRegister", true);
        mTvTitle.setText(isRegister ? R.string.register : R.string.reset);
        mBtnRegister.setText(isRegister ? R.string.register_and_enter : R.string.reset);
        mBtnCaptcha.setBackgroundColor(ThemeColors.getThemeColor());
        setCaptchaClickListeners();
        setRegisterClickListener();
        return linearLayout;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Callbacks are heard only while the fragment is resumed; replies that arrive while it is
        // paused are not delivered to it.
        Account.getInstance().getHelper().captchaListeners.removeListener(captchaListener);
        Account.getInstance().getHelper().accountListeners.removeListener(accountListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        Account.getInstance().getHelper().captchaListeners.addListener(captchaListener);
        Account.getInstance().getHelper().accountListeners.addListener(accountListener);
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    private AccountCallbacks.AccountListener accountListener = new AccountCallbacks.AccountListener() {
        @Override
        public void onRequestStarted() {
        }

        @Override
        public void onAccountError(int result, String reason) {
            handleError(result, reason);
        }

        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onRegisterSuccess() {
            // Registration success goes straight to the activation step.
            dismissDialogs();
            showActivationDialog();
        }

        @Override
        public void onActivateSuccess() {
            dismissDialogs();
            onResetSuccess();
        }

        @Override
        public void onLogoutSuccess() {
        }
    };

    /**
     * Maps an account or captcha error code to a toast text, closes any open dialogs and shows the
     * toast.
     */
    private void handleError(int error, String reason) {
        String message = null;
        switch (error) {
            // Codes -1002 and 21001 both mean a wrong captcha, and each also requests a fresh
            // captcha image.
            case -1002:
                message = getString(R.string.captcha_incorrect);
                Account.getInstance().getHelper().requestCaptcha();
                break;
            case 21001:
                message = getResources().getString(R.string.captcha_incorrect);
                Account.getInstance().getHelper().requestCaptcha();
                break;
            case 31004:
            case 31005:
                message = getString(R.string.already_registered);
                break;
            default:
                break;
        }
        if (message == null) {
            if (error != ErrorCodes.CommonErrorCodes.PHONE_FORMAT_ERROR
                    && error != ErrorCodes.CommonErrorCodes.EMAIL_SYSTEM_ERROR
                    && error != ErrorCodes.CommonErrorCodes.PASSWORD_FORMAT_ERROR
                    && error != ErrorCodes.CommonErrorCodes.PASSWORD_INCORRECT
                    && error != ErrorCodes.CommonErrorCodes.EMAIL_REGISTERED
                    && error != ErrorCodes.CommonErrorCodes.PHONE_REGISTERED
                    && error != ErrorCodes.CommonErrorCodes.APP_NOT_REGISTERED
                    && error == ErrorCodes.CommonErrorCodes.EMAIL_FORMAT_ERROR) {
            }
            // Any code without a fixed text gets the library message plus the code, for example
            // error 7 gives the message text, a comma, the error_code string and "7".
            message = ErrorCodes.getMessage(error) + "," + getString(R.string.error_code) + error;
        }
        // Dismissing first stops a progress dialog that cannot be cancelled from staying on screen
        // after a failure.
        dismissDialogs();
        UiUtils.showToast(message, 0 /* Toast.LENGTH_SHORT */);
    }

    private AccountCallbacks.CaptchaListener captchaListener = new AccountCallbacks.CaptchaListener() {
        @Override
        public void onCaptchaVerified() {
            // A verified captcha leads to the same activation dialog as a successful registration.
            dismissDialogs();
            showActivationDialog();
        }

        @Override
        public void onCaptchaError(int result, String reason) {
            runOnUi(() -> {
                // Without a captcha image on screen the button is the only way to request one.
                if (mIvCaptcha.getDrawable() == null) mBtnCaptcha.setVisibility(View.VISIBLE);
            });
            handleError(result, reason);
        }

        @Override
        public void onCaptchaImage(byte[] captcha) {
            // A null or empty byte array is ignored, and so is data that BitmapFactory cannot
            // decode, which returns null.
            if (captcha != null && captcha.length != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(captcha, 0, captcha.length);
                if (bitmap != null) {
                    runOnUi(() -> {
                        mIvCaptcha.setImageBitmap(bitmap);
                        // Once an image is shown, the button is hidden and tapping the image
                        // requests a new captcha.
                        mBtnCaptcha.setVisibility(View.INVISIBLE);
                        mIvCaptcha.setVisibility(View.VISIBLE);
                    });
                }
            }
        }

        @Override
        public void onResetSuccess() {
            dismissDialogs();
            Register.this.onResetSuccess();
        }
    };

    /**
     * Shared end point for activation success and reset success: the toast text depends on the
     * mode, then the target fragment is started.
     */
    private void onResetSuccess() {
        UiUtils.showToast(
                isRegister ? R.string.active_success : R.string.reset_success,
                0 /*Toast.LENGTH_SHORT*/);
        startFragment(getTargetClass(), null, false, true);
    }

    private void showActivationDialog() {
        runOnUi(() -> {
            dismissDialogs();
            // An email account gets only a notice to check the mailbox; no code is entered in the
            // app.
            if (AccountUtils.isEmail(account)) {
                dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.please_check_email)
                        .setPositiveButton(R.string.confirm,
                                (dialog, which) -> dialog.dismiss()).show();
            } else {
                // The inflated view supplies the EditText from which the code is read when confirm
                // is pressed.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_active_code, null, false);
                final EditText codeView = (EditText) view.findViewById(R.id.et_code);

                final boolean showSimpleTip = AccountUtils.isEmail(account);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(showSimpleTip ? R.string.next_step : (isRegister ? R.string.please_active_account : R.string.please_reset_password));
                if (!showSimpleTip) builder.setView(view);
                else builder.setMessage(R.string.check_email);
                builder.setPositiveButton(R.string.confirm, (di, which) -> {
                    if (showSimpleTip) {
                        dialog.dismiss();
                        onResetSuccess();
                    } else {
                        String captcha = codeView.getText().toString().trim();
                        // An empty code only shows a toast and sends no request.
                        if (TextUtils.isEmpty(captcha)) {
                            UiUtils.showToast(isRegister ? R.string.please_active_account : R.string.please_reset_password, 0 /*Toast.LENGTH_SHORT*/);
                        } else {
                            if (isRegister) {
                                // The two helper calls take their arguments in different orders:
                                // activate takes the code first, while resetPassword takes the
                                // account, then the code, then the stored password.
                                Account.getInstance().getHelper().activate(captcha, account);
                            } else {
                                Account.getInstance().getHelper().resetPassword(account, captcha, password);
                            }
                            // Reuses the progress dialog created on submit, made non-cancellable
                            // until a reply dismisses it.
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getResources().getString(isRegister ? R.string.wait_for_active : R.string.wait_for_reset));
                            progressDialog.show();
                        }
                    }
                });
                if (!showSimpleTip) {
                    builder.setNegativeButton(R.string.cancel,
                            (dialog, which) -> {
                                dismissDialogs();
                                // Cancelling closes all dialogs and also requests a new captcha.
                                Account.getInstance().getHelper().requestCaptcha();
                            })
                            .setCancelable(false);
                }
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Each dialog is null-checked because either may not exist yet, and both are made cancellable
     * again before being dismissed.
     */
    private void dismissDialogs() {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.dismiss();
        }
    }

    private void setCaptchaClickListeners() {
        // Tapping the button requests an image and hides the button; the image callback then shows
        // the image in its place.
        mBtnCaptcha.setOnClickListener((View view) -> {
            Account.getInstance().getHelper().requestCaptcha();
            mBtnCaptcha.setVisibility(View.INVISIBLE);
        });
        mIvCaptcha.setOnClickListener((View view) -> {
            Account.getInstance().getHelper().requestCaptcha();
        });
    }

    private void setRegisterClickListener() {
        mIvBack.setOnClickListener((View v) -> {
            goBack();
        });
        mBtnRegister.setOnClickListener((View view) -> {
            // The fields are read on each tap, trimmed, and account and password are kept for the
            // later steps.
            account = mEtAccount.getText().toString().trim();
            password = mEtPassword.getText().toString().trim();
            String password1 = mEtConfirmPassword.getText().toString().trim();
            String captcha = mEtCaptcha.getText().toString().trim();
            boolean check = true;
            // Checks run in order and only the first failure is reported: account, then password,
            // then a confirmation that is non-empty and equal to the password, then the captcha.
            if (TextUtils.isEmpty(account)) {
                UiUtils.showToast(R.string.please_input_account, 0 /*Toast.LENGTH_SHORT*/);
                check = false;
            } else if (TextUtils.isEmpty(password)) {
                UiUtils.showToast(R.string.please_input_password, 0 /*Toast.LENGTH_SHORT*/);
                check = false;
            } else if (TextUtils.isEmpty(password1) || !password.equals(password1)) {
                UiUtils.showToast(R.string.please_confirm_password, 0 /*Toast.LENGTH_SHORT*/);
                check = false;
            } else if (TextUtils.isEmpty(captcha)) {
                UiUtils.showToast(R.string.please_input_captcha, 0 /*Toast.LENGTH_SHORT*/);
                check = false;
            }
            if (check) {
                // Created once and reused on later submits and in the activation dialog.
                if (progressDialog == null) progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(isRegister
                        ? getResources().getString(R.string.wait_for_register)
                        : getResources().getString(R.string.wait_for_reset));
                progressDialog.show();
                progressDialog.setCancelable(false);
                // An email goes in the email parameter of register, and a phone number goes in the
                // phone parameter.
                if (AccountUtils.isEmail(account)) {
                    if (isRegister)
                        Account.getInstance().getHelper().register(captcha, password, account, null);
                    else
                        Account.getInstance().getHelper().requestReset(account, captcha);
                } else if (AccountUtils.isPhoneNumber(account)) {
                    // The country code is prepended once here, and the prefixed form is what the
                    // activation step sends later.
                    account = PhoneUtils.getCountryCode() + account;
                    if (isRegister)
                        Account.getInstance().getHelper().register(captcha, password, null, account);
                    else
                        Account.getInstance().getHelper().requestReset(account, captcha);
                } else {
                    // Input that is neither an email nor a phone number closes the progress dialog
                    // just shown and asks the user to check the account.
                    dismissDialogs();
                    UiUtils.showToast(R.string.please_check_account, 0 /*Toast.LENGTH_SHORT*/);
                }
            }
        });
    }
}
