/*
 * Holds the signed-in account: its display name, user and owner ids and access token, and it
 * offers network sharing through its NetworkShareManager. save and restore write this state to a
 * map and read it back, storing the ids through ISRUtil. Being logged in is judged from the token:
 * getLoginId falls back to the local identity until both a token and a user id are set.
 */
package com.ws.up.frame.account;

import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkShareManager;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud account the core acts for: its name, user and owner ids and access token, and the
 * network shares made through it.
 */
public class AccountInfo implements ISaveRestore {
    /** Account events; listeners override what they need. */
    public interface Listener {
    }

    private String name;
    private UniId userId;
    private UniId ownerId = null;
    private String accessToken = null;

    public final NetworkShareManager shareManager = new NetworkShareManager();
    /** Share records of this account by share id. */
    public final Map<UniId, Object> shareStore = new ConcurrentHashMap<>();

    public class AccountNetwork {
        /**
         * Hands the share to the account's share manager, whose result reaches the callback.
         */
        public void share(NetworkShareManager.SharedNetwork network, String packageId, ResultCodes.ResultDataCallback<String> callback) {
            shareManager.shareNetwork(network, packageId, callback);
        }
    }

    public final AccountNetwork accountNetwork = new AccountNetwork();

    public AccountInfo(String name, UniId id) {
        this.name = name;
        this.userId = id;
    }

    public UniId getUserId() {
        return userId;
    }

    /**
     * Same value as getUserId.
     */
    public UniId userId() {
        return userId;
    }

    public void setUserId(UniId userId) {
        this.userId = userId;
    }

    public void setOwnerId(UniId ownerId) {
        this.ownerId = ownerId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The account user once logged in, else the local identity. */
    public UniId getLoginId() {
        return accessToken != null && userId != null ? userId : UniId.MAC_ID;
    }

    public String getDisplayName() {
        return name;
    }

    public String getAccountName() {
        // When an owner id is set, its text form takes precedence over the name.
        return ownerId != null ? ownerId.toText() : name;
    }

    @Override
    public void save(Map<String, Object> map) {
        // name is always written, even when null; the token and ids are written only when set.
        map.put("name", name);
        if (accessToken != null) map.put("token", accessToken);
        if (userId != null) ISRUtil.saveRestorable(userId, "userId", map);
        if (ownerId != null) ISRUtil.saveRestorable(ownerId, "ownerId", map);
    }

    @Override
    public Object restore(Map<String, Object> map) {
        if (map.get("name") instanceof String) name = (String) map.get("name");
        // A missing token clears the current one, while missing ids keep their current values; a
        // name that is not a String is ignored.
        accessToken = map.get("token") instanceof String ? (String) map.get("token") : null;
        if (map.containsKey("userId")) userId = (UniId) ISRUtil.loadRestorable(new UniId(0L, 0L), "userId", map);
        if (map.containsKey("ownerId")) ownerId = (UniId) ISRUtil.loadRestorable(new UniId(0L, 0L), "ownerId", map);
        return this;
    }
}
