/*
 * Keeps the locally stored networks and the server in step in both directions. Local edits come in
 * through pushTransaction as NetworkRequest objects and are stored as MethodRecord rows in a
 * per-user upload queue. resyncTransactions later sends them in batches of up to 80 and moves
 * accepted ones to a done queue. Downloads take two routes: syncNetworkIfNeeded replays server
 * transactions since the last sync through toNetworkOp and applyRequest, while syncNetworkData
 * fetches up to five snapshot parts and rewrites the network's devices, groups, timers, tags,
 * scenes, users, routes and run status. The four queues stay null until setLocalUser creates them
 * for the current user and starts a network list reload; server push messages enter through
 * handleRequest and reach these same paths.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.NetSyncOp.JsonDataStore;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.account.AccountInfo;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.ConfigInfo2;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.NetworkBaseInfo;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.NetworkCreate;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.NetworkList;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.NetworkStatus;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.NetworkUsers;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.RouteInfo;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.TransactionSync;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps.TransactionUpload;
import com.ws.up.frame.network.NetSyncTrans.ShareOps.Permissions;
import com.ws.up.frame.network.NetSyncTrans.ShareOps.UserInfo;
import com.ws.up.frame.network.DeviceTimers.DevRecord;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceRunRecord;
import com.ws.up.frame.network.DeviceTimers.Entry;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.DeviceTimers.KeyRecord;
import com.ws.up.frame.network.DeviceTimers.LanEntry;
import com.ws.up.frame.network.DeviceTimers.GroupSync.PermissionConf;
import com.ws.up.frame.network.DeviceTimers.GroupSync.UserInfoConf;
import com.ws.up.frame.network.DeviceTimers.MethodRecord;
import com.ws.up.frame.network.DeviceTimers.MethodSigIndex;
import com.ws.up.frame.network.DeviceTimers.NetworkInfo2;
import com.ws.up.frame.network.DeviceTimers.RouteConfig;
import com.ws.up.frame.network.DeviceTimers.RunStatus;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.SceneItemRecord;
import com.ws.up.frame.network.DeviceTimers.StatusItem;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.DeviceTimers.TagRelation;
import com.ws.up.frame.network.NetworkRequest.Devices.DeleteDevice;
import com.ws.up.frame.network.NetworkRequest.Devices.DeviceModify;
import com.ws.up.frame.network.NetworkRequest.Devices.DeviceUpdate;
import com.ws.up.frame.network.NetworkRequest.GroupConfigs.DeleteGroupConfig;
import com.ws.up.frame.network.NetworkRequest.GroupConfigs.GroupConfigUpdate;
import com.ws.up.frame.network.NetworkRequest.GroupSlots.DeleteGroupSlot;
import com.ws.up.frame.network.NetworkRequest.GroupSlots.GroupSlotUpdate;
import com.ws.up.frame.network.NetworkRequest.Groups.DeleteGroup;
import com.ws.up.frame.network.NetworkRequest.Groups.GroupModify;
import com.ws.up.frame.network.NetworkRequest.Groups.GroupUpdate;
import com.ws.up.frame.network.NetworkRequest.Lans.DeleteLan;
import com.ws.up.frame.network.NetworkRequest.Lans.LanUpdate;
import com.ws.up.frame.network.NetworkRequest.Routes.DeleteRouteLan;
import com.ws.up.frame.network.NetworkRequest.Routes.RouteLanUpdate;
import com.ws.up.frame.network.NetworkRequest.RunStatuses.DeleteRunStatus;
import com.ws.up.frame.network.NetworkRequest.RunStatuses.DeleteRunStatusItem;
import com.ws.up.frame.network.NetworkRequest.RunStatuses.RunStatusModify;
import com.ws.up.frame.network.NetworkRequest.RunStatuses.RunStatusUpdate;
import com.ws.up.frame.network.NetworkRequest.RunStatuses.UnitRunStatusUpdate;
import com.ws.up.frame.network.NetworkRequest.Scenes.DeleteScene;
import com.ws.up.frame.network.NetworkRequest.Scenes.DeleteSceneItem;
import com.ws.up.frame.network.NetworkRequest.Scenes.SceneItemUpdate;
import com.ws.up.frame.network.NetworkRequest.Scenes.SceneUpdate;
import com.ws.up.frame.network.NetworkRequest.SyncResult;
import com.ws.up.frame.network.NetworkRequest.Tags.DeleteTag;
import com.ws.up.frame.network.NetworkRequest.Tags.DeleteTagTarget;
import com.ws.up.frame.network.NetworkRequest.Tags.TagTargetUpdate;
import com.ws.up.frame.network.NetworkRequest.Tags.TagUpdate;
import com.ws.up.frame.network.NetworkRequest.Timers.DeleteTimer;
import com.ws.up.frame.network.NetworkRequest.Timers.DeleteTimerConfig;
import com.ws.up.frame.network.NetworkRequest.Timers.TimerConfigUpdate;
import com.ws.up.frame.network.NetworkRequest.Timers.TimerUpdate;
import com.ws.up.frame.network.NetworkRequest.Users.DeleteUser;
import com.ws.up.frame.network.NetworkRequest.Users.UserUpdate;
import com.ws.utils.CallbackHolder;
import com.ws.utils.HttpApiPool;
import com.ws.utils.HttpApiPool.ApiRequest;
import com.ws.utils.HttpApiPool.ApiResponse;
import com.ws.utils.PortableOrm.ItemParser;
import com.ws.utils.PortableOrm.TableMapper.SqlParams;
import com.ws.utils.PortableOrm.ItemType;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util.Throttle;
import com.ws.utils.Util.Timeout;
import com.ws.utils.Util.Waiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkSyncManager {
    private static final String TAG = NetworkSyncManager.class.getSimpleName( );		//!< 调试用 Tag

    /*
     * Listener holder
     */
    public final CallbackHolder<Object> pool = new CallbackHolder<>( );

    /*
     * Inner data:
     */
    private MethodSigIndex upQueue;         //!< 待上传的变更
    /**
     * All four queues are null until setLocalUser creates them for the current user; each holds
     * MethodRecord rows keyed by network id and method signature.
     */
    private MethodSigIndex upDoneQueue;     //!< 上传的最后批次
    private MethodSigIndex downQueue;       //!< 待下载的变更
    private MethodSigIndex downDoneQueue;   //!< 下载的最后批次

    /**
     * Fair lock taken by syncAll through tryAcquireLock with a 3 s limit, so only one syncAll pass
     * runs at a time; a caller that cannot get it in time returns false instead of waiting longer.
     */
    private Lock lock = new ReentrantLock( true );
    /**
     * Cleared by the first syncAll that gets the lock, which then also reloads the network list
     * once.
     */
    private boolean firstSync = true;

    /*
     * Network sync throttle:
     */
    public final AccountInfo.Listener emptyListener = new AccountInfo.Listener() {

    };
    /**
     * Triggered by pushTransaction after each queued record; its action is syncPending( true ), a
     * blocking upload of the queued records of every user network.
     */
    Throttle upThrottle = new Throttle( -1, 0, 120000, 5 * 60000, ()->{
        syncPending( true );
    } );
    /**
     * Triggered only for device and group changes in pushTransaction; its action calls syncIfDue,
     * which syncs the networks whose sync time has come.
     */
    Throttle syncThrottle = new Throttle( -1, 0, 8000, -1, ()->{
        syncIfDue( );
    } );

    /**
     * One day in milliseconds: 60 × 1440 × 1000 = 86,400,000.
     */
    private final long dayMillis = 60L * 1440L * 1000L;
    /**
     * 是否正在进行上传
     */
    private boolean syncing = false;

    /**
     * Built with 5 × 60000 = 300000 ms; reloadNetworksWith skips its request while this has not
     * expired, unless sync or reload is set, and resets it after a failed list request.
     */
    private Timeout reloadTimer = new Timeout( 5 * 60000 );
    private Timeout retryTimer = new Timeout( 5 * 60000 );

    /**
     * 本地用户，即当前登陆账号的用户ID
     */
    private UniId localUser = null;

    public static class Marker {}

    public NetworkSyncManager( AccountInfo account ) {

    }

    /**
     * 将一个数据库记录转换为网络操作
     */
    static NetworkRequest toNetworkOp(GlobalNetwork network, MethodRecord record ) {
        // Turns a stored MethodRecord back into the matching NetworkRequest subclass, or gives
        // null when the record cannot be replayed. The uri is split on slashes, so args[0] names
        // the kind of item and args[1] its id; e.g. "devices/{id}/timers/3" gives devId from
        // args[1] and timer index 3 from args[3].
        NetworkRequest op = null;
        // Records with a format version above 1 are skipped, not converted.
        if ( record.ver > 1 ) return null;

        String[] args = record.uri.split("/");
        // A uri with fewer than two segments has no id to address.
        if ( args.length < 2 ) return null;

        /*
         * 先获得用户/设备/组/标签等的 ID.
         */
        UniId devId = null;
        UniId userId = null;
        UniId lanId = null;
        UniId groupId = null;
        UniId tagId = null;
        UniId sceneId = null;
        // Routes and devices share devId; RouteLanUpdate and DeleteRouteLan below receive it as
        // their device argument.
        switch( args[ 0 ] ) {
            case "routes":
            case "devices":
                devId = new UniId( args[ 1 ] );
                break;
            case "groups":
                groupId = new UniId( args[ 1 ] );
                break;
            case "users":
                userId = new UniId( args[ 1 ] );
                break;
            case "lans":
                lanId = new UniId( args[ 1 ] );
                break;
            case "tags":
                tagId = new UniId( args[ 1 ] );
                break;
            case "scenes":
                sceneId = new UniId( args[ 1 ] );
                break;
        }
        // Only the routes/{id}/lans/{lan} shape carries a second id, taken from args[3]; for a
        // plain routes/{id} record lanId stays null.
        switch( args.length > 2 ? args[ 2 ] : "" ) {
            case "lans":
                lanId = new UniId( args[ 3 ] );
                break;
        }

        try {
            // The value is parsed as a JSON object for every method, DELETE included, so value
            // text that is not a JSON object makes the method return null through the catch below.
            JsonDataStore data = new JsonDataStore( new JSONObject( record.value ) );
            // Only PUT counts as a full replacement; POST reaches the same update classes with
            // isFull false, a partial update, and MODIFY has its own classes where listed.
            boolean isFull = record.method.equals( "PUT" );

            // String.matches must match the whole uri, so each pattern picks exactly one uri
            // shape, with an optional trailing slash; a method that has no case in the matching
            // switch leaves op null.
            if ( record.uri.matches( "users/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new UserUpdate( network, userId, isFull, data );
                        break;
                    case "DELETE": op = new DeleteUser( network, userId );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                switch ( record.method ) {
                    case "PUT": op = new DeviceUpdate( network, devId, data );
                        break;
                    case "MODIFY": op = new DeviceModify( network, devId, data );
                        break;
                    case "DELETE": op = new DeleteDevice( network, devId );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/groupConfig/?" ) ) {
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new GroupConfigUpdate( network, devId, isFull, data );
                        break;
                    case "DELETE": op = new DeleteGroupConfig( network, devId );
                        break;
                }
            }
            else if ( record.uri.matches( "groups/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                switch ( record.method ) {
                    case "PUT": op = new GroupUpdate(  network, groupId, data );
                        break;
                    case "MODIFY": op = new GroupModify( network, groupId, data );
                        break;
                    case "DELETE": op = new DeleteGroup( network, groupId );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/groupSlots/\\d{1,12}/?" ) ) {
                // args[3] is the slot index, already checked by the pattern to be digits; e.g. a
                // POST to "devices/{id}/groupSlots/5" gives a partial GroupSlotUpdate for slot 5.
                int idx = Integer.parseInt( args[ 3 ] );
                switch ( record.method ) {
                    case "PUT":
                    case "POST":
                        op = new GroupSlotUpdate( network, devId, idx, isFull, data );
                        break;
                    case "DELETE": op = new DeleteGroupSlot( network, devId, idx );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/timerConfig/?" ) ) {
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new TimerConfigUpdate( network, devId, isFull, data );
                        break;
                    case "DELETE": op = new DeleteTimerConfig( network, devId );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/timers/\\d{1,12}/?" ) ) {
                int idx = Integer.parseInt( args[ 3 ] );
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new TimerUpdate( network, devId, idx, isFull, data );
                        break;
                    case "DELETE": op = new DeleteTimer( network, devId, idx );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/runStatus/?" ) ) {
                switch ( record.method ) {
                    case "PUT": op = new RunStatusUpdate( network, devId, data );
                        break;
                    case "MODIFY": op = new RunStatusModify( network, devId, data );
                        break;
                    case "DELETE": op = new DeleteRunStatus( network, devId );
                        break;
                }
            }
            else if ( record.uri.matches( "devices/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/runStatus/[a-zA-Z_][a-zA-Z0-9_]{0,12}/?" ) ) {
                // args[3] is the run status item name: a letter or underscore followed by up to 12
                // letters, digits or underscores.
                String item = args[ 3 ];
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new UnitRunStatusUpdate( network, devId, item, isFull, data );
                        break;
                    case "DELETE": op = new DeleteRunStatusItem( network, devId, item );
                        break;
                }
            }
            else if ( record.uri.matches( "scenes/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new SceneUpdate( network, sceneId, data );
                        break;
                    case "DELETE": op = new DeleteScene( network, sceneId );
                        break;
                }
            }
            else if ( record.uri.matches( "scenes/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/items/-?\\d{1,24}/?" ) ) {
                // Scene item ids may be negative and are parsed as long; e.g.
                // "scenes/{id}/items/-7" gives itemId -7.
                long itemId = Long.parseLong( args[ 3 ] );
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new SceneItemUpdate( network, sceneId, itemId, isFull, data );
                        break;
                    case "DELETE": op = new DeleteSceneItem( network, sceneId, itemId );
                        break;
                }
            }
            else if ( record.uri.matches( "tags/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new TagUpdate( network, tagId, data );
                        break;
                    case "DELETE": op = new DeleteTag( network, tagId );
                        break;
                }
            }
            else if ( record.uri.matches( "tags/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/targets/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                // args[3] is the id of the tagged target; the tag itself comes from args[1].
                UniId target = new UniId( args[ 3 ] );
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new TagTargetUpdate( network, tagId, target, isFull, data );
                        break;
                    case "DELETE": op = new DeleteTagTarget( network, tagId, target );
                        break;
                }
            }
            else if ( record.uri.matches( "lans/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new LanUpdate( network, lanId, isFull, data );
                        break;
                    case "DELETE": op = new DeleteLan( network, lanId );
                        break;
                }
            }
            else if ( record.uri.matches( "routes/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}(/lans/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12})?/?" ) ) {
                // The optional /lans/{id} part decides whether lanId is set; without it both route
                // classes receive a null lanId.
                switch ( record.method ) {
                    case "POST":
                    case "PUT": op = new RouteLanUpdate( network, devId, lanId, isFull, data );
                        break;
                    case "DELETE": op = new DeleteRouteLan( network, devId, lanId );
                        break;
                }
            }

            /*
             * 完成操作缓存
             */
            if ( op == null ) return null;
            // The request carries the record's id and timing, so upload results can be matched by
            // transId and toSyncRecord can rebuild the record later.
            op.transId        = record.id;
            op.method    = record.method;
            op.uri       = record.uri;
            op.version   = record.ver;
            op.occurUtc  = record.occurUtc;
            op.createUtc = record.createUtc;
            op.value     = record.value;
            // The network passed in is replaced by the one registered under record.networkId; an
            // id the network manager does not know, or a record without a method, gives null.
            op.network = CoreData.getInstance( ).networkManager.getNetwork( record.networkId );
            if ( op.network == null || op.method == null ) op = null;
        } catch ( JSONException e ) {
            e.printStackTrace( );
            return null;
        }

        return op;
    }

    /**
     * 将一个网络请求转换为数据库记录
     */
    static MethodRecord toSyncRecord( NetworkRequest req ) {
        // Rebuilds a MethodRecord from a request, the inverse of toNetworkOp except that createUtc
        // is set to the current time and value is rebuilt by buildBody rather than taken from
        // req.value; user and owner come from the request's network.
        MethodRecord rec = new MethodRecord( req.network.getCurrentUserId( ) );
        rec.id         = req.transId;
        rec.userId     = req.network.getCurrentUserId( );
        rec.ownerId    = req.network.getOwnerId( );
        rec.occurUtc   = req.occurUtc;
        rec.createUtc  = System.currentTimeMillis( );
        rec.value      = req.buildBody( );
        rec.method     = req.method;
        rec.uri        = req.uri;
        rec.ver        = req.version;
        rec.networkId  = req.network.getSelfId( );
        return rec;
    }

    /**
     * Parse the JSONArray to the Transaction Entity list:
     * @param <TYPE>    The class of the Entity for the return list.
     *
     * @param array     Target JSONArray, need parse
     * @param type      ItemType
     * @param parser    Field mapper
     * @param parentCols    Name of the item set (not used while parsing)
     * @return    The new List
     */
    private<TYPE extends ItemType> List<TYPE> parseItems(
            JSONArray array, ItemType<TYPE> type, RowMapper<TYPE> parser, String parentCols ) {
        // Flat form of parseNestedItems: each array element is one item, and the mapper gets the
        // element's store as both json and parent.
        return parseNestedItems( array, null, type, parser, parentCols );
    }

    /**
     * Parse the JSONArray; when subArrayName is given, the items are read from
     * the sub array of each record and the record itself is passed as parent.
     */
    private<TYPE extends ItemType>
        List<TYPE> parseNestedItems( JSONArray array, String subArrayName, ItemType<TYPE> type, RowMapper<TYPE> parser, String parentCols ) {
        // Builds typed rows from a server JSON array with the type's own parser, then lets the
        // optional mapper fill the key columns. Null or non-object elements are skipped, and an
        // exception while parsing or mapping one element drops only that element. A null array or
        // type gives an empty list, never null.
        List<TYPE> items = new ArrayList<>();
        if ( array == null || type == null ) return items;
        ItemParser<TYPE> gen = type.getParser( );

        for( int i = 0; i < array.length(); ++i ) {
            JSONObject rec = array.optJSONObject( i );
            if ( rec == null || array.isNull( i ) )
                continue;
            // Flat mode: the mapper receives the same store as json and as parent.
            if ( subArrayName == null ) {
                JsonDataStore ds = new JsonDataStore( rec );
                TYPE t = null;
                try {
                    t = gen.parse( ds );
                    if ( null != parser ) {
                        t = parser.map( t, ds, ds );
                    }
                } catch ( Throwable th ) {
                    th.printStackTrace( );
                }
                if ( t != null )
                    items.add(t);
            }
            else {
                // Nested mode: each record adds the items of its named sub array; a record with no
                // such array, or with null there, adds nothing.
                JSONArray list = rec.optJSONArray( subArrayName );
                if ( list == null || rec.isNull( subArrayName ) ) {
                    continue;
                }
                // root wraps the outer record so that mappers can copy its key, such as deviceID,
                // into each child row.
                JsonDataStore root = new JsonDataStore( rec );
                for ( int j = 0; j < list.length(); j += 1 ) {
                    JSONObject subRec;
                    // For GroupMap the sub array holds bare numbers rather than objects, so an
                    // object is built with the number as shortID and the position as groupIdx;
                    // e.g. groups [12, 7] gives {shortID: 12, groupIdx: 0} and {shortID: 7,
                    // groupIdx: 1}, and a non-number entry becomes shortID -1.
                    if (type instanceof GroupMap) {
                        subRec = new JSONObject();
                        try {
                            subRec.putOpt("shortID", list.optLong( j, -1 ) );
                            subRec.putOpt("groupIdx", j );
                        } catch ( JSONException e ) {
                            e.printStackTrace( );
                            continue;
                        }
                    }
                    else {
                        // Other types expect objects; a non-object entry gives null and is skipped
                        // below.
                        subRec = list.optJSONObject( j );
                    }
                    if ( subRec == null ) continue;
                    JsonDataStore json = new JsonDataStore( subRec );
                    TYPE t = null;
                    try {
                        t = gen.parse( json );
                        if ( null != parser )
                            t = parser.map( t, json, root );
                    } catch ( Throwable th ) {
                        th.printStackTrace( );
                    }
                    if ( t != null )
                        items.add( t );
                }
            }
        }
        return items;
    }

    /**
     * 实现重试机制,即保证用户操作上传服务器.
     * <p>
     * 每次从数据库取出最多 80 条待上传的操作记录, 上传成功或失败 3 次后删除.
     * 当前登录用户变更时重新开始.
     *
     * @param networkId 网络ID
     * @param userId 用户ID
     * @param wait 是否需要阻塞
     */
    private void resyncTransactions( UniId networkId, UniId userId, boolean wait ) {
        // Uploads one network's queued records for userId. Records are taken from upQueue, sorted
        // by occurUtc and sent by the local SyncCallback in TransactionUpload batches of up to 80.
        // Each reply triggers the next batch until nothing is pending, four failures come in a
        // row, or the local user changes. Only the first batch is posted here; when wait is true
        // this thread then blocks on the waiter until finish signals or the time limit runs out.
        List<MethodRecord> trans = upQueue.listByNetwork( networkId );
        // Used for TransactionUpload and toNetworkOp; each op's own network field is then reset
        // from its record's networkId.
        final GlobalNetwork network = CoreData.getInstance( ).networkManager.getNetwork( networkId );

        /*
         * Sort the transactions, should be at time order:
         */
        Collections.sort( trans, ( MethodRecord r1, MethodRecord r2 )->{
           // Ascending occurUtc, so the oldest edits are converted and batched first.
           return Long.compare( r1.occurUtc, r2.occurUtc );
        } );

        final Waiter waiter = new Waiter( );
        // Drives the upload loop: sendBatch sends, and onResult handles the reply and calls
        // sendBatch again, so one call of resyncTransactions has one batch in flight at a time.
        class  SyncCallback implements HttpApiPool.Callback {
            /**
             * 失败次数
             */
            AtomicInteger failCount = new AtomicInteger( 0 );
            /**
             * 下一个同步项数
             */
            AtomicInteger index = new AtomicInteger( 0 );
            /**
             * 待同步任务
             */
            Map<Long, NetworkRequest>   pending = new HashMap<>( );

            /**
             * 发送下一批待同步的操作
             */
            public void sendBatch( ) {
                TransactionUpload upload = new TransactionUpload( network );

                // Requests still in pending have not been accepted yet and are sent again; new
                // records only fill the room that is left, e.g. 30 unanswered plus up to 50 new
                // ones.
                if ( pending.size( ) < 80 ) {
                    while ( index.get( ) < trans.size( ) && pending.size( ) < 80 ) {
                        // A record that cannot be converted is passed over, but index still
                        // advances, so it is not tried again in this run and stays in upQueue.
                        NetworkRequest op = toNetworkOp( network, trans.get( index.get( ) ) );
                        if ( op != null ) {
                            // pending is keyed by transId, which onResult looks up with the id of
                            // each server result.
                            pending.put( op.transId, op );
                        }
                        index.incrementAndGet( );
                    }
                }

                /*
                 * If all the transactions have been done, exit:
                 */
                if ( pending.size( ) == 0 ) {
                    // With nothing left to send or resend the loop ends; finish only wakes a
                    // waiting caller.
                    finish( true );
                    return;
                }

                for ( NetworkRequest op : pending.values( ) ) {
                    upload.addTransaction( op );
                }

                /*
                 * Send out the transactions:
                 */
                CoreData.getInstance( ).serverUrls.send(
                        upload.buildRequest( ),
                        this );
            }

            /**
             * Releases the waiting caller; does nothing when resyncTransactions was called with
             * wait false.
             */
            private void finish( boolean isSuccess ) {
                if ( !wait ) return;

                waiter.signal( );
            }

            @Override
            public void onResult(ApiRequest req, ApiResponse rsp, int code ) {
                // A transport error (code not 0) or a server error code counts as one failure; the
                // same pending batch is sent again after the user check below, and the fourth
                // failure in a row ends the loop.
                if ( code != 0 || rsp.code != ErrorCodes.CommonErrorCodes.SUCCESS ) {
                    if ( failCount.incrementAndGet( ) > 3 ) {
                        finish( false );
                        return;
                    }
                } else {
                    // Any successful reply resets the count of failures in a row.
                    failCount.set( 0 );
                    try {
                        // Each entry of transactions reports on one sent request; entries whose id
                        // is not pending are ignored.
                        JSONArray resultArray = rsp.getBody( ).getJSONArray( "transactions" );
                        for ( int i = 0; i < resultArray.length( ); ++i ) {
                            SyncResult result = new SyncResult( resultArray.getJSONObject( i ) );
                            NetworkRequest op = pending.get( result.id );
                            if ( op == null ) continue;
                            // An accepted request is recorded in upDoneQueue before it leaves
                            // upQueue and pending, so it is not sent again.
                            if ( op.isSuccess( result ) ) {
                                upDoneQueue.put( op.network.getSelfId( ), op.getKey( ), toSyncRecord( op ) );
                                upQueue.remove( op.network.getSelfId( ), op.getKey( ) );
                                pending.remove( result.id );
                            }
                            else {
                                // A rejected request counts its rejections in op.flags; once that
                                // reaches 3 it is dropped from upQueue and pending with no done
                                // record, and before that it stays pending and is sent again.
                                if ( ++op.flags >= 3 ) {
                                    upQueue.remove( op.network.getSelfId( ), op.getKey( ) );
                                    pending.remove( result.id );
                                }
                            }
                        }
                    } catch ( JSONException e ) {
                        // A malformed reply body leaves pending as it was, so the same requests go
                        // out again in the next batch.
                        e.printStackTrace( );
                    }
                    if ( pending.size( ) > 0 ) {
                    }
                }

                // If the logged-in user changed during the upload, this loop stops. The same
                // network is re-queued on the scheduler for the new user, and the waiter is released.
                if ( !userId.equals( getLocalUser() ) ) {
                    final UniId currentUser = getLocalUser( );
                    // With no new user nothing is re-queued and the loop simply ends.
                    if ( currentUser != null ) {
                        TaskScheduler.getInstance( ).post( ()->{
                            resyncTransactions( networkId, currentUser, wait );
                        } );
                    }
                    finish( false );
                    return;
                }
                // The next batch starts from inside this callback, which chains the whole upload.
                sendBatch( );
            }
        }

        SyncCallback callback = new SyncCallback( );
        // The first batch is posted, not sent directly, so with wait false this method returns at
        // once.
        TaskScheduler.getInstance( ).post( callback::sendBatch );

        if ( wait ) {
            // The wait limit is 5 s per full batch of 80 plus 15 s; e.g. 170 records give 170 / 80
            // = 2 and 2 × 5 + 15 = 25 s, and it ends sooner only if finish is reached.
            int seconds = ( trans.size( ) / 80 * 5 ) + 15;

            waiter.await( seconds * 1000 );
        }
    }

    /**
     * 从服务器获取网络的各部分数据并写入本地网络.
     *
     * @param networkId     网络ID
     * @param networkName   网络名称
     * @param sync          是否阻塞等待
     * @param syncFlags     需要获取的部分: 1 基本配置, 2 配置, 4 用户, 8 线路, 16 运行状态; -1 表示全部
     */
    private void syncNetworkData( final UniId networkId, final String networkName, final boolean sync, int syncFlags ) {
        // Does nothing when the local user is UniId.MAC_ID. Otherwise it first uploads this
        // network's queued records, then requests the snapshot parts selected by syncFlags in
        // parallel, and once every selected part has succeeded runs callback to write them into
        // the local network. Bit i selects syncs[i]: 1 base info, 2 config, 4 users, 8 routes, 16
        // run status, so -1 selects all five and 4 alone fetches only the users.
        if ( isLocalUserOnly( "Local user not update network: " + networkId + "/" + networkName ) )
            return;

        // With sync true this blocks until the upload ends or times out, so the snapshot is
        // requested after it.
        resyncTransactions( networkId, getLocalUser(), sync );

        new Throwable( ).printStackTrace( );
        // Taken before the requests; a full sync later stores it as the last full and transaction
        // sync time.
        final long now = System.currentTimeMillis( );
        // The array order matches the syncFlags bits: the part at index i is requested only when
        // bit 1 << i is set.
        NetSyncTrans[] syncs = new NetSyncTrans[ ] {
                new NetworkBaseInfo( networkId, networkName ),
                new ConfigInfo2( networkId, networkName ),
                new NetworkUsers( networkId, networkName ),
                new RouteInfo( networkId, networkName ),
                new NetworkStatus( networkId, networkName ),
        };
        // index counts parts that have replied or been skipped, and success counts the successful
        // or skipped ones; the snapshot is used only when both reach syncs.length, that is when
        // every selected part succeeded.
        final AtomicInteger index = new AtomicInteger( 0 );
        final AtomicInteger success = new AtomicInteger( 0 );
        // callback does nothing until this is set.
        final AtomicBoolean isReady = new AtomicBoolean( false );
        final Waiter waiter = new Waiter( );

        // Writes the downloaded parts into the local network in order: base config, keys and
        // configuration items, users and permissions, routes and hosts, run status. It then
        // empties the download queues, sets the sync times for a full sync, saves the network and
        // asks the active link to refresh. A part whose JSON cannot be parsed leaves its arrays
        // null, which parseItems turns into empty lists.
        final Runnable callback = ()->{
            if ( !isReady.get( ) ) return;

            GlobalNetwork network = CoreData.getInstance( ).networkManager.getNetwork( networkId );
            if ( network != null ) {
                // The refresh time is stamped first; a full sync overwrites it further down.
                network.setRefreshUtc( System.currentTimeMillis( ) );
            }

            /*
             * 1) 网络配置信息
             */
            try {
                // The base config replaces the stored network info through restoreNetwork with all
                // four sync times reset to 0; if restoring gives no network, nothing else is
                // written.
                JSONObject baseConf = new JSONObject( syncs[ 0 ].getResult( ) );
                JSONObject config = baseConf.getJSONObject( "networkConfig" );
                NetworkInfo2 netConf = NetworkBaseInfo.parseNetwork( config );
                netConf.lastIncSyncUtc = 0;
                netConf.lastFullSyncUtc = 0;
                netConf.nextIncSyncUtc = 0;
                netConf.nextFullSyncUtc = 0;

                network = CoreData.getInstance().networkManager.restoreNetwork( netConf );
                if ( network == null )
                    return;
            } catch ( JSONException err ) {
                // When the base part cannot be parsed, the network already registered is updated
                // instead; with none registered nothing is written.
                err.printStackTrace( );
                if ( network == null )
                    return;
            }
            // Final copy of network for use inside the mapper lambdas below.
            final GlobalNetwork current = network;

            /*
             * 2.1) 密钥/设备配置/分组信息/定时信息/标签/场景信息
             */
            JSONArray keyInfo;		//!< 网络密钥集
            JSONArray devices;		//!< 网络中设备集
            JSONArray groups;		//!< 分组信息
            JSONArray groupConfigs;	//!< 设备分组配置(各分组当前设备列表)
            JSONArray timers;		//!< 设备定时
            JSONArray tags;		//!< 网络标签
            JSONArray scenes;		//!< 场景信息
            keyInfo = devices = groups = groupConfigs
                    = timers = tags = scenes = null;
            try {
                JSONObject config = new JSONObject( syncs[ 1 ].getResult( ) ).optJSONObject( "networkConfig" );
                if ( config != null ) {
                    keyInfo = config.optJSONArray( "keyInfo" );
                    if ( keyInfo != null ) {
                        for ( int i = 0; i < keyInfo.length( ); ++i ) {
                            JSONObject mkeyObj = keyInfo.optJSONObject( i );
                            // Key types arrive as strings and are replaced in place by the value
                            // of KeyRecord.keyTypeOf before the keys are parsed.
                            if ( mkeyObj != null && !mkeyObj.isNull( "keyType" ) ) {
                                String type = mkeyObj.getString( "keyType" );
                                mkeyObj.put( "keyType", KeyRecord.keyTypeOf(type) );
                            }
                        }
                    }
                    devices = config.optJSONArray( "devices" );
                    groups = config.optJSONArray( "groups" );
                    groupConfigs = config.optJSONArray( "groupConfigs" );
                    timers = config.optJSONArray( "timers" );
                    tags = config.optJSONArray( "tags" );
                    scenes = config.optJSONArray( "scenes" );
                }
            } catch ( JSONException err ) {

            }

            // Each parsed key is added through addKey, one at a time, rather than through
            // saveItems.
            for ( KeyRecord mkey : parseItems( keyInfo,
                    new KeyRecord( network.getSelfId( ) ), ( KeyRecord mkey1, JsonDataStore json, JsonDataStore parent )->{

                mkey1.keyId  = ( String ) json.get( "keyID", ( Object ) mkey1.keyId );

                return mkey1;
            }, "keyStore" ) ) {
                network.addKey( mkey );
            }
            // Collects the ids seen in each snapshot list and is cleared before the next list;
            // stored items missing from it are removed only when the matching syncFlags bit is
            // set.
            Set<UniId> foundSet = new HashSet<>( );
            List<Device> deviceList = parseItems( devices,
                    new Device( network.getSelfId( ) ), ( Device dev, JsonDataStore json, JsonDataStore dummy )->{

                dev.devId  = json.get( "deviceID", dev.devId );
                dev.shortId   = ( int )json.get( "shortID", dev.shortId );
                dev.networkId = current.getSelfId( );
                // The remaining device fields come from loadFromConfig on the same JSON record.
                dev.loadFromConfig( json );

                return dev;
            }, "devices" );
            deviceList.forEach( ( t )->{
                foundSet.add( t.devId );
            } );
            network.saveItems( deviceList );
            // The network user id counts as found, so a device stored under that id is kept even
            // when the server list lacks it.
            foundSet.add( network.getNetworkUserId( ) );
            // With the config bit 2, which -1 also sets, every stored device not in the snapshot
            // is removed and the removals are committed once afterwards.
            if ( ( syncFlags & 2 ) != 0 ) {
                // Remove unknown devices:
                for ( UniId devId : network.listDeviceIds( ) ) {
                    if ( !foundSet.contains( devId ) ) {
                        network.removeDevice( devId, false );
                    }
                }
                network.commitDevices( );
            }
            foundSet.clear( );

            List<Group> groupList = parseItems( groups,
                    new Group( network.getSelfId( ) ), ( Group group, JsonDataStore json, JsonDataStore dummy )->{

                group.groupId  = json.get( "groupID", group.groupId );
                group.shortId  = ( int )json.get( "shortID", group.shortId );
                return group;
            }, "groups" );
            groupList.forEach( ( t ) -> {
                foundSet.add( t.groupId );
            } );
            network.saveItems( groupList );
            // Same rule for groups: stale ones are removed only with the config bit, then
            // committed together.
            if ( ( syncFlags & 2 ) != 0 ) {
                for ( UniId gid : network.listGroupIds( ) ) {
                    if ( !foundSet.contains( gid ) ) {
                        network.removeGroup( gid, false );
                    }
                }
                network.commitGroups( );
            }
            foundSet.clear( );

            List<DevRecord> groupConf;
            groupConf = parseItems( groupConfigs,
                    new DevRecord( network.getSelfId( ) ), ( DevRecord config, JsonDataStore json, JsonDataStore parent )->{

                config.devId = json.get( "deviceID", config.devId );
                return config;
            }, "groupConfigs" );
            // Group configs, group maps and timers are cleared before saving when the config bit
            // is set, so the stored rows then match the snapshot.
            if ( ( syncFlags & 2 ) != 0 ) {
                network.clearGroupConfigs( );
            }
            network.saveItems( groupConf );

            List<GroupMap>  groupMap;
            // Each group config's groups array of short ids becomes GroupMap rows through the
            // GroupMap branch of parseNestedItems, with deviceID taken from the parent record.
            groupMap = parseNestedItems( groupConfigs, "groups",
                    new GroupMap( network.getSelfId( ) ), ( GroupMap map, JsonDataStore json, JsonDataStore parent )->{

                map.devId = parent.get( "deviceID", map.devId );
                map.shortId  = ( int )json.get( "shortID", map.shortId );

                return map;
            }, "groupItems" );
            if ( ( syncFlags & 2 ) != 0 ) {
                network.clearGroupMaps( );
            }
            network.saveItems( groupMap );

            List<DeviceRunRecord> runList;
            runList = parseItems( timers,
                    new DeviceRunRecord( network.getSelfId( ) ), ( DeviceRunRecord rec, JsonDataStore json, JsonDataStore parent )->{

                rec.devId = json.get( "deviceID", rec.devId );
                return rec;
            }, "timers" );
            if ( ( syncFlags & 2 ) != 0 ) {
                network.clearTimers( );
            }
            network.saveItems( runList );

            List<Entry> timerList;
            // runList is emptied after saving; the timer entries below are read again from the raw
            // timers array.
            runList.clear( );
            // Each device's nested timers become Entry rows keyed by the parent's deviceID;
            // applyConfig fills the rest from the entry's JSON.
            timerList = parseNestedItems( timers, "timers",
                    new Entry( network.getSelfId( ) ), ( Entry entry, JsonDataStore json, JsonDataStore parent )->{

                entry.devId = parent.get( "deviceID", entry.devId );
                entry.applyConfig( json );

                return entry;
            }, "timerItems" );
            network.saveItems( timerList );

            /*
             * TAG parsing and storing
             */
            List<Tag> tagList = parseItems( tags,
                    new Tag( network.getSelfId( ) ), ( Tag tag, JsonDataStore json, JsonDataStore parent )->{

                tag.tagId = json.get( "tagID", tag.tagId );
                return tag;
            }, "tags" );
            tagList.forEach( ( t ) -> {
                foundSet.add( t.tagId );
            } );
            network.saveItems( tagList );

            // Stale tags are removed with the config bit, but the tag relations below are only
            // saved and are not cleared here.
            if ( ( syncFlags & 2 ) != 0 ) {
                for ( UniId tagId : network.listTagIds( ) ) {
                    if ( !foundSet.contains( tagId ) ) {
                        network.removeTag( tagId, false );
                    }
                }
            }
            foundSet.clear( );
            // Tag relations come from each tag's items array and take tagID from the parent tag.
            network.saveItems( parseNestedItems( tags, "items",
                    new TagRelation( network.getSelfId( ) ), ( TagRelation rec, JsonDataStore json, JsonDataStore parent )->{

                rec.tagId = parent.get( "tagID", rec.tagId );
                return rec;
            }, "tagItem" ) );

            /*
             * SCENE parsing and storing
             * --------------
             */
            List<Scene> sceneList = parseItems( scenes,
                    new Scene( network.getSelfId( ) ), ( Scene scene, JsonDataStore json, JsonDataStore parent )->{

                scene.sceneId = json.get( "sceneID", scene.sceneId );
                return scene;
            }, "scenes" );
            sceneList.forEach( ( t ) -> {
                foundSet.add( t.sceneId );
            } );
            network.saveItems( sceneList );

            // Stale scenes follow the same rule as tags; scene items are saved from each scene's
            // items array.
            if ( ( syncFlags & 2 ) != 0 ) {
                for ( UniId sceneId : network.listSceneIds( ) ) {
                    if ( !foundSet.contains( sceneId ) ) {
                        network.removeScene( sceneId, false );
                    }
                }
            }
            foundSet.clear( );
            network.saveItems( parseNestedItems( scenes, "items",
                    new SceneItemRecord( network.getSelfId( ) ), ( SceneItemRecord rec, JsonDataStore json, JsonDataStore parent )-> {

                rec.sceneId = parent.get( "sceneID", rec.sceneId );
                // itemID can come back as any JSON number type, so it is read as a Number and
                // converted to long.
                rec.itemId  = ( ( Number )json.get( "itemID", rec.itemId ) ).longValue();

                return rec;
            }, "sceneItem" ) );

            /*
             * 3) 用户列表信息/用户权限
             */
            JSONArray info = null;
            // Users part, index 2: the member list is under groupMembers, and a parse failure
            // leaves info null and so no users.
            try {
                JSONObject result = new JSONObject( syncs[ 2 ].getResult( ) );
                info = result.optJSONArray( "groupMembers" );
            } catch ( JSONException err ) {

            }

            // Permission rows are collected as a side effect of the user mapper below and saved
            // only after the users.
            final List<PermissionConf> perms = new ArrayList<>( );
            List<UserInfoConf> confList = parseItems( info,
                    new UserInfoConf( network.getSelfId( ) ), ( UserInfoConf conf, JsonDataStore json, JsonDataStore parent )->{

                conf.userId = json.get( "userID", conf.userId );
                try {
                    // permissions is itself JSON text: an object whose keys are target types and
                    // whose values are arrays of ids; e.g. {"devices": [id1, id2]} gives two
                    // PermissionConf rows with targetType "devices". A missing value falls back to
                    // "{}" and adds none.
                    JSONObject objPerm = new JSONObject( ( String )json.get( "permissions", ( Object )"{}" ) );
                    Iterator<String> sequence = objPerm.keys( );
                    for ( ; sequence.hasNext( ); ) {
                        String type = sequence.next( );
                        JSONArray result = objPerm.optJSONArray( type );
                        // Values that are not arrays, or are empty, add no rows.
                        if ( result == null || result.length( ) <= 0 ) continue;

                        for ( int i = 0, length = result.length( ); i < length; ++i ) {
                            try {
                                UniId uid = new UniId( result.getString( i ) );
                                PermissionConf rec = new PermissionConf( current.getSelfId( ) );
                                rec.userId = conf.userId;
                                rec.authId = uid;
                                rec.targetType = type;

                                perms.add( rec );
                            } catch ( Throwable err ) {
                                // A failure for one id skips only that id; the rest of the array
                                // is still read.
                                err.printStackTrace( );
                                continue;
                            }
                        }
                    }
                } catch ( JSONException err ) {
                    // If the permissions text is not a JSON object, the user is still kept, only
                    // without permissions.
                    err.printStackTrace( );
                }

                return conf;
            }, "users" );
            confList.forEach( ( t ) -> {
                foundSet.add( t.userId );
            } );
            network.saveItems( confList );

            // Remove unknown users:
            if ( ( syncFlags & 4 ) != 0 ) {
                // With the users bit 4, each stored user is removed or marked with keepUser,
                // depending on whether the snapshot lists it.
                for ( UserInfoConf user : network.listUsers( ) ) {
                    if ( !foundSet.contains( user.userId ) ) {
                        network.removeUser( user.userId );
                    }
                    else {
                        network.keepUser( user.userId );
                    }
                }
            }

            network.saveItems( perms );
            perms.clear( );

            /*
             * 4) 所有线路信息
             */
            info = null;						// 线路信息.
            // Routes part, index 3: lans sits under networkConfig, and a missing config object
            // gives no lans.
            try {
                JSONObject result = new JSONObject( syncs[ 3 ].getResult( ) );
                JSONObject config = result.optJSONObject( "networkConfig" );
                info = config == null ? null : config.getJSONArray( "lans" );
            } catch ( JSONException err ) {

            }

            foundSet.clear( );
            List<RouteConfig> routeList = parseItems( info, new RouteConfig( network.getSelfId( ) ),
                    ( RouteConfig row, JsonDataStore json, JsonDataStore parent )->{

                row.lanId = json.get( "lanID", row.lanId );
                row.loadExtInfo( json );

                return row;
            }, "lans" );
            routeList.forEach( ( t ) -> {
                foundSet.add( t.lanId );
            } );
            network.saveItems( routeList );

            // With the routes bit 8, a stored LAN is removed only when the snapshot lacks it and
            // findRoute also finds nothing for it; every other LAN is passed to updateLan.
            if ( ( syncFlags & 8 ) != 0 ) {
                for ( RouteConfig rec : network.listLans( ) ) {
                    if ( !foundSet.contains( rec.lanId )
                            && network.findRoute( rec.lanId ) == null ) {
                        network.removeLan( rec,false );
                    }
                    else
                        network.updateLan( rec.lanId, false, false );
                }
            }

            /*
             * 5) 指定路由器信息
             */
            List<LanEntry>  routers = parseNestedItems( info, "hosts", new LanEntry( network.getSelfId( ) ),
                    ( LanEntry entry, JsonDataStore json, JsonDataStore parent )->{

                        // Each LAN's hosts array becomes LanEntry rows tagged with the parent's
                        // lanID.
                        entry.lanId  = parent.get( "lanID", entry.lanId );
                        entry.hostId = json.get( "hostID", entry.hostId );
                        // A local address, when present, is parsed into hostAddr from its text; a
                        // record without that column keeps the default address.
                        if ( json.hasColumn( "local" ) ) {
                            String localAddr = ( String )json.get( "local", ( Object )"{}" );
                            entry.hostAddr = new CommAddr( 0, 0 ).parse( localAddr );
                        }

                        return entry;
                    }, "routes" );
            UniId netConfId = network.getNetworkUserId( );
            // Hosts whose hostId is the network user id are left out of what is saved; i steps
            // back after each removal so the entry that moved into slot i is still checked.
            for ( int i = 0; i < routers.size( ); ++i ) {
                LanEntry entry = routers.get( i );
                if ( netConfId != null && netConfId.equals( entry.hostId ) ) {
                    routers.remove( i );
                    --i;
                }
            }
            network.saveItems( routers );

            /*
             * 6) 设备当前状态
             */
            info = null;
            try {
                // Run status part, index 4: rows come from runStatus, plus their nested unit
                // items, which take deviceID and networkID from the parent row.
                JSONObject result = new JSONObject( syncs[ 4 ].getResult( ) );
                JSONObject status = result.optJSONObject( "networkConfig" );
                info = status == null ? null : status.getJSONArray( "runStatus" );
            } catch ( JSONException err ) {

            }

            List<RunStatus> rstatlist;
            rstatlist = parseItems( info, new RunStatus( network.getSelfId( ) ),
                    ( RunStatus status, JsonDataStore json, JsonDataStore parent )->{

                status.devId  = json.get( "deviceID", status.devId );
                status.networkId = json.get( "networkID", status.networkId );
                return status;
            }, "runStatus" );
            network.saveItems( rstatlist );

            List<StatusItem> unitlist;
            unitlist = parseNestedItems( info, "unit",
                    new StatusItem( network.getSelfId( ) ),
                    ( StatusItem unit, JsonDataStore json, JsonDataStore parent )->{

                unit.devId  = parent.get( "deviceID", unit.devId );
                unit.networkId = parent.get( "networkID", unit.networkId );
                return unit;
            }, "runStatusUnits" );
            network.saveItems( unitlist );

            /*
             * 7) 清除该网络的下行队列记录
             */
            downDoneQueue.clearNetwork( network.getSelfId( ) );
            // After a snapshot both download queues of this network are emptied, so later replays
            // find no done record and are judged against the last full sync time.
            downQueue.clearNetwork( network.getSelfId( ) );

            /*
             * 8) 更新网络时间信息 (随机 7 ~ 14 天)
             */
            if ( syncFlags == -1 ) {
                // Only a full sync (-1) moves the full and transaction sync times to now and
                // schedules new refresh and check times.
                network.setLastFullSync( now );
                network.setLastTransSync( now );

                double mindays = 7.0;
                double spandays = 7.0;

                // Each time is now plus 7 days plus a random 0 to 7 more, at 8.64E07 ms per day;
                // e.g. a random value of 0.5 gives 7 + 3.5 = 10.5 days, 907,200,000 ms ahead.
                // Refresh and check draw separate random values.
                network.setRefreshUtc( ( long )( now + ( mindays + ( Math.random( ) * spandays ) ) * 8.64E07 ) );

                network.setCheckUtc( ( long )( now + ( mindays + ( Math.random( ) * spandays ) ) * 8.64E07 ) );
            }

            /*
             * 9) 网络持久化
             */
            network.save( );
            // 1300 ms after the save, the active comm link is asked to refresh, with 2000L as its
            // argument.
            TaskScheduler.getInstance( ).post( ()->{
                CoreData.getInstance().commLink.getActive( ).refresh( 2000L );
            }, 1300L );
        };

        // initial steps through the flag bits 1, 2, 4, 8, 16 alongside syncs.
        int initial = 1;
        for ( NetSyncTrans t : syncs ) {
            // An unselected part counts as both finished and successful, so the ready test waits
            // only on the selected ones; e.g. syncFlags 4 skips four parts, and one successful
            // users reply then brings both counters to 5.
            if ( ( initial & syncFlags ) == 0 ) {
                index.incrementAndGet( );
                success.incrementAndGet( );
                initial <<= 1;
                continue;
            }

            // Replies may arrive on other threads; the counters and the ready test run under a
            // lock on syncs, so only one reply can see the final count.
            t.execute( ( int code, String responser, ApiRequest api, ApiResponse rsp )->{

                synchronized ( syncs ) {
                    // (1):
                    index.incrementAndGet( );
                    // (2):
                    if ( 0 == code && ErrorCodes.CommonErrorCodes.SUCCESS == rsp.code ) {
                        // A failed part never adds to success, so the set never becomes ready and
                        // nothing is written for this call.
                        success.incrementAndGet( );
                    }
                    // (3):
                    if ( index.get( ) == syncs.length && success.get( ) == syncs.length ) {
                        // Ready is set once; with sync true the blocked caller is woken and runs
                        // callback on its own thread, otherwise callback runs here on the reply
                        // thread.
                        isReady.set( true );
                        if ( sync ) {
                            waiter.signal( );
                        } else {
                            /*
                             * 解析网络拓扑:
                             */
                            callback.run( );
                        }
                    }
                }

                /*
                 * 交给事务自身处理响应
                 */
                t.handleResponse( rsp );
            } );

            // Unlike the skip path above, a requested part does not advance the counters here; its
            // reply does.
            initial <<= 1;
        }

        if ( sync ) {
            // The wait is 15 s plus 5 s per part, 15000 + 5 × 5000 = 40000 ms for the five parts;
            // callback runs only if every part was in by then.
            waiter.await( 15 * 1000 + syncs.length * 5000 );

            /*
             * 解析网络拓扑
             */
            if ( isReady.get( ) ) {
                callback.run( );
            }
        }
    }

    /**
     * Uploads this network's queued records, then downloads its transactions with force true, so
     * even a network that does not list the local user as a member is fetched.
     */
    private void syncNetwork( GlobalNetwork network, boolean waitFor ) {
        resyncTransactions( network.getSelfId( ), getLocalUser(), waitFor );
        syncNetworkIfNeeded( network, true, waitFor );
    }

    /**
     * Keep the network base config and statistics:
     * @param info
     */
    private void keepNetworkTimes( NetworkInfo2 info ) {
        // Copies the four sync times from the stored info of the same owner and network into the
        // fresh server info, so restoring it keeps the schedule; a network that is not stored yet
        // keeps the server's values.
        NetworkInfo2 old = CoreData.getInstance().networkManager.getNetworkStore().find( info.ownerId, info.networkId );
        if ( null != old ) {
            info.nextFullSyncUtc    = old.nextFullSyncUtc;
            info.lastFullSyncUtc  = old.lastFullSyncUtc;
            info.nextIncSyncUtc      = old.nextIncSyncUtc;
            info.lastIncSyncUtc = old.lastIncSyncUtc;
        }
    }

    /**
     * 尝试获取同步锁(最多等待 3 秒); sync 为 true 时要求当前用户有效
     *
     * @param sync
     * @return 是否获得锁
     */
    private boolean tryAcquireLock(String tag, boolean sync) {
        // With sync true the lock is tried only for a valid local user; a null or invalid user, a
        // 3 s timeout or an interrupt gives false, and the lock is then not held.
        if ( !sync || localUser != null && localUser.isValid( ) ) {
            try {
                if ( lock.tryLock(3000, TimeUnit.MILLISECONDS )) {
                    return true;
                }
            } catch ( InterruptedException err ) {
                err.printStackTrace( );
            }
        }
        return false;
    }

    /**
     * 从服务器拉取网络的下行事务并应用到本地网络
     *
     * @param network
     * @param force   为 false 时仅在本地用户属于该网络时同步
     * @param waitFor 用户变更后重新同步时是否等待
     */
    private void syncNetworkIfNeeded( GlobalNetwork network, boolean force, boolean waitFor ) {
        // Downloads the transactions recorded on the server since the network's last transaction
        // sync and replays them locally. Nothing happens without a valid local user, or, unless
        // force is set, when that user is not a member. A good reply adds the new records to
        // downQueue and advances the last sync time; then every queued record of this network,
        // including ones left from earlier runs, is replayed oldest first.
        UniId networkId = network.getSelfId( );
        UniId localId = getLocalUser( );
        if ( localId == null || !localId.isValid( ) ) return;

        if ( !force && !network.hasUser( localId ) ) return;

        long since = network.getLastTransSync( );
        final long now = System.currentTimeMillis( );
        final TransactionSync sync = new TransactionSync( network, since, now );

        sync.execute( ( int code, String reason, ApiRequest api, ApiResponse rsp )->{
            if ( code == 0 && rsp.code == ErrorCodes.CommonErrorCodes.SUCCESS ) {
                // If the local user changed while the request was out, the result is dropped and
                // every network of the new user is checked instead.
                if ( !localId.equals( getLocalUser() ) ) {
                    TaskScheduler.getInstance( ).post( ()->{
                        syncAllNetworks( waitFor );
                    } );
                    return;
                }

                /*
                 * Get the transactions of the result:
                 */
                List<MethodRecord> result = sync.transactions;
                if ( result.size( ) != 0 ) {
                    // New records join any left in downQueue from earlier runs.
                    downQueue.putAll( result );
                }
                // The sync time moves to the request's upper bound now as soon as the reply is
                // accepted, before the replay.
                network.setLastTransSync( now );

                /*
                 * 1. 获得上次下载的下行事务断点
                 * --------------
                 */
                List<MethodRecord> trans = downQueue.listByNetwork( networkId );
                if ( trans.size( ) != 0 ) {
                    Collections.sort( trans, ( MethodRecord r1, MethodRecord r2 )->{
                        return Long.compare( r1.occurUtc, r2.occurUtc );
                     } );

                    for ( MethodRecord t : trans ) {
                        // Records of other networks stay queued for their own network.
                        if ( !t.networkId.equals( networkId ) )
                            continue;

                        /*
                         * Check if the new transaction is prior the latest transaction:
                         */
                        List<MethodRecord> sameUri = downDoneQueue.query( t.networkId,
                                t.getMethodSig( ),
                                new SqlParams( )
                                    .put( "uri", t.uri )
                                    .put( "ver", t.ver )
                                );
                        // A record is applied when no done record shares its uri and version and
                        // it is no older than the last full sync, when it is no older than the
                        // first such done record, or when it is a DELETE; e.g. a done record at
                        // occurUtc 1000 lets a record at 1200 through but skips one at 900 unless
                        // it is a DELETE.
                        if (
                            ( sameUri.size( ) == 0 && t.occurUtc >= network.getLastFullSync( ) )
                                || ( sameUri.size( ) > 0 && sameUri.get( 0 ).occurUtc <= t.occurUtc )
                                || t.method.equals( "DELETE" ) ) {
                            network.applyRequest( toNetworkOp( network, t ) );
                        }

                        // Applied or skipped, each record moves from downQueue to downDoneQueue,
                        // so it is handled once and becomes the reference for later records with
                        // the same signature.
                        downDoneQueue.put( t.networkId, t.getMethodSig( ), t );
                        downQueue.remove( t.networkId, t.getMethodSig( ) );
                    }
                    // The network is saved here only after more than 16 replayed records.
                    if ( trans.size( ) > 16 ) {
                        network.save( );
                    }
                }
            }
        } );
    }

    private boolean isOtherUser( UniId userId ) {
        // True when localUser differs from userId; the reference test covers the same object and
        // both null, and equals covers the rest.
        return localUser != userId && ( localUser == null || !localUser.equals( userId ) );
    }

    private boolean acquireLock( String tag ) {
        // Requires a valid local user; see tryAcquireLock.
        return tryAcquireLock( tag, true );
    }

    private boolean releaseLock( String tag ) {
        // Only the thread that holds the lock may call this, as syncAll does in its finally block
        // after a successful acquire.
        lock.unlock( );
        return false;
    }

    /**
     * Checks every network of the user without force, so networks where the local user is not a
     * member are skipped.
     */
    private void syncAllNetworks( boolean isSync ) {
        for ( GlobalNetwork network : CoreData.getInstance( ).networkManager.getUserNetworks( ).values( ) ) {
            syncNetworkIfNeeded( network, false, isSync );
        }
    }

    /*
     *****************************************************************************************************
     * Property: localUser
     *****************************************************************************************************
     */

    public UniId getLocalUser( ) {
        return localUser;
    }

    public void setLocalUser( UniId localUser ) {
        // The queues are rebuilt when the user actually changes, or on the first call while
        // upQueue is still null, even for the same user; setting the same user again does nothing.
        if ( ( getLocalUser() == null ? localUser != null : !getLocalUser( ).equals( localUser ) )
                || upQueue == null ) {
            this.localUser = localUser;

            // Each queue is created for this user under its own store name.
            upQueue        = new MethodSigIndex( new MethodRecord( "network.sync.up", localUser ) );
            upDoneQueue    = new MethodSigIndex( new MethodRecord( "network.sync.up.done", localUser ) );
            downQueue      = new MethodSigIndex( new MethodRecord( "network.sync.down", localUser ) );
            downDoneQueue  = new MethodSigIndex( new MethodRecord( "network.sync.down.done", localUser ) );

            /*
             * Sync networks at once:
             */
            syncAllNow( );
        }
    }

    /*
     *****************************************************************************************************
     * Hub interfaces
     *****************************************************************************************************
     */
    /**
     * 获取网络的用户信息并更新到本地内存网络中
     * @param userId
     * @param userName
     * @param sync 是否阻塞等待
     */
    public void syncUser( UniId userId, String userName, boolean sync) {
        // Fetches only the users part, bit 4, for the network whose id is passed as userId.
        syncNetworkData( userId, userName, sync, 4 );
    }

    /**
     * 依次发送网络中待处理的事务, 完成后重新获取网络列表
     */
    void processPendingEvents( GlobalNetwork network, ResultCodes.ResultCallback callback ) {
        // Sends the network's pending transactions one at a time; each success hands the reply to
        // the transaction and posts step again for the next. The first failure reports code 10
        // with the api code, response code and reason, and ends the chain without a reload. After
        // the last one the network list is reloaded 300 ms later and the callback gets 0 and
        // "Done"; with none pending this happens at once.
        final Iterator<NetSyncTrans> pending = network.pendingTransactions( ).iterator( );
        final Runnable step = new Runnable( ) {
            @Override
            public void run( ) {
                if ( !pending.hasNext( ) ) {
                    TaskScheduler.getInstance( ).post( ()->{
                        reloadAllNetworks( true );
                    }, 300L );
                    if ( callback != null ) {
                        callback.onResult( 0, "Done" );
                    }
                    return;
                }

                NetSyncTrans trans = pending.next( );
                CoreData.getInstance( ).serverUrls.send(
                        trans.buildRequest( ),
                        ( ApiRequest r, ApiResponse rsp, int code )->{
                        if ( code == 0 && rsp.code == ErrorCodes.CommonErrorCodes.SUCCESS ) {
                            trans.handleResponse( rsp );
                            // The next step is posted to the scheduler rather than run on the
                            // reply thread.
                            TaskScheduler.getInstance( ).post( this );
                        } else if ( callback != null ) {
                            // When rsp is null the api code is repeated as rspCode and the reason
                            // is empty.
                            callback.onResult( 10, "{ apiCode: " + code
                                    + ", rspCode: " + ( rsp != null ? rsp.code : code )
                                    + ", reason: " + ( rsp != null ? rsp.reason : "")
                                    + " }" );
                        }
                    }
                );
            }
        };
        TaskScheduler.getInstance( ).post( step );
    }

    /*
     *****************************************************************************************************
     * 处理服务器推送过来的消息(例如网络分享, 同步通知, 网络通告)
     *****************************************************************************************************
     */
    public void handleRequest( JSONObject req ) {
        // Routes a server push message by its uri and method. The uri begins with a slash, so
        // split gives an empty first segment; in "/share/networks/{id}" arg[2] is "networks" and
        // arg[3] the network id. Only the plain /share/networks/{id} message is handled when the
        // network is unknown; every other kind needs a known network and is otherwise ignored.
        String uri, method;
        try {
            uri    = req.getString( "uri" );
            method = req.getString( "method" );
        } catch ( JSONException e ) {
            e.printStackTrace( );
            // A message without uri or method is dropped.
            return;
        }

        UniId id = null;
        String arg[ ] = uri.split( "/" );
        GlobalNetwork network = null;
        if ( "networks".equals( arg[ 2 ] ) || "shares".equals( arg[ 2 ] ) ) {
            id = new UniId( arg[ 3 ] );
            network = CoreData.getInstance( ).networkManager.getNetwork( id );
        }

        /*
         * 先判断是否是服务器分享过来的用户网络:
         */
        if ( uri.matches( "/share/networks/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?")) {
            switch( method ) {
                // Accepting a share reloads the network list with sync off and reload on; if the
                // network is then known, listeners get onNetworkConnected.
                case "PUT": //accept the network:
                    UniId networkId = id;
                    reloadNetworksWith( false, true, ( int code, String reason, List<NetworkInfo2> infos )->{
                        GlobalNetwork netNet = CoreData.getInstance( ).networkManager.getNetwork( networkId );
                        if ( netNet != null ) {
                            CoreData.getInstance().appListeners.dispatch( l->{
                                l.onNetworkConnected( netNet );
                            } );
                        }
                    });
                    break;
                // A removed share: if the network is known, the list is reloaded and listeners get
                // onNetworkDisconnected with the old network object; the share entry is removed
                // from the share store in either case.
                case "DELETE": //remove the user:
                    if ( network != null ) {
                        GlobalNetwork destNet = network;
                        reloadNetworksWith( false, true, ( int code, String reason, List<NetworkInfo2> infos )-> {
                            CoreData.getInstance().appListeners.dispatch( l->{
                                l.onNetworkDisconnected( destNet );
                            } );
                        });
                    }
                    CoreData.getInstance( ).accountManager.shareStore.remove( id );
                    break;
            }
        }

        else if ( network == null ) {
            return;
        }

        /*
         * 同步网络数据的请求:
         */
        if ( uri.matches("/sync/networks/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/(runStatus|config|baseConf|route|user|all)" ) ) {
            if ( method.equals("POST") ) {
                // The check time is set to now before the requested parts are fetched.
                network.setCheckUtc( System.currentTimeMillis() );

                // names follows the bit order of syncNetworkData: baseConf 1, config 2, user 4,
                // route 8, runStatus 16; e.g. ".../route" gives flags 8, and ".../all" gives -1, a
                // full sync.
                String names[ ] = new String[ ] {
                        "baseConf", "config", "user", "route", "runStatus"
                };
                int flags = 0;
                if ( uri.indexOf( "all" ) > 0 ) {
                    flags = -1;
                }
                else {
                    for ( int i = 0; i < names.length; ++i ) {
                        if ( uri.indexOf( names[ i ] ) > 0 ) {
                            flags |= ( 1 << i );
                        }
                    }
                }
                // This blocks the calling thread until the parts arrive or the wait in
                // syncNetworkData runs out.
                syncNetworkData( network.getSelfId( ), network.getName( ), true, flags );
            }
        }

        /*
         * 下面处理网络的变更通知事件:
         */
        else if ( uri.matches( "/network/networks/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/transations(/(runStatus|config|basicConf|route|user|all))?" ) ) {
            // A PUT carries transactions in its body; they are parsed and applied at once, without
            // the download queues or the ordering checks of syncNetworkIfNeeded.
            if ( method.equals( "PUT" ) ) {
                List<MethodRecord> trans = new ArrayList<>();
                TransactionSync.parseTransactions( req.optJSONObject( "body" ), trans, network );
                for( MethodRecord t : trans ) {
                    network.applyRequest( toNetworkOp(  network, t ) );
                }
            }
        }

        /*
         * 处理服务器推送的网络通告信息;
         */
        else if ( uri.matches( "/network/networks/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/information/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
            switch( method ) {
            case "PUT":
                JSONObject msg = req.optJSONObject( "message" );
                if ( msg != null ) {
                    try {
                        // arg[5] is the sender id at the end of ".../information/{from}"; the
                        // notice keeps the network id, the sender and the message.
                        UniId from = new UniId( arg[ 5 ] );
                        network.addNotice( new DeviceTimers.NotiRecord( id, from, msg ) );
                    } catch (JSONException e) {
                        e.printStackTrace( );
                    }
                }
                break;
            }
        }

        /*
         * 处理加入网络的请求, 通知应用层
         */
        else if ( uri.matches( "/share/networks/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/requests/[\\da-f]{8}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{4}-[\\da-f]{12}/?" ) ) {
            switch( method ) {
            case "PUT":
                JSONObject body = req.optJSONObject( "body" );
                if ( body != null ) {
                    UserInfo info = UserInfo.fromJson( body.optJSONObject( "joiner" ) );
                    if ( info != null ) {
                        // arg[5] is the id at the end of ".../requests/{id}".
                        info.extraUserId = new UniId( arg[ 5 ] ); // Fill the extra user ID
                        Permissions perms = Permissions.fromJson( body.optJSONObject( "permissions" ) );
                        long createUtc = body.optLong( "createUtc",    0 );
                        long expires   = body.optLong( "expiresInMs",  0 );
                        // Listeners hear of the join request only when createUtc and expiresInMs
                        // are both present and non-zero.
                        if ( createUtc != 0 && expires != 0 ) {
                            GlobalNetwork destNet = network;
                            CoreData.getInstance().appListeners.dispatch( l->{
                                l.onNetworkData( destNet, info, perms, createUtc, expires );
                            } );
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * 解析服务器返回的网络列表, 同时与本地网络进行同步
     * @param callback (int code, String reason, List&lt;NetworkInfo2&gt; networks)
     */
    public void reloadNetworks( final boolean reload, final ResultCodes.ResultDataCallback<List< NetworkInfo2>> callback ) {
        // reload serves as both the sync flag and the reload flag of reloadNetworksWith.
        reloadNetworksWith( reload, reload, callback );
    }

    /**
     * Fetches the user's network list from the server and brings the local networks in line with
     * it: listed networks are restored and synced, networks the user had locally but the server no
     * longer lists are removed, and the callback gets the list. With sync, every listed network
     * gets a blocking full sync after the user's networks are forgotten.
     */
    public void reloadNetworksWith( final boolean sync, final boolean reload, final ResultCodes.ResultDataCallback<List< NetworkInfo2>> callback ) {
        // For the MAC_ID user no request is made, and the callback gets every stored network
        // instead.
        if ( isLocalUserOnly( "Local user do not reload user network." ) ) {
            if ( callback != null ) {
                callback.onResult( 0, "Local user ignored.", CoreData.getInstance( ).networkManager.getNetworkStore( ).listAll( ) );
            }
            return;
        }

        // Without sync or reload, a call is skipped while reloadTimer has not expired.
        if ( !reloadTimer.isExpired( ) && !sync && !reload )
            return;

        final NetworkList network = new NetworkList( );
        network.execute( ( int code, String reason, ApiRequest api, ApiResponse rsp )->{
            if ( code == 0 && rsp.code == ErrorCodes.CommonErrorCodes.SUCCESS ) {
                List<NetworkInfo2> list = network.networks;

                GlobalNetworkManager networkManager = CoreData.getInstance().networkManager;

                // Holds the ids the user had locally before this reload, read before forgetUser
                // runs.
                Set< UniId > networkSet = networkManager.getNetworksOfUser( getLocalUser( ) ).keySet( );
                if ( sync ) {
                    networkManager.forgetUser( getLocalUser( ) );
                }

                /*
                 * 同步获取到服务器端的网络:
                 */
                if ( sync ) {
                    for ( int i = 0; i < list.size( ); ++i ) {
                        NetworkInfo2 sub = list.get( i );
                        // The stored sync times are copied over before restoring, so a reload
                        // keeps each network's schedule.
                        keepNetworkTimes( sub );
                        networkManager.restoreNetwork( sub );
                        fullSyncNetwork( sub.networkId, sub.name, true );
                    }
                }
                else {
                    for ( int i = 0; i < list.size( ); ++i ) {
                        NetworkInfo2 sub = list.get( i );
                        keepNetworkTimes( sub );
                        networkManager.restoreNetwork( sub );

                        UniId netId = sub.networkId;
                        GlobalNetwork subNet = networkManager.getNetwork( netId );
                        // A network that is not found after restoring, or is due for a full sync,
                        // gets a blocking full sync; the others upload their queued edits and
                        // download transactions.
                        if ( subNet == null || subNet.isFullSyncDue( ) ) {
                            fullSyncNetwork( netId, sub.name, true );
                            continue;
                        }

                        syncNetwork( subNet, true );
                    }
                }

                /*
                 * Remove the processed network, other than need to be deleted:
                 */
                for ( NetworkInfo2 sub : list ) {
                    // Ids the server still lists are taken out, leaving only the networks to
                    // remove.
                    networkSet.remove( sub.networkId );
                }

                /*
                 * 删除剩余的集合
                 */
                for ( UniId id : networkSet ) {
                    if ( !networkManager.removeNetwork( networkManager.getNetwork( id ) ) ) {
                    }
                }

                if ( callback != null ) {
                    callback.onResult( 0, "Success!", list );
                }
            }
            else {
                if ( callback != null ) {
                    callback.onResult( 10, "Process api failed...", null );
                }

                reloadTimer.reset( );
            }
        });
    }

    /*
     * 以下代码集将提供同步功能(当前网络、所有网络)
     * ----------------
     *
     * 初始化各种队列, 如果用户为非本地用户, 则需要先执行 setLocalUser 函数
     */

    /**
     * 同步指定的网络;
     *
     * 需要全量同步或用户已变更时进行全量同步, 否则在到期或强制时同步事务.
     *
     * @param network 需要同步的网络
     * @param force   是否强制同步事务
     * @param wait    是否需要阻塞
     */
    public boolean syncNetworkWithFlags( GlobalNetwork network, boolean force, boolean wait ) {
        // Returns false for the MAC_ID user or a null network, and when anything thrown during the
        // sync is caught below; otherwise true, even when neither sync was due.
        if ( UniId.MAC_ID.equals( localUser ) || network == null ) return false;

        try {
            UniId user = getLocalUser( );

            long now = System.currentTimeMillis( );

            // isOtherUser compares localUser with the value read just above, so it is true only if
            // the local user changed in between.
            if ( network.isFullSyncDue( ) || isOtherUser( user ) ) {
                fullSyncNetwork( network.getSelfId( ), network.getName( ), wait );
                network.setLastFullSync( now );
                network.setLastTransSync( now );

                // Next full sync in 14 days, 1209600000 ms, plus a random 0 to 6 days; e.g. a
                // random 0.5 adds 3 days, giving 17 days.
                network.setFullSyncInterval( 1209600000L + ( long )( Math.random( ) * 6.0 * 8.64E07 ) );
            }
            else if ( network.isSyncDue( ) || force ) {
                syncNetwork( network, wait );

                // Next transaction sync in 21600000 ms, 6 hours.
                network.setSyncInterval( 21600000L );
            }

            return true;
        }
        catch ( Throwable err ) {
            err.printStackTrace( );
            return false;
        }
    }

    public boolean isLocalUserOnly( String reason ) {
        boolean isOnly = UniId.MAC_ID.equals( localUser );

        return isOnly;
    }

    /**
     * 上传所有网络中待上传的操作记录.
     *
	 * @param wait 是否需要阻塞
     * @return 上传是否成功.
     */
    public synchronized boolean syncPending( boolean wait ) {
        // A call made while an upload runs on the same thread returns false at once; calls from
        // other threads wait on the method's monitor.
        if ( syncing ) return false;
        try {
            syncing = true;

            UniId local = getLocalUser( );
            if ( local != null && local.isValid( ) ) {
                // An empty upload queue counts as success, with no request made.
                if ( upQueue.listAll( ).size( ) == 0 ) {
                    return true;
                }

                // Every user network is uploaded in turn, each waiting for its own upload when
                // wait is true.
                for ( GlobalNetwork network : CoreData.getInstance( ).networkManager.getUserNetworks( ).values( ) ) {
                    resyncTransactions( network.getSelfId( ), local, wait );
                }
                // True only if the queue is empty afterwards; with wait false the uploads have
                // only been started by this point.
                return upQueue.count( ) <= 0;
            }
            return false;
        } finally {
            syncing = false;
        }
    }

    /**
	 * 与服务器同步所有网络: 需要全量同步的网络进行全量同步, 其余网络在到期或强制时同步事务.
	 *
	 * @param fullSync 是否需要进行全量同步;
	 * @param force 是否强制同步事务
	 * @return 同步是否执行
	 */
    boolean syncAll( boolean fullSync, boolean force ) {
        if ( UniId.MAC_ID.equals( localUser ) ) return false;
        // False if the lock cannot be had within 3 s or the local user is not valid.
        if ( !acquireLock( "SyncAll" ) ) return false;

        try {
			UniId user = getLocalUser( );

            /*
			 * 1: 当第一次同步的时候, 重新获取一遍网络列表;
             */
            if ( firstSync ) {
                firstSync = false;
                // On the first pass the network list reload is started before the loop runs.
                syncAllNow( );
            }

            /*
             * 2. For each user-network path:
			 */
            for ( GlobalNetwork network : CoreData.getInstance( ).networkManager.getUserNetworks( ).values( ) ) {
                // Stops with false if the local user changed since the value read at the start of
                // the pass.
                if ( isOtherUser( user ) ) {
	                return false;
			    }

                long now = System.currentTimeMillis( );

				// fullSync forces a full sync of every network; times and interval are set as in
				// syncNetworkWithFlags.
				if ( fullSync || network.isFullSyncDue() ) {
                    fullSyncNetwork( network.getSelfId( ), network.getName( ), true );
					network.setLastFullSync( now );
					network.setLastTransSync( now );

					network.setFullSyncInterval( 1209600000L + ( long )( Math.random( ) * 6.0 * 8.64E07 ) );
				} else if ( network.isSyncDue( ) || force ) {
                    syncNetwork( network, true );

					network.setSyncInterval( 21600000L );
				}
            }
            return true;
        } finally {
            releaseLock("SyncAll");
        }
    }


    /**
	 * 同步指定网络的所有信息:
     *
	 * @param netId 目标网络
     * @param notification 是否阻塞等待
     */
    void fullSyncNetwork( final UniId netId, final String netName, boolean notification ) {
		// -1 selects all five snapshot parts.
		syncNetworkData( netId, netName, notification, -1 );
	}

    /**
     * 推送事务: 将变更操作写入上传队列, 由节流器分批次推送到服务器.
     *
     * @param req   传输的请求.
     */
    public void pushTransaction( NetworkRequest req ) {
        // Edits to a network owned by MAC_ID, and any edit while the local user is MAC_ID, are not
        // queued.
        if ( UniId.MAC_ID.equals( req.network.getOwnerId( ) ) || isLocalUserOnly( "Local user do not process trans." ) )
            return;

        MethodSigIndex queue = upQueue;
        // Nothing is queued before setLocalUser has created the queue, or without a valid local
        // user.
        if ( localUser == null || !localUser.isValid( ) || queue == null ) return;

        /*
		 * 1. 将修改的 req 写入到数据库中,以便进行长期保存;
         */
        MethodRecord rec = toSyncRecord( req );
        if ( rec != null ) {
            // Stored under the network id and the record's method signature; upThrottle then
            // schedules the upload.
            queue.put( rec.networkId, rec.getMethodSig( ), rec );

            upThrottle.trigger( );
        }

		/*
		 * 2. 网络同步节流：
		 */
        if (
                req instanceof DeviceUpdate || req instanceof DeleteDevice || req instanceof DeviceModify ||
                        req instanceof GroupUpdate || req instanceof DeleteGroup || req instanceof GroupModify ) {
            // Device and group changes also trigger syncThrottle, whose action runs syncIfDue.
            syncThrottle.trigger();
        }
    }

    /**
     * Queues the whole content of a network as upload transactions (devices, their group and
     * timer configs, groups, group slots, timers, rooms and scenes) and sends them.
     *
     * @param network the network to upload
     * @param withStatus also upload the devices' run status
     * @param wait    block until the upload queue is sent
     */
    public void uploadNetwork( GlobalNetwork network, boolean withStatus, boolean wait ) {
        // Every item is queued through pushTransaction, so nothing is queued for MAC_ID networks
        // or users; for each device the order is device, group config, group slots, timer config,
        // timers, then run status if asked, followed by groups, tags with their targets, and
        // scenes with their items.
        if ( network == null ) return;
        for ( Device dev : network.getDevices( ) ) {
            pushTransaction( new DeviceUpdate( network, dev ) );
            DevRecord rec = network.getDevRecord( dev.devId );
            if ( rec != null ) pushTransaction( new GroupConfigUpdate( network, rec, true ) );
            for ( GroupMap map : network.getDevGroupMaps( dev.devId ) ) {
                pushTransaction( new GroupSlotUpdate( network, map, true, map.lastUpdateUtc ) );
            }
            DeviceRunRecord timers = network.getTimerInfo( dev.devId );
            pushTransaction( new TimerConfigUpdate( network, timers, true ) );
            for ( Entry entry : timers.allEntries( ) ) {
                pushTransaction( new TimerUpdate( network, entry, true ) );
            }
            if ( withStatus ) pushTransaction( new RunStatusUpdate( network, network.getRunStatus( dev.devId ), System.currentTimeMillis( ) ) );
        }
        for ( Group group : network.getGroups( ) ) {
            pushTransaction( new GroupUpdate( network, group, group.lastUpdateUtc, null ) );
        }
        for ( Tag tag : network.getTags( ) ) {
            pushTransaction( new TagUpdate( network, tag ) );
            for ( TagRelation rel : network.getTagRelations( tag.tagId ) ) {
                pushTransaction( new TagTargetUpdate( network, rel, true ) );
            }
        }
        for ( Scene scene : network.getScenes( ) ) {
            pushTransaction( new SceneUpdate( network, scene ) );
            for ( SceneItemRecord item : network.listSceneItems( scene.sceneId ) ) {
                pushTransaction( new SceneItemUpdate( network, item, true ) );
            }
        }
        // The queue is sent right away, blocking when wait is true.
        syncPending( wait );
        // The server's view of the network (its users, routes and status) comes back with a full
        // sync.
        fullSyncNetwork( network.getSelfId( ), network.getName( ), wait );
    }

    /**
     * Puts a network that so far lives only on this device (a MAC_ID network) into the signed-in
     * user's account: the server creates it under the same id and keys, then its content is
     * uploaded.
     */
    public void joinNetwork( GlobalNetwork local, ResultCodes.ResultCallback callback ) {
        // The server network is created with this network's name, labels, id and all of its keys.
        NetworkCreate create = new NetworkCreate( local.getName( ), local.getConfig( ).labels, local.getSelfId( ),
                local.getConfig( ).keyStore.getAll( ) );
        create.execute( ( int code, String reason, ApiRequest api, ApiResponse rsp )->{
            boolean ok = code == 0 && rsp != null && rsp.code == ErrorCodes.CommonErrorCodes.SUCCESS;
            if ( ok ) {
                // The server's copy is restored locally and its content uploaded; this blocks the
                // reply callback until the upload and the full sync return.
                GlobalNetwork net = CoreData.getInstance( ).networkManager.restoreNetwork( create.createdNetwork );
                uploadNetwork( net, false, true );
            }
            if ( callback != null ) {
                // The callback comes after the upload, with 0 on success and 10 otherwise, passing
                // the server's reason in both cases.
                callback.onResult( ok ? 0 : 10, reason );
            }
        });
    }

    /**
     * Sends the network's name (its base info) to the server.
     */
    public void updateNetworkInfo( UniId networkId, String name, boolean wait ) {
        GlobalNetwork network = CoreData.getInstance( ).networkManager.getNetwork( networkId );
        // Nothing is sent for an unknown network or for the MAC_ID user; the request is sent with
        // no result callback.
        if ( network == null || isLocalUserOnly( "Local user do not update network info." ) ) return;
        SqlParams values = new SqlParams( );
        values.putAny( name, "name" );
        new NetSyncTrans.NetworkOps.NetworkInfoPost( network, values ).execute( null );
    }

    /**
     * Full sync of one network (base info, config, users, routes and run status).
     */
    public void syncNetwork( UniId networkId, String networkName, boolean wait ) {
        fullSyncNetwork( networkId, networkName, wait );
    }

    /**
     * Reloads the user's network list; with sync every listed network is fully synced again.
     */
    public void syncNetwork( boolean sync ) {
        reloadNetworksWith( sync, sync, null );
    }

    /*
     *****************************************************************************************************
     * 同步所有的网络列表
     *****************************************************************************************************
     */
    /**
     * 重新获取所有的网络信息
     *
     * @param forceSync 是否直接更新
     */
    public void reloadAllNetworks(boolean forceSync ) {
        // forceSync only bypasses the reload timer; because sync is false, the user's networks are
        // not forgotten first.
        reloadNetworksWith( false, forceSync, null );
    }

    /**
     * 是否待同步
     * @return 待同步
     */
    public boolean hasPendingSync( ) {
        // Counts both the upload queue and the current network's own pending transactions; upQueue
        // must have been created by setLocalUser first.
        return upQueue.count( ) > 0 || CoreData.getInstance( ).networkManager.getCurrentNetwork( ) != null && CoreData.getInstance( ).networkManager.getCurrentNetwork( ).transProcessor.pendingCount( ) > 0;
    }

    /*
     **********************************************************************
     *
     * Hub interfaces:
     *
     **********************************************************************
     */

    /**
     * 同步全局所有网络
	 * @return 同步是否成功
     */
	public boolean syncIfDue( ) {
		// Neither full nor forced, so each network syncs only when its full or transaction sync is
		// due.
		return syncAll( false, false );
    }

    /**
	 * 同步所有的网络
	 * @return 同步是否成功
     */
	public boolean syncForced( ) {
		// Forces a transaction sync for every network that is not due for a full sync.
		return syncAll( false, true );
	}

    /**
	 * 重新获取网络列表
     */
	public void syncAllNow( ) {
        // Passes through the reload timer, so a call soon after a successful one may send nothing.
        reloadNetworks(false, null );
    }

    /**
     * Fills the key columns of a parsed row; json is the item's own store and parent the enclosing
     * record's store, the same store for flat arrays.
     */
    private interface RowMapper<TYPE> {
        TYPE map( TYPE row, JsonDataStore json, JsonDataStore parent );
    }
}
