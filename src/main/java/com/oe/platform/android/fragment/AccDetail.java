/*
 * Shows the signed-in user's name and lets them open a modify page or log out; subclasses supply
 * the layout, the modify page and the page to show after logout. Logout asks for confirmation,
 * shows a non-cancelable loading dialog, and checks the network. Online or not (the offline case
 * asks the user again), it arms a timeout, asks the session to log out and clears the cache. The
 * session reports back through logoutCallback, which is registered only between onStart and
 * onStop. Both success and error end by dismissing the dialog and opening the account page; a
 * timeout does the same through onError.
 */
package com.oe.platform.android.fragment;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.callback.LogoutCallback;
import com.oe.platform.android.common.constant.Timeouts;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.ws.api.Account;
import com.ws.api.callback.AccountCallback;

public abstract class AccDetail extends BaseFragment {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_account)
    TextView mTvAccount;
    @BindView(R.id.ll_modify)
    LinearLayout mLlModify;
    @BindView(R.id.tv_logout)
    TextView mTvLogout;

    /**
     * Created lazily on the first confirmed logout and reused afterwards, so the offline retry
     * path can show it again after dismissProgress has hidden it.
     */
    private LoadingDialog progressDialog;
    /**
     * Posts to the UI thread because the logout callback may arrive on another thread; cancelable
     * is restored before dismissing so the next use starts from the default.
     */
    private void dismissProgress() {
        UiUtils.runOnUi(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setCancelable(true);
                progressDialog.dismiss();
            }
        });
    }

    protected abstract int getLayoutId();

    /**
     * Page opened after a logout completes, whether it succeeded, failed or timed out.
     */
    protected abstract Class<? extends BaseFragment> getAccountClass();

    protected abstract Class<? extends BaseFragment> getModifyClass();

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(getLayoutId(), container, false);
        // The returned unbinder clears the bound view fields when the view is torn down.
        unbinder = bindViews(this, layout);
        mIvBack.setOnClickListener((v) -> {
            goBack();
        });

        // Filled once when the view is created, so the name does not change while this page stays
        // on screen.
        mTvAccount.setText(Account.getInstance().userName);
        mLlModify.setOnClickListener((v) -> {
            Bundle args = new Bundle();
            // Tells the modify page it is editing an existing account rather than registering a
            // new one.
            args.putBoolean("isRegister", false);
            startFragment(getModifyClass(), args);
        });

        mTvLogout.setOnClickListener((v) -> {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.sure_to_logout))
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();

                        // Built on the first confirmed logout; later confirmations reuse the same
                        // dialog instead of stacking new ones.
                        if (progressDialog == null) progressDialog = new LoadingDialog(getContext());
                        progressDialog.setMessage(getString(R.string.logging_out));
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        NetworkDialogs.checkOnlineState(new NetworkDialogs.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                UiUtils.showToast(R.string.sync_net_succ, Toast.LENGTH_LONG);
                                // Falls back to a local logout if the server does not answer in time
                                logoutHandled = false;
                                runOnUiDelayed(() -> {
                                    if (logoutCallback != null && !logoutHandled) {
                                        logoutCallback.onError(1009, getString(R.string.timeout));
                                    }
                                }, Timeouts.LOGOUT_TIMEOUT);
                                // The timer is armed and the flag reset before logout() is called,
                                // so a result delivered at once still sets logoutHandled to true
                                // and is not overwritten afterwards.
                                Account.getInstance().getSession().logout();
                                AccountUtils.clearCache();
                            }

                            @Override
                            public void onFailure() {
                                // Offline case: hides the progress and asks whether to log out
                                // anyway; confirming repeats the online steps, and cancelling
                                // leaves the user signed in.
                                runOnUi(() -> {
                                    dismissProgress();
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(R.string.logout_sync_failed_tip)
                                            .setPositiveButton(R.string.confirm, (dialog1, which1) -> {
                                                dialog1.dismiss();
                                                // progressDialog is non-null here because the
                                                // confirm handler created it before the network
                                                // check.
                                                progressDialog.setMessage(getString(R.string.logging_out));
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();
                                                logoutHandled = false;
                                                runOnUiDelayed(() -> {
                                                    if (logoutCallback != null && !logoutHandled) {
                                                        logoutCallback.onError(1009, getString(R.string.timeout));
                                                    }
                                                }, Timeouts.LOGOUT_TIMEOUT);
                                                Account.getInstance().getSession().logout();
                                                AccountUtils.clearCache();
                                            }).setNegativeButton(R.string.cancel, (dialog1, which1) -> {
                                        dialog1.dismiss();
                                    }).show();
                                });
                            }
                        });
                    }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            }).show();
        });
        return (LinearLayout) layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so a logout result that arrives after
        // onStop is not delivered here.
        Account.getInstance().getSession().listeners.add(logoutCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Account.getInstance().getSession().listeners.remove(logoutCallback);
    }

    /** Set when the logout result has been handled, so the timeout fallback does nothing. */
    private volatile boolean logoutHandled;
    /**
     * Session listener for logout results, also called by the timeout fallback.
     */
    private AccountCallback logoutCallback = new LogoutCallback() {
        @Override
        public void onError(int code, String msg) {
            // An error or a timeout still clears the local account, so the user is always taken to
            // the account page as if logged out.
            Account.getInstance().clear();
            onSuccess();
        }

        @Override
        public void onSuccess() {
            // Set first so a timer that fires later sees the result as handled and does nothing.
            logoutHandled = true;
            dismissProgress();
            startFragment(getAccountClass(), null, false, true);
            UiUtils.showToast(getString(R.string.logout_success), Toast.LENGTH_SHORT);
        }
    };

}
