/*
 * Sets up the application when the process starts. onCreate initializes the UI helpers, config and
 * toasts, and installs crash logging. A background task then restores the cached account, attaches
 * the account listener, initializes CoreData and registers three SDK listeners. Login and logout
 * events push credentials into CoreData and DataChannel. SDK callbacks turn connection state,
 * notices, network changes and join requests into toasts, a Bluetooth dialog or calls on the
 * current activity. The static activity, bleDialog, the two throttles and Global.resetDevices are
 * shared between these callbacks.
 */
package com.oe.platform.android;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;

import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.util.AppSettings;
import com.oe.platform.android.util.NetworkDialogs;
import com.peldebex.widget.ToastUtils;
import com.ws.api.Account;
import com.ws.api.AccountCallbacks;
import com.ws.datachannel.DataChannel;
import com.ws.datachannel.DataChannelListener;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.NetSyncTrans;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.PortableOrm;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import org.json.JSONObject;

public class App extends MultiDexApplication {
    private final static String TAG = App.class.getSimpleName();

    /**
     * Set through setActivity and null until then; the dialog and join-request paths return early
     * while it is null.
     */
    public static MainActivity      activity = null;
    /**
     * Becomes true only at the end of a successful CoreData initialization in the background task;
     * it stays false if that initialization throws.
     */
    public static boolean           coreReady = false;

    private CoreData coreData = null;

    private Dialog bleDialog = null;
    /**
     * The 300000 ms period (1000*60*5) is restarted whenever the unstable-Bluetooth dialog is
     * dismissed, and the dialog is built only when ready() returns true.
     */
    private Util.Throttle dialogCooldown = new Util.Throttle(1000 * 60 * 5);

    /**
     * Created in onCreate, which Android calls on the main thread, so posts to it run on the UI
     * thread.
     */
    private Handler mainHandler;

    public static void setActivity(MainActivity act) {
        activity = act;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the helpers are initialized, because each of them receives this handler.
        mainHandler = new Handler();
        UiUtils.init(mainHandler, getApplicationContext());
        NetworkDialogs.init(mainHandler, getApplicationContext());

        AppConfig.init(getApplicationContext());
        AppSettings.setMode(AppSettings.DEFAULT_MODE);

        ToastUtils.setAppContext(this);
        ToastHelper.init(this);

        // 设置一些应用级别的变量
        CoreData.application = this;
        // Application-wide contexts are assigned before the background task starts, so the account
        // and core code it runs already has them.
        PortableOrm.appContext = this;

        // 记录未捕获的异常后, 交给原来的处理器
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new handler logs the crash, saves a crash log, then hands off to the previous
        // default handler when there was one, so the platform's normal crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            Log.e(TAG, "Thread gets uncaughted exception(thread: " + thread + " ): " + ex.getLocalizedMessage());
            CoreData.saveCrashLog(ex);
            if (oldHandler != null) {
                oldHandler.uncaughtException(thread, ex);
            }
        });

        // Everything in this task runs off the main thread, so onCreate returns before the account
        // or CoreData is ready; coreReady reports when setup has finished.
        TaskScheduler.getInstance().execute(() -> {
            // 恢复缓存的Account信息
            final Account account = Account.getInstance();
            final SharedPreferences sp = getSharedPreferences("acc", Context.MODE_PRIVATE);
            // When nothing has been saved under "acc", an empty JSON object is passed in, so
            // restoreFrom always gets parseable JSON.
            account.restoreFrom( sp.getString("acc", "{}") );

            // 监听帐号事件
            accountListener = new AccountEventListener();
            // The listener is registered before the login check, so later logins reach it; a
            // session restored as already logged in raised no event, so onLogin is called directly
            // below.
            account.getHelper().accountListeners.add( accountListener );

            // 如果已经登录, 则直接执行登录后的处理
            if (account.isLoggedIn()) {
                Log.i(TAG, "Account already login, start bind all account events.");
                accountListener.onLogin();

            } else {
                Log.d(TAG, "Account not login, all account bind events not done.");
            }

            // 初始化CoreData, 并记录初始化失败的次数
            final SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
            // The count of failed initializations survives restarts in the default preferences and
            // is written back in the finally block whatever the outcome.
            int initFailedTimes = prefer.getInt("initAppFailedTimes", 0);
            try {
                Log.i("CoreData.core", "onCreate start called in thread:"+Thread.currentThread().getName());
                coreData = CoreData.getInstance();
                coreData.appConfigFile.load(AppConfig.getCoreConfig());

                // The core's user id is built from the terminal id, not from the account's user
                // id.
                coreData.setUserId( new UniId(Account.getTermId()) );

                // 检查是否已登录
                if (account.isLoggedIn() && account.getAccessToken() != null) {
                    // Core login happens here only when the account is logged in and has a
                    // non-null token; otherwise the core keeps only the terminal-based user id.
                    coreData.login(account.getAccessToken(), account.getUserId(), account.getUserId(), Account.getTermId());
                }

                //设置SDK事件监听器
                coreData.appListeners.add( coreListener );
                coreData.networkEventListeners.add(networkListener);
                coreData.networkListeners.add(deviceListener);

                Log.i("CoreData.core", "onCreate end called in thread:"+Thread.currentThread().getName());
                // Other code here acts only when getState() is 3: the unsupported-Bluetooth toast
                // and reset-device detection stay silent until this line runs.
                coreData.setState(3);
                coreReady = true;
                DataChannel.getInstance().setListener( new DataChannelListener() {
                    @Override
                    public void onReadyStateChanged(boolean connected) {
                        Log.d(TAG, "DataChannel Port readyState changed to: " + connected);
                    }

                    @Override
                    public void onMessage(JSONObject msgObj) {
                        CoreData.getInstance().dispatchJson( msgObj );
                    }
                });
                Log.i(TAG, "CoreDate Resume succ!");

            } catch (Throwable ex) {
                Log.e(TAG, "App init failed when onCreate()! ");
                // Example: a stored count of 2 plus this failure gives 3, which reaches the
                // threshold below; a stored 0 becomes 1 and only the crash log is saved.
                ++ initFailedTimes;

                // From the third persistent failure on, storage is stopped. If getInstance()
                // itself threw, coreData is still null and there is no storage to stop here.
                if (initFailedTimes >= 3) {
                    Log.e(TAG, "CoreDate Init() failed for too many times, prepare to Reset DBManager, exception: " + ex);
                    if (coreData != null) {
                        coreData.stopStorage();
                    }
                }

                CoreData.saveCrashLog(ex);
                // The finally block still stores the incremented count before the throwable leaves
                // the task.
                throw ex;

            } finally {
                // apply() writes asynchronously; on success the value read at the start is stored
                // unchanged.
                prefer.edit().putInt("initAppFailedTimes", initFailedTimes).apply();
            }
        });
    }

    /*
     * 帐号事件监听器
     */
     public AccountCallbacks.AccountListener accountListener = null;
     /**
      * Forwards login state to CoreData and to the DataChannel push connection; only login and
      * logout have bodies.
      */
     class AccountEventListener implements AccountCallbacks.AccountListener {
        @Override
        public void onLoginFailed(int reasonId, String iie) {
            // empty
        }

        @Override
        public void onLogin() {
            Account account = Account.getInstance();
            // Guards the getInstance() result before its token and user id are read.
            if (account == null) {
                Log.e(TAG, "Update Account Info failed: account == null!!");
                return ;
            } else {
                Log.i(TAG, "Account login success: " + account);
            }

            // 把新登录帐号信息交付核心服务
            {
                String token = account.getAccessToken();
                String uid = account.getUserId();
                String uName = account.userName;
                try {
                    // The user id is passed twice, along with the terminal id; a failure here is
                    // logged and the DataChannel setup below still runs.
                    CoreData.getInstance().login(token, uid, uid, Account.getTermId());

                    // Account sync is queued on the scheduler instead of running inside the login
                    // callback.
                    TaskScheduler.getInstance().execute(() -> Account.getInstance().getHelper().sync());

                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Update Account Info failed, account: " + account);
                }

                DataChannel dChannel = DataChannel.getInstance();
                // The channel is initialized on every login and logout before any bind or unbind
                // call.
                dChannel.init("YOUR_APP_ID", "YOUR_APP_KEY", App.this);
                // Guest accounts get an initialized channel but no token, user binding or topic
                // subscriptions.
                if (account.isGuest() == false) {
                    dChannel.bindToken( token );
                    dChannel.bindUser( uName );
                    dChannel.subscribe( new String[] {"android", "official", "system"} );
                }
            }

        }

        @Override
        public void onLogout() {
            Log.i(TAG, "Account logout success: " + Account.getInstance());
            // Clears the core's credentials with nulls while keeping the terminal id.
            CoreData.getInstance().login(null, null, null, Account.getTermId());

            DataChannel dChannel = DataChannel.getInstance();
            dChannel.init("YOUR_APP_ID", "YOUR_APP_KEY", App.this);
            dChannel.unbindToken();
            dChannel.unbindUser();
            dChannel.unsubscribe( new String[] {"system"} );
        }

        @Override
        public void onAccountSync() {
        }

        @Override
        public void onAccountReset() {
        }

        @Override
        public void onAccountIdle() {
        }
    }

    /*
     * SDK事件监听器
     */
    CoreData.EmptyCoreDataListener coreListener = new CoreData.EmptyCoreDataListener() {
        @Override
        public void onConnectionState( int connectionState ) {

            // 确保在主线程进行回调
            new Handler(Looper.getMainLooper()).post( () -> {
                switch (connectionState) {
                    case 0:
                    // States 0 and 1 only log; no prompt is shown.
                    case 1:
                        Log.i(TAG, "Require user to enable Bluetooth...");
                        break;

                    case 2:
                        // The toast is suppressed until initialization has set state 3.
                        if (CoreData.getInstance().getState() == 3) {
                            ToastHelper.show(R.string.ble_not_supportted, true);
                        }
                        break;

                    case 3:
                        // Quick check before queueing work on the activity; the same check is
                        // repeated inside the posted block together with the cooldown, since the
                        // state may change before it runs.
                        if (activity == null || bleDialog != null) {
                            return ;
                        }

                        activity.runOnUiThread( () -> {
                            if (bleDialog != null || dialogCooldown.ready() == false) {
                                return ;
                            }

                            final Dialog dialog = new AlertDialog.Builder(activity)
                                    .setView( R.layout.dialog_ble_unstable )
                                    .create();
                            // Stored before show() so that further state-3 events see a dialog in
                            // progress and return early.
                            bleDialog = dialog;

                            // 自定义按钮的事件监听
                            dialog.setOnShowListener( dialogInterface -> {
                                Window window = dialog.getWindow();
                                // The window background is cleared so that only the custom layout
                                // is visible.
                                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                // 重启蓝牙
                                window.findViewById(R.id.tv_reopen).setOnClickListener( v-> {
                                    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                    adapter.disable();
                                    // The adapter is disabled, then EnableBluetoothTask turns it
                                    // back on 3000 ms later on the main handler.
                                    mainHandler.postDelayed(EnableBluetoothTask.create(adapter), 3000L);
                                    dialogInterface.dismiss();
                                });

                                // 取消
                                window.findViewById(R.id.tv_cancel).setOnClickListener( v-> {
                                    dialogInterface.dismiss();
                                });
                            });

                            // Both buttons end in dismiss(), so each path restarts the cooldown
                            // and clears bleDialog, which lets a later event show the dialog
                            // again.
                            dialog.setOnDismissListener( dialogInterface -> {
                                dialogCooldown.restart();
                                bleDialog = null;
                            });

                            dialog.show();
                        });

                        break;
                }
            });
        }

        @Override
        public void onAccountEvent( int code, String data, String extra ) {
            // Account events from the SDK are passed unchanged to the account helper.
            Account.getInstance().getHelper().handleEvent(code, data, extra);
        }

        @Override
        public void onNotice( NotificationEntry notification ) {
            if (notification == null) {
                Log.w(TAG, "Skipped a null notification: " + notification);
                return;
            }

            // The debug flag can only switch toast debug mode on; nothing here switches it off.
            if (notification.debug)  ToastHelper.setDebugMode(true);

            // 处理这个notification
            switch (notification.type) {
                // Type 2 is the only type handled; a positive duration selects the long toast
                // form, and any other type is only logged.
                case 2:
                    ToastHelper.show(notification.message, notification.duration > 0L);
                    break;

                default:
                    Log.e(TAG, "Get a not support notification from CoreData: " + notification);
                    break;
            }
        }

        @Override
        public void onNetworkConnected( GlobalNetwork network ) {
            Log.d(TAG, "SDK joined new network: " + network);
            if (network == null) {
                Log.e(TAG, "Cannot process joined network because param not valid, network: " + network);
                return ;
            }

            // 主界面状态提示
            ToastHelper.show( ToastHelper.getString(R.string.join_network) + ": " + network.getName(), true );
        }

        @Override
        public void onNetworkData( GlobalNetwork network, NetSyncTrans.ShareOps.UserInfo inviteInfo, NetSyncTrans.ShareOps.Permissions perms, long utc, long validTime ) {
            Log.d(TAG, "SDK request user to check new joiner: " + inviteInfo);
            if (network == null || inviteInfo == null) {
                Log.e(TAG, "Cannot process joiner's request because param not valid, network: " + network + ", request: " + inviteInfo);
                return ;
            }

            if (activity == null) {
                Log.e(TAG, "WTF?! Activity == null!!");
                return ;
            }

             if (perms == null)  {
                Log.w(TAG, "Receive invalid network joining request! perms == null!!");
                return ;
            }

            // 检查请求的时间是否有效
            if (utc == 0L || validTime == 0L || (utc + validTime + 1000L) <= System.currentTimeMillis()) {
                Log.w(TAG, "Invalid join request! createUtc =  " + utc + ", expiresInMs = " + validTime);
                return ;

            }
            Log.v(TAG, "Receive valid network joining request: " + perms.targets.toString());

            // Only requests that pass every check reach the activity, which decides how to present
            // them.
            activity.showJoinRequest(new JoinRequest(network, inviteInfo, perms, utc, validTime));
        }

        @Override
        public void onNetworkDisconnected( GlobalNetwork network ) {
            Log.d(TAG, "SDK quit new network: " + network);
            if (network == null) {
                Log.e(TAG, "Cannot process quit network because param not valid, network: " + network);
                return ;
            }

            // 主界面状态提示
            ToastHelper.show( ToastHelper.getString(R.string.already_quit_network) + ": " + network.getName(), true  );
        }
    };


    /**
     * 当前网络中的设备、群组、场景和标签发生变化时, 更新对应的Target
     */
    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {

        @Override
        public void onDeviceAdded(GlobalNetwork network, final DeviceTimers.Device device) {
            super.onDeviceAdded(network, device);

            // Events for networks other than AppConfig.currentNetworkId are ignored; for the
            // current network, an added device is taken off the pending reset list.
            if (device == null || ! network.getNetId().equals( AppConfig.currentNetworkId )) {
                return ;
            }

            Global.resetDevices.remove( new Target(device) );
        }

        @Override
        public void onGroupAdded(GlobalNetwork network, DeviceTimers.Group group) {
            if (! network.getNetId().equals( AppConfig.currentNetworkId )) {
                return ;
            }
            TargetRepository.refresh(new Target(group), null);
        }

        @Override
        public void onSceneAdded(GlobalNetwork network, DeviceTimers.Scene scene, int xid) {
            // Scenes, like tags below, refresh only when xid is 1 and the network is the current
            // one.
            if (xid != 1 || ! network.getNetId().equals( AppConfig.currentNetworkId )) {
                return ;
            }
            TargetRepository.refresh(new Target(scene), null);
        }

        @Override
        public void onTagAdded(GlobalNetwork network, DeviceTimers.Tag tag, int xid) {
            if (xid != 1 || ! network.getNetId().equals( AppConfig.currentNetworkId )) {
                return ;
            }
            TargetRepository.refresh(new Target(tag), null);
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork network, DeviceTimers.Device device) {
            if (device == null || ! network.getNetId().equals( AppConfig.currentNetworkId )) {
                return ;
            }

            // A removed device has its Target refreshed and is also dropped from the reset list.
            TargetRepository.refresh(new Target(device), null);
            Global.resetDevices.remove( new Target(device) );
        }
    };

    /**
     * 发现已重置的设备时, 提示用户并将它加入待处理的Target列表
     */
    private Util.Throttle joinCooldown = new Util.Throttle(60 * 1000L);
    private NetworkDispatcher.CoreListener deviceListener = new NetworkDispatcher.CoreListener() {
        @Override
        public void onItemInit(DeviceTimers.Device device, CommNetworkDetectors.DeviceLowInfo deviceLowInfo) {
            // Nothing is done until the core reaches state 3.
            if (device == null || CoreData.getInstance().getState() != 3) {
                return ;
            }

            // The device is handled only when NetworkDialogs knows its devId and the cooldown
            // allows it; otherwise the event is ignored silently.
            final DeviceTimers.Device resetDevice = NetworkDialogs.getDevice( device.devId );
            if (resetDevice != null && joinCooldown.ready()) {
                UiUtils.showToast(UiUtils.getString(R.string.found_reset_device) + ": " + device.name, true);

                // The list is updated on the main thread, and the contains check keeps a Target
                // from being added twice.
                mainHandler.post(() -> {
                    final Target target = new Target(resetDevice);
                    if (! Global.resetDevices.contains( target )) {
                        Global.resetDevices.add( target );
                    }
                });
            }
        }
    };
}
