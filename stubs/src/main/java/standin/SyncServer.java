/*
 * Stand-in for the cloud sync server (networks, their config, transactions, shares and members) that
 * com.ws.up.frame.network (SyncTask/NetSyncTrans, NetworkSyncManager, NetworkShareManager) talks to
 * through com.ws.utils.HttpApiPool. A small working replacement: it keeps, per user, the networks, their
 * base info, the transactions sent for them (and the config, route info, run status and users those
 * transactions build), the members and the shares, in memory, and returns them on the routes the app
 * calls. Any access token is accepted; a token is bound to the user whose id it lists networks for.
 * A request to join a network (GET share/networks/<id>) is kept under a new request id (a UUID), and the
 * owner is told of it as the push service would: the push stand-in (com.ws.datachannel.DataChannel) in
 * this process delivers PUT /share/networks/<id>/requests/<request id> with the joiner, the permissions
 * asked, createUtc and expiresInMs. The owner's answer (DELETE .../requests/<request id>) that applies it
 * makes the joiner a member with the permit's role and the permissions granted ({target type: [ids]} in
 * the network's user list), and the joiner is pushed PUT /share/networks/<id>, on which it lists its networks again.
 *
 * Start (after a build): java -cp target/classes:<gson jar>:<android-all jar> standin.SyncServer [port]
 * (listens on 127.0.0.1; outside the app's process its pushes reach no app)
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ws.datachannel.DataChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves JSON over HTTP: handle takes the body from a "body=" query parameter or else the request
 * body, runs route under a lock on the server, and replies with recode 0 on success, 2 for an
 * unknown id, 404 (also the HTTP status) for an unmatched path, or 1 with the exception text.
 * Transactions are logged with a serverUtc stamp and applied to each network's sorted uri-to-value
 * map: PUT replaces, other methods merge into an existing value, and DELETE drops the uri and
 * every uri under it. The GET routes rebuild config, route, status and user lists from that map by
 * uri prefix.
 */
public class SyncServer {
    static class Network {
        JsonObject base = new JsonObject();
        JsonArray keyInfo = new JsonArray();
        String ownerToken;
        final Map<String, String> members = new LinkedHashMap<>();        // userID -> role
        final Map<String, JsonObject> granted = new LinkedHashMap<>();    // userID -> {target type: [ids]}
        final TreeMap<String, JsonObject> state = new TreeMap<>();         // transaction uri -> value
        final List<JsonObject> log = new ArrayList<>();
    }

    private final HttpServer http;
    private final Map<String, Network> networks = new LinkedHashMap<>();
    private final Map<String, String> tokenUsers = new LinkedHashMap<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, JsonObject> requests = new LinkedHashMap<>();
    private final Map<String, JsonObject> pendingJoins = new LinkedHashMap<>();   // token -> used share
    private static final long REQUEST_LIFE_MS = 30 * 60 * 1000L;

    public SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public SyncServer start() {
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SyncServer s = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
        System.out.println("sync server on http://127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            String query = ex.getRequestURI().getRawQuery();
            String text;
            if (query != null && query.startsWith("body=")) {
                text = URLDecoder.decode(query.substring(5), "UTF-8");
            } else {
                text = readAll(ex.getRequestBody());
            }
            JsonObject body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String token = body.has("accessToken") ? body.get("accessToken").getAsString() : "";
            synchronized (this) {
                reply = route(method, path.split("/"), body, token);
            }
            if (reply == null) {
                status = 404;
                reply = result(404, "no route " + method + " " + path);
            }
        } catch (RuntimeException e) {
            reply = result(1, String.valueOf(e));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // one request a connection: the app's HTTP pool must not reuse a connection the server may close
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject route(String m, String[] p, JsonObject body, String token) {
        int n = p.length;
        if (n >= 4 && p[0].equals("network") && p[1].equals("users") && p[3].equals("networks") && m.equals("GET")) {
            return listNetworks(p[2], token);
        }
        if (n >= 3 && p[0].equals("network") && p[1].equals("networks")) {
            String id = p[2];
            Network net = networks.get(id);
            if (n == 3 && m.equals("PUT")) return createNetwork(id, body.getAsJsonObject("networkInfo"), token);
            if (net == null) return result(2, "no network " + id);
            if (n == 3 && m.equals("DELETE")) {
                networks.remove(id);
                return result(0, null);
            }
            if (n == 4 && p[3].equals("baseInfo") && m.equals("POST")) {
                merge(net.base, body.getAsJsonObject("networkInfo"));
                return result(0, null);
            }
            if (n == 4 && p[3].equals("transactions")) {
                return m.equals("PUT") ? putTransactions(net, body.getAsJsonArray("transactions"))
                        : getTransactions(net, body.getAsJsonObject("range"));
            }
            if (n == 4 && m.equals("GET")) {
                JsonObject r = result(0, null);
                switch (p[3]) {
                    case "baseInfo": r.add("networkConfig", base(net)); return r;
                    case "configInfo": r.add("networkConfig", configInfo(net)); return r;
                    case "routeInfo": r.add("networkConfig", one("lans", routeInfo(net))); return r;
                    case "status": r.add("networkConfig", one("runStatus", runStatus(net))); return r;
                    case "users": r.add("groupMembers", users(net)); return r;
                    default: return null;
                }
            }
            return null;
        }
        if (n == 5 && p[0].equals("social") && p[1].equals("groups") && p[3].equals("members")) {
            Network net = groupOf(p[2]);
            if (net == null) return result(2, "no group " + p[2]);
            if (m.equals("DELETE")) net.members.remove(p[4]);
            else net.members.put(p[4], str(body.getAsJsonObject("userInfo"), "role", "network.user.role.user"));
            return result(0, null);
        }
        if (n == 3 && p[0].equals("network") && p[1].equals("shares")) {
            return m.equals("PUT") ? putShare(p[2], body) : useShare(p[2], token);
        }
        if (n >= 3 && p[0].equals("share") && p[1].equals("networks")) {
            Network net = networks.get(p[2]);
            if (net == null) return result(2, "no network " + p[2]);
            if (n == 5 && p[3].equals("shares") && m.equals("PUT")) return putShare(p[4], body);
            if (n == 3 && m.equals("GET")) {
                String rid = UUID.randomUUID().toString();
                body.addProperty("networkID", p[2]);
                body.addProperty("userID", tokenUsers.getOrDefault(token, token));
                requests.put(rid, body);
                tellOwner(p[2], rid, body);
                JsonObject r = result(0, null);
                r.addProperty("requestID", rid);
                return r;
            }
            if (n == 5 && p[3].equals("requests") && m.equals("DELETE")) {
                JsonObject req = requests.remove(p[4]);
                if (req == null) return result(2, "no request " + p[4]);
                if (body.has("applied") && body.get("applied").getAsBoolean()) {
                    JsonObject permit = body.getAsJsonObject("permit");
                    net.members.put(req.get("userID").getAsString(), str(permit, "role", "network.user.role.user"));
                    net.granted.put(req.get("userID").getAsString(), byType(permit.getAsJsonObject("permissions")));
                    push("/share/networks/" + p[2], new JsonObject());   // the joiner is told: its next network list holds the network
                }
                return result(0, null);
            }
        }
        return null;
    }

    /** The push to the owner of a join request, delivered apart from the joiner's reply (as the push service does). */
    private void tellOwner(String netId, String rid, JsonObject req) {
        JsonObject joiner = req.has("joiner") ? req.getAsJsonObject("joiner").deepCopy() : new JsonObject();
        joiner.addProperty("userId", str(req, "userID", ""));
        JsonObject body = one("joiner", joiner);
        body.add("permissions", req.has("permissions") ? req.get("permissions") : new JsonObject());
        body.addProperty("createUtc", System.currentTimeMillis());
        body.addProperty("expiresInMs", REQUEST_LIFE_MS);
        push("/share/networks/" + netId + "/requests/" + rid, one("body", body));
    }

    /** A PUT of the push service to this uri, delivered apart from the reply that caused it. */
    private void push(String uri, JsonObject message) {
        message.addProperty("uri", uri);
        message.addProperty("method", "PUT");
        String text = message.toString();
        new Thread(() -> {
            try {
                DataChannel.getInstance().deliver(new JSONObject(text));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    /** A permit's permissions ({permission: {target type: [ids]}}) as the user list gives them: {target type: [ids]}. */
    private static JsonObject byType(JsonObject permissions) {
        JsonObject out = new JsonObject();
        if (permissions != null) for (Map.Entry<String, JsonElement> p : permissions.entrySet()) {
            for (Map.Entry<String, JsonElement> t : p.getValue().getAsJsonObject().entrySet()) {
                if (!out.has(t.getKey())) out.add(t.getKey(), new JsonArray());
                out.getAsJsonArray(t.getKey()).addAll(t.getValue().getAsJsonArray());
            }
        }
        return out;
    }

    private JsonObject listNetworks(String uid, String token) {
        tokenUsers.put(token, uid);
        JsonObject joined = pendingJoins.remove(token);
        if (joined != null && networks.containsKey(str(joined, "networkID", ""))) {
            networks.get(str(joined, "networkID", "")).members.put(uid, str(joined, "role", "network.user.role.user"));
        }
        JsonArray list = new JsonArray();
        for (Network net : networks.values()) {
            if (!net.base.has("ownerID") && token.equals(net.ownerToken)) {
                net.base.addProperty("ownerID", uid);
                net.members.put(uid, "network.user.role.owner");
            }
            if (net.members.containsKey(uid)) list.add(base(net));
        }
        return one("networks", list, result(0, null));
    }

    private JsonObject createNetwork(String id, JsonObject info, String token) {
        Network net = new Network();
        net.ownerToken = token;
        if (info.has("keyInfo")) net.keyInfo = info.remove("keyInfo").getAsJsonArray();
        info.remove("createGroup");
        net.base = info;
        net.base.addProperty("networkID", id);
        net.base.addProperty("createUtc", System.currentTimeMillis());
        String owner = tokenUsers.get(token);
        if (owner != null) {
            net.base.addProperty("ownerID", owner);
            net.members.put(owner, "network.user.role.owner");
        }
        net.base.addProperty("usingGroup", str(info, "userGroupID", id));
        networks.put(id, net);
        return one("networkInfo", base(net), result(0, null));
    }

    private JsonObject putTransactions(Network net, JsonArray list) {
        JsonArray done = new JsonArray();
        for (JsonElement e : list) {
            JsonObject t = e.getAsJsonObject();
            t.addProperty("serverUtc", System.currentTimeMillis());
            net.log.add(t);
            apply(net, str(t, "method", "PUT"), str(t, "uri", ""), t.get("value"));
            JsonObject r = new JsonObject();
            r.add("ID", t.get("ID"));
            r.addProperty("rspCode", 0);
            done.add(r);
        }
        return one("transactions", done, result(0, null));
    }

    private JsonObject getTransactions(Network net, JsonObject range) {
        long from = range == null ? 0 : range.get("from").getAsLong();
        long to = range == null ? Long.MAX_VALUE : range.get("to").getAsLong();
        JsonArray list = new JsonArray();
        for (JsonObject t : net.log) {
            long at = t.get("serverUtc").getAsLong();
            if (at >= from && (to <= 0 || at <= to)) list.add(t);
        }
        return one("transactions", list, result(0, null));
    }

    private void apply(Network net, String method, String uri, JsonElement value) {
        JsonObject v = value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        if (method.equals("DELETE")) {
            net.state.remove(uri);
            net.state.subMap(uri + "/", uri + "0").clear();
        } else if (method.equals("PUT") || !net.state.containsKey(uri)) {
            net.state.put(uri, v);
        } else {
            merge(net.state.get(uri), v);
        }
    }

    private JsonObject putShare(String sid, JsonObject body) {
        shares.put(sid, body.getAsJsonObject("userRoleInfo"));
        return result(0, null);
    }

    private JsonObject useShare(String sid, String token) {
        JsonObject share = shares.remove(sid);
        if (share == null) return result(2, "no share " + sid);
        Network net = networks.get(str(share, "networkID", ""));
        if (net == null) return result(2, "network gone");
        String user = tokenUsers.get(token);
        if (user != null) net.members.put(user, str(share, "role", "network.user.role.user"));
        else pendingJoins.put(token, share);
        JsonObject r = result(0, null);
        r.add("userRoleInfo", share);
        return r;
    }

    private JsonObject configInfo(Network net) {
        JsonObject c = new JsonObject();
        c.add("keyInfo", net.keyInfo);
        c.add("devices", items(net, "devices/", "deviceID"));
        c.add("groups", items(net, "groups/", "groupID"));
        JsonArray groupConfigs = new JsonArray(), timers = new JsonArray();
        for (String dev : ids(net, "devices/")) {
            JsonObject gc = net.state.get("devices/" + dev + "/groupConfig");
            if (gc != null) {
                JsonObject o = copyWith(gc, "deviceID", dev);
                JsonArray slots = new JsonArray();
                for (JsonObject slot : children(net, "devices/" + dev + "/groupSlots/").values()) {
                    JsonObject group = net.state.get("groups/" + str(slot, "groupId", ""));
                    slots.add(slot.has("shortID") ? slot.get("shortID").getAsLong()
                            : group != null && group.has("shortID") ? group.get("shortID").getAsLong() : -1);
                }
                o.add("groups", slots);
                groupConfigs.add(o);
            }
            JsonObject tc = net.state.get("devices/" + dev + "/timerConfig");
            if (tc != null) {
                JsonObject o = copyWith(tc, "deviceID", dev);
                o.add("timers", list(children(net, "devices/" + dev + "/timers/"), "timerId"));
                timers.add(o);
            }
        }
        c.add("groupConfigs", groupConfigs);
        c.add("timers", timers);
        c.add("tags", nested(net, "tags/", "tagID", "/targets/", "targetID"));
        c.add("scenes", nested(net, "scenes/", "sceneID", "/items/", "itemID"));
        return c;
    }

    private JsonArray routeInfo(Network net) {
        JsonArray lans = new JsonArray();
        for (String lan : ids(net, "lans/")) {
            JsonObject o = copyWith(net.state.get("lans/" + lan), "lanID", lan);
            JsonArray hosts = new JsonArray();
            for (Map.Entry<String, JsonObject> e : net.state.entrySet()) {
                String[] u = e.getKey().split("/");
                if (u.length == 4 && u[0].equals("routes") && u[2].equals("lans") && u[3].equals(lan)) {
                    JsonObject h = copyWith(e.getValue(), "hostID", u[1]);
                    if (h.has("local") && !h.get("local").isJsonPrimitive()) h.addProperty("local", h.get("local").toString());
                    hosts.add(h);
                }
            }
            o.add("hosts", hosts);
            lans.add(o);
        }
        return lans;
    }

    private JsonArray runStatus(Network net) {
        JsonArray list = new JsonArray();
        for (String dev : ids(net, "devices/")) {
            JsonObject rs = net.state.get("devices/" + dev + "/runStatus");
            if (rs == null) continue;
            JsonObject o = copyWith(rs, "deviceID", dev);
            o.addProperty("networkID", str(net.base, "networkID", ""));
            o.add("unit", list(children(net, "devices/" + dev + "/runStatus/"), "statType"));
            list.add(o);
        }
        return list;
    }

    private JsonArray users(Network net) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : net.members.entrySet()) {
            JsonObject u = new JsonObject();
            u.addProperty("userID", e.getKey());
            u.addProperty("role", e.getValue());
            if (net.granted.containsKey(e.getKey())) u.addProperty("permissions", net.granted.get(e.getKey()).toString());
            out.put(e.getKey(), u);
        }
        for (Map.Entry<String, JsonObject> e : children(net, "users/").entrySet()) {
            JsonObject u = copyWith(e.getValue(), "userID", e.getKey());
            if (u.has("permissions") && !u.get("permissions").isJsonPrimitive()) {
                u.addProperty("permissions", u.get("permissions").toString());
            }
            out.put(e.getKey(), u);
        }
        JsonArray list = new JsonArray();
        out.values().forEach(list::add);
        return list;
    }

    // ---- helpers over the uri -> value state ----

    /** Direct children of a prefix: "devices/" gives the device ids, not "devices/x/timers/1". */
    private Map<String, JsonObject> children(Network net, String prefix) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : net.state.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            String rest = e.getKey().substring(prefix.length());
            if (!rest.contains("/")) out.put(rest, e.getValue());
        }
        return out;
    }

    private List<String> ids(Network net, String prefix) {
        return new ArrayList<>(children(net, prefix).keySet());
    }

    private JsonArray items(Network net, String prefix, String idKey) {
        return list(children(net, prefix), idKey);
    }

    private JsonArray nested(Network net, String prefix, String idKey, String sub, String subIdKey) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonObject> e : children(net, prefix).entrySet()) {
            JsonObject o = copyWith(e.getValue(), idKey, e.getKey());
            o.add("items", list(children(net, prefix + e.getKey() + sub), subIdKey));
            out.add(o);
        }
        return out;
    }

    private static JsonArray list(Map<String, JsonObject> items, String idKey) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonObject> e : items.entrySet()) out.add(copyWith(e.getValue(), idKey, e.getKey()));
        return out;
    }

    private Network groupOf(String groupId) {
        for (Network net : networks.values()) {
            if (groupId.equals(str(net.base, "userGroupID", null)) || groupId.equals(str(net.base, "networkID", null))) return net;
        }
        return null;
    }

    private static JsonObject base(Network net) {
        return net.base.deepCopy();
    }

    private static JsonObject copyWith(JsonObject v, String key, String id) {
        JsonObject o = v == null ? new JsonObject() : v.deepCopy();
        if (!o.has(key)) o.addProperty(key, id);
        return o;
    }

    private static void merge(JsonObject into, JsonObject from) {
        if (from != null) for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
    }

    private static String str(JsonObject o, String key, String dflt) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : dflt;
    }

    private static JsonObject one(String key, JsonElement value) {
        return one(key, value, new JsonObject());
    }

    private static JsonObject one(String key, JsonElement value, JsonObject into) {
        into.add(key, value);
        return into;
    }

    private static JsonObject result(int code, String reason) {
        JsonObject r = new JsonObject();
        r.addProperty("recode", code);
        if (reason != null) r.addProperty("reason", reason);
        return r;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int r; (r = in.read(b)) > 0; ) buf.write(b, 0, r);
        return buf.toString("UTF-8");
    }
}
