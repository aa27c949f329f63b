/*
 * Shows the logged-in account's user name and offers two actions. One opens the account edit page.
 * The other asks for confirmation and then logs out. Logout results come back through
 * logoutListener, which is registered in onStart and removed in onStop. While the loading dialog
 * is up it cannot be cancelled; the listener's success or failure path dismisses it.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.oe.platform.android.widget.TintImageView;
import com.ws.api.Account;
import com.ws.api.callback.AccountListener;

public class SimAccDetail extends BaseFragment {

    @BindView(R.id.iv_back)
    TintImageView mIvBack;

    @BindView(R.id.tv_account)
    TextView mTvAccount;

    @BindView(R.id.ll_modify)
    LinearLayout mLlModify;

    @BindView(R.id.tv_logout)
    TextView mTvLogout;

    private LoadingDialog loadingDialog;

    /**
     * Restores cancelability before dismissing, because the logout flow makes the dialog
     * non-cancelable; it does nothing when the dialog was never created or is not showing.
     */
    private void dismissLoading() {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }
    }

    /**
     * Only the logout success and failure callbacks act; the other callbacks are left empty.
     */
    private AccountListener logoutListener = new AccountListener() {
        @Override
        public void onLoginSuccess() {

        }

        @Override
        public void onLogoutSuccess() {
            dismissLoading();
            // After logout, the login page is opened.
            startFragment(SimLoginFragment.class, null, false, true);
            UiUtils.showToast(getString(R.string.logout_success), Toast.LENGTH_SHORT);
        }

        @Override
        public void onRegisterSuccess() {

        }

        @Override
        public void onFailure(int code, String error) {
            dismissLoading();
            // The server error text is appended directly after the failure message.
            UiUtils.showToast(getString(R.string.logout_failed) + error, Toast.LENGTH_SHORT);
        }

        @Override
        public void onPasswordChanged() {

        }

        @Override
        public void onTokenExpired() {

        }
    };

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_acc_detail, container, false);

        unbinder = bindViews(this, view);

        mIvBack.setOnClickListener(v -> goBack());

        mTvAccount.setText(Account.getInstance().userName);

        // Opens RegisterStyleFragment with isRegister false, so that page is told this is not a
        // new registration.
        mLlModify.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putBoolean("isRegister", false);
            startFragment(RegisterStyleFragment.class, args);
        });

        mTvLogout.setOnClickListener(v -> {
            new android.support.v7.app.AlertDialog.Builder(
                    getActivity()
            ).setMessage(R.string.confirm_logout)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();

                        // The loading dialog is created once and reused on later logouts.
                        if (loadingDialog == null)
                            loadingDialog = new LoadingDialog(getContext());
                        loadingDialog.setMessage(getString(R.string.logging_out));
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();

                        // Logout is started and the cached data is cleared straight away, without
                        // waiting for the listener's result.
                        Account.getInstance().getHelper().logout();
                        AccountUtils.clearCache();

                    }).setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
        });
        return (LinearLayout) view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a result that arrives after onStop is not handled
        // here.
        Account.getInstance().getHelper().listeners.add(logoutListener);
    }


    @Override
    public void onStop() {
        super.onStop();
        Account.getInstance().getHelper().listeners.remove(logoutListener);
    }


    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }
}
