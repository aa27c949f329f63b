/*
 * Lets the user name and create a network. A click on confirm trims the entered name, rejects an
 * empty one with a toast, shows a progress dialog and calls networkManager.createNetwork. The
 * callback dismisses the dialog through runOnUi. On status 0 it makes AppConfig's default network
 * id current, clears RecentStore and opens GreenMain; on any other status it toasts the failure
 * with the returned message.
 */
package com.oe.platform.android.styles.green;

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
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.RecentStore;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;

public class GreenCreateFirstNet extends GreenBaseFragment {
    private final static String TAG = GreenCreateFirstNet.class.getSimpleName();

    @BindView(R.id.iv_confirm)
    ImageView mIvConfirm;
    @BindView(R.id.et_new_name)
    EditText mEtNewName;
    /**
     * Kept as a field so the creation callback can dismiss it; each confirm click replaces it with
     * a new dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_first_net, container, false);
        this.unbinder = bindViews(this, root);

        mIvConfirm.setOnClickListener((View v) -> {
                String newNName = mEtNewName.getText().toString().trim();
                // The name was trimmed first, so whitespace alone counts as empty and is rejected.
                if (TextUtils.isEmpty(newNName)) {
                    UiUtils.showToast(R.string.inputNameToAddNetwork, Toast.LENGTH_SHORT);
                } else {
                    progressDialog = new ProgressDialog(GreenCreateFirstNet.this.getActivity());
                    progressDialog.setMessage(getString(R.string.creating));
                    progressDialog.show();
                    CoreData.getInstance().networkManager.createNetwork(newNName, (status, message, network) -> {
                        runOnUi(() -> {
                                // The null and isShowing checks keep the dismiss harmless if the
                                // dialog is already gone.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                });

                        // Only 0 counts as success; every other status falls to the failure toast
                        // with the callback's message.
                        switch (status) {
                            case 0:
                                UiUtils.showToast(getString(R.string.create_network_success), Toast.LENGTH_SHORT);
                                // Makes the current network the one AppConfig reports as default,
                                // rather than an id taken from the callback.
                                AppConfig.setCurrentNetworkId(AppConfig.getDefaultNetworkId());
                                RecentStore.clear();
                                runOnUi(() -> startFragment(GreenMain.class, null, false, false));
                                break;
                            // 创建失败
                            default:
                                UiUtils.showToast(getString(R.string.create_network_failed) + ":" + message, Toast.LENGTH_SHORT);
                                break;
                        }
                        });
                    // Runs right after the request is issued, not after the result arrives.
                    UiUtils.hideKeyboard(mEtNewName.getWindowToken());
                }
                });

        return (LinearLayout) root;
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }
}
