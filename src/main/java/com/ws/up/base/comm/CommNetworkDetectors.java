/*
 * Defines the detection contract shared by two detectors and the records they pass around. A
 * DetectInfo pairs a target network's RouteConfig with a DeviceLowInfo describing how the device
 * was seen, and isMatched looks that network up by lan.lanId and asks it to start a join probe.
 * NetDetector drives a NetManager and accepts only RoleDetectInfo; CommNetworkDetector drives a
 * MeshManager and accepts only GlobalDetectInfo. Both scanFor methods fire once at once and again
 * 3000 ms later with the timeout cut by 3000, so both rounds end together.
 */
package com.ws.up.base.comm;

import com.ws.up.base.model.AddrEntry;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ByteReader;
import com.ws.utils.CallbackHolder;
import com.ws.utils.TaskScheduler;

import java.lang.ref.WeakReference;

/**
 * 侦测单元相关定义
 * COMM: COMM link: 任一种网络链接
 * <p>
 */
public class CommNetworkDetectors {

    ///
    /// 网络侦测相关定义(Network Detection)
    ///
    // 侦测工具
    public static abstract class NetworkDetector {
        // 启动侦测
        public abstract boolean start();
        // 启动侦测并设置超时定时器
        public abstract boolean scanFor(long timeout);
        // 调整超时定时器时长
        public abstract boolean setTimeout(long timeout);
        // 匹配侦测信息
        public abstract boolean isMatched(DetectInfo obj);
        // 侦测监听对象
        public final CallbackHolder<DetectorListener> listeners = new CallbackHolder<>();
    }
    /**
     * All callbacks are empty, so subclasses override only the events they need.
     */
    public static class DetectorListener {
        // 侦测LAN状态变化
        public void onStateChanged(CommLan.LanInfo info) {}
        // 侦测LAN低级信息
        public void onDeviceFound(DeviceLowInfo info) {}
        public void onDetectInfo(DetectInfo info, boolean isMatched) {}
    }
    // 地址事件监听
    public static class AddrListener extends CommLink.LinkListener {
        /**
         * Adds address-level events on top of CommLink.LinkListener; the defaults do nothing.
         */
        public void onLatency(CommAddr addr, double latency) {}
        public void onEntryAdded(CommAddr addr, AddrEntry entry) {}
        public void onEntryRemoved(CommAddr addr, AddrEntry entry) {}
    }
    // 网络设备低级信息
    public static abstract class DeviceLowInfo {
        // 网络类别
        public int netType = 3;
        /**
         * Required non-null by the constructor; GlobalDeviceInfo may replace it with a looked-up
         * id.
         */
        public UniId devId;
        public CommAddr addr;
        public DeviceTimers.RouteConfig lanConfig;
        /**
         * The constructor always overwrites this default; peer records pass -1.0.
         */
        public double rssi = -100000.0;

        /**
         * lanConfig and devId must be non-null; addr may be null, as GlobalDeviceInfo passes.
         */
        public DeviceLowInfo(DeviceTimers.RouteConfig lanConfig, UniId devId, CommAddr addr, double rssi) {
            if (lanConfig == null || devId == null)
                throw new IllegalArgumentException("DeviceLowInfo must init with a non-null lanConfig & devId.");
            this.lanConfig = lanConfig;
            this.devId = devId;
            this.addr = addr;
            this.rssi = rssi;
        }
        public String describe() {
            return "netType:" + netType + ", id:" + devId;
        }
        @Override public String toString() {
            return "{" + describe() + "}";
        }
    }
    // 网络设备侦测信息记录
    public static abstract class DetectInfo {
        /**
         * Stays 0x04 unless a subclass changes it; both subclasses here set 0x00.
         */
        public int type = 0x04;
        public UniId globalId;
        public DeviceTimers.RouteConfig lan;
        public DeviceLowInfo lowInfo;
        public DeviceTimers.Device roleInfo;
        /**
         * Left null by this constructor; both subclasses copy roleInfo.devId into it.
         */
        public UniId roleId;

        public DetectInfo(UniId globalId, DeviceTimers.RouteConfig lan, DeviceLowInfo lowInfo, DeviceTimers.Device roleInfo) {
            this.globalId = globalId;
            this.lan = lan;
            this.lowInfo = lowInfo;
            this.roleInfo = roleInfo;
        }

        public String describe() {
            return "type:" + type + ", globalNetwork: " + globalId + ", lan:" + lan + ", lowDevInfo:" + lowInfo + ", devRoleInfo: " + roleInfo;
        }
        @Override public String toString() {
            return "{" + describe() + "}";
        }
    }
    ///
    /// Network Detectors: local network & global network
    ///
    // LAN侦测工具/LAN连接管理兼容工具(侦测所有LAN, ProbeAll)
    public static class RoleDetectInfo extends DetectInfo {
        /**
         * Three slots filled by setRoles in order: token role, remote token role, group role; each
         * stays null until then.
         */
        public DeviceTimers.KeyRecord[] roles = new DeviceTimers.KeyRecord[3];

        /**
         * roleInfo must be non-null because its devId is read here.
         */
        public RoleDetectInfo(UniId globalId, DeviceTimers.RouteConfig lan, PeerDeviceLowInfo lowInfo, DeviceTimers.Device roleInfo) {
            super(globalId, lan, lowInfo, roleInfo);
            type = 0x00;
            roleId = roleInfo.devId;
        }
        public void setRoles(DeviceTimers.KeyRecord tokenRole, DeviceTimers.KeyRecord tokenRemoteRole, DeviceTimers.KeyRecord groupRole) {
            roles[0] = tokenRole;
            roles[1] = tokenRemoteRole;
            roles[2] = groupRole;
        }
    }
    public static class PeerDeviceLowInfo extends DeviceLowInfo {
        public Message2.IdHello reqRole; // 响应角色
        public Message2.DeviceInfo repInfo; // 响应设备信息
        public int roleIndex = 1; // 响应角色索引

        /**
         * Not set by the constructor, so it stays null unless assigned later; describe prints it
         * either way.
         */
        public CommAddr lanAddr;

        /**
         * lan and reqRole are dereferenced in the super call before any check, so they must be
         * non-null; repInfo and addr are checked afterwards. devId comes from reqRole.myId, and
         * rssi is fixed at -1.0 since peer records carry no signal reading.
         */
        public PeerDeviceLowInfo(AbstractComm2 lan, Message2.IdHello reqRole, Message2.DeviceInfo repInfo, int roleIndex, CommAddr addr) {
            super(lan.getConfig(), reqRole.myId, addr, -1.0);
            netType = 2;
            if (repInfo == null || addr == null)
                throw new IllegalArgumentException("INetDeviceLowInfo must init with a non-null INetLan & RepRole & RepInfo & CommAddr.");
            this.reqRole = reqRole;
            this.repInfo = repInfo;
            this.roleIndex = roleIndex;
        }
        @Override public String describe() {
            return super.describe()
                    + ", lanAddr: " + lanAddr
                    + ", role: " + (int) reqRole.role
                    + ", shortId: " + ByteReader.toHex(reqRole.shortId)
                    + ", type: " + ByteReader.toHex(repInfo.devType)
                    + ", reqRole: " + reqRole
                    + ", repInfo: " + repInfo;
        }
        /**
         * Role byte widened to int, or -1 when reqRole is null.
         */
        public int getRole() {
            return reqRole != null ? (int) reqRole.role : -1;
        }
    }
    public static class NetDetector extends NetworkDetector {
        private static final String TAG = NetDetector.class.getSimpleName();

        protected NetManager manager = null;

        public NetDetector(NetManager manager) {
            if (null == manager)
                throw new IllegalArgumentException("INetDetector must init with a non-null INetManager.");
            this.manager = manager;
        }

        /**
         * Reconnects idle links, then resets all of them; returns false in every case.
         */
        @Override
        public boolean start() {
            if (manager != null) {
                manager.reconnectIdle();
                manager.resetAll();
            }
            return false;
        }

        /**
         * Heartbeat at a quarter of the timeout, then two ping rounds timed to end together: 12000
         * gives heartbeat(3000), pingAll(12000) now and pingAll(9000) 3000 ms later. Returns false
         * in every case.
         */
        @Override
        public boolean scanFor(long timeout) {
            if (manager != null) {
                manager.heartbeat(timeout / 4);
                manager.pingAll(timeout);
                TaskScheduler.getInstance().postDelayed(() -> manager.pingAll(timeout - 3000), 3000);
            }
            return false;
        }

        @Override
        public boolean setTimeout(long timeout) {
            if (manager != null) {
                manager.heartbeat(timeout);
            }
            return false;
        }

        @Override
        public boolean isMatched(DetectInfo obj) {
            boolean result = false;
            if (obj != null && obj instanceof RoleDetectInfo && manager != null) {
                RoleDetectInfo lanLowInfo = (RoleDetectInfo) obj;
                AbstractComm2 commLan = (AbstractComm2) manager.getLan(lanLowInfo.lan.lanId);
                LanComm peerLan = commLan instanceof LanComm ? (LanComm)commLan : null;
                result = peerLan != null ? peerLan.startJoinProbe(lanLowInfo) : false;
            }
            return result;
        }
    }
    // 全局侦测工具
    public static class GlobalDetectInfo extends DetectInfo {

        /**
         * Same set-up as RoleDetectInfo: type 0x00 and roleId from roleInfo.devId, so roleInfo
         * must be non-null.
         */
        public GlobalDetectInfo(UniId globalId, DeviceTimers.RouteConfig lan, GlobalDeviceInfo lowInfo, DeviceTimers.Device roleInfo) {
            super(globalId, lan, lowInfo, roleInfo);
            type = 0x00;
            roleId = roleInfo.devId;
        }
    }
    public static class GlobalDeviceInfo extends DeviceLowInfo {
        public UniId globalId = new UniId(0L, 0L); // 全局ID
        public UniId.DeviceInfo roleRef = null;

        /**
         * Starts referring to nothing and is not set by the constructor.
         */
        public WeakReference<MeshNode> managerRef = new WeakReference<MeshNode>(null);

        /**
         * mesh must be non-null for its config, and addr is null. devId starts as globalId and is
         * replaced by the uniId of the DeviceInfo that lookup returns for it, when there is one.
         */
        public GlobalDeviceInfo(MeshNode mesh, UniId globalId, double rssi) {
            super(mesh.getConfig(), globalId, null, rssi);
            netType = 0;
            this.globalId = globalId;
            roleRef = UniId.DeviceInfo.lookup(this.globalId);
            if (roleRef != null) devId = roleRef.uniId;
        }
    }
    public static class CommNetworkDetector extends NetworkDetector {
        private static final String TAG = CommNetworkDetector.class.getSimpleName();

        protected MeshManager manager = null;

    public CommNetworkDetector(MeshManager manager) {
        if (null == manager)
            throw new IllegalArgumentException("CommNetworkDetector must init with a valid DeviceManager!");
        this.manager = manager;
    }

        @Override
    public final boolean start() {
        boolean result = false;
        if (manager == null) {
            return result;
        }
        manager.stopScan();
        manager.refreshMeshes();
        result = true;

        return result;
    }

        @Override
        public final boolean scanFor(long timeout) {
            boolean result = false;
            if (manager == null) {
                return result;
            }
            long timeout3 = timeout;
            if(timeout3 > 5000) {
                timeout3 *= 0.8;
            }
            manager.forwardTimeout(timeout3);
            manager.broadcastTimeout(timeout);
            TaskScheduler.getInstance().postDelayed(() -> {
                manager.broadcastTimeout(timeout - 3000);
            }, 3000);
            result = true;

            return result;
        }

        @Override
        public boolean setTimeout(long timeout) {
            boolean result = false;
            if (manager == null) {
                return result;
            }
            manager.forwardTimeout(timeout);
            result = true;
            return result;
        }

        @Override
        public final boolean isMatched(DetectInfo obj) {
            boolean matched = false;
            if (null != obj && obj instanceof GlobalDetectInfo && null != manager) {
                GlobalDetectInfo detectInfo = (GlobalDetectInfo) obj;
                MeshNode mesh = manager.findMesh(detectInfo.lan.lanId);
                if (null != mesh && mesh.startJoinProbe(detectInfo)) {
                    matched = true;
                }
            }
            return matched;
        }
    }
}
