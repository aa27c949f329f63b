/*
 * Describes the host-supplied link that MeshDevice writes pairing keys and encrypted frames to,
 * while incoming frames go back through MeshDevice.onFrame.
 */
package com.calterex.internal.mesh_le;

/**
 * The BLE link to the mesh bridge, handed in by the host: it takes the pairing keys and the
 * encrypted packets. What the bridge sends back is passed to {@link MeshDevice#onFrame(byte[])}.
 */
public interface MeshConnection {
    void sendAuthKeys(ConnectionInfo info, AuthKeys keys);

    void write(byte[] frame);
}
