/*
 * Drives a login screen that signs a user in with a phone number or email plus a password, or as a
 * local guest. onCreate inflates the layout, wires every clickable view to onClick, restores the
 * saved country and registers loginListener with the shared Account helper; onDestroy unregisters
 * it. A tap on the login view runs attemptLogin, which validates the input, shows a progress
 * dialog and starts the login. Results come back through loginListener, which dismisses the dialog
 * and then either initializes app configuration or shows an error toast. Views are reached through
 * findCachedView, which caches each lookup by id.
 */
package com.oe.platform.android.styles.sim.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseActivity;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.NetworkUtils;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.country.Country;
import com.peldebex.widget.country.CountryPicker;
import com.peldebex.widget.country.CountryPickerListener;
import com.ws.api.Account;
import com.ws.api.AccountCallbacks;
import com.ws.up.frame.ErrorCodes;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Login extends BaseActivity implements View.OnClickListener {

    private final String TAG = SimLoginFragment.class.getSimpleName();

    private boolean phoneMode = true;//手机或者邮箱模式
    /**
     * Kept in step with country: both start at 86 and are always updated together, here and in the
     * country picker callback. attemptLogin prefixes it to phone accounts.
     */
    private String countryCode = "+86";
    private Country country = new Country(86, UiUtils.getString(R.string.china));

    private void updateCountryView() {
        // The country picker in onClick writes this preference as country.toString(), so
        // Country.parse reads back the same format.
        String line = UiUtils.getPref("acc", "country", null);
        Country saved = Country.parse(line);
        // A saved value that parses to a Country replaces the default; otherwise the current
        // country stays.
        country = saved == null ? country : saved;
        countryCode = "+" + country.code;
        ((TextView) findCachedView(R.id.tvCode)).setText(country.name + " " + countryCode);
    }

    private ProgressDialog progressDialog;  //展示进度
    private boolean destroyed = false;  //是否已销毁

    private boolean networkChecked;
    private boolean networkAvailable;

    /**
     * 网络是否可用
     *
     * @return true if available; false otherwise.
     */
    private boolean checkNetwork() {
        // Connectivity is queried again whenever no earlier check is recorded or the last result
        // was unavailable, so a previous failure is always re-checked rather than reused.
        if (!networkChecked || !networkAvailable) {
            networkAvailable = NetworkUtils.isNetworkAvailable((Context) this);
        }
        if (!networkAvailable) {
            UiUtils.showToast(getString(R.string.check_internet), false);
            return false;
        }
        return true;
    }

    private void loginAsGuest() {
        // The guest login reports back through the same loginListener, which dismisses this dialog
        // on success or failure.
        showProgressDialog();
        com.ws.api.Account.getInstance().getHelper().loginLocal(getString(R.string.local_user_name));
    }

    private void bindViews() {
        findCachedView(R.id.ivClose).setOnClickListener(this);
        findCachedView(R.id.llPhoneLogin).setOnClickListener(this);
        findCachedView(R.id.llEmailLogin).setOnClickListener(this);
        findCachedView(R.id.llCode).setOnClickListener(this);

        findCachedView(R.id.tvLogin).setOnClickListener(this);

        findCachedView(R.id.tvForget).setOnClickListener(this);
        findCachedView(R.id.tvRegister).setOnClickListener(this);

        findCachedView(R.id.tvNotNow).setOnClickListener(this);
    }

    private void attemptLogin() {
        // Checks run in order: network, empty account, empty password, then phone or email format
        // for the current mode. The first failure shows a toast and returns before the login view
        // is disabled.
        if (!checkNetwork())
            return;

        String account = ((EditText) findCachedView(R.id.etAccount)).getText().toString().trim();
        String password = ((EditText) findCachedView(R.id.etPassword)).getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            UiUtils.showToast(R.string.please_input_account, false);
            return;
        } else if (TextUtils.isEmpty(password)) {
            UiUtils.showToast(R.string.please_input_password, false);
            return;
        }

        if (phoneMode) {
            if (!AccountUtils.isPhoneNumber(account)) {
                UiUtils.showToast(R.string.phone_format_error, false);
                return;
            }
        } else {
            if (!AccountUtils.isEmail(account)) {
                UiUtils.showToast(R.string.email_format_error, false);
                return;
            }
        }

        // The login view stays disabled until onLoginFailed re-enables it; a successful login
        // leaves it disabled.
        runOnUiThread(() -> findCachedView(R.id.tvLogin).setEnabled(false));
        // Only phone accounts get the country prefix, joined with a dash: code 86 and input 12345
        // become "+86-12345". Email accounts are sent trimmed, as typed.
        if (countryCode != null && phoneMode) {
            account = countryCode + "-" + account;
        }
        showProgressDialog();
        // The call returns at once; the outcome arrives through loginListener.
        Account.getInstance().getHelper().login(account, password, null, null,
                NetworkDialogs.getAppPackage(), NetworkDialogs.getDefaultNetworkId());
    }

    private void showProgressDialog() {
        // One dialog is created lazily and reused for both normal and guest logins.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.logining));
        progressDialog.setCancelable(false);
        // The dialog is not shown after the activity is destroyed, or once a login has succeeded,
        // because onLoginSuccess sets loginInProgress.
        if (!destroyed && !loginInProgress.get())
            progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The work is posted through runOnUiThread, so it can be called from the listener
        // callbacks as well as from the UI thread.
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setCancelable(true);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Set to true on a successful login and never cleared in this class, which keeps
     * showProgressDialog from reopening the dialog afterwards.
     */
    private final AtomicBoolean loginInProgress = new AtomicBoolean(false);
    /**
     * Limits the clear-and-retry path for code 32001 to one retry per tap on the login view;
     * onClick resets it on each tap.
     */
    private final AtomicBoolean retriedAfterClear = new AtomicBoolean(false);
    private final AccountCallbacks.AccountListener loginListener = new AccountCallbacks.AccountListener() {
        @Override
        public void onLoginSuccess() {
            // Marked before dismissing, so no later showProgressDialog call can reopen the dialog.
            loginInProgress.set(true);
            dismissProgressDialog();
            AppConfig.init();
        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onRegistered() {

        }

        @Override
        public void onPasswordReset() {

        }

        @Override
        public void onTokenRefreshed() {

        }

        @Override
        public void onLoginFailed(int errCode, String errDesc) {
            String msg = null;
            // 1010 shows the description passed to the callback, and 33001 and 31002 share one
            // string. Any other code leaves msg null, so ErrorCodes supplies the text.
            switch (errCode) {
                case 1010:
                    msg = errDesc;
                    break;
                case 33001:
                case 31002:
                    msg = getString(R.string.user_or_password_incorrect);
                    break;
                // On this code the stored account state is cleared and the same login is retried
                // once from the current fields, which shows the progress dialog again when it goes on.
                case 32001:
                    // compareAndSet lets only the first 32001 of an attempt take the retry. A
                    // second one falls through to the usual error toast.
                    if (retriedAfterClear.compareAndSet(false, true)) {
                        Account.getInstance().clear();
                        dismissProgressDialog();
                        runOnUiThread(() -> {
                            // attemptLogin disables the view again when it gets past validation.
                            // Enabling it first keeps the view usable if validation fails and
                            // returns early.
                            findCachedView(R.id.tvLogin).setEnabled(true);
                            attemptLogin();
                        });
                        return;
                    }
                    break;
                default:

                    break;
            }
            if (msg == null)
                msg = ErrorCodes.getMessage(errCode);
            dismissProgressDialog();
            // The toast always ends with the code, for example "<text>: 31002".
            UiUtils.showToast(msg + ": " + errCode, 0);

            // Re-enables the login view that attemptLogin disabled, so the user can try again.
            runOnUiThread(() -> findCachedView(R.id.tvLogin).setEnabled(true));
        }
    };

    @Override
    public void onClick(View v) {
        Log.i(TAG, "click at: " + System.currentTimeMillis());
        // Each view is matched by identity against the instance findCachedView returns, which is
        // the same object bindViews gave this listener.
        if (v == findCachedView(R.id.ivClose)) {
            onBackPressed();
        } else if (v == findCachedView(R.id.llPhoneLogin)) {
            // Phone mode shows the country selector and its code. Email mode hides them with GONE,
            // so they take no space.
            phoneMode = true;
            findCachedView(R.id.tvCode).setVisibility(View.VISIBLE);
            ((EditText) findCachedView(R.id.etAccount)).setHint(R.string.input_phone_number);
            findCachedView(R.id.selectPhone).setVisibility(View.VISIBLE);
            findCachedView(R.id.selectEmail).setVisibility(View.INVISIBLE);
            findCachedView(R.id.llCode).setVisibility(View.VISIBLE);
            findCachedView(R.id.line).setVisibility(View.VISIBLE);
        } else if (v == findCachedView(R.id.llEmailLogin)) {
            phoneMode = false;
            findCachedView(R.id.tvCode).setVisibility(View.GONE);
            ((EditText) findCachedView(R.id.etAccount)).setHint(R.string.input_email_address);
            findCachedView(R.id.selectPhone).setVisibility(View.INVISIBLE);
            findCachedView(R.id.selectEmail).setVisibility(View.VISIBLE);
            findCachedView(R.id.llCode).setVisibility(View.GONE);
            findCachedView(R.id.line).setVisibility(View.GONE);
        } else if (v == findCachedView(R.id.llCode)) {
            CountryPicker picker = CountryPicker.newInstance(null, new CountryPickerListener() {
                @Override
                public void onCountrySelected(Country country) {
                    // The chosen country is shown at once and saved under the "acc" preference, so
                    // updateCountryView restores it on the next onCreate.
                    Login.this.country = country;
                    countryCode = "+" + country.code;
                    ((TextView) findCachedView(R.id.tvCode)).setText(country.name + " " + countryCode);
                    UiUtils.putPref("acc", "country", country.toString());
                }
            });
            picker.show(getSupportFragmentManager(), "country");
        } else if (v == findCachedView(R.id.tvLogin)) {
            // Each tap starts a fresh attempt with its own single retry allowance.
            retriedAfterClear.set(false);
            attemptLogin();
        } else if (v == findCachedView(R.id.tvForget) || v == findCachedView(R.id.tvRegister)) {
            // Both the forget and register links first require a working network.
            if (!checkNetwork())
                return;
            Bundle args = new Bundle();
            args.putBoolean("isRegister", v == findCachedView(R.id.tvRegister));
        } else if (v == findCachedView(R.id.tvNotNow)) {
            // Guest login skips the network and input checks.
            loginAsGuest();
        }
        Log.i(TAG, "processed at: " + System.currentTimeMillis());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_login);

        UiUtils.runOnUi(() -> checkNetwork());

        bindViews();
        updateCountryView();

        // Registered here and unregistered in onDestroy, so login callbacks reach this activity
        // only during its lifetime.
        Account.getInstance().getHelper().listeners.register(loginListener);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so showProgressDialog will not show the dialog on a destroyed
        // activity.
        destroyed = true;

        super.onDestroy();

        Account.getInstance().getHelper().listeners.unregister(loginListener);
    }

    /**
     * 返回指定id的View，查找过的View会缓存起来
     */
    public View findCachedView(int id) {
        // The map is created on first use and keyed by the boxed view id. A null lookup is stored
        // but looked up again on the next call, because a null get is treated as missing.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }

        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    private HashMap viewCache;
}
