/*
 * Sends pairing authentication keys over the owning device's connection: once on execute, and on
 * each resend with the counter raised first. When the constructor rejects the keys or connection
 * info, mKeys stays null and these calls abort instead.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

import java.lang.ref.WeakReference;

class PairingTask extends BaseTask {
    private AuthKeys mKeys = null;
    private ConnectionInfo mInfo = null;

    PairingTask(MeshDevice owner, byte[] keys, ConnectionInfo info) {
        deviceRef = new WeakReference<>(owner);

        // Up to 20 bytes become the auth key alone. Longer arrays split into a 20-byte auth key
        // and the rest as the communication key, e.g. 32 bytes give 20 and 12.
        if (keys.length > 40)
            abort();
        else {
            if ((info == null) || (info.handle == null))
                abort();
            else {
                mInfo = info;
                if (keys.length <= 20)
                    initKeys(keys, null);
                else {
                    byte[] authKey = new byte[20];
                    System.arraycopy(keys, 0, authKey, 0, authKey.length);
                    byte[] communicationKey = new byte[keys.length - authKey.length];
                    System.arraycopy(keys, 20, communicationKey, 0, communicationKey.length);
                    initKeys(authKey, communicationKey);
                }
            }
        }
    }

    private void initKeys(byte[] authKey, byte[] commKey) {
        mKeys = new AuthKeys(authKey, commKey);
    }

    public void resend() {
        if (mKeys == null)
            abort();
        else {
            mKeys.counter += 1;
            deviceRef.get().getConnection().sendAuthKeys(mInfo, mKeys);
        }
    }

    @Override
    boolean onMessage(Bundle message) {
        return false;
    }

    @Override
    void execute() {
        if (mKeys == null)
            abort();
        else
            deviceRef.get().getConnection().sendAuthKeys(mInfo, mKeys);
    }
}
