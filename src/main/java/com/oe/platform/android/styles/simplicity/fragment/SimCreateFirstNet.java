/*
 * Lets the user name and create a first network, then moves to the main page on success. The
 * confirm button trims the entered name, refuses an empty one and shows a progress dialog. It then
 * asks the network manager to create the network. The result callback dismisses the dialog on the
 * UI thread and either navigates to SimMain or shows the failure reason.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;

/**
 * 创建第一个网络的页面
 */
public class SimCreateFirstNet extends BaseFragment {
    @BindView(R.id.et_new_name)
    EditText mEtNewName;

    @BindView(R.id.iv_confirm)
    ImageView mIvConfirm;

    private ProgressDialog progressDialog;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_create_first_net, container, false);
        unbinder = bindViews(this, view);


        mIvConfirm.setOnClickListener(v -> {
            final String newName = mEtNewName.getText().
                    toString().trim();
            // A blank or whitespace-only name is refused with a toast and no request is sent.
            if (TextUtils.isEmpty(newName)) {
                UiUtils.showToast(R.string.inputNameToAddNetwork, Toast.LENGTH_SHORT);
            } else {
                // A new ProgressDialog is made on every confirm, replacing the field's earlier
                // one.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.creating));
                progressDialog.show();

                // Code 0 means success; any other code shows the failure message followed by obj.
                CoreData.getInstance().networkManager.createNetwork(newName, (code, obj, obj2) -> {

                    // Dismissal is posted to the UI thread because the callback's thread is not
                    // fixed here.
                    UiUtils.runOnUi(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    });
                    switch (code) {
                        case 0:
                            UiUtils.showToast(getString(R.string.create_network_success), Toast.LENGTH_SHORT);

                            AppConfig.setCurrentNetwork(AppConfig.getCurrentNetwork());
                            RecentStore.clear();
                            // Navigation is also run on the UI thread.
                            runOnUi(() -> startFragment(SimMain.class, null, false, false));

                            break;
                        default:
                            UiUtils.showToast(getString(R.string.create_network_failed) + ":" + obj, Toast.LENGTH_SHORT);
                            break;
                    }
                });

                // The keyboard is hidden right after the request is sent, without waiting for the
                // result.
                UiUtils.hideKeyboard(mEtNewName.
                        getWindowToken());
            }
        });

        return (LinearLayout) view;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }
}
