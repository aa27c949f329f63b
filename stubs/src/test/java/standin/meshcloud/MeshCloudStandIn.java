package standin.meshcloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the mesh cloud that the com.calterex mesh library talks to: its config server
 * (tenants, sites, files, device blacklist, gateways) and its command and control server, which
 * relays model messages to the mesh devices. Both are served here, on 127.0.0.1, on the port given
 * (java standin.meshcloud.MeshCloudStandIn PORT, or new MeshCloudStandIn(port).start()).
 * It keeps what it is given; each device keeps a state per model that the set messages change,
 * and a device's reply is that state. Device replies (and the admin calls on a mesh) are
 * deferred: 202 with a link that then answers 200 with the reply. A command to a blacklisted
 * device is refused with 403, a mesh type other than csrmesh with 400; errors carry a JSON ErrorResponse.
 */
public class MeshCloudStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DEVICES = "/tenants/([^/]+)/sites/([^/]+)/meshes/([^/]+)/devices/([^/]+)";
    /** model: key of the reply list by default, then message=key where it differs ("-" = the entry itself). */
    private static final String[] REPLY_KEYS = {
            "light:state get_white=white set_white=white",
            "action:setActionAck delete=deleteAck get=setAction get_action_status=actionStatus",
            "actuator:valueAck get_types=types",
            "asset:state", "attention:state", "battery:state", "bearer:state", "time:state",
            "sensor:state get_types=types read_value=value write_value=value",
            "beacon:beaconStatus get_payload=setPayload get_types=types set_payload=payloadAck",
            "beaconproxy:- get_devices=devices get_status=proxyStatus",
            "config:deviceIdentifier get_info=info get_message_params=messageParams set_message_params=messageParams"
                    + " get_parameters=parameters set_parameters=parameters",
            "group:modelGroupid get_number_of_model_groupids=numberOfModelGroupids",
    };
    /** What a device reports before it is set: the fields its replies can't leave out. */
    private static final String[] INITIAL_STATES = {
            "light:{\"power\":\"OFF\"}", "battery:{\"batteryLevel\":100,\"batteryState\":0}",
    };

    private final HttpServer server;
    private final Map<String, Map<String, Object>> tenants = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sites = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> blacklist = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> deviceStates = new ConcurrentHashMap<>();
    private final Map<String, Object> opcodeReplies = new ConcurrentHashMap<>();
    private final Map<String, Object> deferred = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public MeshCloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public MeshCloudStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of both servers, for Config.setCONFIGServerUrl and Config.setCNCServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new MeshCloudStandIn(Integer.parseInt(args[0])).start().url());
    }

    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            byte[] body = read(ex.getRequestBody());
            if (ex.getRequestHeaders().getFirst("CsrmeshApplicationCode") == null) {
                reply = error(401, "no application code");
            } else if (!"csrmesh".equals(query(ex.getRequestURI().getRawQuery()).getOrDefault("mesh_type", "csrmesh"))) {
                reply = error(400, "unknown mesh type");
            } else {
                reply = route(method, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] out = reply.body instanceof byte[] ? (byte[]) reply.body
                : reply.body == null ? new byte[0] : JSON.writeValueAsBytes(reply.body);
        ex.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        String[] p;
        if ((p = match("/responses/([0-9]+)", path)) != null && deferred.containsKey(p[0])) {
            return new Reply(200, deferred.get(p[0]));
        }
        if ((p = match("/blacklist" + DEVICES + "/state", path)) != null) {
            Map<String, Object> state = blacklist.get(key(p));
            return defer(state != null ? state : map("deviceId", p[3], "action", "none"));
        }
        if ((p = match("/blacklist" + DEVICES, path)) != null && method.equals("POST")) {
            blacklist.put(key(p), map("deviceId", p[3], "action", query.get("action"),
                    "validity", query.containsKey("validity") ? Integer.valueOf(query.get("validity")) : null));
            return new Reply(204, null);
        }
        if ((p = match("/objecttransfer/tenants/([^/]+)/sites/([^/]+)/meshes/([^/]+)", path)) != null) {
            Map<String, Object> request = json(body);
            return defer(map("objectId", request.get("objectId"), "size", ((List<?>) request.getOrDefault("data", new ArrayList<>())).size()));
        }
        if ((p = match("/tenants/([^/]+)/sites/([^/]+)/meshes/([^/]+)/opcode", path)) != null) {
            return defer(map("opcodes", json(body).get("opcodes")));
        }
        if ((p = match("/tenants/([^/]+)/sites/([^/]+)/meshes/([^/]+)/opcode/([^/]+)", path)) != null) {
            Object answer = opcodeReplies.get(p[2] + "/" + p[3]);
            return answer != null ? new Reply(200, answer) : error(404, "no reply to opcode " + p[3]);
        }
        if ((p = match(DEVICES + "/([a-z]+)/([a-z_]+)", path)) != null) {
            return blacklisted(p) ? error(403, "device " + p[3] + " is blacklisted") : defer(deviceMessage(p, json(body)));
        }
        if ((p = match(DEVICES, path)) != null) {
            if (blacklisted(p)) return error(403, "device " + p[3] + " is blacklisted");
            Map<String, Object> request = json(body);
            opcodeReplies.put(p[2] + "/" + request.get("opcode"), map("opcode", request.get("opcode"), "payload", request.get("payload")));
            return new Reply(201, null);
        }
        if ((p = match("/tenants/([^/]+)/files/([^/]+)", path)) != null) {
            String name = p[0] + "/" + p[1];
            if (method.equals("PUT")) {
                if (files.containsKey(name) && "false".equals(query.get("overwrite"))) return error(409, "file exists");
                files.put(name, body);
                return new Reply(201, fileInfo(p[1], body));
            }
            if (!files.containsKey(name)) return error(404, "no file " + p[1]);
            if (method.equals("DELETE")) files.remove(name);
            return method.equals("DELETE") ? new Reply(204, null) : new Reply(200, files.get(name));
        }
        if ((p = match("/tenants/([^/]+)/file_metadata/([^/]+)", path)) != null) {
            byte[] file = files.get(p[0] + "/" + p[1]);
            return file != null ? new Reply(200, fileInfo(p[1], file)) : error(404, "no file " + p[1]);
        }
        if ((p = match("/tenants/([^/]+)/sites(?:/([^/]+))?", path)) != null) {
            if (!tenants.containsKey(p[0])) return error(404, "no tenant " + p[0]);
            return records(sites, p[0] + "/", p[1], "siteId", "sites", method, body);
        }
        if ((p = match("/tenants(?:/([^/]+))?", path)) != null) {
            return records(tenants, "", p[0], "tenantId", "tenants", method, body);
        }
        if (path.equals("/gateways/profile")) {
            return new Reply(200, map("gatewayId", "standin-gateway", "meshId", String.valueOf(tenants.size())));
        }
        if (path.equals("/gateways/masp/new_device_broadcast")) {
            return new Reply(200, map("href", "/gateways/masp/new_device_broadcast/status"));
        }
        if (path.equals("/gateways/masp/new_device_broadcast/status")) {
            return new Reply(200, map("state", "broadcasting"));
        }
        if (match("/meshes/([^/]+)", path) != null && method.equals("DELETE")) {
            return new Reply(204, null);
        }
        return error(404, "no route " + method + " " + path);
    }

    /** Tenants or sites: created (with a given or a new id), read, listed, patched, deleted. */
    private Reply records(Map<String, Map<String, Object>> store, String scope, String id, String idKey, String listKey,
                          String method, byte[] body) throws IOException {
        if (id == null && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : store.entrySet()) {
                if (e.getKey().startsWith(scope)) list.add(e.getValue());
            }
            return new Reply(200, map(listKey, list));
        }
        if (method.equals("POST")) {
            id = id != null ? id : idKey.substring(0, 1) + nextId.getAndIncrement();
            if (store.containsKey(scope + id)) return error(409, id + " exists");
            Map<String, Object> record = json(body);
            record.put(idKey, id);
            store.put(scope + id, record);
            return new Reply(201, map(idKey, id));
        }
        Map<String, Object> record = store.get(scope + id);
        if (record == null) return error(404, "no " + idKey + " " + id);
        if (method.equals("PATCH")) record.putAll(json(body));
        if (method.equals("DELETE")) {
            store.remove(scope + id);
            return new Reply(204, null);
        }
        return new Reply(200, record);
    }

    /** A model message to a device: set messages change the device's state; the reply is that state. */
    private Object deviceMessage(String[] p, Map<String, Object> request) throws IOException {
        String model = p[4], message = p[5];
        request.remove("modelName");
        request.remove("messageName");
        Map<String, Object> state = deviceStates.get(key(p) + "/" + model);
        if (state == null) {
            state = new LinkedHashMap<>();
            for (String initial : INITIAL_STATES) {
                if (initial.startsWith(model + ":")) state.putAll(json(initial.substring(model.length() + 1).getBytes()));
            }
            deviceStates.put(key(p) + "/" + model, state);
        }
        state.putAll(request);
        Map<String, Object> entry = map("deviceId", Integer.valueOf(p[3]));
        entry.putAll(state);
        String replyKey = replyKey(model, message);
        return replyKey.equals("-") ? entry : map(replyKey, Collections.singletonList(entry));
    }

    private static String replyKey(String model, String message) {
        for (String row : REPLY_KEYS) {
            if (!row.startsWith(model + ":")) continue;
            String[] keys = row.substring(model.length() + 1).split(" ");
            for (int i = 1; i < keys.length; i++) {
                if (keys[i].startsWith(message + "=")) return keys[i].substring(message.length() + 1);
            }
            return keys[0];
        }
        throw new IllegalArgumentException("no model " + model);
    }

    private Reply defer(Object answer) {
        String id = String.valueOf(nextId.getAndIncrement());
        deferred.put(id, answer);
        return new Reply(202, map("href", "/responses/" + id));
    }

    private boolean blacklisted(String[] p) {
        Map<String, Object> entry = blacklist.get(key(p));
        return entry != null && !"unblock".equals(entry.get("action"));
    }

    private static String key(String[] p) {
        return p[0] + "/" + p[1] + "/" + p[2] + "/" + p[3];
    }

    private static Map<String, Object> fileInfo(String name, byte[] content) {
        return map("fileName", name, "size", content.length, "rev", Integer.toHexString(Arrays.hashCode(content)));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, map("statusCode", status, "message", message));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) throws IOException {
        return body.length == 0 ? new LinkedHashMap<>() : JSON.readValue(body, LinkedHashMap.class);
    }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
