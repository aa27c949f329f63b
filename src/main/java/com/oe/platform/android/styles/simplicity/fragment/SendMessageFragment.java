/*
 * Lets the user type hex text and send it as raw bytes to the one device named by the shortId
 * argument. createContentView resolves the device actor once from the current network, going from
 * short id to unique id to actor, and keeps it in deviceState for all handlers. The prepare button
 * runs the device's init sequence. The fast and normal buttons share onClick, which trims the
 * input, rejects empty text and sends the bytes hexToBytes produces.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;

public class SendMessageFragment extends BaseFragment implements View.OnClickListener {
    private Button sendPrepareButton;
    private Button sendFastButton;
    private Button sendNormalButton;
    private EditText messageInput;
    private int shortId;
    private BaseDevice deviceState;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_send_message, container, false);
        sendPrepareButton = (Button) layout.findViewById(R.id.btn_send_prepare);
        sendFastButton = (Button) layout.findViewById(R.id.btn_send_fast);
        sendNormalButton = (Button) layout.findViewById(R.id.btn_send_normal);
        messageInput = (EditText) layout.findViewById(R.id.et_message);
        // The arguments must hold an int under "shortId"; a missing key reads as 0.
        shortId = getArguments().getInt("shortId");
        GlobalNetwork network = CoreData.getInstance().networkManager.getCurrentNetwork();
        deviceState = network.getDeviceActorById(network.getUniIdByShortId(shortId));
        sendPrepareButton.setOnClickListener(v -> deviceState.runInitSequence());
        // Both send buttons go through the same onClick, which does not check which view was
        // pressed.
        sendFastButton.setOnClickListener(this);
        sendNormalButton.setOnClickListener(this);
        return layout;
    }

    @Override
    public void onClick(View v) {
        String messageIn = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(messageIn)) {
            UiUtils.showToast("输入为空!", 0);
            return;
        }
        // hexToBytes returns null on a bad digit of a pair, and that null is passed on to
        // sendBytes as is.
        byte[] values = hexToBytes(messageIn);
        deviceState.sendBytes(values);
    }

    /**
     * Turns hex text into bytes, two digits per byte, in either letter case. For example, "a3f" is
     * padded to "0A3F" and gives {0x0A, 0x3F}, "ff" gives {(byte) 0xFF}, which is -1, and empty
     * text gives an empty array. Any non-hex character, inner spaces included, makes the result
     * null.
     */
    public static byte[] hexToBytes(String hexString) {
        hexString = hexString.trim();
        if (hexString.length() % 2 == 1) {
            // 补0
            hexString = "0" + hexString;
        }
        char[] hexChars = hexString.toUpperCase().toCharArray();
        byte[] bytes = new byte[hexChars.length / 2];
        String keyTable = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            // Both digits of each pair are checked; a bad digit gives -1 and marks the input as bad.
            byte value = (byte) keyTable.indexOf(hexChars[2 * i]);
            if (value < 0) {
                bytes = null;// 清空给调用者,标记错误参数
                break;
            }
            int b2 = 0;// 默认为"0"
            if (2 * i + 1 < hexChars.length) { // 避免越界
                b2 = keyTable.indexOf(hexChars[2 * i + 1]);
            }
            if (b2 < 0) {
                bytes = null;// 清空给调用者,标记错误参数
                break;
            }
            // The high digit goes into the top nibble and the low digit below it. For "3F", 3 << 4
            // | 15 = 63 = 0x3F.
            value = (byte) (value << 4 | b2);
            bytes[i] = (byte) (value & 0xff);
        }
        return bytes;
    }
}
