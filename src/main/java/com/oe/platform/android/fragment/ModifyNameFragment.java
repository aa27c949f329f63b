/*
 * Lets the user rename one device or group, chosen by the "shortId" and "isGroup" arguments. The
 * current name is filled in, and on confirm a group-modify or device-rename transaction is
 * submitted to the network's transaction processor while a loading dialog is shown. The
 * transaction's callback shows the result, closes the dialog and leaves the screen only on
 * success.
 */
package com.oe.platform.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;

public class ModifyNameFragment extends BaseFragment {
    private static final String TAG = ModifyNameFragment.class.getSimpleName();

    private int shortId;

    private boolean isGroup;

    private LoadingDialog loadingDialog;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_modify_device, container, false);
        EditText newName = (EditText) view.findViewById(R.id.et_new_name);
        view.findViewById(R.id.iv_back).setOnClickListener( (View v) -> {
            UiUtils.hideKeyboard(newName.getWindowToken());
            goBack();
        });

        isGroup = getArguments().getBoolean("isGroup", false);
        shortId = getArguments().getInt("shortId", -1);

        // The original name is kept so confirm can detect an unchanged name.
        String name = NetworkDialogs.getNameOf(shortId);
        newName.setText(name);

        UniId node = NetworkDialogs.getUniIdOf(shortId);
        // An invalid node gives an empty layout instead of the edit form.
        if (isInvalid(node)) {
            return new LinearLayout (getActivity());
        }

        ((TextView)view.findViewById(R.id.title)).setText(!isGroup ? R.string.modify_device_name : R.string.modify_group_name);
        view.findViewById(R.id.iv_confirm).setOnClickListener( (View v) -> {
            //隱藏鍵盤
            UiUtils.hideKeyboard(newName.getWindowToken());
            // The text is trimmed, so " Lamp " is compared as "Lamp"; an empty result shows a
            // toast, and a name equal to the original returns without sending anything.
            String text = newName.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                UiUtils.showToast(getString(R.string.name_cannot_be_null), Toast.LENGTH_SHORT);
                return;
            }
            if (text.equals(name)) {//名稱未改
                return;
            }

            NetTrans transDeviceRenameByName = isGroup ? new NetTrans.TransGroupModify(node, text) : new NetTrans.TransDeviceRenameByName(node, text);
            transDeviceRenameByName.setCallback( (transBase, result, resp) -> {
                int msgId = -1;
                // Result 0 is success, 1 timeout, 2 internal error and 5 modify failed; any other
                // code shows no toast but still closes the dialog.
                switch (result) {
                    case 0:
                        msgId = R.string.modify_success;
                        break;
                    case 1:
                        msgId = R.string.timeout;
                        break;
                    case 2:
                        msgId = R.string.internal_error;
                        break;
                    case 5:
                        msgId = R.string.modify_failed;
                        break;
                    default:
                }
                if (msgId != -1) {
                    UiUtils.showToast(msgId, Toast.LENGTH_SHORT);
                }
                // The dialog is created below, before submit, so the field is set by the time this
                // callback runs.
                loadingDialog.dismiss();
                // Only success leaves the screen; on any other result the user stays on the form
                // and can try again.
                if (result == 0) {
                    goBack();
                }

            });
            // A new dialog is built on each confirm and stored in the field the callback
            // dismisses.
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setMessage(getString(R.string.modifying));
            loadingDialog.show();
            getNetwork().transProcessor.submit(transDeviceRenameByName);
        });
        return (LinearLayout) view;
    }
}
