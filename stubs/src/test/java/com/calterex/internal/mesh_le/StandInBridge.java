package com.calterex.internal.mesh_le;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the BLE mesh bridge and every device behind it (hardware a test run cannot have).
 * It decrypts each frame with the key it was paired with and answers from the addressed device's
 * registers: a message that sets writes its parameters into a register, a message that gets reads
 * it back, and the answer carries the register. Sensor values, actions and reset are handled as
 * such. Every device's 64-bit hash is 0x1122334455660000 plus its id.
 */
class StandInBridge implements MeshConnection {
    // request opcode, answer opcode, register, selector bytes, offset in the register,
    // bytes written, register size (0: as written)
    private static final int[][] TABLE = {
            {LightModelBle.GET_STATE, LightModelBle.STATE, LightModelBle.STATE, 0, 0, 0, 8},
            {LightModelBle.SET_LEVEL, LightModelBle.STATE, LightModelBle.STATE, 0, 1, 1, 8},
            {LightModelBle.SET_COLOR_TEMP, LightModelBle.STATE, LightModelBle.STATE, 0, 5, 2, 8},
            {LightModelBle.SET_POWER_LEVEL, LightModelBle.STATE, LightModelBle.STATE, 0, 0, 2, 8},
            {LightModelBle.SET_RGB, LightModelBle.STATE, LightModelBle.STATE, 0, 1, 4, 8},
            {LightModelBle.GET_WHITE, LightModelBle.WHITE, LightModelBle.WHITE, 0, 0, 0, 1},
            {LightModelBle.SET_WHITE, LightModelBle.WHITE, LightModelBle.WHITE, 0, 0, 1, 1},
            {GroupModelBle.GET_MODEL_GROUPID, GroupModelBle.MODEL_GROUPID, GroupModelBle.MODEL_GROUPID, 2, 0, 0, 3},
            {GroupModelBle.SET_MODEL_GROUPID, GroupModelBle.MODEL_GROUPID, GroupModelBle.MODEL_GROUPID, 2, 0, 3, 3},
            {GroupModelBle.GET_NUMBER_OF_MODEL_GROUPIDS, GroupModelBle.NUMBER_OF_MODEL_GROUPIDS,
                    GroupModelBle.NUMBER_OF_MODEL_GROUPIDS, 1, 0, 0, 1},
            {SensorBluetoothModel.GET_STATE, SensorBluetoothModel.STATE, SensorBluetoothModel.STATE, 2, 0, 0, 2},
            {SensorBluetoothModel.SET_STATE, SensorBluetoothModel.STATE, SensorBluetoothModel.STATE, 2, 0, 2, 2},
            {TimeBluetoothModel.GET_STATE, TimeBluetoothModel.STATE, TimeBluetoothModel.STATE, 0, 0, 0, 2},
            {TimeBluetoothModel.SET_STATE, TimeBluetoothModel.STATE, TimeBluetoothModel.STATE, 0, 0, 2, 2},
            {TimeBluetoothModel.SET_TIME, 0, TimeBluetoothModel.SET_TIME, 0, 0, 8, 8},
            {AttentionModel.SET_STATE, AttentionModel.STATE, AttentionModel.STATE, 0, 0, 3, 3},
            {BatteryModel.GET_STATE, BatteryModel.STATE, BatteryModel.STATE, 0, 0, 0, 2},
            {BearerModel.GET_STATE, BearerModel.STATE, BearerModel.STATE, 0, 0, 0, 6},
            {BearerModel.SET_STATE, BearerModel.STATE, BearerModel.STATE, 0, 0, 6, 6},
            {ActuatorModel.GET_VALUE, ActuatorModel.VALUE, ActuatorModel.VALUE, 2, 0, 0, 0},
            {ActuatorModel.SET_VALUE, ActuatorModel.VALUE_ACK, ActuatorModel.VALUE, 2, 0, 11, 0},
            {MeshLeHelper.GET_PAYLOAD, MeshLeHelper.PAYLOAD, MeshLeHelper.PAYLOAD, 1, 0, 0, 0},
            {MeshLeHelper.SET_PAYLOAD, MeshLeHelper.PAYLOAD_ACK, MeshLeHelper.PAYLOAD, 1, 0, 12, 0},
            {MeshLeHelper.GET_TYPES, MeshLeHelper.TYPES, MeshLeHelper.TYPES, 0, 0, 0, 5},
            {MeshLeHelper.GET_STATUS, MeshLeHelper.STATUS, MeshLeHelper.STATUS, 1, 0, 0, 7},
            {MeshLeHelper.SET_STATUS, MeshLeHelper.STATUS, MeshLeHelper.STATUS, 1, 0, 5, 7},
            {BeaconProxyModel.GET_STATUS, BeaconProxyModel.STATUS, BeaconProxyModel.STATUS, 0, 0, 0, 6},
            {BeaconProxyModel.GET_DEVICES, BeaconProxyModel.DEVICES, BeaconProxyModel.DEVICES, 0, 0, 0, 2},
            {BeaconProxyModel.ADD, BeaconProxyModel.COMMAND_STATUS, BeaconProxyModel.COMMAND_STATUS, 0, 0, 0, 0},
            {BeaconProxyModel.REMOVE, BeaconProxyModel.COMMAND_STATUS, BeaconProxyModel.COMMAND_STATUS, 0, 0, 0, 0},
            {SceneController.GET_STATE, SceneController.STATE, SceneController.STATE, 0, 0, 0, 9},
            {SceneController.SET_STATE, SceneController.STATE, SceneController.STATE, 0, 0, 9, 9},
            {LocalBearer.DISCOVER, LocalBearer.DEVICE_ID, LocalBearer.DEVICE_ID, 0, 0, 0, 8},
            {LocalBearer.SET_DEVICE_ID, LocalBearer.DEVICE_ID, LocalBearer.DEVICE_ID, 0, 0, 0, 8},
            {LocalBearer.GET_INFO, LocalBearer.INFO, LocalBearer.INFO, 1, 0, 0, 8},
            {LocalBearer.GET_MESSAGE_PARAMS, LocalBearer.MESSAGE_PARAMS, LocalBearer.MESSAGE_PARAMS, 0, 0, 0, 3},
            {LocalBearer.SET_MESSAGE_PARAMS, LocalBearer.MESSAGE_PARAMS, LocalBearer.MESSAGE_PARAMS, 0, 0, 3, 3},
            {LocalBearer.GET_PARAMS, LocalBearer.PARAMS, LocalBearer.PARAMS, 0, 0, 0, 7},
            {LocalBearer.SET_PARAMS, LocalBearer.PARAMS, LocalBearer.PARAMS, 0, 0, 7, 7},
    };

    private final Map<String, byte[]> registers = new HashMap<>();
    private final Map<Integer, byte[][]> actions = new HashMap<>();
    private final ByteArrayOutputStream actionData = new ByteArrayOutputStream();
    private final byte[] resetKey;
    private byte[] key;
    private int sequence;
    private volatile CountDownLatch hold;
    final CopyOnWriteArrayList<byte[]> frames = new CopyOnWriteArrayList<>();

    StandInBridge(byte[] resetKey) {
        this.resetKey = resetKey;
    }

    static long hashOf(int device) {
        return 0x1122334455660000L + device;
    }

    /** Makes every write wait until {@link #release()}. */
    void hold() {
        hold = new CountDownLatch(1);
    }

    void release() {
        hold.countDown();
    }

    @Override
    public void sendAuthKeys(ConnectionInfo info, AuthKeys keys) {
        key = keys.auth;
    }

    @Override
    public void write(byte[] frame) {
        try {
            if (hold != null)
                hold.await();
            frames.add(frame);
            Packet packet = new Packet(PacketCipher.decrypt(frame, key));
            int opcode = packet.opcode() & ~MeshDevice.NO_ACK;
            byte[] answer;
            synchronized (this) {
                answer = answer(packet.destination(), opcode, packet.reader().rest());
            }
            if (answer != null && (packet.opcode() & MeshDevice.NO_ACK) == 0)
                for (int i = 0; i < answer.length; ) {
                    int length = answer[i + 1];
                    Packet reply = new Packet(++sequence, packet.destination(), packet.source(), answer[i] & 0xff,
                            Arrays.copyOfRange(answer, i + 2, i + 2 + length));
                    // Replies go to MeshDevice.onFrame on the writing thread before write returns,
                    // so the caller sees them while still inside its write; a bridge reached over
                    // the radio can only answer after the frame has gone out, on a later callback.
                    MeshDevice.getInstance().onFrame(PacketCipher.encrypt(reply.bytes(), key));
                    i += 2 + length;
                }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the answer packets, each as opcode, length, parameters; null for none. */
    private byte[] answer(int device, int opcode, byte[] params) throws Exception {
        for (int[] row : TABLE)
            if (row[0] == opcode && row[1] != 0) {
                byte[] selector = Arrays.copyOf(params, row[3]);
                String name = device + ":" + row[2] + ":" + Arrays.toString(selector);
                byte[] register = registers.get(name);
                if (register == null)
                    register = initial(device, row[2], row[6]);
                int count = Math.min(row[5], params.length - row[3]);
                if (row[6] == 0 && count > 0)
                    register = new byte[count];
                System.arraycopy(params, row[3], register, row[4], count);
                registers.put(name, register);
                return message(row[1], selector, register);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (opcode) {
            case SensorBluetoothModel.WRITE_VALUE:
                for (int i = 0; i < params.length; i += 3 + params[i + 2])
                    registers.put(device + ":value:" + ByteUtils.readInt(params, i, 2, true),
                            Arrays.copyOfRange(params, i + 3, i + 3 + params[i + 2]));
                // the answer is the values as they now stand.
            case SensorBluetoothModel.READ_VALUE:
                for (int i = 0; i < params.length; i += opcode == SensorBluetoothModel.READ_VALUE ? 2 : 3 + params[i + 2]) {
                    byte[] value = registers.getOrDefault(device + ":value:" + ByteUtils.readInt(params, i, 2, true),
                            new byte[0]);
                    out.write(params, i, 2);
                    out.write(value.length);
                    out.write(value);
                }
                return message(SensorBluetoothModel.VALUE, new byte[0], out.toByteArray());
            case SensorBluetoothModel.GET_TYPES:
                TreeSet<Integer> types = new TreeSet<>();
                for (String name : registers.keySet())
                    if (name.startsWith(device + ":value:"))
                        types.add(Integer.parseInt(name.substring(name.lastIndexOf(':') + 1)));
                for (int type : types.tailSet(ByteUtils.readInt(params, 0, 2, true)))
                    out.write(new byte[]{(byte) type, (byte) (type >> 8)});
                return message(SensorBluetoothModel.TYPES, new byte[0], out.toByteArray());
            case LocalBearer.RESET_DEVICE:
                byte[] hash = new byte[8];
                ByteUtils.writeLong(hashOf(device), hash, 0, 8, true);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(resetKey, "HmacSHA256"));
                if (Arrays.equals(Arrays.copyOf(mac.doFinal(hash), 8), params))
                    registers.keySet().removeIf(name -> name.startsWith(device + ":"));
                return null;
            case AutoScene.ACTION_DATA:
                actionData.write(params);
                return null;
            case AutoScene.SET_ACTION:
                actions.put(params[0] & 0xff, new byte[][]{params, actionData.toByteArray()});
                actionData.reset();
                return message(AutoScene.SET_ACTION_ACK, new byte[]{params[0]}, new byte[0]);
            case AutoScene.GET_ACTION:
                byte[][] action = actions.get(params[0] & 0xff);
                for (int i = 0; i < action[1].length; i += Packet.MAX_PARAMS)
                    out.write(message(AutoScene.ACTION_DATA, new byte[0],
                            Arrays.copyOfRange(action[1], i, Math.min(action[1].length, i + Packet.MAX_PARAMS))));
                out.write(message(AutoScene.ACTION, new byte[0], action[0]));
                return out.toByteArray();
            case AutoScene.DELETE:
            case AutoScene.GET_STATUS:
                int mask = 0;
                for (int id : actions.keySet())
                    mask |= 1 << id;
                if (opcode == AutoScene.DELETE) {
                    mask &= ByteUtils.readInt(params, 0, 4, true);
                    for (int id = 0; id < 32; id++)
                        if ((mask & 1 << id) != 0)
                            actions.remove(id);
                }
                byte[] ids = new byte[4];
                ByteUtils.writeInt(mask, ids, 0, 4, true);
                return message(opcode == AutoScene.DELETE ? AutoScene.DELETE_ACK : AutoScene.STATUS, new byte[0], ids);
            default:
                return null;
        }
    }

    private static byte[] initial(int device, int register, int size) {
        byte[] bytes = new byte[size];
        if (register == LocalBearer.DEVICE_ID)
            ByteUtils.writeLong(hashOf(device), bytes, 0, 8, true);
        if (register == GroupModelBle.NUMBER_OF_MODEL_GROUPIDS)
            bytes[0] = 4;
        return bytes;
    }

    private static byte[] message(int opcode, byte[] selector, byte[] register) {
        byte[] out = new byte[2 + selector.length + register.length];
        out[0] = (byte) opcode;
        out[1] = (byte) (selector.length + register.length);
        System.arraycopy(selector, 0, out, 2, selector.length);
        System.arraycopy(register, 0, out, 2 + selector.length, register.length);
        return out;
    }
}
