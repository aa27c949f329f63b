/*
 * Logs a user in from account and password input, shows a loading dialog, and fails the attempt
 * with code 1010 if it takes too long. The account listener is registered only while the fragment
 * is resumed. On success it reloads the account's networks, then either navigates on or creates a
 * network first. On failure it maps the error code to a toast, retrying once after clearing
 * account state for code 32001. Subclasses supply the layout, the fragment opened after login, and
 * the fragment opened by the forget and register links.
 */
package com.oe.platform.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.NetworkUtils;
import com.oe.platform.android.util.PhoneUtils;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.ws.api.Account;
import com.ws.api.callback.AccountListener;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.TaskScheduler;

public abstract class Login extends BaseFragment {


    private static final String TAG = Login.class.getSimpleName();

    @BindView(R.id.et_account)
    public EditText mEtAccount;

    @BindView(R.id.et_password)
    public EditText mEtPassword;

    @BindView(R.id.tv_forget)
    public TextView mTvForget;

    @BindView(R.id.tv_register)
    public TextView mTvRegister;

    @BindView(R.id.btn_login)
    public Button mBtnLogin;

    @BindView(R.id.btn_login_temp)
    public Button mBtnLoginTemp;

    private String account;
    private String password;
    private LoadingDialog loadingDialog;

    private AccountListener loginListener = new AccountListener() {
        @Override
        public void onLoginSuccess() {
            // Cancels the timeout first so it cannot report a failure after a success.
            UiUtils.cancel(loginTimeout);
            // Runs before the reload, so AppConfig is set up by the time the reload callback reads
            // the current network.
            AppConfig.init();

            if (loadingDialog != null) {
                UiUtils.runOnUi(() -> loadingDialog.setMessage(getResources().getString(R.string.loading_user_data)));
            }
            CoreData.getInstance().accountServer.reloadNetworks(true, (code, message, data) -> {
                if (code == 0) {
                    // With no current network selected, createNetwork makes one and handles
                    // navigation and dialog dismissal itself.
                    if (AppConfig.getCurrentNetwork() == null) {
                        createNetwork();
                    } else {
                        RecentStore.load();
                        // Navigation is delayed through the TaskScheduler, while the dialog is
                        // dismissed right away.
                        TaskScheduler.get().schedule(() -> navigateAfterLogin(), 618L);
                        dismissLoadingDialog();

                    }
                    UiUtils.showToast(R.string.longin_success, 0);
                } else {
                    UiUtils.showToast(R.string.pull_failed, 0);
                    // A failed reload still goes on to createNetwork after the pull-failed toast.
                    createNetwork();
                }
            });
        }

        @Override
        public void onRegisterSuccess() {
        }

        @Override
        public void onLoginFailed(int code, String message) {
            // Stops the pending timeout so it cannot report a second failure.
            removeCallbacks(loginTimeout);
            // Stays true for every code except the first 32001, where the retry keeps the dialog
            // open.
            boolean dismiss = true;
            String showMsg = null;

            switch (code) {
                case 31002:
                case 33001:
                    showMsg = getString(R.string.user_or_password_incorrect);
                    break;
                // For 32001, clears the account state and retries the login once while keeping
                // the loading dialog open.
                case 32001:
                    // On a repeated 32001 the break leaves showMsg null, so the ErrorCodes message
                    // is shown and the dialog closes.
                    if (retriedAfterClear) break;
                    retriedAfterClear = true;
                    Account.getInstance().clear();
                    doLogin();
                    dismiss = false;
                    break;
                // 1010 is the code the timeout reports, so its message is shown as given.
                case 1010:
                    showMsg = message;
                    break;
            }

            if (showMsg == null) {
                showMsg = ErrorCodes.getMessage(code);
            }
            if (dismiss) {
                dismissLoadingDialog();
            }
            UiUtils.showToast(showMsg, 0);
        }

        @Override
        public void onRegisterFailed() {

        }

        @Override
        public void onSessionExpired() {

        }

        @Override
        public void onLogout() {

        }
    };

    /** Set once the login has been retried after a 32001, so it is retried only once. */
    private boolean retriedAfterClear = false;
    /**
     * Posted by doLogin. When it fires, it fails the attempt through the listener, which closes
     * the dialog and shows the timeout text.
     */
    private Runnable loginTimeout = () -> {
        if (loginListener != null) {
            loginListener.onLoginFailed(1010, getString(R.string.login_timeout));
        }
    };
    /**
     * Read from the "fromShare" argument; when true, a finished login goes back instead of opening
     * the home fragment.
     */
    private boolean fromShare = false;
    private UniId shareUniId;

    /**
     * Both links first check connectivity and then open the same target class; only the
     * "isRegister" flag tells them apart.
     */
    private void setupRegisterLinks() {
        mTvForget.setOnClickListener(v -> {
            if (!checkNetwork()) return;
            Bundle argument = new Bundle();
            argument.putBoolean("isRegister", false);
            startFragment(getForgetTargetClass(), argument);
        });
        mTvRegister.setOnClickListener(v -> {
            if (!checkNetwork()) return;
            Bundle argument = new Bundle();
            argument.putBoolean("isRegister", true);
            startFragment(getForgetTargetClass(), argument);
        });
    }

    private void doLogin() {
        // Cancelling first gives each attempt, including the 32001 retry, a single full timeout
        // instead of stacked ones.
        UiUtils.cancel(loginTimeout);
        // login times out after three minutes
        runOnUiDelayed(loginTimeout, 180000L);
        // The timeout is armed even when no credentials are stored, so such an attempt still ends
        // in a timeout failure.
        if (account != null && password != null) {
            Account.getInstance().getHelper().login(account, password, null, null, NetworkDialogs.getAppPackage(), NetworkDialogs.getDefaultNetworkId());
        }
    }

    private void navigateAfterLogin() {
        if (fromShare) {
            goBack();
        } else {
            startFragment(getHomeClass(), null, false, true);
        }
    }

    /**
     * Makes the dialog cancelable again before dismissing it, undoing the setCancelable(false)
     * applied when login started. It is posted through runOnUi because the reload and
     * create-network callbacks call it.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            UiUtils.runOnUi(() -> {
                loadingDialog.setCancelable(true);
                loadingDialog.dismiss();
            });
        }
    }

    private void createNetwork() {
        CoreData.getInstance().networkManager.createNetwork(NetworkDialogs.getDeviceDescription(getActivity()), (code, message, n) -> {
            switch (code) {
                case 0:
                    AppConfig.setCurrentNetwork(n);
                    TaskScheduler.get().schedule(() -> navigateAfterLogin(), 618L);
                    break;
                default:
                    UiUtils.showToast(getString(R.string.create_network_failed) + ":" + message, 0);
                    // A failure is also routed through onLoginFailed, which shows its own toast
                    // for the code, so two toasts appear.
                    loginListener.onLoginFailed(code, message);
                    break;
            }
            // Closes the dialog in every case, including after success, when navigation is still
            // pending.
            dismissLoadingDialog();
        });
    }

    private boolean checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            UiUtils.showToast(getString(R.string.check_internet), false);
            return false;
        }
        return true;
    }

    private void setupClickListeners() {
        mBtnLogin.setOnClickListener(v -> {
            if (!checkNetwork()) return;
            account = mEtAccount.getText().toString().trim();
            password = mEtPassword.getText().toString().trim();

            if (TextUtils.isEmpty(account)) {
                Toast.makeText(UiUtils.getAppContext(), R.string.please_input_account, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(UiUtils.getAppContext(), R.string.please_input_password, Toast.LENGTH_SHORT).show();
            } else {
                // a plain phone number gets the country code prefixed
                if (AccountUtils.isPhoneNumber(account)) {
                    // Example: if getCountryCode returns "44", the input "5550100" becomes
                    // "445550100".
                    account = PhoneUtils.getCountryCode() + account;
                }
                // Reset on each button press, so every new attempt gets its own single retry on
                // 32001.
                retriedAfterClear = false;
                // The login starts before the dialog shows. The dialog is reused across attempts,
                // and only its message and flags are set again.
                doLogin();
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(getActivity());
                }
                loadingDialog.setMessage(getResources().getString(R.string.logining));
                loadingDialog.setCancelable(false);
                // Back is swallowed only while the dialog is showing, so it cannot be dismissed
                // mid-login.
                loadingDialog.setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && isLoading()) {
                        return true;
                    }
                    return false;
                });
                loadingDialog.show();
            }
            UiUtils.hideKeyboard(mEtAccount.getWindowToken());
            UiUtils.hideKeyboard(mEtPassword.getWindowToken());
        });

        // This local login skips input validation, the connectivity check, the timeout and the
        // loading dialog.
        mBtnLoginTemp.setOnClickListener(v -> Account.getInstance().getHelper().loginLocal(getString(R.string.local_user_name)));
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        unbinder = bindViews(this, v);

        // Puts the default typeface on the password field, which a password input type may
        // otherwise render in monospace.
        mEtPassword.setTypeface(Typeface.DEFAULT);

        if (getArguments() != null) {
            fromShare = getArguments().getBoolean("fromShare", false);
            // When present, a share id is parsed into a UniId.
            String sid = getArguments().getString("shareId", null);
            if (sid != null) {
                shareUniId = new UniId(sid);
            }
        }

        setupClickListeners();
        setupRegisterLinks();
        return (LinearLayout) v;
    }

    @Override
    public boolean isLoading() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause and added back on resume, so login results are handled
        // only while the fragment is resumed.
        Account.getInstance().getHelper().listenerRegistry.remove(loginListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Account.getInstance().getHelper().listenerRegistry.add(loginListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The layout's root must be a LinearLayout, because createContentView casts the inflated view
     * to one.
     */
    protected abstract int getLayoutId();

    /**
     * Opened after a successful login unless fromShare is set.
     */
    protected abstract Class<? extends BaseFragment> getHomeClass();

    protected abstract Class<? extends BaseFragment> getForgetTargetClass();
}
