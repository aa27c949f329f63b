/*
 * Ties an activity to two jobs. setActive records whether the page is active and turns the phone's
 * Bluetooth on when activating. onActivityResult turns a scanned QR result into a join request
 * through the share manager. The join's outcome is shown as a toast and then handed unchanged to
 * the optional callback given at construction.
 */
package com.oe.platform.android.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.oe.platform.android.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.network.NetworkShareManager;

/**
 * Helps a main page join places: while the page is active the phone's Bluetooth is kept on (the
 * mesh needs it), and a scanned share code handed back to the page joins the shared place.
 */
public class BluetoothHelper {

    private final Activity activity;
    private final ResultCodes.ResultDataCallback<NetworkShareManager.SharedNetwork> callback;
    private boolean active;

    public BluetoothHelper(Activity activity, ResultCodes.ResultDataCallback<NetworkShareManager.SharedNetwork> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setActive(boolean active) {
        this.active = active;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Deactivating only clears the flag and leaves Bluetooth as it is; a null adapter means
        // the phone has no Bluetooth, so nothing is enabled.
        if (active && adapter != null && !adapter.isEnabled()) adapter.enable();
    }

    public boolean isActive() {
        return active;
    }

    /** Takes the QR scanner's result (request code 0xC0DE) and joins the place it names. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null parse result means the result belongs to some other request, so it is ignored
        // silently.
        if (scan == null) return;
        // A scan result with no contents, as when the scanner is backed out of, counts as a failed
        // share and shows a long toast.
        if (scan.getContents() == null) {
            UiUtils.showToast(R.string.share_failed, true);
            return;
        }
        CoreData.getInstance().accountInfo.shareManager.joinNetwork(scan.getContents(), "let me in", NetworkDialogs.getAppPackage(),
                (code, message, network) -> {
                    if (code == 0) UiUtils.showToast(R.string.operate_success);
                    else UiUtils.showToast(activity.getString(R.string.get_share_net_failed) + ":" + ErrorCodes.getMessage(code));
                    if (callback != null) callback.onResult(code, message, network);
                });
    }
}
