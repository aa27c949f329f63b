/*
 * Shows the signed-in account's user name and offers two actions: opening RegisterFragment to
 * modify the account, and logging out. Logout runs through a confirmation dialog, a non-cancelable
 * loading dialog, an online check and then the account helper's logout. The outcome arrives
 * through accountListener, which dismisses the loading dialog, opens SimLoginFragment and finishes
 * the host activity. The listener is registered when the content view is built and unregistered in
 * onRelease, so those two calls must stay paired.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.oe.platform.android.widget.TintImageView;
import com.ws.api.Account;
import com.ws.api.callback.AccountListener;

public class AccountDetailFragment extends BaseFragment2 {
    private RelativeLayout titleLayout;
    /**
     * Created lazily on the first confirmed logout and reused afterwards; the click handler, the
     * offline branch and the listener callbacks all reach it, and dismissLoading is the only place
     * that closes it.
     */
    private LoadingDialog loadingDialog;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acc_detail, container, false);
        TintImageView back = view.findViewById(R.id.iv_back);
        TextView account = view.findViewById(R.id.tv_account);
        LinearLayout modify = view.findViewById(R.id.ll_modify);
        TextView logout = view.findViewById(R.id.tv_logout);
        // Kept so the no-argument createContentView can return it as the title bar; it is null
        // until this method has run.
        titleLayout = view.findViewById(R.id.rl_title);
        back.setOnClickListener((v) -> {
            goBack();
        });

        account.setText(Account.getInstance().userName);
        modify.setOnClickListener((v) -> {
            Bundle args = new Bundle();
            // isRegister is set to false so RegisterFragment is opened for the existing account
            // rather than as a new registration.
            args.putBoolean("isRegister", false);
            startFragment(RegisterFragment.class, args);
        });

        logout.setOnClickListener((v) -> {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.confirm_logout)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        if (loadingDialog == null) loadingDialog = new LoadingDialog(getContext());
                        loadingDialog.setMessage(getString(R.string.logging_out));
                        // Made non-cancelable so the user cannot dismiss it while logout is
                        // pending; dismissLoading switches cancelability back on before closing
                        // it.
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The loading dialog is dismissed by the account listener, or here if the
                        // device is offline.
                        NetworkDialogs.checkOnline(online -> {
                            if (online) {
                                Account.getInstance().getHelper().logout();
                                // The local cache is cleared as soon as logout is requested,
                                // without waiting for the listener to report success or error.
                                AccountUtils.clearCache();
                            } else {
                                // When offline, logout is never requested, so no listener callback
                                // will come and the dialog has to be closed here.
                                dismissLoading();
                                UiUtils.showToast(R.string.sync_net_failed);
                            }
                        });
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        });
        // Registered each time this view is built; onRelease removes it so the helper stops
        // calling into a released fragment.
        Account.getInstance().getHelper().listeners.register(accountListener);
        return (LinearLayout) view;
    }

    /**
     * Only the logout callbacks act; the login, register, update and logout-start callbacks are
     * left empty.
     */
    private AccountListener accountListener = new AccountListener() {
        @Override
        public void onLogoutStart() {
        }

        @Override
        public void onLogoutSuccess() {
            dismissLoading();
            startFragment(SimLoginFragment.class, null, false, true);
            getActivity().finish();
            UiUtils.showToast(getString(R.string.logout_success), 0);
        }

        @Override
        public void onLogoutError(int code, String msg) {
            // On a logout error the local account is cleared and the success path is reused, so
            // the user reaches the login screen either way.
            Account.getInstance().clear();
            onLogoutSuccess();
        }

        @Override
        public void onLogin() {
        }

        @Override
        public void onRegister() {
        }

        @Override
        public void onUpdate() {
        }
    };

    private void dismissLoading() {
        // Does nothing if no logout was ever started or the dialog is already closed, so both the
        // offline branch and the listener can call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onRelease() {
        Account.getInstance().getHelper().listeners.unregister(accountListener);
        super.onRelease();
    }

    @Override
    protected ViewGroup createContentView() {
        // Tags the title bar with true before handing it to the base class; it relies on the
        // inflating createContentView having set titleLayout first.
        titleLayout.setTag(true);
        return titleLayout;
    }
}
