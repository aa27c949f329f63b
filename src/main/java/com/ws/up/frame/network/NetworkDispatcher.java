/*
 * Defines the event contracts for global network lifecycle, LAN, group, device, scene, tag, route
 * and group-map changes, and an abstract holder for the parties that want them. Each
 * NetworkDispatcher instance owns two final CallbackHolder registries: one for NetworkCallback
 * objects, whose methods all do nothing unless overridden, and one for NetworkListener
 * implementations. NetworkListener mixes abstract methods with default no-op ones.
 * NetworkListenerAdapter gives the abstract ones empty bodies and splits onDeviceChanged and
 * onGroupChanged into added or updated calls by comparing the action with GlobalNetwork.ADDED.
 * CoreListener and StateListener add no members and only supply named subtypes.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommLink;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.utils.CallbackHolder;

/**
 * 网络分发器类,持有网络回调和网络监听器
 */
public abstract class NetworkDispatcher {

    // 网络回调
    public final CallbackHolder<NetworkCallback> callbacks = new CallbackHolder<NetworkCallback>();

    // 网络监听器
    public final CallbackHolder<NetworkListener> listeners = new CallbackHolder<NetworkListener>();

    // -----------------------------------------------------------------------------------------------------
    // 网络回调类(可选项)
    // -----------------------------------------------------------------------------------------------------
    public static class NetworkCallback {
        /**
         * 当一个全局网络初始化完成
         */
        public void onNetworkInitialized(GlobalNetwork globalNetwork) {
        }

        /**
         * 当重置了某个全局网络
         */
        public void onNetworkReset(GlobalNetwork globalNetwork) {
        }

        /**
         * 当销毁了某个全局网络
         */
        public void onNetworkDestroyed(GlobalNetwork globalNetwork) {
        }

        /**
         * Empty like every NetworkCallback method, so a subclass that does not override it ignores
         * the event; it receives the whole network with the low-power info, while onDeviceLowPower
         * receives a single device.
         */
        public void onLowPowerDetected(GlobalNetwork globalNetwork, CommNetworkDetectors.DeviceLowInfo info) {
        }

        /**
         * 当某个设备的低电状态发生变化
         */
        public void onLowPowerStateChanged(GlobalNetwork globalNetwork) {
        }

        /**
         * 当检查到设备出现低电通知
         */
        public void onDeviceLowPower(DeviceTimers.Device device, CommNetworkDetectors.DeviceLowInfo deviceLowInfo) {
        }
        /**
         * Separate from onNetworkInitialized; both take the same argument, and overriding one
         * leaves the other a no-op.
         */
        public void onInit(GlobalNetwork globalNetwork) {
        }

        /**
         * A class that extends NetworkCallback and also implements NetworkListener has one
         * onClosed(GlobalNetwork) method that serves both types, because the signatures match.
         */
        public void onClosed(GlobalNetwork globalNetwork) {
        }

        /**
         * Same signature as NetworkListener.onPaused, so the sharing noted for onClosed also
         * applies here.
         */
        public void onPaused(GlobalNetwork globalNetwork) {
        }

        /**
         * Takes the same device and low-power pair as onDeviceLowPower, but it is a distinct
         * method with its own empty default.
         */
        public void onItemInit(DeviceTimers.Device device, CommNetworkDetectors.DeviceLowInfo deviceLowInfo) {
        }

        /**
         * The link event comes from CommLink and is paired with the device it concerns rather than
         * with a GlobalNetwork.
         */
        public void onDeviceLinkEvent(DeviceTimers.Device device, CommLink.LinkEvent event) {
        }

        /**
         * Empty default; overriding it does not change onNetworkReset or onNetworkInitialized.
         */
        public void onNetworkUpdated(GlobalNetwork globalNetwork) {
        }

        /**
         * Receives only the network, with no detail about the peer.
         */
        public void onPeerFound(GlobalNetwork globalNetwork) {
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // 网络监听器接口类
    // -----------------------------------------------------------------------------------------------------
    public interface NetworkListener {
        /**
         * 当一个全局网络初始化完成
         */
        void onNetworkInitialized(GlobalNetwork globalNetwork);

        /**
         * 当重置了某个全局网络
         */
        void onNetworkReset(GlobalNetwork globalNetwork);

        /**
         * 当销毁了某个全局网络
         */
        void onNetworkDestroyed(GlobalNetwork globalNetwork);

        /**
         * 发现了新的局部网络
         */
        void onLanDiscovered(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfig, CommLan.LanInfo lanInfo);

        /**
         * Abstract like onLanDiscovered and takes the same route config and LAN info pair, so
         * every direct implementer must define both.
         */
        void onLanRemoved(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfig, CommLan.LanInfo lanInfo);

        /**
         * 当网络检测结果发生变化时调用
         */
        void onNetworkError(CommNetworkDetectors.DetectInfo detectInfo, boolean isError);

        // 分组
        void onGroupChanged(GlobalNetwork globalNetwork, DeviceTimers.Group group, int action);

        /**
         * Removal arrives here on its own, not through onGroupChanged, so the adapter's
         * added/updated split never sees it.
         */
        void onGroupRemoved(GlobalNetwork globalNetwork, DeviceTimers.Group group);

        /**
         * 分组的设备发生变化
         */
        void onGroupDevicesChanged(GlobalNetwork globalNetwork, DeviceTimers.Group group);

        // 设备
        void onDeviceChanged(GlobalNetwork globalNetwork, DeviceTimers.Device device, int action);

        /**
         * Removal is reported separately from onDeviceChanged, so an implementation that tracks
         * devices must handle both methods.
         */
        void onDeviceRemoved(GlobalNetwork globalNetwork, DeviceTimers.Device device);

        /**
         * 当基站已经检测到了一个设备
         */
        void onDeviceDetected(GlobalNetwork globalNetwork, DeviceTimers.Device device);

        // 场景和场景中的设备
        void onSceneChanged(GlobalNetwork globalNetwork, DeviceTimers.Scene scene, int action01);

        /**
         * Scene item actions are plain ints named action01, like scene actions; nothing here
         * splits them into added or updated calls.
         */
        void onSceneItemChanged(GlobalNetwork globalNetwork, DeviceTimers.SceneItemRecord sceneItem, int action01);

        // 标签和标签中的互斥关系
        void onTagChanged(GlobalNetwork globalNetwork, DeviceTimers.Tag tag, int action01);

        /**
         * Abstract, so a direct implementer must define it; NetworkListenerAdapter gives it an
         * empty body.
         */
        void onTagRelationChanged(GlobalNetwork globalNetwork, DeviceTimers.TagRelation tagRelation, int action01);

        // 通知全局网络路由配置发生变化
        void onRouteConfigChanged(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfigs);

        /**
         * Carries a single RouteConfig despite the plural parameter name, the same as
         * onRouteConfigChanged.
         */
        void onRouteConfigRemoved(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfigs);

        /**
         * Group map removal and change are two abstract methods, with no action code to tell them
         * apart.
         */
        void onGroupMapRemoved(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap);

        void onGroupMapChanged(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap);

        /**
         * 收到请求,计时器列表
         *
         * @param globalNetwork
         */
        void onTimerListRequested(GlobalNetwork globalNetwork);

        // The events below are optional: every screen overrides only those it shows.

        default void onOpened(GlobalNetwork globalNetwork) {
        }

        /**
         * Default no-op, so an implementer needs to override it only if it reacts to this event.
         */
        default void onClosed(GlobalNetwork globalNetwork) {
        }

        default void onPaused(GlobalNetwork globalNetwork) {
        }

        /**
         * Has no matching method in NetworkCallback, unlike onClosed and onPaused.
         */
        default void onResumed(GlobalNetwork globalNetwork) {
        }

        /**
         * One of the few events without a GlobalNetwork argument; the session and its boolean
         * outcome are all it receives.
         */
        default void onSessionChanged(CommLink.SessionInfo session, boolean ok) {
        }

        /**
         * NetworkListenerAdapter overrides this method and calls it from onDeviceChanged when the
         * action equals GlobalNetwork.ADDED; a plain implementer of the interface gets no such
         * routing.
         */
        default void onDeviceAdded(GlobalNetwork globalNetwork, DeviceTimers.Device device) {
        }

        /**
         * Overload selected at compile time by its extra index argument, so overriding the
         * two-argument onDeviceAdded does not cover this one.
         */
        default void onDeviceAdded(GlobalNetwork globalNetwork, DeviceTimers.Device device, int index) {
        }

        default void onDeviceAddedAt(GlobalNetwork globalNetwork, DeviceTimers.Device device, int index) {
        }

        default void onCAddedAt(GlobalNetwork globalNetwork, DeviceTimers.Device device, int index) {
        }

        /**
         * In NetworkListenerAdapter this receives every onDeviceChanged action other than
         * GlobalNetwork.ADDED, passed on unchanged as change.
         */
        default void onDeviceUpdated(GlobalNetwork globalNetwork, DeviceTimers.Device device, int change) {
        }

        default void onDeviceDeleted(GlobalNetwork globalNetwork, DeviceTimers.Device device) {
        }

        default void onCRemoved(GlobalNetwork globalNetwork, DeviceTimers.Device device) {
        }

        default void onGroupAdded(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        default void onGroupAddedAt(GlobalNetwork globalNetwork, DeviceTimers.Group group, int index) {
        }

        default void onMAdded(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        default void onMAddedAt(GlobalNetwork globalNetwork, DeviceTimers.Group group, int index) {
        }

        /**
         * In NetworkListenerAdapter this receives every onGroupChanged action other than
         * GlobalNetwork.ADDED, passed on unchanged as change.
         */
        default void onGroupUpdated(GlobalNetwork globalNetwork, DeviceTimers.Group group, int change) {
        }

        default void onGroupDeleted(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        default void onMRemoved(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        default void onGroupMapAdded(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap) {
        }

        default void onNAdded(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap) {
        }

        default void onNRemoved(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap) {
        }

        default void onRouteAdded(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig route) {
        }

        default void onRouteAddedWith(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig route, CommLan.LanInfo lanInfo) {
        }

        default void onQAddedWith(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig route, CommLan.LanInfo lanInfo) {
        }

        default void onRouteRemoved(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig route) {
        }

        default void onRouteRemovedWith(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig route, CommLan.LanInfo lanInfo) {
        }

        default void onQRemovedWith(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig route, CommLan.LanInfo lanInfo) {
        }

        /**
         * No adapter method forwards to this; onSceneChanged in NetworkListenerAdapter is empty,
         * so it stays a no-op unless something calls it directly.
         */
        default void onSceneAdded(GlobalNetwork globalNetwork, DeviceTimers.Scene scene, int change) {
        }

        default void onSceneUpdated(GlobalNetwork globalNetwork, DeviceTimers.Scene scene, int change) {
        }

        default void onSceneItemAdded(GlobalNetwork globalNetwork, DeviceTimers.SceneItemRecord item, int change) {
        }

        default void onTagAdded(GlobalNetwork globalNetwork, DeviceTimers.Tag tag, int change) {
        }

        /**
         * Like onSceneAdded, this is not reached from the adapter's empty onTagChanged.
         */
        default void onTagUpdated(GlobalNetwork globalNetwork, DeviceTimers.Tag tag, int change) {
        }

        default void onTagRelationAdded(GlobalNetwork globalNetwork, DeviceTimers.TagRelation relation, int change) {
        }

        /**
         * The state argument is typed DeviceTimers.GroupMap, not Group.
         */
        default void onGroupStateChanged(GlobalNetwork globalNetwork, DeviceTimers.GroupMap state, int change) {
        }

        default void onSceneStateChanged(GlobalNetwork globalNetwork, DeviceTimers.SceneItemRecord state, int change) {
        }

        /**
         * Room events pass DeviceTimers.Tag objects, and room state events pass TagRelation
         * objects.
         */
        default void onRoomAdded(GlobalNetwork globalNetwork, DeviceTimers.Tag room) {
        }

        default void onRoomChanged(GlobalNetwork globalNetwork, DeviceTimers.Tag room, int change) {
        }

        default void onRoomRemoved(GlobalNetwork globalNetwork, DeviceTimers.Tag room) {
        }

        default void onRoomStateAdded(GlobalNetwork globalNetwork, DeviceTimers.TagRelation state) {
        }

        default void onRoomStateRemoved(GlobalNetwork globalNetwork, DeviceTimers.TagRelation state) {
        }

        /**
         * Member events carry GroupSync.UserInfoConf records; the state variants below also pass a
         * LAN info.
         */
        default void onMemberAdded(GlobalNetwork globalNetwork, DeviceTimers.GroupSync.UserInfoConf member) {
        }

        default void onMemberRemoved(GlobalNetwork globalNetwork, DeviceTimers.GroupSync.UserInfoConf member) {
        }

        default void onMemberStateAdded(GlobalNetwork globalNetwork, DeviceTimers.GroupSync.UserInfoConf member, CommLan.LanInfo lan) {
        }

        /**
         * Same arguments as onMemberStateAdded, so a listener that treats both alike can forward
         * one to the other.
         */
        default void onMemberStateChanged(GlobalNetwork globalNetwork, DeviceTimers.GroupSync.UserInfoConf member, CommLan.LanInfo lan) {
        }
    }

    /** The name App gives the callback it registers on CoreData.networkListeners. */
    public static class CoreListener extends NetworkCallback {
    }

    /** The name GlobalNetworkManager gives the listener it re-dispatches network events with. */
    public static abstract class StateListener extends NetworkListenerAdapter {
    }

    // -----------------------------------------------------------------------------------------------------
    // 网络监听器接口对象实现类
    // -----------------------------------------------------------------------------------------------------
    public static class NetworkListenerAdapter implements NetworkListener {
        /**
         * Every method here has an empty body, except that onDeviceChanged and onGroupChanged hand
         * the event on to onXxxAdded or onXxxUpdated by its action; so a listener can extend this
         * adapter and override only the events it cares about. The methods are overridden in a different order from the
         * interface declarations; the order has no effect on behavior.
         */
        @Override
        public void onNetworkInitialized(GlobalNetwork globalNetwork) {
        }

        /**
         * The adapter's remaining methods are empty except onGroupChanged and onDeviceChanged; an
         * event is dropped unless a subclass overrides its method.
         */
        @Override
        public void onNetworkReset(GlobalNetwork globalNetwork) {
        }

        @Override
        public void onNetworkDestroyed(GlobalNetwork globalNetwork) {
        }

        /**
         * Empty, so changes in detection results are ignored by listeners built on this adapter
         * unless they override it.
         */
        @Override
        public void onNetworkError(CommNetworkDetectors.DetectInfo detectInfo, boolean isError) {
        }

        @Override
        public void onGroupChanged(GlobalNetwork globalNetwork, DeviceTimers.Group group, int action01) {
            // Example: with action01 equal to GlobalNetwork.ADDED, only
            // onGroupAdded(globalNetwork, group) runs and the action value is dropped; with any
            // other value, onGroupUpdated receives that value unchanged. A subclass that overrides
            // onGroupChanged without calling super loses this split.
            if (action01 == GlobalNetwork.ADDED) onGroupAdded(globalNetwork, group);
            else onGroupUpdated(globalNetwork, group, action01);
        }

        /** A group was added (onGroupChanged with ADDED). */
        public void onGroupAdded(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        /** A group was updated (onGroupChanged with any other action). */
        public void onGroupUpdated(GlobalNetwork globalNetwork, DeviceTimers.Group group, int action01) {
        }

        /**
         * Not routed through onGroupChanged, so onGroupUpdated never sees removals.
         */
        @Override
        public void onGroupRemoved(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        /**
         * Separate from onGroupChanged; a change in a group's devices does not reach
         * onGroupUpdated.
         */
        @Override
        public void onGroupDevicesChanged(GlobalNetwork globalNetwork, DeviceTimers.Group group) {
        }

        @Override
        public void onDeviceChanged(GlobalNetwork globalNetwork, DeviceTimers.Device device, int action01) {
            // Same split as onGroupChanged: GlobalNetwork.ADDED goes to onDeviceAdded without the
            // action, and every other value goes to onDeviceUpdated with it. Overriding
            // onDeviceChanged without calling super bypasses both targets.
            if (action01 == GlobalNetwork.ADDED) onDeviceAdded(globalNetwork, device);
            else onDeviceUpdated(globalNetwork, device, action01);
        }

        /** A device was added (onDeviceChanged with ADDED). */
        public void onDeviceAdded(GlobalNetwork globalNetwork, DeviceTimers.Device device) {
        }

        /** A device was updated (onDeviceChanged with any other action). */
        public void onDeviceUpdated(GlobalNetwork globalNetwork, DeviceTimers.Device device, int action01) {
        }

        /**
         * Removal stays separate from the added/updated split above.
         */
        @Override
        public void onDeviceRemoved(GlobalNetwork globalNetwork, DeviceTimers.Device device) {
        }

        /**
         * Unlike groups and devices, scene actions are not split here, so the interface defaults
         * onSceneAdded and onSceneUpdated are not called by the adapter.
         */
        @Override
        public void onSceneChanged(GlobalNetwork globalNetwork, DeviceTimers.Scene scene, int action01) {
        }

        @Override
        public void onSceneItemChanged(GlobalNetwork globalNetwork, DeviceTimers.SceneItemRecord sceneItem, int action01) {
        }

        /**
         * Tag actions are not split either; onTagAdded and onTagUpdated stay unreached from here.
         */
        @Override
        public void onTagChanged(GlobalNetwork globalNetwork, DeviceTimers.Tag tag, int action01) {
        }

        @Override
        public void onTagRelationChanged(GlobalNetwork globalNetwork, DeviceTimers.TagRelation tagRelation, int action01) {
        }

        /**
         * Empty; a route change is not turned into onRouteAdded or onRouteRemoved calls.
         */
        @Override
        public void onRouteConfigChanged(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfigs) {
        }

        @Override
        public void onRouteConfigRemoved(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfigs) {
        }

        @Override
        public void onGroupMapRemoved(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap) {
        }

        @Override
        public void onGroupMapChanged(GlobalNetwork globalNetwork, DeviceTimers.GroupMap groupMap) {
        }

        /**
         * Empty; a subclass must override it to answer the request.
         */
        @Override
        public void onTimerListRequested(GlobalNetwork globalNetwork) {
        }

        /**
         * Discovery and removal each receive the route config together with its LAN info; both are
         * empty here.
         */
        @Override
        public void onLanDiscovered(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfig, CommLan.LanInfo lanInfo) {
        }

        /**
         * Empty, so a detected device is ignored unless a subclass overrides this.
         */
        @Override
        public void onDeviceDetected(GlobalNetwork globalNetwork, DeviceTimers.Device device) {
        }

        @Override
        public void onLanRemoved(GlobalNetwork globalNetwork, DeviceTimers.RouteConfig routeConfig, CommLan.LanInfo lanInfo) {
        }
    }

}
