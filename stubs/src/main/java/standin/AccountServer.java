/*
 * Each request goes through handle. It reads JSON from a "body" query parameter or from the
 * request body, which may be gzip. It then lets route pick a handler by method plus the first two
 * path parts, with the third part as terminal id or user name. A null from route becomes an empty
 * 404, and any exception becomes recode 10000 with the exception's text. The handlers share the
 * in-memory maps, so calls must come in order: clientAuth records the terminal that login checks,
 * robotAuth stores a captcha that a matching register or requestReset removes, register and
 * requestReset store the code that activate or resetPassword removes, and login stores the session
 * that logout removes. Users are keyed by the name given at registration, and baseInfo also finds
 * one by user id by scanning all users.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud account server (a sign-in service) that com.ws.api calls through
 * OkHttpApiClient: a plain JDK HTTP server on 127.0.0.1 answering the routes of ApiClient, with
 * gzip JSON bodies or a "body" query parameter in, and {"recode":..,"reason":..} JSON out.
 * It keeps the users registered through it (in memory), checks their passwords, draws captchas,
 * sends activation and reset codes (printed, as a real server would text or mail them) and gives
 * sessions and tokens.
 * Run: java -cp target/classes:&lt;android-all jar&gt; standin.AccountServer [port]   (default 18080)
 * and start the app with -Dws.account.server=http://127.0.0.1:&lt;port&gt;.
 */
public class AccountServer {
    private static final class User {
        String userId = UUID.randomUUID().toString();
        String password;
        String nickName;
        String phone;
        String email;
        boolean active;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> clients = new ConcurrentHashMap<>();   // termId -> client id
    private final Map<String, String> captchas = new ConcurrentHashMap<>();  // termId -> captcha text
    private final Map<String, String> codes = new ConcurrentHashMap<>();     // user name -> code sent
    private final Map<String, User> users = new ConcurrentHashMap<>();       // phone or email -> user
    private final Map<String, String> sessions = new ConcurrentHashMap<>();  // userId/termId -> token

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Account server stand-in on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The text of the captcha last drawn for a terminal (what its image shows). */
    public String captcha(String termId) {
        return captchas.get(termId);
    }

    /** The activation or reset code last sent to a user (the SMS or mail). */
    public String sentCode(String userName) {
        return codes.get(userName);
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1).split("/"), body(ex));
        } catch (Exception e) {
            reply = result(10000, e.toString());
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("body=")) return new JSONObject(URLDecoder.decode(param.substring(5), "UTF-8"));
            }
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        String text = bytes.toString("UTF-8");
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private JSONObject route(String method, String[] p, JSONObject b) throws Exception {
        if (p.length < 3) return null;
        switch (method + " " + p[0] + "/" + p[1]) {
            case "PUT environment/clientAuth":
                clients.put(p[2], b.optString("clientID"));
                return result(0, "");
            case "GET environment/robotAuth":
                return captchaImage(p[2]);
            case "PUT user/newUsers":
                return register(p[2], b);
            case "DELETE user/newUsers":
                return activate(p[2], b);
            case "GET user/loginUsers":
                return requestReset(p[2], b);
            case "POST user/loginUsers":
                return resetPassword(p[2], b);
            case "PUT user/loginUsers":
                return p.length == 5 ? login(p[2], p[4], b) : null;
            case "GET user/users":
                return baseInfo(p[2]);
            case "DELETE user/users":
                return p.length == 5 ? logout(p[2], p[4]) : null;
            default:
                return null;
        }
    }

    private static JSONObject result(int code, String reason) {
        try {
            return new JSONObject().put("recode", code).put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(random.nextInt(10));
        return s.toString();
    }

    private boolean captchaOk(String termId, String text) {
        return text != null && text.equals(captchas.get(termId)) && captchas.remove(termId) != null;
    }

    private void sendCode(String userName) {
        String code = digits(6);
        codes.put(userName, code);
        System.out.println("Account server stand-in: code for " + userName + ": " + code);
    }

    private User find(String nameOrId) {
        User u = users.get(nameOrId);
        if (u == null) {
            for (User each : users.values()) if (each.userId.equals(nameOrId)) u = each;
        }
        return u;
    }

    // Four digits drawn as seven-segment figures into a JPEG (no fonts needed)
    private JSONObject captchaImage(String termId) throws Exception {
        String text = digits(4);
        captchas.put(termId, text);
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            int s = segments[text.charAt(i) - '0'], x = 8 + i * 18, y = 5;
            if ((s & 1) != 0) g.fillRect(x, y, 10, 2);
            if ((s & 2) != 0) g.fillRect(x + 8, y, 2, 10);
            if ((s & 4) != 0) g.fillRect(x + 8, y + 10, 2, 10);
            if ((s & 8) != 0) g.fillRect(x, y + 18, 10, 2);
            if ((s & 16) != 0) g.fillRect(x, y + 10, 2, 10);
            if ((s & 32) != 0) g.fillRect(x, y, 2, 10);
            if ((s & 64) != 0) g.fillRect(x, y + 9, 10, 2);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return result(0, "").put("image", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
    }

    private JSONObject register(String name, JSONObject b) {
        if (!captchaOk(b.optString("termId"), b.optString("code", null))) return result(21001, "Captcha wrong");
        User old = users.get(name);
        if (old != null && old.active) return result(name.contains("@") ? 31004 : 31005, "Already registered");
        User u = new User();
        u.password = b.optString("password");
        u.nickName = b.optString("nickName", "U");
        u.phone = b.optString("phone", null);
        u.email = b.optString("email", null);
        users.put(name, u);
        sendCode(name);
        return result(0, "");
    }

    private JSONObject activate(String name, JSONObject b) {
        User u = users.get(name);
        if (u == null) return result(31002, "Login name not found");
        if (!b.optString("code").equals(codes.get(name))) return result(21002, "Activation code wrong");
        codes.remove(name);
        u.active = true;
        return result(0, "");
    }

    private JSONObject requestReset(String name, JSONObject b) {
        if (!captchaOk(b.optString("termId"), b.optString("checkString", null))) return result(21001, "Captcha wrong");
        User u = users.get(name);
        if (u == null || !u.active) return result(31002, "Login name not found");
        sendCode(name);
        return result(0, "");
    }

    private JSONObject resetPassword(String name, JSONObject b) {
        User u = users.get(name);
        if (u == null || !u.active) return result(31002, "Login name not found");
        if (!b.optString("code").equals(codes.get(name))) return result(21001, "Code wrong");
        codes.remove(name);
        u.password = b.optString("newPassword");
        return result(0, "");
    }

    private JSONObject login(String name, String termId, JSONObject b) throws JSONException {
        if (!clients.containsKey(termId)) return result(32001, "Terminal not authorised");
        User u = users.get(name);
        if (u == null || !u.active) return result(31002, "Login name not found");
        if (!u.password.equals(b.optString("userPassword"))) return result(33001, "Password incorrect");
        String token = UUID.randomUUID().toString();
        sessions.put(u.userId + "/" + termId, token);
        return result(0, "").put("userID", u.userId).put("accessToken", token)
                .put("refreshToken", UUID.randomUUID().toString()).put("accessTokenExpiresIn", 7200);
    }

    private JSONObject baseInfo(String nameOrId) throws JSONException {
        User u = find(nameOrId);
        if (u == null) return result(31001, "User information not found");
        return result(0, "")
                .put("baseInfo", new JSONObject().put("nickName", u.nickName).put("status", "normal"))
                .put("contactInfo", new JSONObject().putOpt("phone", u.phone).putOpt("email", u.email));
    }

    private JSONObject logout(String userId, String termId) {
        return sessions.remove(userId + "/" + termId) != null ? result(0, "") : result(31003, "No session");
    }
}
