/*
 * Builds shareable links for a network and turns such links back into join requests. shareNetwork
 * checks its input, stores the package id and, for direct shares, returns at once a link made of
 * baseUrl plus a URL-encoded JSON body. Token shares (authType "shareId") are first registered
 * through a SharedNetworkSync transaction, and the link is made only after the server reports
 * success. joinNetworkWithOptions parses a link body: a tokenID leads to fetchRole, which asks the
 * server for the role and network, and any other body leads to sendJoinRequest, which sends an
 * invitation and then polls for the outcome. currentNetId is the state that setCurrentNetId and
 * that poll share.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.NetSyncOp;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.BodyParser;
import com.ws.utils.CallbackHolder;
import com.ws.utils.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkShareManager {
    private static final String logTag = NetworkShareManager.class.getSimpleName();

    //共享监听类
    public static class ShareListener {

    }

    //共享事件分发
    public final CallbackHolder<ShareListener> listeners = new CallbackHolder<>();

    /**
     * Cleared just before each join invitation is sent; the join poll reads it becoming equal to
     * the requested netId as a rejection. setCurrentNetId ignores null, so only sendJoinRequest
     * sets it back to null.
     */
    private UniId currentNetId = null;
    public void setCurrentNetId(UniId netId){
        if(netId!=null)
            currentNetId = netId;
    }

    /*
       网络分享的有效期设置
     */
    public static class ShareType{
        public String shareType;
        /**
         * Both bounds are in milliseconds and start from the clock when the object is created; the
         * default span is 24*60*60*1000 = 86,400,000 ms, one day.
         */
        public long startUtc = System.currentTimeMillis();
        public long endUtc = startUtc + 24*60*60*1000;

        @Override
        public String toString() {
            return "{ shareType: "+shareType+", startUtc: "+startUtc+", endUtc: "+endUtc+"}";
        }
    }
    public static class ForeverShareType extends ShareType {
        public ForeverShareType() {
            this.shareType = "network.share.type.forever";
            // Replaces the one-day default end with 0.
            this.endUtc = 0L;
        }
    }
    public static class TempShareType extends ShareType {
        public TempShareType() {
            // Keeps the one-day default end; the three-argument SharedNetwork constructor
            // overwrites endUtc with the caller's value.
            this.shareType = "network.share.type.temp";
        }
    }

    /**
     * One share, either direct from a user (authType "user", "hwAll", "hwTag" or "hwGroup") or by
     * token (authType "shareId", identified by shareId); toShareString encodes the two kinds
     * differently.
     */
    public static class SharedNetwork {
        public static String BASE_URL = "https://www.share-host.example/mark/comm";

        public UniId netId;
        public UniId fromUserId;
        public UniId toUserId;
        //分享的唯一ID
        public UniId shareId;
        //分享的授权类型
        private String authType = "";
        public String role = "network.user.role.guest";
        //authType==hwAll时，对应的网络权限
        public NetSyncTrans.ShareOps.Permissions permissions = new NetSyncTrans.ShareOps.Permissions();
        //authType为hwTag和hwGroup时，对应的网络权限和授权设备的标签或group
        public UniId targetId=null;
        public String targetType=null;
        public String packageId=null;
        public boolean test = false;
        //分享链接的URL
        public String baseUrl = BASE_URL;
        //网络共享的设置
        public ShareType shareConfig = new ForeverShareType();

        /**
         * authType comes from the arguments: targeted=false gives "user" whatever the type;
         * targeted=true with a null type gives "hwAll"; "tags" gives "hwTag", "groups" gives
         * "hwGroup", "devices" gives "hwAll", and any other type throws. A null fromUserId throws
         * after shareId and netId are already set. A permission is added only when both
         * permTargetId and permTargetType are non-null.
         */
        public SharedNetwork(UniId netId, UniId fromUserId, boolean targeted,
                             String permTargetType, UniId permTargetId) {
            // Each constructor draws a fresh random shareId; for token shares it becomes the
            // link's tokenID.
            this.shareId = new UniId(UUID.randomUUID().toString());
            this.netId = netId;
            this.fromUserId = fromUserId;
            if(fromUserId==null)
                throw new IllegalArgumentException( "SharedNetwork should exist fromUserId!" );
            if(!targeted)
                this.authType = "user";
            else if(permTargetType==null)
                this.authType = "hwAll";
            else {
                switch (permTargetType){
                    case "tags":
                        this.authType = "hwTag"; break;
                    case "groups":
                        this.authType = "hwGroup"; break;
                    case "devices":
                        this.authType = "hwAll"; break;
                    default:
                        throw new IllegalArgumentException( "Cannot share network for permTargetType: "+permTargetType );
                }
            }
            if(permTargetId!=null&&permTargetType!=null)
                addPermission(permTargetId, permTargetType);
            this.targetId = permTargetId;
            this.targetType = permTargetType;
        }

        /**
         * Token share with the default ForeverShareType config; a null role keeps the guest
         * default.
         */
        public SharedNetwork(UniId netId, String role) {
            this.shareId = new UniId(UUID.randomUUID().toString());
            this.netId = netId;
            if(role!=null)
                this.role = role;
            this.authType = "shareId";
        }

        /**
         * Token share whose TempShareType starts at creation time and ends at the given endUtc.
         */
        public SharedNetwork(UniId netId, String role, long endUtc) {
            this.shareId = new UniId(UUID.randomUUID().toString());
            this.netId = netId;
            if(role!=null)
                this.role = role;
            TempShareType tmpConf = new TempShareType();
            tmpConf.endUtc = endUtc;
            this.shareConfig = tmpConf;
            this.authType = "shareId";
        }

        public void addPermission(UniId targetId, String targetType) {
            permissions.addPermission("network.user.permission.op", targetId, targetType);
        }

        /**
         * True only for token shares; shareNetwork uses it to decide whether the share must be
         * registered with the server before the link is built.
         */
        public boolean isShareId() {
            if("shareId".equals(authType))
                return true;
            return false;
        }

        /**
         * The body always carries version 1, uri "localOp/share" and method 2. A token share adds
         * only tokenID; a direct share adds netId, userId and authType, plus targetId, targetType
         * and packageId when non-null and test only when true. The JSON is URL-encoded as UTF-8 so
         * it can travel as the "body" query parameter; the result is null only if encoding throws.
         */
        public String toShareString() {
            NetSyncOp.JsonParams jp = new NetSyncOp.JsonParams();
            jp.put2("version", 1).put2("uri","localOp/share").put2("method",2);
            if("shareId".equals(authType)) {
                jp.put2("tokenID", shareId);
            } else {
                jp.put2("netId", netId).put2("userId", fromUserId).put2("authType", authType);
                if(targetId!=null)
                    jp.put2("targetId", targetId);
                if(targetType!=null)
                    jp.put2("targetType", targetType);
                if(packageId!=null)
                    jp.put2("packageId", packageId);
                if(test)
                    jp.put2("test", true);
            }
            String origin = jp.toJsonObject();
            String shareString = null;
            try {
                shareString = baseUrl + "?body=" + URLEncoder.encode(origin, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return shareString;
        }

        @Override
        public String toString() {
            return "{ netId: "+netId+", fromUserId: "+ fromUserId +", toUserId: "+ toUserId +
                    ", shareId: "+ shareId +", authType: "+authType+", packageId: "+packageId+
                    ", permissions: "+permissions+", shareConf: "+ shareConfig +" }";
        }
    }

    public NetworkShareManager () {
    }

    public UniId getLocalUserId() {
        return CoreData.getInstance().accountInfo.getUserId();
    }

    /**
     * Result codes passed to the callback: 10 when the local user is UniId.MAC_ID, 2 for a null
     * network or a missing or zero netId, 3 when no link string could be built, 0 with the link on
     * success. The packageId is written into the caller's network object before the link is built,
     * so it appears in the link.
     */
    public void shareNetwork(SharedNetwork network, String packageId, final ResultCodes.ResultDataCallback<String> callback) {
        if(UniId.MAC_ID.equals(getLocalUserId())) {
            if(callback!=null) callback.onResult(10, "Local user's network cannot be shared!", null);
            return;
        }
        if(network==null|| network.netId==null|| !network.netId.isNonZero()){
            if(callback!=null) callback.onResult(2, "please ensure input is valid: config, netID must be valid.", null);
            return;
        }
        network.packageId = packageId;
        // Direct shares need no server call and are answered synchronously here.
        if(!network.isShareId()) {
            String shareString = network.toShareString();
            if(callback!=null) {
                if(shareString != null)
                    callback.onResult(0, "Done", shareString);
                else
                    callback.onResult(3, "Failed to generate shareString: "+shareString, null);
            }
            return;
        }
        // A token link is useless until the server knows the token, so the link is built only
        // inside a successful reply.
        NetSyncTrans.ShareOps.SharedNetworkSync trans = new NetSyncTrans.ShareOps.SharedNetworkSync(network);
        trans.send(
                new NetSyncTrans.TransReplyRunnable() {
                    public void run(int result, String resultDesc, Throwable err, NetSyncTrans reply) {
                        // A non-zero result is a transport failure and is passed through
                        // unchanged; a server error code is reported as 10 with the server's
                        // errorDesc.
                        if (result != 0) {
                            if(callback!=null) callback.onResult(result, resultDesc, null);
                        } else {
                            if (reply.errorCode != ErrorCodes.CommonErrorCodes.SUCCESS) {
                                if(callback!=null) callback.onResult(10, reply.errorDesc, null);
                            } else {
                                String shareString = network.toShareString();
                                if(callback!=null) {
                                    if(shareString != null)
                                        callback.onResult(result, resultDesc, shareString);
                                    else
                                        callback.onResult(3, "Failed to generate shareString: "+shareString, null);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same as joinNetworkWithOptions with test=false, so only a test flag inside the link can
     * enable test mode.
     */
    public void joinNetwork(String shareString, String greetings, String defaultPkgId, final ResultCodes.ResultDataCallback<SharedNetwork> callback) {
        joinNetworkWithOptions(shareString, greetings, defaultPkgId, false, callback);
    }

    public void joinNetworkWithOptions(String shareString, String greetings, String defaultPkgId, boolean test,
                                       final ResultCodes.ResultDataCallback<SharedNetwork> callback) {
        if(UniId.MAC_ID.equals(getLocalUserId())) {
            if(callback!=null) callback.onResult(10, "Local user cannot join any network!", null);
            return;
        }
        JSONObject parsedBody = null;
        String body = BodyParser.extractBody(shareString);
        // A link with no extractable body is reported as code 2 before any JSON parsing.
        if(body == null) {
            if(callback!=null) callback.onResult(2, "Please make sure shareString is valid: "+shareString, null);
            return;
        }
        try {   //解析shareString失败，通告错误，并返回
            parsedBody = new JSONObject(body);
            // A tokenID selects the token path, and every other field in the body is then ignored.
            if(parsedBody.has("tokenID")) {
                fetchRole(new UniId(parsedBody.getString("tokenID")), callback);
            } else {
                UniId fromUserId = null;
                if(parsedBody.has("userId"))
                    fromUserId = new UniId(parsedBody.getString("userId"));
                UniId toUserId = null;
                if(parsedBody.has("targetId"))
                    toUserId = new UniId(parsedBody.getString("targetId"));
                // netId is the one required field here: getString throws JSONException when it is
                // missing, which is reported as code 2. userId and targetId stay null when absent,
                // targetType becomes "" and authType becomes null.
                UniId netId = new UniId(parsedBody.getString("netId"));
                String toUserType = parsedBody.optString("targetType");
                String authType = parsedBody.optString("authType", null);
                String packageId = parsedBody.optString("packageId", defaultPkgId);   //这个包是请求对端服务的包Id，如果没有，则使用本地的包Id
                boolean bTest = parsedBody.optBoolean("test", false);
                //分享链接中的test参数与传入的test任一为真即启用
                sendJoinRequest(netId, fromUserId, authType, toUserType, toUserId, greetings, packageId, defaultPkgId, (test||bTest), callback);
            }
        } catch (JSONException e) {
            if(callback!=null) callback.onResult(2, "May be shareString is broken...", null);
            e.printStackTrace();
        }
    }

    /**
     * serverPkgId, taken from the link or defaulting to defaultPkgId, is sent as inviterPackageId,
     * while defaultPkgId is always sent as packageId.
     */
    private void sendJoinRequest(UniId netId, UniId fromUserId, String authType, String targetType, UniId targetUserId, String greetings, String serverPkgId, String defaultPkgId, boolean test, final ResultCodes.ResultDataCallback<SharedNetwork> callback) {
        NetSyncTrans.ShareOps.NetworkInvitation join = new NetSyncTrans.ShareOps.NetworkInvitation(netId, fromUserId, targetType, targetUserId, authType);
        join.inviterPackageId = serverPkgId;
        join.packageId = defaultPkgId;
        join.test = test;
        join.setJoiner(CoreData.getInstance().accountInfo.getDisplayName(),
                CoreData.getInstance().accountInfo.getAccountName(),
                greetings);
            // Cleared before sending so that a value left by an earlier join for the same netId is
            // not read as a rejection by the poll below.
            currentNetId = null;
            join.send(new NetSyncTrans.TransReplyRunnable() {
                public void run(int result, String resultDesc, Throwable err, NetSyncTrans reply) {
                    if(result!=0) {
                        if(callback!=null) callback.onResult(result, resultDesc, null);
                    } else {
                        // The message is the text for the error code plus any detail in
                        // parentheses, for example "message(detail)"; the callback gets the
                        // server's error code itself as its result.
                        if(reply.errorCode != ErrorCodes.CommonErrorCodes.SUCCESS) {
                            String errDesc = ErrorCodes.getMessage(reply.errorCode);
                            if(reply.errorDetail!=null&&reply.errorDetail.length()>0)
                                errDesc += "("+reply.errorDetail+")";
                            if(reply.errorCode == ErrorCodes.NetworkErrorCodes.NETWORK_USER_ID_ALREADY_EXIST) {

                            } else if(reply.errorCode == ErrorCodes.GroupErrorCodes.NO_ACCESS_PERMISSION) {
                            }
                            if(callback!=null) callback.onResult(reply.errorCode, errDesc, null);
                        } else {
                            //此时收到的, 只是请求回复, 之后轮询邀请的结果
                            final AtomicBoolean processResult = new AtomicBoolean(false);
                            // The reply only confirms that the invitation was delivered, so the
                            // outcome is polled every 1000 ms, starting 1000 ms from now. Each
                            // tick checks in order: the network now exists (0 with a
                            // SharedNetwork), currentNetId equals netId (11, "Manager rejected."),
                            // 30000 ms elapsed (1, "Timeout"). When nothing happens, the tick near
                            // 30 s reports the timeout and the next tick cancels the task.
                            TaskScheduler.getInstance().schedule(new Runnable() {
                                // Set when the Runnable is built, that is, at scheduling time, so
                                // the 30-second limit counts from scheduling and not from the
                                // first tick.
                                long startTime = System.currentTimeMillis();

                                public void run() {
                                    // A finished poll cancels itself one tick later, not in the
                                    // tick that invoked the callback; the flag keeps the callback
                                    // to a single call.
                                    if(processResult.get()) {
                                        TaskScheduler.getInstance().cancel(this);
                                        return;
                                    }
                                    GlobalNetwork network = CoreData.getInstance().networkManager.getNetwork(netId);
                                    //邀请处理成功则会创建网络，通告这个网络
                                    if(network!=null) {
                                        processResult.set(true);
                                        // Built with the token constructor, so the result has
                                        // authType "shareId", a fresh random shareId and the role
                                        // of the local network.
                                        SharedNetwork sharedNetwork = new SharedNetwork(network.getNetId(), network.getRole());
                                        if(callback!=null) callback.onResult(0, "Done", sharedNetwork);
                                        return;
                                    }
                                    //如果邀请失败，则不会创建网络，但是会更新当前的netId
                                    //下面的代码用于检查这种情况
                                    if(netId.equals(currentNetId)) {
                                        processResult.set(true);
                                        if(callback!=null) callback.onResult(11, "Manager rejected.", null);
                                        return;
                                    }
                                    //如果超时，则告知用户
                                    if(System.currentTimeMillis() - startTime >= 30000) {
                                        processResult.set(true);
                                        if(callback!=null) callback.onResult(1, "Timeout", null);
                                        return;
                                    }
                                }
                            }, 1000, 1000);
                        }
                    }
                }
        });
    }

    //用于提交"shareId"到服务器以获取分享对象对网络的访问权限，参数为分享Id
    private void fetchRole(UniId shareId, final ResultCodes.ResultDataCallback<SharedNetwork> callback) {
        // The query carries the local user id and the token taken from the link.
        NetSyncTrans.ShareOps.ShareRoleQuery query = new NetSyncTrans.ShareOps.ShareRoleQuery(getLocalUserId(), shareId);
        query.send(new NetSyncTrans.TransReplyRunnable() {
            @Override
            public void run(int result, String resultDesc, Throwable err, NetSyncTrans reply) {
                if(result != 0) {
                    if(callback != null) callback.onResult(result, resultDesc, null);
                } else {
                    if(reply.errorCode != ErrorCodes.CommonErrorCodes.SUCCESS) {
                        String errDesc = ErrorCodes.getMessage(reply.errorCode);
                        if(reply.errorDetail!=null&&reply.errorDetail.length()>0)
                            errDesc += "("+reply.errorDetail+")";
                        if(reply.errorCode == ErrorCodes.NetworkErrorCodes.SHARE_NOT_EXIST) {

                        } else if(reply.errorCode == ErrorCodes.NetworkErrorCodes.NETWORK_USER_ID_ALREADY_EXIST) {

                        } else if(reply.errorCode == ErrorCodes.GroupErrorCodes.NO_ACCESS_PERMISSION) {
                        }
                        // Like the join path, the server's error code is passed on as the result
                        // with the combined message.
                        if(callback!=null) callback.onResult(reply.errorCode, errDesc, null);
                    } else {
                        //这里的参数是shareId, networkId是从roleInfo里面读出来的
                        UniId netId = query.networkId;
                        SharedNetwork sharedNetwork = null;
                        try {
                            // Reads userRoleInfo.role, then networkID (or networkId when that key
                            // is absent), then shareConfig.type and shareConfig.endUtc. A
                            // JSONException prints its trace and control still reaches the netId
                            // check below, with sharedNetwork left null or partly filled.
                            JSONObject roleInfo = reply.getResultJson().getJSONObject("userRoleInfo");
                            String role = roleInfo.getString("role");
                            sharedNetwork = new SharedNetwork(netId, role);
                            sharedNetwork.shareId = query.shareId;
                            sharedNetwork.netId = new UniId(roleInfo.has("networkID")?roleInfo.getString("networkID"):roleInfo.getString("networkId"));
                            JSONObject share = roleInfo.getJSONObject("shareConfig");
                            sharedNetwork.shareConfig.shareType = share.getString("type");
                            // startUtc is the local time of this reply, not a value read from the
                            // server.
                            sharedNetwork.shareConfig.startUtc = System.currentTimeMillis();
                            sharedNetwork.shareConfig.endUtc = share.getLong("endUtc");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Success is decided by query.networkId, not by the netId parsed into
                        // sharedNetwork; a null or zero id gives code 10.
                        if(netId==null||!netId.isNonZero()) {
                            if(callback!=null) callback.onResult(10, "Cannot parse networkID from returned roleInfo: "+query.userRoleInfo, null);
                        } else {
                            if(callback!=null) callback.onResult(result, resultDesc, sharedNetwork);
                        }
                    }
                }
            }
        });
    }
}
