/*
 * Builds the settings screen: it shows the current network name and the account name, and routes
 * taps to place selection, account detail or login, network sharing, receiving a network and an
 * external about page. createContentView binds the views and installs every click handler.
 * Handlers read the inherited network field and the Account singleton at tap time rather than at
 * build time. A scan result arriving in handleActivityResult is passed to the share manager, and
 * after a delay the screen checks whether the network actually arrived.
 */
package com.oe.platform.android.styles.green;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.google.zxing.client.android.Intents;
import com.oe.platform.android.R;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.ToastHelper;

public class GreenSetting extends GreenBaseFragment {

    @BindView(R.id.ll_share)
    LinearLayout mLlShare;
    @BindView(R.id.ll_receive_net)
    LinearLayout mLlReceiveNet;
    @BindView(R.id.tv_curr_net)
    TextView mTvCurrNet;
    @BindView(R.id.ll_curr_net)
    LinearLayout mLlCurrNet;
    @BindView(R.id.tv_account)
    TextView mTvAccount;
    @BindView(R.id.ll_account)
    LinearLayout mLlAccount;
    @BindView(R.id.ll_about)
    LinearLayout mLlAbout;
    @BindView(R.id.tv_about)
    TextView mtvAbout;

    private static final String TAG = GreenSetting.class.getSimpleName();


    /**
     * Opens the URL with an ACTION_VIEW intent and lets the system choose a handler; getActivity()
     * is used directly, so the fragment must be attached when this runs.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean showsTitle() {
        return false;
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_mine, container, false);
        unbinder = bindViews(this, rootView);


        Account account = Account.getInstance();


        // The network name is read once at build time; with no network, the label is left empty.
        mTvCurrNet.setText(network != null ? network.getName() : "");
        mLlCurrNet.setOnClickListener(v -> startFragment(GreenPlaceFragment.class, null));

        mTvAccount.setText(account.isLoggedIn() ? account.userName : getResources().getString(R.string.not_login));
        // Only a logged-in user whose id differs from this fixed id opens account details; anyone
        // else goes to login. The 100 is the request code.
        mLlAccount.setOnClickListener(v -> startFragmentForResult(Account.getInstance().isLoggedIn()
                && !"00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId()) ? GreenAccDetailFragment.class : GreenLoginFragment.class, null, 100));

        // Does nothing when there is no current network. The fixed id gets a login prompt, an
        // admin user opens GreenBackFragment, and any other user sees a not_admin toast.
        mLlShare.setOnClickListener(v -> {
            if (network != null) {
                if ("00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())) {
                    new AlertDialog.Builder(getContext()).setMessage(R.string.need_login)
                            .setNegativeButton(R.string.cancel, (di, i) -> {
                                di.dismiss();
                            })
                            .setPositiveButton(R.string.confirm, (di, i) -> {
                                di.dismiss();
                                Bundle bundle = new Bundle();
                                // The login screen receives fromShare set to true and the network
                                // id as shareId in its arguments.
                                bundle.putBoolean("fromShare", true);
                                bundle.putString("shareId", network.getNetId().toString());
                                startFragment(GreenLoginFragment.class, bundle);
                            }).show();
                } else if (network.isAdminUser()) {
                    startFragment(GreenBackFragment.class, null);
                } else {
                    UiUtils.showToast(getString(R.string.not_admin), 1);
                }

            }
        });

        mLlReceiveNet.setOnClickListener(v -> NetworkDialogs.startScanOrLogin(this, GreenLoginFragment.class));

        // The about row shows the same address it opens.
        mtvAbout.setText("https://www.lightsuite.example");
        mLlAbout.setOnClickListener(v -> {
            openUrl("https://www.lightsuite.example");
        });


        return rootView;
    }


    @Override
    public void onRelease() {
        super.onRelease();
    }


    /**
     * Returns true for the scan request code, consuming it whatever the outcome; any other request
     * code is handed to the base class.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // barcode scan result
        if (requestCode == 49374) {
            // A cancelled scan and any other non-OK result both show share_failed.
            if (resultCode == Activity.RESULT_CANCELED) {
                ToastHelper.show(R.string.share_failed, true);
            } else if (resultCode != Activity.RESULT_OK) {
                ToastHelper.show(R.string.share_failed, true);
            } else {
                String code = data.getStringExtra(Intents.Scan.RESULT);
                // The scanned text is sent as the join code, together with a fixed message and
                // this app's package. The callback treats errCode 0 as success and any other value
                // as failure.
                CoreData.getInstance().accountInfo.shareManager.joinNetwork(code, "Let me in", NetworkDialogs.getAppPackage(), (errCode, errMsg, netInfo) -> {
                    ToastHelper.show(errCode == 0 ? R.string.operate_success : R.string.share_failed, false);
                    if (errCode == 0) {
                        ToastHelper.showText("Get shared network: " + netInfo.netId, false);
                        // After 3000 ms this looks up netInfo.netId in networkManager and shows
                        // success only if the network is found there.
                        runOnUiDelayed(() -> {
                            if (CoreData.getInstance().networkManager.getNetwork(netInfo.netId) == null) {
                                UiUtils.showToast(getString(R.string.get_share_net_failed), 0);
                            } else {
                                UiUtils.showToast(getString(R.string.get_share_net_success), 1);

                            }
                        }, 3000L);
                    } else {
                        UiUtils.showToast(getString(R.string.get_share_net_failed), 0);
                    }
                });
            }
            return true;
        } else {
            return super.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
