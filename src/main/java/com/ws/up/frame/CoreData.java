/*
 * Holds the app-wide modules in one lazily built singleton and drives them through a numbered
 * state machine. Instance fields are created in declaration order, so each module exists before a
 * later field takes it, such as commCallback before commLink and accountInfo before accountServer.
 * On the first entry into state 1, registerCallbacks wires the comm link, network manager, device
 * manager and group hub together, and registerRouters maps JSON paths to the account server.
 * Events then return through private adapters that fan them out to the public CallbackHolder
 * lists, while save and restore pass the main modules through one shared map under fixed keys.
 */
package com.ws.up.frame;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommManager;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.base.comm.BaseStorage;
import com.ws.up.base.services.ErrorReporter;
import com.ws.up.base.services.TaskManager;
import com.ws.up.config.ConfigStorage;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.account.AccountInfo;
import com.ws.up.frame.devices.DeviceManager;
import com.ws.up.frame.devices.ThisPhone;
import com.ws.up.frame.groupdevice.GroupDeviceManager;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.GlobalNetworkManager;
import com.ws.up.frame.network.NetSyncTrans;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetworkSyncManager;
import com.ws.up.frame.vendor.VendorManager;
import com.ws.up.ui.config.UIConfig;
import com.ws.utils.CallbackHolder;
import com.ws.utils.HttpApiPool;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.TaskScheduler;
import com.ws.utils.UrlRouter;
import com.ws.utils.Util;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 定义为单例模式, 所有APP数据集中在这里
 */

public class CoreData implements ISaveRestore {
    private static final String TAG = CoreData.class.getSimpleName();

    /**
     * Set during class initialization, so it records when the class was first used, which can come
     * before the singleton is built.
     */
    public static long startTimeMillis = System.currentTimeMillis();

    public static Application application = null;
    private static Object lock = new Object();
    private static CoreData instance = null;

    /**
     * The value held in language indexes this array: 0 English, 1 Chinese, 2 Korean;
     * getLanguageName returns the entry's ISO language code.
     */
    private static final String[] languages = {
            Locale.ENGLISH.getLanguage(),
            Locale.CHINESE.getLanguage(),
            Locale.KOREAN.getLanguage()
    };
    private static int language = 0;

    static {
        // Picks the start-up index from the default locale's language prefix: a Chinese default
        // gives 1, a Korean one gives 2, and anything else, such as French, gives 0.
        String lang = Locale.getDefault().getLanguage();
        if (lang.startsWith(Locale.CHINESE.getLanguage())) setLanguage(1);
        else if (lang.startsWith(Locale.KOREAN.getLanguage())) setLanguage(2);
        else setLanguage(0);
    }

    /**
     * get, instance and getInstance all return the same singleton.
     */
    public static CoreData get() {
        return getInstance();
    }

    public static CoreData instance() {
        return getInstance();
    }

    /**
     * Double-checked creation: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock keeps two racing callers from each building a CoreData.
     */
    public static final CoreData getInstance() {
        if (instance == null)
            synchronized (lock) {
                if (instance == null)
                    instance = new CoreData();
            }
        return instance;
    }

    public static int getLanguage() {
        return language;
    }

    public static String getLanguageName() {
        return languages[getLanguage()];
    }

    /**
     * Indices outside 0..2 are ignored, so setLanguage(3) or setLanguage(-1) leaves the current
     * language unchanged.
     */
    public static void setLanguage(int lang_idx) {
        if (lang_idx >= 0 && lang_idx < languages.length) {
            language = lang_idx;
        }
    }

    public static final FileOutputStream saveCrashLog(Throwable t) {
        return ErrorReporter.writeThrowable(t);
    }

    /**
     * Despite the name, this only deletes the log file through ErrorReporter and writes nothing
     * out.
     */
    public static final void flushLogs() {
        ErrorReporter.deleteLogFile();
    }

    /**
     * 应用层回调
     */
    public final CallbackHolder<CoreDataListener> appListeners = new CallbackHolder<>();


    /**
     * Reposts each raw comm state to the main looper, so app listeners receive onConnectionState
     * on the main thread. It must be declared before commLink, because instance fields initialize
     * in order and commLink's constructor takes it.
     */
    private CommManager.StateListener commCallback = new CommManager.StateListener() {
        @Override
        public void onState(int state) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // map the comm module state to the code reported to app listeners; unknown states are not reported
                int code = -1;
                // Comm state 0 is reported as 2, 1 as 1, 2 as 3 and 3 as 0; for example, comm
                // state 2 reaches listeners as onConnectionState(3).
                switch (state) {
                    case 0:
                        code = 2;
                        break;
                    case 1:
                        code = 1;
                        break;
                    case 2:
                        code = 3;
                        break;
                    case 3:
                        code = 0;
                        break;
                    default:
                        break;
                }
                if (code != -1) {
                    // The lambda needs an effectively final copy, because code is reassigned
                    // inside the switch.
                    final int code2 = code;
                    appListeners.dispatch(cb -> cb.onConnectionState(code2));
                }
            });
        }
    };

    /**
     * 公共通信模块
     */
    public final CommManager commLink = new CommManager(commCallback, new UniId(0, 0));
    /**
     * Same object as commLink, exposed only through its BaseStorage type.
     */
    public final BaseStorage commStorage = commLink;

    /**
     * 后台任务模块
     */
    public final TaskManager taskManager = new TaskManager(this);

    /**
     * 系统配置
     */
    public final SysConfig sysConfig = new SysConfig();

    /**
     * 用户配置
     */
    public final UIConfig uiConfig = new UIConfig();

    /**
     * 设备管理器
     */
    public final DeviceManager deviceManager = new DeviceManager();

    /**
     * 联动管理器
     */
    public final GroupDeviceManager moduleHub = GroupDeviceManager.getInstance();

    /**
     * 网络管理模块
     */
    public final GlobalNetworkManager networkManager = new GlobalNetworkManager();

    /**
     * 外部配置文件
     */
    public final VendorManager appConfigFile = new VendorManager("appConfig.json", "appConfig.json");

    /**
     * 账号信息
     */
    public final AccountInfo accountInfo = new AccountInfo("No logined", new UniId(0, 1));

    /**
     * 服务器地址
     */
    public HttpApiPool serverUrls = new HttpApiPool(new String[]{SysConfig.serverUrl});
    /**
     * The single API address comes from the ws.api.server system property, with a built-in default
     * when the property is unset.
     */
    public HttpApiPool apiUrls = new HttpApiPool(new String[]{System.getProperty("ws.api.server", "https://api.vendor.example:20001/api")});

    /**
     * 同步服务器
     */
    public final NetworkSyncManager accountServer = new NetworkSyncManager(accountInfo);

    /**
     * 存储对象
     */
    public final ConfigStorage storage = new ConfigStorage();

    /**
     * 状态变化回调
     */
    public interface OnStateChangedListener {
        void onStateChanged(CoreData coreData, int newState, int oldState);
    }
    /**
     * setState notifies these listeners once for every single step it takes, not only for the
     * final target.
     */
    public final CallbackHolder<OnStateChangedListener> stateListeners = new CallbackHolder<>();

    /**
     * 本设备
     */
    private ThisPhone thisPhone = new ThisPhone(sysConfig.phoneConfig, null);

    /**
     * CoreData应用回调的空实现
     */
    public static class EmptyCoreDataListener implements CoreDataListener {
        /**
         * Plain data holder for one notice passed to onNotice; both constructors set enabled to
         * true, and the field initializer stamps pendingUtc with the creation time.
         */
        public static class NotificationEntry {
            public int type;
            public boolean vibrate;
            public boolean enabled;
            public String title;
            public String message;
            public long occurUtc = 0;
            public long pendingUtc = System.currentTimeMillis();
            public long timeoutMs = 0;
            public long duration = 0;
            public boolean debug = false;
            public UniId uniId;

            /**
             * Default entry: type 2, no vibration, title Note and an empty message; occurUtc stays
             * 0.
             */
            public NotificationEntry() {
                type = 2;
                vibrate = false;
                enabled = true;
                title = "Note";
                message = "";
            }

            /**
             * type is 0 when silence is set and 1 otherwise; occurUtc copies pendingUtc, which the
             * field initializers have already set to the creation time before this body runs.
             */
            public NotificationEntry(String title, String msg, boolean vibrate, boolean silence) {
                type = silence ? 0 : 1;
                enabled = true;
                this.title = title;
                message = msg;
                this.vibrate = vibrate;
                occurUtc = pendingUtc;
            }

            @Override
            public String toString() {
                // Leaves out enabled, duration, debug and uniId.
                return "{ type: " + type
                        + ", vibrate: " + vibrate
                        + ", title: " + title
                        + ", message: " + message
                        + ", occurUtc:" + occurUtc
                        + ", pendingUtc: " + pendingUtc
                        + ", timeout: " + timeoutMs + "}";
            }
        }

        /**
         * Every callback in this class has an empty body, so a subclass overrides only the events
         * it needs.
         */
        @Override
        public void onConnectionState(int state) {

        }

        @Override
        public void onNetworkData(GlobalNetwork network, NetSyncTrans.ShareOps.UserInfo user, NetSyncTrans.ShareOps.Permissions permission, long rootId, long shareId) {

        }

        @Override
        public void onNotice(NotificationEntry notification) {

        }

        @Override
        public void onNetworkConnected(GlobalNetwork network) {

        }

        @Override
        public void onNetworkDisconnected(GlobalNetwork network) {

        }

        @Override
        public void onLoginInfo(int code, String token, String uid) {

        }

        @Override
        public void onAccountEvent(int code, String data, String extra) {

        }
    }

    /**
     * Implementations are held in appListeners; onConnectionState arrives on the main looper
     * through commCallback, carrying a code from 0 to 3.
     */
    public interface CoreDataListener {
        /**
         * 本地通信状态
         *
         * @param code connection state code
         */
        void onConnectionState(int code);

        /**
         * 账号登陆服务器返回的用户信息
         */
        void onLoginInfo(int code, String token, String uid);

        /**
         * A cloud request failed: result code, reason and error text
         */
        void onAccountEvent(int code, String data, String extra);

        void onNetworkData(GlobalNetwork network,
                           NetSyncTrans.ShareOps.UserInfo user,
                           NetSyncTrans.ShareOps.Permissions permission, long rootId, long shareId);

        /**
         * {@link CoreData CoreData} has a notification to ui layer
         *
         * @param notification notification entry
         */
        void onNotice(EmptyCoreDataListener.NotificationEntry notification);

        /**
         * global network opened
         *
         * @param network one opened network
         */
        void onNetworkConnected(GlobalNetwork network);

        /**
         * a runtime network closed
         *
         * @param network one closed network
         */
        void onNetworkDisconnected(GlobalNetwork network);
    }

    /**
     * basic route handler dispatching URL API messages
     */
    private UrlRouter urlRouter = new UrlRouter();

    /**
     * 网络层回调
     */
    public final CallbackHolder<NetworkDispatcher.NetworkCallback> networkListeners = new CallbackHolder<>();
    /**
     * Added to networkManager.callbacks by registerCallbacks; it forwards initialization and
     * destruction unchanged to networkListeners and filters item initialization.
     */
    private NetworkDispatcher.NetworkCallback networkCallback = new NetworkDispatcher.NetworkCallback() {
        @Override
        public void onNetworkInitialized(GlobalNetwork network) {
            networkListeners.dispatch(t -> t.onNetworkInitialized(network));
        }

        @Override
        public void onNetworkDestroyed(GlobalNetwork network) {
            networkListeners.dispatch(t -> t.onNetworkDestroyed(network));
        }

        @Override
        public void onItemInit(DeviceTimers.Device device, CommNetworkDetectors.DeviceLowInfo info) {
            // Called only for its effect on appConfigFile; the returned value is ignored.
            appConfigFile.getCachedVendor(device.devId, true);
            // A device without an available vendor entry reaches networkListeners only when
            // SysConfig.enableSupportNotValidDev is set; otherwise the event is dropped without
            // notice.
            if (appConfigFile.isAvailable(device.devId) || SysConfig.enableSupportNotValidDev) {
                networkListeners.dispatch(t -> t.onItemInit(device, info));
            }
        }
    };

    /**
     * 网络事件回调
     */
    public final CallbackHolder<NetworkDispatcher.NetworkListenerAdapter> networkEventListeners = new CallbackHolder<>();
    /**
     * Added to networkManager.listeners by registerCallbacks; every method passes its arguments
     * unchanged to each NetworkListenerAdapter in networkEventListeners, with no filtering.
     */
    private NetworkDispatcher.NetworkListener networkEventCallback = new NetworkDispatcher.NetworkListener() {
        @Override
        public void onNetworkError(CommNetworkDetectors.DetectInfo info, boolean isError) {
            networkEventListeners.dispatch(t -> t.onNetworkError(info, isError));
        }

        @Override
        public void onNetworkReset(GlobalNetwork network) {
            networkEventListeners.dispatch(t -> t.onNetworkReset(network));
        }

        @Override
        public void onNetworkInitialized(GlobalNetwork network) {
            networkEventListeners.dispatch(t -> t.onNetworkInitialized(network));
        }

        @Override
        public void onNetworkDestroyed(GlobalNetwork network) {
            networkEventListeners.dispatch(t -> t.onNetworkDestroyed(network));
        }

        @Override
        public void onSceneChanged(GlobalNetwork network, DeviceTimers.Scene scene, int index) {
            networkEventListeners.dispatch(t -> t.onSceneChanged(network, scene, index));
        }

        @Override
        public void onTagChanged(GlobalNetwork network, DeviceTimers.Tag group, int index) {
            networkEventListeners.dispatch(t -> t.onTagChanged(network, group, index));
        }

        @Override
        public void onTagRelationChanged(GlobalNetwork network, DeviceTimers.TagRelation relation, int index) {
            networkEventListeners.dispatch(t -> t.onTagRelationChanged(network, relation, index));
        }

        @Override
        public void onSceneItemChanged(GlobalNetwork network, DeviceTimers.SceneItemRecord record, int index) {
            networkEventListeners.dispatch(t -> t.onSceneItemChanged(network, record, index));
        }

        @Override
        public void onGroupChanged(GlobalNetwork network, DeviceTimers.Group room, int position) {
            networkEventListeners.dispatch(t -> t.onGroupChanged(network, room, position));
        }

        @Override
        public void onGroupDevicesChanged(GlobalNetwork network, DeviceTimers.Group room) {
            networkEventListeners.dispatch(t -> t.onGroupDevicesChanged(network, room));
        }

        @Override
        public void onDeviceDetected(GlobalNetwork network, DeviceTimers.Device device) {
            networkEventListeners.dispatch(t -> t.onDeviceDetected(network, device));
        }

        @Override
        public void onDeviceChanged(GlobalNetwork network, DeviceTimers.Device device, int position) {
            networkEventListeners.dispatch(t -> t.onDeviceChanged(network, device, position));
        }

        @Override
        public void onGroupMapChanged(GlobalNetwork network, DeviceTimers.GroupMap roomDev) {
            networkEventListeners.dispatch(t -> t.onGroupMapChanged(network, roomDev));
        }

        @Override
        public void onLanDiscovered(GlobalNetwork network, DeviceTimers.RouteConfig route, CommLan.LanInfo info) {
            networkEventListeners.dispatch(t -> t.onLanDiscovered(network, route, info));
        }

        @Override
        public void onRouteConfigChanged(GlobalNetwork network, DeviceTimers.RouteConfig route) {
            networkEventListeners.dispatch(t -> t.onRouteConfigChanged(network, route));
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork network, DeviceTimers.Device device) {
            networkEventListeners.dispatch(t -> t.onDeviceRemoved(network, device));
        }

        @Override
        public void onGroupRemoved(GlobalNetwork network, DeviceTimers.Group room) {
            networkEventListeners.dispatch(t -> t.onGroupRemoved(network, room));
        }

        @Override
        public void onGroupMapRemoved(GlobalNetwork network, DeviceTimers.GroupMap roomDev) {
            networkEventListeners.dispatch(t -> t.onGroupMapRemoved(network, roomDev));
        }

        @Override
        public void onLanRemoved(GlobalNetwork network, DeviceTimers.RouteConfig route, CommLan.LanInfo info) {
            networkEventListeners.dispatch(t -> t.onLanRemoved(network, route, info));
        }

        @Override
        public void onRouteConfigRemoved(GlobalNetwork network, DeviceTimers.RouteConfig route) {
            networkEventListeners.dispatch(t -> t.onRouteConfigRemoved(network, route));
        }

        @Override
        public void onTimerListRequested(GlobalNetwork network) {
            networkEventListeners.dispatch(t -> t.onTimerListRequested(network));
        }
    };

    /**
     * Current app state
     */
    private int state = 0;

    /**
     * Set once the listeners and routes have been registered on the first entry into state 1
     */
    private boolean callbacksRegistered = false;

    /**
     * Actions array by state, the action of a state runs when that state is entered
     */
    private final Runnable[] stateActions = new Runnable[]{
            () -> {
            },

            () -> {
                // init global storage
                try {
                    // If the reload throws, the saved configuration is removed through a fresh
                    // ConfigStorage and the error is rethrown. It leaves setState before
                    // this.state is updated, so the state stays at the previous step and no later
                    // step runs.
                    storage.reload();
                } catch (Throwable th) {
                    new ConfigStorage().removeStorage();
                    throw th;
                }

                if(networkManager.getNetworksOfUser(accountInfo.getUserId()).isEmpty()) networkManager.removeNetwork(null);
                // The flag is set only after both registrations return true. Both always do, so
                // the wiring happens once, on the first entry into state 1, and later entries only
                // reload storage and check the user's networks.
                if (!callbacksRegistered && registerCallbacks() && registerRouters()) {
                    callbacksRegistered = true;
                    if(!isNetworkReady()) {

                    }
                }
            },

            () -> {
                // Runs on every entry into state 2, whether coming up from 1 or down from 3.
                taskManager.startTasks();
            },

            new Runnable() {
                // One throttle, built with 5 * 60 * 1000 = 300000 ms, is shared by every entry
                // into state 3, because it belongs to this single Runnable instance.
                private Util.Throttle timeout = new Util.Throttle(5 * 60 * 1000);

                @Override
                public void run() {
                    taskManager.startHeartbeat();
                    // The sync check runs 20000 ms after entering state 3, and
                    // accountServer.syncIfDue is called only when the throttle's tryPass returns
                    // true.
                    TaskScheduler.getInstance().post(() -> {
                        if (timeout.tryPass()) CoreData.getInstance().accountServer.syncIfDue();
                    }, 20 * 1000);
                }
            },

            () -> {
                // Entering state 4, from 3 or down from 5, stops the heartbeat.
                taskManager.stopHeartbeat();
            },

            () -> {
                // Entering state 5 saves storage before the tasks are stopped.
                startStorage();
                taskManager.stopTasks();
            },

            () -> {
            },

            () -> {
            },
    };

    /**
     * Reg all CoreData listeners
     *
     * @return TRUE if success
     */
    private boolean registerCallbacks() {
        // comm <--> GlobalNetworkManager <--> network ui handler
        // Add listener to CommManager module from GlobalNetworkManager
        commLink.addListener(networkManager.commListener);
        // Add preferred address info listener from GlobalNetworkManager
        commLink.linkEventListeners.add(networkManager.sessionListener);
        commLink.linkEventListeners.add(networkManager.addrListener);
        commLink.connListeners.add(networkManager.detectListener);

        // CoreData <--> GlobalNetwork <--> device manager
        networkManager.callbacks.add(networkCallback);
        // The device manager, group hub, comm link and this class's event adapter all receive
        // network events from the manager.
        networkManager.listeners.add(deviceManager.listener);
        networkManager.listeners.add(moduleHub.networkListener);
        networkManager.listeners.add(commLink.networkListener);
        networkManager.listeners.add(networkEventCallback);

        // Always returns true; setState relies on this to set callbacksRegistered.
        return true;
    }

    private boolean isNetworkReady() {
        return networkManager.isReady();
    }

    /**
     * Add default {@link UrlRouter UrlRouter} route config
     *
     * @return TRUE if success
     */
    private boolean registerRouters() {
        // One shared handler serves two prefixes, while /sync/networks/ gets its own lambda with
        // the same body. Each handler looks up accountServer through getInstance when it runs, and
        // the method always returns true.
        UrlRouter.RouteHandler handler = data -> CoreData.getInstance().accountServer.handleRequest(data);
        urlRouter.add("/sync/networks/", data -> CoreData.getInstance().accountServer.handleRequest(data));
        urlRouter.add("/network/networks/", handler);
        urlRouter.add("/share/networks/", handler);
        urlRouter.add(Pattern.compile(".*"), data -> {
        });
        return true;
    }

    /**
     * Same object as thisPhone(). restore replaces it, so a caller holding an earlier reference
     * keeps the object from before the restore.
     */
    public ThisPhone getThisPhone() {
        return thisPhone;
    }

    public ThisPhone thisPhone() {
        return thisPhone;
    }

    /**
     * Rejects targets outside 0..7 (stateActions has 8 entries) and the current state. Otherwise
     * it walks one step at a time toward the target and runs the action of each state entered:
     * from 0 to 3 it runs actions 1, 2 and 3, and from 5 down to 3 it runs 4 then 3. If an action
     * throws, this.state keeps the last completed step.
     */
    public synchronized void setState(int state) {
        if (state < 0 || state >= stateActions.length || state == this.state) return;
        for (int i = this.state; i != state; ) {
            i += i < state ? 1 : -1;
            // The action runs before this.state is updated, so an action that reads getState on
            // this thread still sees the previous step.
            stateActions[i].run();
            int oldState = this.state;
            this.state = i;
            final int newState = i;
            // Listeners run later on the scheduler; each posted callback reports the state reached
            // at its own step as newState and the state before that step as oldState.
            TaskScheduler.getInstance().post(() -> stateListeners.dispatch(l -> l.onStateChanged(this, newState, oldState)));
        }
    }

    /**
     * set local userId
     *
     * @param userId userId to set
     */
    public void setUserId(UniId userId) {
        // Changes the phone's user id at once, but posts the storage save to the TaskScheduler
        // instead of saving on the caller's thread.
        sysConfig.phoneConfig.userId = userId;
        TaskScheduler.getInstance().post(this::startStorage);
    }

    /**
     * 登陆服务器
     *
     * @param token
     * @param userId
     * @param ownerId
     * @param localId
     */
    public void login(String token, String userId, String ownerId, String localId) {
        // A null argument becomes a null id. A non-null string must be UUID text, or the UniId
        // constructor throws IllegalArgumentException before any of the state below has changed.
        UniId oid, uid, lid;
        oid = ownerId != null ? new UniId(ownerId) : null;
        uid = userId != null ? new UniId(userId) : null;
        lid = localId != null ? new UniId(localId) : null;

        // 切换用户ID
        sysConfig.phoneConfig.userId = lid;
        // Storage is saved right after the phone's user id switches to the local id, before the
        // account fields change.
        startStorage();

        // 设置登录信息
        accountInfo.setOwnerId(oid);
        accountInfo.setAccessToken(token);
        accountInfo.setUserId(uid);

        // 使用本地用户ID
        commLink.setUniId(lid);
        // commLink takes the local id, while the network manager and the account server take the
        // user id.
        networkManager.setLocalUser(uid);

        accountServer.setLocalUser(uid);
    }

    /**
     * save inner restorable objects
     *
     * @param map memory map
     */
    @Override
    public void save(Map<String, Object> map) {
        // Each module is written under its own key: conf, uiConf, taskServer, storage, thisPhone,
        // networkServer and accountServer; restore reads the same keys.
        ISRUtil.saveRestorable(sysConfig, "conf", map);
        ISRUtil.saveRestorable(uiConfig, "uiConf", map);
        ISRUtil.saveRestorable(taskManager, "taskServer", map);
        ISRUtil.saveRestorable(storage, "storage", map);
        ISRUtil.saveRestorable(thisPhone, "thisPhone", map);
        ISRUtil.saveRestorable(networkManager, "networkServer", map);
        ISRUtil.saveRestorable(accountInfo, "accountServer", map);
        // The check runs after every module has been written, so when networkServer is absent the
        // map already holds the other entries when IllegalArgumentException is thrown.
        if(!map.containsKey("networkServer")) throw new IllegalArgumentException("Save network failed, networkServer not exist...");
    }

    /**
     * dispatch json data from router
     *
     * @param data json data
     * @return true if handled successfully
     */
    public boolean dispatchJson(JSONObject data) {
        // A null object returns false without reaching urlRouter; otherwise the router's result is
        // returned.
        return data != null && urlRouter.dispatch(data);
    }

    /**
     * 获取当前活动网络模型
     *
     * @return current global network
     */

    public GlobalNetwork getNetwork() {
        return networkManager.getCurrentNetwork();
    }

    /**
     * restore inner restorable objects
     *
     * @param map memory map
     * @return restored object
     */
    @Override
    public Object restore(Map<String, Object> map) {
        ISRUtil.loadRestorable(storage, "storage", map);
        ISRUtil.loadRestorable(sysConfig, "conf", map);
        ISRUtil.loadRestorable(uiConfig, "uiConf", map);
        ISRUtil.loadRestorable(thisPhone, "thisPhone", map);
        ISRUtil.loadRestorable(taskManager, "taskServer", map);
        ISRUtil.loadRestorable(networkManager, "networkServer", map);
        ISRUtil.loadRestorable(accountInfo, "accountServer", map);
        // thisPhone is rebuilt from the just-restored sysConfig.phoneConfig, replacing the object
        // loaded under thisPhone a few lines above.
        thisPhone = new ThisPhone(sysConfig.phoneConfig, null);
        return this;
    }

    /**
     * setState holds the same lock for its whole walk, so a caller on another thread sees either
     * the state before a transition or its final target, never an intermediate step.
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * startStorage and saveAll both only call storage.save; stopStorage instead removes the stored
     * data.
     */
    public void startStorage() {
        storage.save();
    }

    public void stopStorage() {
        storage.removeStorage();
    }

    public void saveAll() {
        startStorage();
    }

    public GlobalNetwork currentNetwork() {
        return getNetwork();
    }

    /*
     * The members below are the names other callers give the modules above.
     */
    public final AccountInfo cloud = accountInfo, accountManager = accountInfo, session = accountInfo;
    public final NetworkSyncManager syncManager = accountServer, configManager = accountServer, userData = accountServer;
    public final GlobalNetworkManager networkManger = networkManager;

    /**
     * Both methods return networkManager's current network, the same result as getNetwork and
     * currentNetwork on CoreData.
     */
    public class Networks {
        public GlobalNetwork getCurrent() {
            return networkManager.getCurrentNetwork();
        }

        public GlobalNetwork getNetwork() {
            return networkManager.getCurrentNetwork();
        }
    }

    /**
     * networks and netManager are the same Networks instance.
     */
    public final Networks networks = new Networks(), netManager = networks;

    /**
     * register and unregister manage networkListeners, which networkCallback feeds; startRegister
     * and addListener both add to networkEventListeners, and stopRegister and removeListener both
     * remove from it.
     */
    public class Dispatcher {
        public void register(NetworkDispatcher.NetworkCallback callback) {
            networkListeners.add(callback);
        }

        public void unregister(NetworkDispatcher.NetworkCallback callback) {
            networkListeners.remove(callback);
        }

        public void startRegister(NetworkDispatcher.NetworkListenerAdapter listener) {
            networkEventListeners.add(listener);
        }

        public void stopRegister(NetworkDispatcher.NetworkListenerAdapter listener) {
            networkEventListeners.remove(listener);
        }

        public void addListener(NetworkDispatcher.NetworkListenerAdapter listener) {
            networkEventListeners.add(listener);
        }

        public void removeListener(NetworkDispatcher.NetworkListenerAdapter listener) {
            networkEventListeners.remove(listener);
        }
    }

    /**
     * dispatcher and networkDispatcher are one shared instance.
     */
    public final Dispatcher dispatcher = new Dispatcher(), networkDispatcher = dispatcher;
}
