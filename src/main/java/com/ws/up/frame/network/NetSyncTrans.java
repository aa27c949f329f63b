/*
 * Builds REST request objects for network management, transaction sync and sharing, each a
 * NetSyncTrans subclass that fixes its path and a numeric option in an ErrorResult when it is
 * constructed. A subclass may shape its body by overriding wrapParams or buildParamsJson, and it
 * reads its reply in handleResponse. execute and send hand the call to NetSyncOp.send, and
 * handleResponse then runs before the caller's callback: it records the status code, reason and
 * message, and the subclass parses its own fields. ShareOps also holds plain data classes
 * (UserInfo, PermissionTargets, Permissions, Grant) that convert to and from org.json objects for
 * the share bodies. Fields that a caller sets after construction, such as queued transactions,
 * joiner details and package ids, must be in place before sending, because the body methods read
 * those fields rather than values captured in the constructor.
 */
package com.ws.up.frame.network;

import android.text.TextUtils;
import android.util.Base64;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes.CommonErrorCodes;
import com.ws.up.frame.NetSyncOp;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.HttpApiPool;
import com.ws.utils.PortableOrm;
import com.ws.utils.TaskScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetSyncTrans extends NetSyncOp
    {
    public static final String TAG = NetSyncTrans.class.getSimpleName();


    /**
     * Set only by the one-argument constructor, and the no-argument constructor leaves it null.
     * The subclasses that read network (TransactionUpload, TransactionSync, NetworkInfoPost)
     * therefore all go through the checking constructor.
     */
    GlobalNetwork network;



    /**
     * Leaves network null. The requests that use it build their paths from ids or from the current
     * user rather than from a GlobalNetwork.
     */
    public NetSyncTrans()
    {
    }



    public NetSyncTrans(final GlobalNetwork network)
    {
    // A null network is rejected because subclasses build their paths from it.
    if(network == null)
        {
        throw new IllegalArgumentException("Cannot init NetSyncTrans with invalid net: " + network);
        }

    this.network = network;
    }



    /** Code, reason and server message of the last reply (lastResult). */
    public int errorCode = -1;
    /**
     * errorCode starts at -1 and keeps that value until handleResponse sees a non-null reply. send
     * falls back to it when the transport code is 0, so a first run with code 0 and no reply
     * reports -1.
     */
    public String errorDesc, errorDetail;

    /** How NetworkShareManager is told the outcome of a request. */
    public interface TransReplyRunnable
        {
        /**
         * send always passes null for err and this request object for reply. The callback can
         * therefore read errorCode, errorDetail and the fields that the subclass parsed through
         * reply.
         */
        void run(int result, String desc, Throwable err, NetSyncTrans reply);
        }



    public void setOptions(final ErrorResult options)
    {
    // Forwards the ErrorResult to setOptionsWithoutParams, inherited from NetSyncOp. Several
    // subclasses skip this method and call resetOptions directly.
    this.setOptionsWithoutParams(options);
    }



    /** Reads the reply of this request; each request type adds its own parsing. */
    public void handleResponse(final HttpApiPool.ApiResponse rsp)
    {
    // A null reply leaves all three fields at their previous values. On a reused instance they can
    // then still describe an earlier reply.
    if(rsp != null)
        {
        this.errorCode = rsp.code;
        this.errorDesc = rsp.reason;
        this.errorDetail = rsp.errorMsg;
        }
    }



    /** Sends the request; the reply is parsed (handleResponse) before the callback runs. */
    public void execute(final ResultCodes.ResultWithDataCallback<HttpApiPool.ApiRequest, HttpApiPool.ApiResponse> callback)
    {
    // The status fields and the subclass parsing are filled before the callback runs, so the
    // callback always sees the parsed state of this reply. When response is null nothing is
    // parsed, and the callback still runs with the transport code and reason.
    super.send((code, reason, request, response) ->
        {
        if(response != null) this.handleResponse(response);
        if(callback != null) callback.onResult(code, reason, request, response);
        });
    }



    public void send(final TransReplyRunnable reply)
    {
    // A non-zero transport code wins, and with code 0 the reply status in errorCode is reported
    // instead. Example: code 0 with a reply whose code is 5 gives result 5, and code 7 gives 7
    // whatever the reply says. The reason falls back the same way when it is null. reply is
    // invoked without a null check, so callers pass a non-null one.
    this.execute((code, reason, request, response) ->
        reply.run(code != 0 ? code : this.errorCode, reason != null ? reason : this.errorDesc, null, this));
    }



    public String getResult()
    {
    // lastResult belongs to NetSyncOp, and both getters return null until it holds a reply.
    // getResult gives the raw body text and getResultJson gives the parsed body.
    return this.lastResult != null ? this.lastResult.body : null;
    }



    public JSONObject getResultJson()
    {
    return this.lastResult != null ? this.lastResult.getBody() : null;
    }





    /**
     * Only a namespace: it holds no state and groups the network-level requests with their shared
     * parsing helpers.
     */
    public static class NetworkOps
        {


        /**
         * Lists the networks visible to the current user. After a successful reply, networks holds
         * one entry, possibly null, for each element of the reply's networks array.
         */
        public static class NetworkList extends NetSyncTrans
            {
            /**
             * Filled only by handleResponse and never cleared here, so handling a second reply on
             * the same instance appends after the first.
             */
            public List<DeviceTimers.NetworkInfo2> networks = new ArrayList<>();



            public NetworkList()
            {
            // The path uses the current user id, so it lists that user's networks.
            final ErrorResult errorResult = new ErrorResult(0,
                                                    ("network/users/" + this.getUserId() + "/networks/"));
            this.setOptions(errorResult);
            }




            /**
             * The base class records the status first. Parsing then runs only for SUCCESS, and any
             * other code leaves networks untouched.
             */
            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;

            // has is checked first, so getJSONArray throws only when networks is present but is
            // not an array. The outer catch then leaves the list as it was.
            try
                {
                final JSONObject body = rsp.getBody();
                if(body != null && body.has("networks"))
                    {
                    final JSONArray array = body.getJSONArray("networks");
                    for(int index=0; index < array.length(); index++)
                        {
                        DeviceTimers.NetworkInfo2 networkInfo = null;
                        // Each element is parsed on its own, so one bad element does not stop the
                        // rest. parseNetwork throws JSONException for a missing required key, and
                        // this catch accepts any Throwable.
                        try
                            {
                            final JSONObject objNetwork = array.getJSONObject(index);
                            networkInfo = NetworkBaseInfo.parseNetwork(objNetwork);
                            }
                        catch(Throwable e)
                            {
                            e.printStackTrace();
                            }

                        // This runs even when parsing failed, so the list can hold null entries.
                        // Its size always equals the array length, and readers must tolerate
                        // nulls.
                        this.networks.add(networkInfo);
                        }
                    }
                }
            catch (JSONException e)
                {
                e.printStackTrace();
                }
            }

        } // NetworkList





        /**
         * Requests a network's configInfo. Only the status fields are recorded here, and the body
         * stays reachable through getResult and getResultJson.
         */
        public static class ConfigInfo2 extends NetSyncTrans
            {
            /**
             * Stored from the constructor. The path is built from networkId alone.
             */
            private UniId networkId;
            private String networkName;


            public ConfigInfo2(final UniId networkId, final String networkName)
            {
            this.networkId = networkId;
            this.networkName = networkName;

            // String concatenation calls toString on networkId, which gives a path of the form
            // network/networks/<id>/configInfo.
            final ErrorResult errorResult = new ErrorResult(0,
                                                    ("network/networks/" + networkId + "/configInfo"));
            this.setOptions(errorResult);
            }







            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;
            }

        } // ConfigInfo2








        /**
         * Requests a network's routeInfo. Like ConfigInfo2, it records only the status fields and
         * leaves the body to getResult and getResultJson.
         */
        public static class RouteInfo extends NetSyncTrans
            {
            private UniId networkId;
            private String networkName;


            public RouteInfo(final UniId networkId, final String networkName)
            {
            this.networkId = networkId;
            this.networkName = networkName;

            // The path differs from ConfigInfo2 only in its last segment, routeInfo.
            final ErrorResult errorResult = new ErrorResult(0,
                                                    ("network/networks/" + networkId + "/routeInfo"));
            this.setOptions(errorResult);
            }





            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;
            }

        } // RouteInfo







        /**
         * Requests the users of a network. The reply body is not parsed here, so callers read it
         * through getResultJson after a SUCCESS status.
         */
        public static class NetworkUsers extends NetSyncTrans
            {
            private UniId networkId;
            private String networkName;


            public NetworkUsers(final UniId networkId, final String networkName)
            {
            this.networkId = networkId;
            this.networkName = networkName;

            // The path ends in users, under the same network/networks/<id> prefix as the other
            // per-network queries.
            final ErrorResult errorResult = new ErrorResult(0,
                                                    ("network/networks/" + networkId + "/users"));
            this.setOptions(errorResult);
            }



            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;
            }

        } // NetworkUsers







        /**
         * Requests the status information of a network.
         */
        public static class NetworkStatus extends NetSyncTrans
            {
            private UniId networkId;
            private String networkName;


            public NetworkStatus(final UniId networkId, final String networkName)
            {
            this.networkId = networkId;
            this.networkName = networkName;

            // The same option value 0 as the other read requests in NetworkOps, with status as the
            // last path segment.
            final ErrorResult errorResult = new ErrorResult(0,
                                                ("network/networks/" + networkId + "/status"));
            this.setOptions(errorResult);
            }



            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;

            }

        } // NetworkStatus







        /**
         * Requests a network's baseInfo. It also provides parseNetwork, which NetworkList applies
         * to every listed network.
         */
        public static class NetworkBaseInfo extends NetSyncTrans
            {
            private UniId networkId;
            private String networkName;


            public NetworkBaseInfo(final UniId networkId, final String networkName)
            {
            this.networkId = networkId;
            this.networkName = networkName;

            // toString is called explicitly here, so a null networkId throws NullPointerException
            // in this constructor.
            final ErrorResult errorResult = new ErrorResult(0,
                                                ("network/networks/" + networkId.toString() + "/baseInfo"));
            this.setOptions(errorResult);
            }






            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;
            }







            /**
             * ownerID, name, userGroupID, networkID, anonymousAccess and anonymousPsw are
             * required, and getString or getBoolean throws JSONException when one is absent.
             * anonymousAction falls back to "password" and labels to "". createUtc keeps whatever
             * the constructor set when the key is missing.
             */
            static DeviceTimers.NetworkInfo2 parseNetwork(final JSONObject objNetwork) throws JSONException
            {
            // The owner id is read first because NetworkInfo2 is constructed with it. The
            // remaining fields are assigned afterwards.
            final UniId networkOwnerId = new UniId(objNetwork.getString("ownerID"));
            final DeviceTimers.NetworkInfo2 networkInfo = new DeviceTimers.NetworkInfo2(networkOwnerId);

            networkInfo.name = objNetwork.getString("name");
            networkInfo.createUtc = objNetwork.optLong("createUtc", networkInfo.createUtc);

            // userGroupID becomes usingGroup. NetworkCreate sends one id as both group and network
            // id, so for networks created there the two ids match.
            final UniId usingGroupId = new UniId(objNetwork.getString("userGroupID"));
            networkInfo.usingGroup = usingGroupId;

            final UniId networkId = new UniId(objNetwork.getString("networkID"));
            // The network id is set through setNetworkId, while the other values are plain field
            // assignments.
            networkInfo.setNetworkId(networkId);

            networkInfo.anonymousAccess = objNetwork.getBoolean("anonymousAccess");
            networkInfo.anonymousPsw = objNetwork.getString("anonymousPsw");
            // Example: an element without anonymousAction or labels yields anonymousAction
            // "password" and labels "". An element missing anonymousPsw throws instead, and
            // NetworkList stores a null entry for it.
            networkInfo.anonymousAction = (objNetwork.has("anonymousAction") ? objNetwork.getString("anonymousAction") : "password");
            networkInfo.labels = (objNetwork.has("labels") ? objNetwork.getString("labels") : "");

            return networkInfo;
            }

        } // NetworkBaseInfo






        /**
         * Creates a network on the server under an id chosen on the client. It sends the base info
         * and any keys, then rebuilds the created network locally from the reply.
         */
        public static class NetworkCreate extends NetSyncTrans
            {
            /**
             * Stays null until a SUCCESS reply arrives. On success it is assigned before the reply
             * body is read.
             */
            public DeviceTimers.NetworkInfo2 createdNetwork;
            /**
             * By default each instance gets a fresh random id. The four-argument constructor
             * replaces it with the id the caller supplies.
             */
            public UniId networkId = new UniId(UUID.randomUUID().toString()).toShrunk().toUniId();

            public String networkName = "";
            /**
             * Null labels are left out of the body. On success, a reply without labels keeps this
             * requested value.
             */
            public String labels = null;
            public List<DeviceTimers.KeyRecord> keys = null;


            public NetworkCreate(final String networkName, final String labels)
            {
            this.networkName = networkName;
            this.labels = labels;

            // The path is built from networkId at construction time, so changing the public
            // networkId field afterwards does not change the request path.
            final ErrorResult errorResult = new ErrorResult(2,
                                                            "network/networks/" + networkId.toString());
            this.resetOptions(errorResult);
            }



            /**
             * Uses the caller's id in place of the random one. defaultNetworkId must be non-null,
             * because the path below is built with networkId.toString().
             */
            public NetworkCreate(final String networkName, final String labels, final UniId defaultNetworkId,
                                 final List<DeviceTimers.KeyRecord> keys)
            {
            this.networkName = networkName;
            this.labels = labels;
            this.networkId = defaultNetworkId;

            // The list is kept by reference, so changes the caller makes to it before the body is
            // built are sent.
            this.keys = keys;

            final ErrorResult errorResult = new ErrorResult(2,
                                                            "network/networks/" + networkId.toString());
            this.resetOptions(errorResult);
            }





            /**
             * Writes the network fields under the name networkInfo, and the same networkId
             * supplies both networkID and userGroupID.
             */
            @Override
            public JsonParams wrapParams(final JsonParams forward)
            {
            // The new network's user group id is the same as its network id, and createGroup asks
            // the server to create that group. Anonymous access always starts disabled with an
            // empty password.
            forward.setName("networkInfo");
                    forward.put2("networkID", networkId)
                        .put2("name", networkName)
                        .put2("createGroup", true)
                        .put2("userGroupID", networkId)
                        .put2("anonymousAccess", false)
                        .put2("anonymousPsw", "");

            if(this.labels != null) forward.put2("labels", this.labels);

            // keyInfo is sent only when there is at least one key. A null or empty list omits the
            // field entirely.
            if(this.keys != null && this.keys.size() > 0)
                {
                // Example: two keys produce keyInfo with two objects, each holding keyID, keyType
                // and the Base64 text of its bytes. If one of them throws while being built, only
                // the other is sent.
                final JSONArray array = new JSONArray();
                for(DeviceTimers.KeyRecord keyRecord : keys)
                    {
                    // A key that fails to serialize is dropped silently while the others are still
                    // sent.
                    try
                        {
                        final JSONObject key = new JSONObject();
                        key.put("keyID", keyRecord.keyId);
                        key.put("keyType", DeviceTimers.KeyRecord.keyTypeName(keyRecord.keyType));
                        // NO_WRAP keeps the Base64 text on one line, so no line breaks end up
                        // inside the JSON string.
                        key.put("key",
                                Base64.encodeToString(keyRecord.keyBytes, Base64.NO_WRAP));

                        array.put(key);
                        }
                    catch(Throwable ignored)
                        {}
                    }

                forward.put2("keyInfo", array);
                }

            return forward;
            }





            /**
             * Only a SUCCESS reply builds createdNetwork, and any other code or a null reply
             * leaves it null.
             */
            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            boolean created = rsp != null && rsp.code == CommonErrorCodes.SUCCESS;

            if(created)
                {
                try
                    {
                    final JSONObject body = rsp.getBody();
                    // Fields missing from the reply fall back to local values. Owner defaults to
                    // the current user, name and labels to what was requested, and usingGroup to
                    // the zero id.
                    this.createdNetwork = new DeviceTimers.NetworkInfo2(getUserId());

                    // getJSONObject throws when networkInfo is missing. createdNetwork has already
                    // been assigned above, so in that case it holds only what its constructor set.
                    final JSONObject objNetwork = body.getJSONObject("networkInfo");
                    this.createdNetwork.name = objNetwork.optString("name", networkName);
                    this.createdNetwork.labels = objNetwork.optString("labels", labels);

                    this.createdNetwork.anonymousAccess = objNetwork.optBoolean("anonymousAccess", false);
                    this.createdNetwork.anonymousPsw = objNetwork.optString("anonymousPsw", "");
                    this.createdNetwork.anonymousAction = objNetwork.optString("anonymousAction", "");

                    this.createdNetwork.ownerId = new UniId(objNetwork.optString("ownerID", getUserId().toString()));
                    this.createdNetwork.usingGroup = new UniId(objNetwork.optString("userGroupID",
                                                                                new UniId(0L, 0L).toString()));
                    // The id always comes from the request, not from the server reply.
                    this.createdNetwork.setNetworkId(networkId);

                    this.createdNetwork.setNetworkId(networkId);
                    final long now = System.currentTimeMillis();
                    // All four sync timestamps start at 0 for a freshly created network.
                    this.createdNetwork.lastFullSyncUtc = this.createdNetwork.lastIncSyncUtc =
                            this.createdNetwork.nextIncSyncUtc = this.createdNetwork.nextFullSyncUtc = 0;
                    }
                catch (JSONException e)
                    {
                    e.printStackTrace();
                    }
                }
            }
        } // NetworkCreate






        /**
         * Updates the base info of the given network. The column names and values of a SqlParams
         * become the body fields.
         */
        public static class NetworkInfoPost extends NetSyncTrans
            {
            /**
             * Read only in wrapParams. It must be non-null by then, because getColumnNames is
             * called on it.
             */
            public PortableOrm.TableMapper.SqlParams networkValues = null;


            public NetworkInfoPost(final GlobalNetwork network, final PortableOrm.TableMapper.SqlParams networkValues)
            {
            super(network);

            // The path uses the network's own id, so only the network given here can be updated.
            final ErrorResult errorResult = new ErrorResult(4, "network/networks/" + network.getSelfId() + "/baseInfo");
            this.resetOptions(errorResult);

            this.networkValues = networkValues;
            }


            /**
             * Every column becomes one field of networkInfo. Example: columns name and labels with
             * args Home and x give name=Home and labels=x.
             */
            @Override
            public JsonParams wrapParams(final JsonParams forward)
            {
            // network info:
            do {
               // The do/while(false) only scopes the block, and it runs exactly once.
               forward.setName("networkInfo");
                String[] varNames = networkValues.getColumnNames();
                List<Object> varValues = networkValues.getArgs();

                for(int index=0; index < varNames.length; index++)
                    {
                    // Column names and args are paired by index, so both lists must have the same
                    // length and order.
                    forward.put2(varNames[index], varValues.get(index));
                    }
                } while(false);

            return forward;
            }





            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            boolean created = rsp != null && rsp.code == 0;

            if(created)
                {
                }
            }
        } // NetworkInfoPost





        /**
         * Deletes a network by id. It uses option 3, the same value that GroupMemberInfoUpdate
         * uses for a quitting member.
         */
        public static class NetworkRemove extends NetSyncTrans
            {
            public UniId networkId;


            public NetworkRemove(final UniId networkId)
            {
            // Kept public so the caller can tell which network this request was for once the reply
            // arrives.
            this.networkId = networkId;
            this.setOptions(new ErrorResult(3, "network/networks/" + networkId));
            }



            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);
            boolean success = rsp != null && rsp.code == 0;

            if(success)
                {
                }
            }

        } // NetworkRemove





        /**
         * Uploads queued NetworkRequest objects for the given network as one transactions array.
         * Call addTransaction for each request before the body is built.
         */
        public static class TransactionUpload extends NetSyncTrans
            {
            /**
             * Only grows, and nothing here removes entries. A body built twice therefore includes
             * every request queued so far.
             */
            private List<NetworkRequest> pendingTransactions = new ArrayList<>();


            public TransactionUpload(final GlobalNetwork network)
            {
            super(network);

            final ErrorResult errorResult =
                        new ErrorResult(2, ("network/networks/" + this.network.getSelfId() + "/transactions"));
            this.resetOptions(errorResult);
            }




            @Override
            public JsonParams wrapParams(final JsonParams forward)
            {
            // build transactions for forward:
            final StringBuilder transactions = new StringBuilder();
            // This joins each request's JSON text with commas and wraps the result in brackets.
            // Two pending requests give "[{...},{...}]", and an empty list gives "[]".
            boolean first = true;
            for(NetworkRequest request : this.pendingTransactions)
                {
                if(!first) transactions.append(",");
                first = false;

                transactions.append(request.toJson());
                }

            forward.put2("transactions", new ValueHolder("[" + transactions.toString() + "]"));
            return forward;
            }




            public void addTransaction(final NetworkRequest request)
            {
            // Null requests are ignored, so the built array never contains a "null" element.
            if(request != null) this.pendingTransactions.add(request);
            }


            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;


            }

        } // TransactionUpload








        /**
         * Fetches the network's transactions within a time range. It either parses them into
         * transactions or schedules a full sync of the network when the server asks for one.
         */
        public static class TransactionSync extends NetSyncTrans
            {
            /**
             * Copied from the constructor and read only when buildParamsJson runs, so changing
             * them before sending changes the requested range.
             */
            public long from, to;
            public List<DeviceTimers.MethodRecord> transactions = new ArrayList<>();
            public boolean hasFullUpdate = false;


            public TransactionSync(final GlobalNetwork network, final long fromUtc, final long toUtc)
            {
            super(network);

            this.from = fromUtc;
            this.to = toUtc;

            final ErrorResult errorResult = new ErrorResult(0,
                                                    ("network/networks/" + network.getSelfId() + "/transactions"));
            this.setOptions(errorResult);
            }




            /**
             * Example: from 100 and to 200 produce a range object with from 100 and to 200, and
             * that object is the entire parameter text.
             */
            @Override
            public String buildParamsJson()
            {
            final JsonParams range = new JsonParams("range");
                    range.put2("from", this.from).put2("to", this.to);
            return range.toString();
            }





            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);

            if(rsp == null || rsp.code != CommonErrorCodes.SUCCESS) return;

            // The id is captured now, while getNetworkName is evaluated inside the scheduled task.
            // A name change made before the task runs is picked up, but the id stays fixed.
            final UniId networkId = network.getSelfId();

            if(rsp.code == CommonErrorCodes.SUCCESS)
                {
                final JSONObject response = rsp.getBody();
                // When the server asks for a full update, the returned transactions are not parsed
                // and this.transactions stays empty. The resync runs later through the scheduler,
                // not inside this callback.
                boolean requireFullUpdate = response.optBoolean("reqFullUpdate", false);

                if(requireFullUpdate)
                    {
                    // request a full update:
                    TaskScheduler.getScheduler().schedule(() ->
                                                          CoreData.getInstance().accountServer.syncNetwork(networkId, network.getNetworkName(), true));
                    }

                else
                    {
                    // Appends to this.transactions, which starts empty for each instance, so one
                    // handled reply fills it once.
                    parseTransactions(response, this.transactions, this.network);
                    }
                }
            }








            /**
             * Appends the parsed records to the given list without clearing it. The network
             * supplies the user, the owner and the id for every record.
             */
            static void parseTransactions(final JSONObject response, final List<DeviceTimers.MethodRecord> transactions, final GlobalNetwork network)
            {
            final UniId networkId = network.getSelfId();


                JSONArray transaction1 = null;
                try
                    {
                    // getJSONArray throws when "transactions" is missing. The throw is caught, so
                    // a missing key and an empty array both leave the list unchanged.
                    transaction1 = response.getJSONArray("transactions");
                    if(transaction1 == null || transaction1.length() == 0) return;
                    }
                catch(JSONException e)
                    {
                    e.printStackTrace();
                    return;
                    }

                // restore all transactions to local transactions:
                for(int index=0, cnt = transaction1.length(); index < cnt; index++)
                    {
                    try
                        {
                        JSONObject json = transaction1.getJSONObject(index);
                        // Every record is stamped with the network's current user, owner and id,
                        // not with values taken from the JSON.
                        DeviceTimers.MethodRecord syncRecord = new DeviceTimers.MethodRecord(network.getCurrentUserId(), network.getOwnerId(),
                                                               networkId, json);
                        transactions.add(syncRecord);
                        }
                    catch(JSONException e)
                        {
                        e.printStackTrace();
                        }
                    }

            }

        } // TransactionSync





        } // NetworkOps






    /**
     * Only a namespace for the sharing requests and the data classes their bodies use.
     */
    public static class ShareOps
        {


        /**
         * Changes or removes one member of a user group. role and nickName go in the body, and the
         * group id and user id go in the path.
         */
        public static class GroupMemberInfoUpdate extends NetSyncTrans
            {
            public String role = null;
            public String nickName;
            public UniId netId;
            public UniId userId;
            public UniId userGroupId;


            public GroupMemberInfoUpdate(final UniId netId, final UniId userGroupId, final UniId userId,
                                         final String role, final String nickName)
            {
            // All fields are assigned before validation, so the checks below read the stored
            // values.
            this.role = role;
            this.nickName = nickName;
            this.netId = netId;
            this.userId = userId;
            this.userGroupId = userGroupId;

            // A null in any one of the three ids throws, not only when all three are null.
            if(this.netId == null || this.userId == null || this.userGroupId == null)
                {
                throw new IllegalArgumentException("Cannot change group member info because netId & userId & userGroupId should not all be null.");
                }

            // At least one of role or nickName must be given, otherwise the update has nothing to
            // send.
            if(this.role == null && this.nickName == null)
                {
                throw new IllegalArgumentException("Cannot change group member info because role & nickName should not all be null.");
                }

            // quitting removes the member, anything else updates it:
            this.resetOptions(new ErrorResult("network.user.role.quit".equals(this.role) ? 3 : 4,
                                              "social/groups/" + this.userGroupId + "/members/" + this.userId));
            }



            /**
             * Example: role null with nickName Bob gives a userInfo that holds only nickName Bob.
             * The role network.user.role.quit also selects option 3 in the constructor.
             */
            @Override
            public JsonParams wrapParams(final JsonParams forward)
            {
            final JsonParams userInfo = new JsonParams("userInfo");
            // Only non-null fields are sent, so a nickname-only update leaves the role as it is.
            if(this.role != null) userInfo.put2("role", this.role);
            if(this.nickName != null) userInfo.put2("nickName", this.nickName);

            forward.putAll(userInfo);
            return forward;
            }



            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);
            boolean success = rsp != null && rsp.code == CommonErrorCodes.SUCCESS;
            if(success)
                {
                }
            }
        } // GroupMemberInfoUpdate






        /**
         * A plain holder for a user's profile fields, converted to and from JSON.
         */
        public static class UserInfo
            {
            public UniId userId;
            public String name;
            public String account;
            public String greetings;
            public String avatarUrl;
            public String gender;
            public String country;
            public String province;
            public String city;
            public String role;
            /**
             * Neither fromJson nor toJson reads or writes extraUserId.
             */
            public UniId extraUserId;



            public UserInfo()
            {
            }



            /**
             * Null input gives null. Any other object gives a UserInfo even if parsing stops
             * early, because the instance is created before the first read.
             */
            public static UserInfo fromJson(final JSONObject object)
            {
            UserInfo _this = null;
            if(object == null) return null;

            try
                {
                _this = new UserInfo();

                // A missing userId becomes the all-zero UUID, so userId is never null after a
                // successful parse.
                _this.userId = new UniId(object.optString("userId", "00000000-0000-0000-0000-000000000000"));
                // optString without a default returns an empty string for a missing key, so these
                // fields are never null after a full parse.
                _this.name = object.optString("name");
                _this.account = object.optString("account");
                _this.greetings = object.optString("greetings");
                _this.avatarUrl = object.optString("avatarUrl");
                _this.gender = object.optString("gender");
                _this.country = object.optString("country");
                _this.province = object.optString("province");
                _this.city = object.optString("city");
                _this.role = object.optString("role");
                }
            catch(Throwable e)
                {
                e.printStackTrace();
                }

            return _this;
            }



            public JSONObject toJson()
            {
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the output.
            final JSONObject json = new JSONObject();
            try
                {
                // The zero id is left out, and the key is written as "fromUserId", not the
                // "userId" that fromJson reads. A toJson/fromJson round trip therefore loses the
                // id.
                if(this.userId != null && this.userId.isNonZero())
                        json.put("fromUserId", this.userId.toString());
                json.put("name", name);
                json.put("account", account);
                json.put("greetings", greetings);
                json.put("avatarUrl", avatarUrl);
                json.put("gender", gender);
                json.put("country", country);
                json.put("province", province);
                json.put("city", city);
                json.put("role", role);
                }
            catch(Throwable e)
                {
                e.printStackTrace();
                }

            return json;
            }



            @Override
            public String toString()
            {
            // Logging a UserInfo therefore prints the same keys that toJson writes, including
            // fromUserId rather than userId.
            final JSONObject result = this.toJson();
            return result.toString();
            }

        } // UserInfo









        /**
         * Holds the ids that one permission applies to, split into lists of tags, devices and
         * groups.
         */
        public static class PermissionTargets
            {
            /**
             * The lists are public, and fromJson replaces them wholesale. Null ids inside them are
             * dropped only when toJsonArray serializes them.
             */
            public List<UniId> tags = new ArrayList<>();
            public List<UniId> devices = new ArrayList<>();
            public List<UniId> groups = new ArrayList<>();

            public PermissionTargets()
            {
            }



            /**
             * True only when tags, devices and groups are all empty.
             */
            public boolean isEmpty()
            {
            return this.size() <= 0;
            }





            /**
             * The total number of ids across the three lists, duplicates included. isEmpty depends
             * on this total.
             */
            public int size()
            {
            return tags.size() + devices.size() + groups.size();
            }




            /**
             * Example: a single device id and nothing else gives an object with one devices array
             * holding that id.
             */
            public JSONObject toJson()
            {
            JSONObject result = new JSONObject();
            try
                {
                // Empty lists are left out, so an all-empty instance serializes to {}.
                if(tags.size() > 0) result.put("tags", toJsonArray(this.tags));
                if(devices.size() > 0) result.put("devices", toJsonArray(this.devices));
                if(groups.size() > 0) result.put("groups", toJsonArray(this.groups));
                }
            catch(Throwable e)
                {
                e.printStackTrace();
                }

            return result;
            }






            /**
             * array must be non-null, because length() is called on it. Every entry is read as a
             * string before UniId parses it.
             */
            public static List<UniId> parseIds(final JSONArray array)
            {
            final List<UniId> list = new ArrayList<>();

            for(int index=0; index < array.length(); index++)
                {
                // Entries that UniId cannot parse are logged and skipped, so the result can be
                // shorter than the array.
                final String strId = array.optString(index);
                if(strId != null)
                    {
                    try
                        {
                        final UniId id = new UniId(strId);
                        list.add(id);
                        }
                    catch(Throwable e)
                        {
                        e.printStackTrace();
                        }
                    }
                }

            return list;
            }





            /**
             * Returns null only for null input. Any missing list stays an empty list, never null.
             */
            public static PermissionTargets fromJson(final JSONObject json)
            {
            PermissionTargets permissionTargets = null;
            if(json == null) return null;

            try
                {
                permissionTargets = new PermissionTargets();
                // optJSONArray returns null for a missing or non-array value. The initial empty
                // list then stays in place.
                final JSONArray tags = json.optJSONArray("tags");
                if(tags != null)
                    {
                    permissionTargets.tags = parseIds(tags);
                    }

                final JSONArray devices = json.optJSONArray("devices");
                if(devices != null)
                    {
                    permissionTargets.devices = parseIds(devices);
                    }

                final JSONArray groups = json.optJSONArray("groups");
                if(groups != null)
                permissionTargets.groups = parseIds(groups);
                }
            catch(Throwable e)
                {
                e.printStackTrace();
                }

            return permissionTargets;
            }



            /**
             * list must be non-null. Each id is written as its toString text.
             */
            public static JSONArray toJsonArray(final List<UniId> list)
            {
            JSONArray jsonArray = new JSONArray();
            for(UniId id : list)
                {
                // Null ids are skipped, so the array can be shorter than the list.
                if(id != null) jsonArray.put(id.toString());
                }

            return jsonArray;
            }

        } // PermissionTargets





        /**
         * Maps permission names to the targets they cover, and caches in isEmptyFlag whether any
         * target exists.
         */
        public static class Permissions
            {
            /**
             * Map: permission name -> targets.
             */
            public HashMap<String, PermissionTargets> targets = new HashMap<>();

            /**
             * Starts true for a new instance. fromJson and removeTarget recompute it, and
             * addPermission clears it. The targets map is public, and edits made to it directly do
             * not update the flag.
             */
            private boolean isEmptyFlag = true;


            public Permissions()
            { }



            /**
             * Only keys whose values are JSON objects become permissions. Other values are
             * skipped.
             */
            public static Permissions fromJson(final JSONObject json)
            {
            Permissions permissions = null;
            if(json == null) return null;

            try
                {
                permissions = new Permissions();
                // Keys are visited in the JSONObject's own order. PermissionTargets.fromJson
                // returns non-null for non-null input, so the values stored here are never null.
                Iterator<String> closures = json.keys();
                while(closures.hasNext())
                    {
                    String key = closures.next();
                    JSONObject json1 = json.optJSONObject(key);
                    if(json1 != null)
                        {
                        permissions.targets.put(key, PermissionTargets.fromJson(json1));
                        }
                    }

                // The flag is computed from the parsed map. Example: an input whose only key holds
                // an empty object yields one entry with empty targets, and isEmpty returns true.
                permissions.isEmptyFlag = permissions.hasNoTargets();
                }
            catch(Throwable e)
                {
                e.printStackTrace();
                }

            return permissions;
            }






            /**
             * Synchronized, and it calls removeTarget, which locks the same object. Java's
             * intrinsic locks are reentrant, so this does not block. A null name, id or type
             * throws before anything changes.
             */
            public synchronized void addPermission(final String funcClosure, final UniId id,
                                                   final String type)
            {
            if(funcClosure == null || id == null || type == null)
                {
                throw new IllegalArgumentException("Cannot add perm: " +
                                                    "{ perm: " + funcClosure + ", targetId: " + id + ", targetType: " + type + " }");
                }

            // Removing the id from every permission first means an id of a given type sits under
            // at most one permission. Adding a device to "a" and then to "b" leaves it only under
            // "b".
            removeTarget(id, type);

            // A permission name seen for the first time gets a fresh, empty PermissionTargets.
            PermissionTargets targetsForFunc = this.targets.get(funcClosure);
            if(targetsForFunc == null)
                targets.put(funcClosure, (targetsForFunc = new PermissionTargets()));

            // Only "groups", "tags" and "devices" are accepted. Any other type throws here, after
            // the entry for funcClosure may already have been put into the map.
            switch(type)
                {
                case "groups":
                    targetsForFunc.groups.add(id);
                    break;

                case "tags":
                    targetsForFunc.tags.add(id);
                    break;

                case "devices":
                    targetsForFunc.devices.add(id);
                    break;

                default:
                    throw new IllegalArgumentException("Cannot add permission for target type: " + type);
                }

            // Any successful add makes the set non-empty, so the flag is cleared without
            // recounting.
            this.isEmptyFlag = false;
            }






            /**
             * This removes the id from the list of the given type under every permission. Unknown
             * types throw, but only when at least one permission exists, because the switch runs
             * inside the loop.
             */
            public synchronized void removeTarget(final UniId id, final String type)
            {
            if(id == null || type == null)
                {
                throw new IllegalArgumentException("Cannot add perm: " +
                                                    "{ targetId: " + id + ", targetType: " + type + " }");
                }

            // remove id from all permissions:
            for(PermissionTargets targetsForFunc : this.targets.values())
                {
                switch(type)
                    {
                    case "groups":
                        // List.remove(Object) drops only the first equal element. addPermission
                        // always removes before it adds, so it never creates a second copy that
                        // this call would leave behind.
                        targetsForFunc.groups.remove(id);
                        break;

                    case "tags":
                        targetsForFunc.tags.remove(id);
                        break;

                    case "devices":
                        targetsForFunc.devices.remove(id);
                        break;

                    default:
                        throw new IllegalArgumentException("Cannot clear permission for target type: " + type);
                    }
                }


            // Recounted rather than set directly, because removing one id may or may not leave
            // other targets behind.
            this.isEmptyFlag = this.hasNoTargets();
            }



            /**
             * Null entries count as empty, so a map holding only null or empty targets reports no
             * targets.
             */
            private boolean hasNoTargets()
            {
            for(PermissionTargets targetsForFunc : this.targets.values())
                {
                if(targetsForFunc != null && !targetsForFunc.isEmpty()) return false;
                }
            return true;
            }






            /**
             * Returns the cached flag rather than counting, so it reflects only the changes made
             * through this class's methods.
             */
            public synchronized boolean isEmpty()
            {
            return this.isEmptyFlag;
            }



            /**
             * Example: permission a with one device and permission b with nothing give an object
             * with only key a, holding a devices array.
             */
            public JSONObject toJson()
            {
            final JSONObject result = new JSONObject();
            for(String funcClosures : this.targets.keySet())
                {
                PermissionTargets targetsInFunc = this.targets.get(funcClosures);
                if(targetsInFunc != null)
                    {
                    try
                        {
                        // Permissions with no targets are left out of the output.
                        if(!targetsInFunc.isEmpty()) result.put(funcClosures, targetsInFunc.toJson());
                        }
                    catch(Throwable e)
                        {
                        e.printStackTrace();
                        }
                    }
                }

            return result;
            }

        } // Permissions






        /**
         * The answer to a share request: a role, the permissions granted, and expires and times
         * values that are sent exactly as stored.
         */
        public static class Grant
            {
            public String role;
            public Permissions permissions = new Permissions();
            /**
             * These defaults are sent unchanged by toJson unless other values are assigned.
             */
            public long expires = 1800000L;
            public int times = -1;


            public JSONObject toJson()
            {
            final JSONObject json = new JSONObject();

            try
                {
                // A null role is dropped from the JSON, because put with a null value removes the
                // key.
                json.put("role", this.role);
                json.put("expires", this.expires);
                json.put("times", this.times);

                json.put("permissions", this.permissions.toJson());
                }
            catch(JSONException e)
                {
                e.printStackTrace();
                }

            return json;
            }

        } // Grant






        /**
         * Writes one share of a network to the server, made up of the user role, the share period
         * and the permissions of the given SharedNetwork.
         */
        public static class SharedNetworkSync extends NetSyncTrans
            {
            /**
             * Never null after construction, because the constructor throws first.
             */
            public NetworkShareManager.SharedNetwork sharedNetwork = null;


            public SharedNetworkSync(final NetworkShareManager.SharedNetwork sharedNetwork)
            {
            if(sharedNetwork == null) throw new IllegalArgumentException("SharedNetwork should not be null!");
            this.sharedNetwork = sharedNetwork;

            // A share-id share is addressed by share id alone. Otherwise the path nests the share
            // under its network.
            if(this.sharedNetwork.isShareId())
                {
                resetOptions(new ErrorResult(2, "network/shares/" + this.sharedNetwork.shareId));
                }
            else
                {
                resetOptions(new ErrorResult(2, "share/networks/"
                        + sharedNetwork.netId + "/shares/" + this.sharedNetwork.shareId));
                }
            }




            /**
             * Every value is read from sharedNetwork when the body is built, so changes made to it
             * after construction are sent. shareConfig must be non-null at that point.
             */
            @Override
            public String buildParamsJson()
            {
            final JsonParams share = new JsonParams("userRoleInfo");
            share.put2("networkID", sharedNetwork.netId);
            // toUserID is omitted when null, and the server receives no recipient field.
            if(sharedNetwork.toUserId != null)
                    share.put2("toUserID", sharedNetwork.toUserId);
            share.put2("role", sharedNetwork.role);

            final JsonParams shareConfig = new JsonParams("shareConfig");
            shareConfig.put2("type", this.sharedNetwork.shareConfig.shareType);
            shareConfig.put2("startUtc", this.sharedNetwork.shareConfig.startUtc);
            shareConfig.put2("endUtc", this.sharedNetwork.shareConfig.endUtc);
            share.putAll(shareConfig);

            // Without permissions the field is omitted rather than sent as an empty object.
            if(sharedNetwork.permissions != null)
                    share.put2("permissions", sharedNetwork.permissions.toJson());

            return share.toString();
            }




            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);
            boolean successful = rsp != null && rsp.code == CommonErrorCodes.SUCCESS;
            if(successful)
                {
                }
            }
        } // SharedNetworkSync





        /**
         * Looks up a share by id, keeps the reply's userRoleInfo text, extracts the network id
         * from it, and always schedules an account sync afterwards.
         */
        public static class ShareRoleQuery extends NetSyncTrans
            {
            public UniId shareId = null;
            /**
             * Holds JSON text rather than an object. It stays null when no reply body arrives.
             */
            public String userRoleInfo;
            public UniId networkId;


            public ShareRoleQuery(final UniId networkId, final UniId shareId)
            {
            this.shareId = shareId;

            // Only shareId goes into the path. The networkId argument is not stored here and is
            // filled in from the reply instead.
            final ErrorResult options = new ErrorResult(3, "network/shares/" + this.shareId);
            this.resetOptions(options);
            }




            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);
            boolean successful = rsp != null && rsp.code == CommonErrorCodes.SUCCESS;
            if(successful)
                {
                }

            // The body is read whether or not the code was SUCCESS, so a failed response that
            // still carries a body can set userRoleInfo.
            final JSONObject userRoleInfo1 = (rsp == null ? null : rsp.getBody());
            // optString turns a nested object value into its JSON text, which is why that text is
            // parsed again below. A body without userRoleInfo stores {}.
            if(userRoleInfo1 != null)
                this.userRoleInfo = userRoleInfo1.optString("userRoleInfo", "{}");

            // parse networkId, if exists:
            try
                {
                // With no userRoleInfo, parsing "{}" leaves networkId untouched instead of
                // throwing.
                final JSONObject json = new JSONObject(this.userRoleInfo != null ? this.userRoleInfo : "{}");
                // Example: userRoleInfo holding networkID x sets networkId to x, while {} leaves
                // it null.
                if(json.has("networkID")) this.networkId = new UniId(json.getString("networkID"));
                // "networkId" is read after "networkID", so when both keys are present the
                // lowercase-d value wins.
                if(json.has("networkId")) this.networkId = new UniId(json.getString("networkId"));
                }
            catch(JSONException e)
                {
                e.printStackTrace();
                }

            if(this.networkId != null && !this.networkId.isNonZero())
                {
                }

            // A full account sync is scheduled 1000 ms later on every call, including failed or
            // null responses.
            TaskScheduler.getScheduler().schedule(() ->
                    CoreData.getInstance().accountServer.syncNetwork(true), 1000L);
            }
        } // ShareRoleQuery






        /**
         * Answers a pending share request for a network, either granting it with a Grant or
         * declining it.
         */
        public static class ShareRequest extends NetSyncTrans
            {
            public UniId networkId;
            public UniId requestId = null;
            public Grant permit;


            public ShareRequest(final UniId networkId, final UniId requestId, final Grant permit)
            {
            this.networkId = networkId;
            this.permit = permit;

            this.requestId = requestId;

            // The path combines the network and the request id, so both must be non-null to form a
            // usable path.
            final ErrorResult options = new ErrorResult(3,
                                                        "share/networks/" + networkId + "/requests/" + requestId);
            this.resetOptions(options);
            }





            @Override
            public String buildParamsJson()
            {
            // Example: a permit with role r gives applied true plus a permit object carrying role,
            // expires, times and permissions. No permit gives applied false alone.
            final JsonParams params = new JsonParams();
            // A null permit sends applied=false, which answers the request without granting
            // anything. A non-null permit sends applied=true together with the grant.
            if(this.permit != null)
                {
                params.put2("applied", true);
                params.put2("permit", this.permit.toJson());
                }
            else
                {
                params.put2("applied", false);
                }

            return params.toString();
            }


            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);
            boolean successful = rsp != null && rsp.code == CommonErrorCodes.SUCCESS;
            if(successful)
                {
                }
            }
        } // ShareRequest






        /**
         * Creates an invitation into a network, sending the inviter, target, auth type,
         * permissions and the joiner's details. setJoiner must run before the body is built.
         */
        public static class NetworkInvitation extends NetSyncTrans
            {
            /**
             * The constructor does not set these. They are left out of the body while null, and
             * test is left out while false.
             */
            public String packageId;
            public String inviterPackageId;
            public boolean test;
            public String authType;

            public UniId networkId;
            public UniId inviterId;
            public UniId targetId;

            public String joinerName;
            public String joinerAccount;
            /**
             * Starts empty rather than null, so greetings is sent as an empty string unless
             * setJoiner passes null.
             */
            public String joinerGreetings = "";

            /**
             * Non-null from the start, so the body always carries permissions. The constructor may
             * add one network.user.permission.op entry to it.
             */
            public Permissions permissions = new Permissions();


            public NetworkInvitation(final UniId networkId, final UniId inviterId,
                                     final String targetType, final UniId targetId, final String authType)
            {
            this.test = false;
            this.networkId = networkId;
            this.inviterId = inviterId;
            this.authType = authType;
            // A permission is added only when both the target id and the type are given. The type
            // must be groups, tags or devices, otherwise addPermission throws.
            if(targetId != null && !TextUtils.isEmpty(targetType))
                {
                this.permissions.addPermission("network.user.permission.op",
                                               targetId, targetType);
                }

            this.targetId = targetId;

            // Only networkId goes into the path. The inviter, target and auth type travel in the
            // body.
            final ErrorResult options = new ErrorResult(0, "share/networks/" + networkId);
            this.resetOptions(options);
            }



            @Override
            public String buildParamsJson()
            {
            // Each optional field is sent only when set. permissions is sent even when it holds
            // nothing, in which case Permissions.toJson yields an empty object.
            final JsonParams params = new JsonParams();
            if(this.permissions != null) params.put2("permissions", this.permissions.toJson());
            if(this.inviterId != null) params.put2("inviterId", this.inviterId);
            if(this.authType != null) params.put2("authType", this.authType);
            if(this.targetId != null) params.put2("targetId", this.targetId);
            if(this.packageId != null) params.put2("packageId", this.packageId);
            if(this.test) params.put2("test", true);
            if(this.inviterPackageId != null) params.put2("inviterPackageId", this.inviterPackageId);

            // setJoiner must be called with a non-null account before the request is built,
            // otherwise building the params throws.
            if(this.joinerAccount == null)
                throw new IllegalArgumentException("Should set joinerAccount by SetJoinerInfo().");

            final JsonParams joiner = new JsonParams("joiner");
            if(this.joinerName != null) joiner.put2("name", this.joinerName);
            if(this.joinerAccount != null) joiner.put2("account", this.joinerAccount);
            if(this.joinerGreetings != null) joiner.put2("greetings", this.joinerGreetings);

            params.putAll(joiner);

            String strParams = params.toString();
            return strParams;
            }




            /**
             * Overwrites all three joiner fields, including setting greetings to null if null is
             * passed.
             */
            public void setJoiner(final String name, final String account, final String greetings)
            {
            this.joinerAccount = account;
            this.joinerName = name;
            this.joinerGreetings = greetings;
            }




            @Override
            public void handleResponse(final HttpApiPool.ApiResponse rsp)
            {
            super.handleResponse(rsp);
            boolean success = rsp != null && rsp.code == CommonErrorCodes.SUCCESS;
            if(success)
                {
                }
            }
            } // NetworkInvitation






        } // ShareOps





    } // NetSyncTrans
