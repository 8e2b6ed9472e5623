/*
 * Stand-in for the product's HTTP API (part of the server stand-in, see EmergencyServer): every endpoint the apps
 * call, answered from the state that earlier calls stored. Users and their devices, guardians (receivers) and their
 * links, certification numbers, emergency calls, live streams, safe areas, location alarms, MDM data. Replies are
 * {"result": code, "extras": {...}} as the apps read them. No licence is granted by default: the purchase call can't
 * be verified with the store from here and no coupon has been issued, so a new user stays without one. The operator's
 * calls (public methods: addUser, grantLicense...) set up what the operator's console would; only tests call them.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public class Api {
    static final String APP_PACKAGE = "com.lanravex.android.emergency.user";
    static final int MAX_DEVICES = 1;
    static final int CAPTCHA_AFTER_FAILURES = 3;
    static final String INFO_KEY = "REPLACE_WITH_32_BYTE_TOKEN_KEY__"; // the app's key for /device/user/info.do's q

    interface Handler {
        Object handle(EmergencyServer.Request r) throws IOException;
    }

    /** A result code other than success, as the caller reads it. */
    static class Fail extends RuntimeException {
        final String code;
        final JsonObject extras;

        Fail(String code) {
            this(code, new JsonObject());
        }

        Fail(String code, JsonObject extras) {
            super(code);
            this.code = code;
            this.extras = extras;
        }
    }

    static class User {
        String id, password, name, email, linkType, dateOfBirth, sex, lineNumber, orgId;
        boolean left;
        int failures;
        long regDate = System.currentTimeMillis();
        JsonObject subs; // the licence: null until one is granted
        final List<JsonObject> purchases = new ArrayList<>(); // the licences granted, newest first
        byte[] image, thumbnail;
        Receiver integration;
        final Map<String, Device> devices = new LinkedHashMap<>();
    }

    static class Device {
        String deviceId, token, model, os, lineNumber;
        User user;
        long regDate = System.currentTimeMillis();
        final Map<String, Link> guardians = new LinkedHashMap<>();
        final Map<String, Receiver> certNumbers = new HashMap<>(); // cert -> guardian who entered it (or null)
        JsonArray installedApps = new JsonArray();
        JsonObject policy; // the MDM policy a guardian set, null until one is
        final String masterKey = UUID.randomUUID().toString().replace("-", "");
        final List<String> policyAcks = new ArrayList<>();
    }

    static class Receiver {
        String id, password, name, email, linkType, token, publishId, os, model, lineNumber;
        int failures;
        byte[] image, thumbnail;
        final Map<String, Link> devices = new LinkedHashMap<>();

        String topic() {
            return "/receiver/" + id + "_" + publishId;
        }
    }

    static class Link {
        Receiver receiver;
        Device device;
        String nickname;
        boolean paired;
        long regDate = System.currentTimeMillis();
        JsonArray safeZones = new JsonArray();
        final Map<Long, JsonObject> alarms = new LinkedHashMap<>();
    }

    static class Call {
        String uid, callType, message, status = "N", procUserId, procUserType;
        Device device;
        long seq, time = System.currentTimeMillis(), endTime;
        int locations;
        Stream stream;
    }

    static class Stream {
        String id, uri;
        Call call;
        boolean published;
        int width = 640, height = 480;
        long start = System.currentTimeMillis(), end;
        byte[] record; // what the media server kept when the stream stopped
    }

    private final EmergencyServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Receiver> receivers = new HashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final Map<String, Stream> streams = new HashMap<>();
    final Map<Long, Stream> records = new HashMap<>(); // auto-recordings by their seq (21011)
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> verifications = new HashMap<>(); // identity verification: reqNo -> the deviceAccessToken issued with it
    private final Map<String, JsonObject> coupons = new HashMap<>(); // issued by the operator: none here
    final Map<String, JsonObject> organizations = new LinkedHashMap<>();
    final Map<Long, JsonObject> notices = new LinkedHashMap<>();
    private JsonObject appVersion = obj("versionName", "1.0", "versionCode", 1, "requiredVersionCode", 0, "description", "");
    private byte[] appFile; // the published version's package, null until one is published
    private long seq;

    Api(EmergencyServer server) {
        this.server = server;
        routes();
    }

    /** Adds a user account, as the operator's sign-up would (no licence comes with it). */
    public synchronized void addUser(String id, String password, String name) {
        User u = new User();
        u.id = id;
        u.password = password;
        u.name = name;
        u.linkType = "Z";
        u.dateOfBirth = "19950315"; // a verified person's birth date and sex, as the sign-up stores them
        u.sex = "F";
        users.put(id, u);
    }

    /**
     * Grants a user a term licence (type J) of a product for some days, as the operator's console would: the only way a
     * licence comes about here, listed among the user's purchases (store "operator"). Only a test's own call grants one;
     * nothing in the start or the HTTP API calls this.
     */
    public synchronized void grantLicense(String userId, String productId, String productInfo, int maxReceiverCount, long maxSpace, int days) {
        users.get(userId).subs = obj("productId", productId, "productInfo", productInfo, "licenseType", "J", "licenseMaxReceiverCount", maxReceiverCount,
                "licenseMaxSpace", maxSpace, "licenseExpireDate", System.currentTimeMillis() + days * 86_400_000L);
        users.get(userId).purchases.add(0, obj("orderId", newToken(), "productId", productId, "productInfo", productInfo, "store", "operator",
                "regDate", System.currentTimeMillis()));
    }

    /** Adds an organisation users may belong to (their settings' organisation list), as the operator's console would. */
    public synchronized void addOrganization(String id, String name, String countryCode, String countryName) {
        organizations.put(id, obj("id", id, "name", name, "countryCode", countryCode, "countryName", countryName, "countryImage", null));
    }

    /**
     * Publishes a notice, as the operator's console would: listed and shown on the notice pages, counted in getAppInfo's
     * lastNoticeSeq; a popup one also opens by itself, then stays away dontShowInterval days (0: once, -1: never).
     * Returns its seq.
     */
    public synchronized long addNotice(String title, String content, boolean popup, int dontShowInterval) {
        long id = ++seq;
        notices.put(id, obj("seq", id, "title", title, "content", content, "popup", popup, "dontShowInterval", dontShowInterval,
                "regDate", System.currentTimeMillis()));
        return id;
    }

    /**
     * Stores an MDM policy for a user's device and tells the device to fetch it (cmd 33), as a guardian's web console
     * would through the server. The policy holds what the device's mdm.Policy reads: workTimes, whitePackages,
     * notAllowedPackages, holidays and, if wanted, onForceLock, serviceEnable, servicePause, clearResources; the server
     * adds the policy's uid and the device's master key. Returns the uid.
     */
    public synchronized String setMdmPolicy(String deviceId, JsonObject policy) {
        Device d = devices.get(deviceId);
        String uid = newToken();
        d.policy = policy.deepCopy();
        d.policy.addProperty("uid", uid);
        d.policy.addProperty("masterKey", d.masterKey);
        toUser(d, message(33, d.deviceId, "policyUid", uid));
        return uid;
    }

    /**
     * Publishes a version of the app, as the operator's console would: getAppInfo reports the latest (name, code, the
     * code below which updating is required, 0 for none, and what is new) and /device/app/download.do serves its file.
     */
    public synchronized void publishAppVersion(String versionName, int versionCode, int requiredVersionCode, String description, byte[] file) {
        appVersion = obj("versionName", versionName, "versionCode", versionCode, "requiredVersionCode", requiredVersionCode, "description", description);
        appFile = file;
    }

    /** Sends every device the server's broadcast (cmd 13 on /device/common), as the operator's console would; priority -1, 0, 10 or 999. */
    public synchronized void broadcast(int priority, String text) {
        server.publish("/device/common", message(13, null, "priority", priority, "message", text));
    }

    /** The policy uids a device acknowledged and the apps it uploaded last, as the operator's console shows them. */
    public synchronized List<String> getPolicyAcks(String deviceId) {
        return new ArrayList<>(devices.get(deviceId).policyAcks);
    }

    public synchronized JsonArray getInstalledApps(String deviceId) {
        return devices.get(deviceId).installedApps.deepCopy();
    }

    /** A message a client published on the broker: each location a user's device sends in its call goes on to the call's guardians (21005). */
    synchronized void onPublish(String topic, String payload) {
        Call c = calls.get(topic.substring(topic.lastIndexOf('/') + 1));
        if (!topic.startsWith("/device/emergency/call/") || c == null || !payload.startsWith("{")) {
            return;
        }
        JsonObject m = JsonParser.parseString(payload).getAsJsonObject();
        if (m.has("cmd") && m.get("cmd").getAsInt() == 7 && m.get("resultCode").getAsInt() == 1) {
            toGuardians(c.device, null, message(21005, c.device.deviceId, "timestamp", m.get("timestamp"), "uid", c.uid,
                    "type", "P".equals(c.status) ? "C" : "E", "provider", m.get("provider"), "latitude", m.get("latitude"),
                    "longitude", m.get("longitude"), "addr", m.get("addr"), "uidLocationMessageCount", ++c.locations));
        }
    }

    synchronized EmergencyServer.Reply handle(EmergencyServer.Request r) throws IOException {
        if (r.path.startsWith("/files/")) {
            return file(r.path);
        }
        Handler h = routes.get(r.path);
        if (h == null) {
            return null;
        }
        Object out;
        try {
            out = h.handle(r);
        } catch (Fail f) {
            out = envelope(f.code, f.extras);
        }
        return out instanceof EmergencyServer.Reply ? (EmergencyServer.Reply) out : EmergencyServer.Reply.json((JsonElement) out);
    }

    // ---- helpers

    private static JsonObject envelope(String result, JsonObject extras) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.add("extras", extras);
        return o;
    }

    private static JsonObject ok(JsonObject extras) {
        return envelope("success", extras);
    }

    private static JsonObject ok() {
        return ok(new JsonObject());
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) {
                o.add(k, JsonNull.INSTANCE);
            } else if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    private static String need(EmergencyServer.Request r, String name) {
        String v = r.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail("empty");
        }
        return v;
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private Device user(EmergencyServer.Request r) {
        Device d = devices.get(r.get("deviceId"));
        if (d == null || d.token == null || !d.token.equals(r.get("token"))) {
            throw new Fail("expiredSession");
        }
        return d;
    }

    private Receiver receiver(EmergencyServer.Request r) {
        Receiver g = receivers.get(r.get("receiverId"));
        if (g == null || g.token == null || !g.token.equals(r.get("token"))) {
            throw new Fail("expiredSession");
        }
        return g;
    }

    private Link link(Receiver g, String deviceId) {
        Link l = g.devices.get(deviceId);
        if (l == null) {
            throw new Fail("empty");
        }
        return l;
    }

    /** The captcha rule: after repeated failures an answer is needed, and a given answer must match the image. */
    private void captcha(EmergencyServer.Request r, boolean required) {
        String answer = r.get("captchaAnswer");
        if (answer == null || answer.isEmpty()) {
            if (required) {
                throw new Fail("enterCaptcha", obj("showCaptcha", true));
            }
            return;
        }
        if (!answer.equals(captchas.remove(r.remote))) {
            throw new Fail("invalidCaptcha", obj("showCaptcha", true));
        }
    }

    private String fileUrl(String kind, String id) {
        return "http://" + EmergencyServer.HOST + ":" + server.getHttpPort() + "/files/" + kind + "/" + id;
    }

    private JsonObject profile(String kind, String id, byte[] image, byte[] thumbnail) {
        return obj("profileImagePath", image == null ? null : fileUrl(kind + "-image", id),
                "profileThumbnailImagePath", thumbnail == null ? null : fileUrl(kind + "-thumbnail", id));
    }

    private EmergencyServer.Reply file(String path) {
        String[] p = path.split("/"); // "", files, kind, id
        if (p.length < 4) {
            return null;
        }
        byte[] data = null;
        if (p[2].startsWith("user-") && users.containsKey(p[3])) {
            User u = users.get(p[3]);
            data = p[2].endsWith("image") ? u.image : u.thumbnail;
        } else if (p[2].startsWith("receiver-") && receivers.containsKey(p[3])) {
            Receiver g = receivers.get(p[3]);
            data = p[2].endsWith("image") ? g.image : g.thumbnail;
        } else if (p[2].equals("stream") && streams.containsKey(p[3])) {
            data = server.mediaOf(p[3]);
            return data == null ? null : flv(p[3], data);
        }
        return data == null ? null : new EmergencyServer.Reply(200, "image/jpeg", data);
    }

    /** A stream's FLV as a download: its length and its file name. */
    private static EmergencyServer.Reply flv(String streamId, byte[] data) {
        EmergencyServer.Reply reply = new EmergencyServer.Reply(200, "video/x-flv", data);
        reply.headers.put("Content-Disposition", "attachment; filename=" + streamId + ".flv");
        return reply;
    }

    private JsonObject message(int cmd, String deviceId, Object... kv) {
        JsonObject m = obj(kv);
        m.addProperty("cmd", cmd);
        m.addProperty("deviceId", deviceId);
        m.addProperty("messageId", UUID.randomUUID().toString());
        m.addProperty("messageTimestamp", System.currentTimeMillis());
        return m;
    }

    /** To the user's device: its inbound topic. */
    private void toUser(Device d, JsonObject m) {
        server.publish("/device/p/inbound/" + d.deviceId, m);
    }

    /** To every guardian of a device, but one. */
    private void toGuardians(Device d, Receiver except, JsonObject m) {
        for (Link l : d.guardians.values()) {
            if (l.receiver != except) {
                server.publish(l.receiver.topic(), m);
            }
        }
    }

    private void requireSubscription(Device d) {
        if (d.user.subs == null) {
            throw new Fail("emptySubscription");
        }
    }

    private int maxReceivers(User u) {
        return u.subs == null ? 0 : u.subs.get("licenseMaxReceiverCount").getAsInt();
    }

    private JsonObject guardianJson(Link l) {
        Receiver g = l.receiver;
        JsonObject o = obj("receiverId", g.id, "publishId", g.publishId, "name", g.name, "os", g.os, "model", g.model,
                "regDate", l.regDate, "userId", g.id, "lineNumber", g.lineNumber);
        profile("receiver", g.id, g.image, g.thumbnail).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private JsonObject page(List<JsonObject> all, EmergencyServer.Request r) {
        int size = 20;
        int page = r.get("page") == null ? 1 : Math.max(1, Integer.parseInt(r.get("page")));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(all.get(i));
        }
        return obj("list", list, "paging", obj("currentPage", page, "viewDataCount", size, "totalCount", all.size(),
                "totalPage", (all.size() + size - 1) / size));
    }

    /** Whether a search (sdate, edate as yyyy-MM-dd; skey procId with its sval) finds a row of that call and time. */
    private static boolean found(EmergencyServer.Request r, Call c, long time) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
        String from = r.get("sdate"), to = r.get("edate"), who = r.get("sval");
        return (from == null || from.isEmpty() || day.compareTo(from) >= 0) && (to == null || to.isEmpty() || day.compareTo(to) <= 0)
                && (!"procId".equals(r.get("skey")) || who == null || who.isEmpty() || who.equals(c.procUserId));
    }

    private Call call(Receiver g, EmergencyServer.Request r) {
        Call c = calls.get(need(r, "uid"));
        if (c == null || !g.devices.containsKey(c.device.deviceId)) {
            throw new Fail("empty");
        }
        return c;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    // ---- the endpoints

    private void routes() {
        // --- start-up, accounts
        routes.put("/device/getAppInfo.do", r -> {
            JsonArray popups = new JsonArray();
            long last = 0;
            for (JsonObject n : notices.values()) {
                last = n.get("seq").getAsLong();
                if (n.get("popup").getAsBoolean()) {
                    popups.add(obj("seq", n.get("seq"), "title", n.get("title"), "dontShowInterval", n.get("dontShowInterval")));
                }
            }
            JsonObject info = appVersion.deepCopy();
            info.addProperty("lastNoticeSeq", last);
            info.addProperty("redirectFileDownload", appFile != null);
            info.addProperty("featureFlags", 0);
            info.add("showPopupNoticeInfo", popups);
            return APP_PACKAGE.equals(r.get("p")) ? info : new JsonObject();
        });
        routes.put("/device/app/download.do", r -> appFile == null ? new EmergencyServer.Reply(404, "text/plain", new byte[0])
                : new EmergencyServer.Reply(200, "application/vnd.android.package-archive", appFile));
        routes.put("/device/app/manual.do", r -> EmergencyServer.Reply.text("text/html", html("사용 설명서", "<p>긴급 호출, 보호자, 안심귀가, 안심영역 사용법</p>")));
        routes.put("/res/pdf/app-manual-android.pdf", r -> new EmergencyServer.Reply(200, "application/pdf",
                "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1)));
        routes.put("/device/user/country.do", r -> ok(obj("iso", "KR", "name", "대한민국")));
        routes.put("/captcha/img", r -> {
            String answer = digits(5);
            captchas.put(r.remote, answer);
            BufferedImage img = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 160, 50);
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
            g.drawString(answer, 20, 36);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new EmergencyServer.Reply(200, "image/png", out.toByteArray());
        });
        routes.put("/device/user/isRegister.do", r -> {
            User u = users.get(need(r, "userId"));
            if (u == null) {
                throw new Fail("empty");
            }
            return u.left ? envelope("leave", new JsonObject()) : ok();
        });
        routes.put("/device/user/login.do", this::userLogin);
        routes.put("/device/user/register.do", r -> {
            String id = need(r, "id");
            if (users.containsKey(id) && !users.get(id).left) {
                throw new Fail("duplicateId");
            }
            // a verified sign-up carries the token its verification issued
            if (r.get("reqNo") != null && !String.valueOf(verifications.get(r.get("reqNo"))).equals(r.get("deviceAccessToken"))) {
                throw new Fail("invalidVerification");
            }
            User u = new User();
            u.id = id;
            u.password = r.get("password");
            u.name = r.get("name");
            u.linkType = r.get("linkType") == null ? "Z" : r.get("linkType");
            u.dateOfBirth = r.get("dateOfBirth");
            u.sex = r.get("sex");
            u.email = r.get("email");
            users.put(id, u);
            return ok();
        });
        routes.put("/device/user/device/delete.do", r -> {
            User u = checkUser(r);
            for (String id : need(r, "ids").split(",")) {
                Device d = u.devices.remove(id.trim());
                if (d != null) {
                    devices.remove(d.deviceId);
                }
            }
            return ok();
        });
        // the account's e-mail must match; a temporary password then replaces the old one and goes out by mail (here: the log)
        routes.put("/user/find/password.do", r -> {
            boolean guardian = "R".equals(r.get("ut"));
            String form = "<form method=\"post\" action=\"/user/find/password.do?ut=R\"><input name=\"id\"><input name=\"email\"><button>확인</button></form>";
            if (guardian && "GET".equals(r.method)) {
                return EmergencyServer.Reply.text("text/html", html("비밀번호 찾기", form));
            }
            User u = guardian ? null : users.get(r.get("id"));
            Receiver g = guardian ? receivers.get(r.get("id")) : null;
            String email = u != null ? u.email : g != null ? g.email : null;
            boolean match = email != null && email.equals(r.get("email"));
            if (match) {
                String temporary = digits(8);
                if (u != null) {
                    u.password = temporary;
                } else {
                    g.password = temporary;
                }
                System.out.println("mail to " + email + ": 임시 비밀번호 " + temporary);
            }
            if (guardian) {
                return EmergencyServer.Reply.text("text/html", html("비밀번호 찾기", match
                        ? "<p>임시 비밀번호를 " + email + " (으)로 보냈습니다.</p><button onclick=\"Android.close()\">확인</button>"
                        : "<p>아이디와 이메일이 일치하지 않습니다.</p>" + form));
            }
            return obj("result", match ? "success" : "password_incorrect_check");
        });
        routes.put("/device/user/login/token/refresh.do", r -> {
            Device d = user(r);
            d.token = newToken();
            return ok(obj("token", d.token));
        });
        routes.put("/device/receiver/login/token/refresh.do", r -> {
            Receiver g = receiver(r);
            g.token = newToken();
            return ok(obj("token", g.token));
        });
        routes.put("/device/receiver/login.do", r -> {
            Receiver g = receivers.get(need(r, "id"));
            if (g == null) {
                throw new Fail("empty");
            }
            captcha(r, g.failures >= CAPTCHA_AFTER_FAILURES);
            if ("Z".equals(r.get("linkType")) ? !g.password.equals(r.get("password")) : !r.get("linkType").equals(g.linkType)) {
                g.failures++;
                throw new Fail("failure", obj("showCaptcha", g.failures >= CAPTCHA_AFTER_FAILURES));
            }
            g.failures = 0;
            g.token = newToken();
            g.os = r.get("os");
            g.model = r.get("model");
            if (r.get("lineNumber") != null) {
                g.lineNumber = r.get("lineNumber");
            }
            return ok(obj("token", g.token, "publishId", g.publishId, "profileInfo", profile("receiver", g.id, g.image, g.thumbnail)));
        });
        routes.put("/device/receiver/register.do", r -> {
            captcha(r, false);
            String id = need(r, "id");
            if (receivers.containsKey(id)) {
                throw new Fail("duplicateId");
            }
            Receiver g = new Receiver();
            g.id = id;
            g.name = r.get("name");
            g.password = r.get("password");
            g.email = r.get("email");
            g.linkType = r.get("linkType") == null ? "Z" : r.get("linkType");
            g.os = r.get("os");
            g.model = r.get("model");
            g.lineNumber = r.get("lineNumber");
            g.publishId = digits(8);
            receivers.put(id, g);
            return ok();
        });
        routes.put("/device/user/getRegisterInfo.do", r -> {
            Device d = user(r);
            User u = d.user;
            // without a licence: an empty one (no guardian slot, no space), as the screens read it
            JsonObject license = u.subs != null ? u.subs : obj("licenseMaxReceiverCount", 0, "licenseMaxSpace", 0, "licenseExpireDate", 0);
            long remainDays = (license.get("licenseExpireDate").getAsLong() - System.currentTimeMillis() + 86_399_999L) / 86_400_000L;
            JsonObject extras = obj("vo", obj("name", u.name, "userId", u.id, "dateOfBirth", u.dateOfBirth, "sex", u.sex,
                    "os", d.os, "model", d.model, "lineNumber", d.lineNumber, "regDate", u.regDate),
                    "license", license, "subProductInfo", u.subs == null ? null : u.subs.get("productInfo"), "remainDays", Math.max(0, remainDays),
                    "lastUsedSpaceSize", 0, "lastReceiverCount", d.guardians.size(),
                    "receiverCount", d.guardians.size(), "enabledIntegrationReceiver", u.integration != null);
            if (u.subs != null) {
                extras.add("subProductId", u.subs.get("productId"));
                extras.add("subProductLicenseType", u.subs.get("licenseType"));
            }
            return ok(extras);
        });
        routes.put("/device/user/profile/update.do", r -> {
            User u = user(r).user;
            u.image = r.files.get("profileImage");
            u.thumbnail = r.files.get("thumbnailImage");
            return ok(obj("profileInfo", profile("user", u.id, u.image, u.thumbnail)));
        });
        routes.put("/device/receiver/profile/update.do", r -> {
            Receiver g = receiver(r);
            g.image = r.files.get("profileImage");
            g.thumbnail = r.files.get("thumbnailImage");
            return ok(obj("profileInfo", profile("receiver", g.id, g.image, g.thumbnail)));
        });
        // q: "deviceId=..&token=.." encrypted with the app's key (UserInfoEditActivity); the page posts the new name back here
        routes.put("/device/user/info.do", r -> {
            for (String kv : FileLockKeys.decrypt(need(r, "q"), INFO_KEY).split("&")) {
                r.params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            User u = user(r).user;
            boolean posted = "POST".equals(r.method);
            if (posted && r.get("userName") != null && !r.get("userName").isEmpty()) {
                u.name = r.get("userName");
                return EmergencyServer.Reply.text("text/html", html("내 정보 수정", "<p>저장했습니다.</p><script>Android.onScriptResult(JSON.stringify("
                        + gson.toJson(obj("result", "success", "userName", u.name)) + "))</script>"));
            }
            // the form (again, with its message, when the name was left empty)
            return EmergencyServer.Reply.text("text/html", html("내 정보 수정", (posted ? "<p>이름을 입력해 주세요.</p>" : "")
                    + "<form method=\"post\"><input name=\"userName\" placeholder=\"이름\"><button>저장</button></form>"));
        });
        routes.put("/device/user/logout.do", r -> {
            user(r).token = null;
            return ok();
        });
        routes.put("/device/user/leave.do", r -> {
            Device d = user(r);
            User u = d.user;
            u.left = true;
            for (Device each : new ArrayList<>(u.devices.values())) {
                toGuardians(each, null, message(24, each.deviceId));
                for (Link l : each.guardians.values()) {
                    l.receiver.devices.remove(each.deviceId);
                }
                devices.remove(each.deviceId);
            }
            u.devices.clear();
            return ok();
        });
        routes.put("/device/user/organization/list.do", r -> {
            JsonArray list = new JsonArray();
            organizations.values().forEach(list::add);
            return ok(obj("orgId", user(r).user.orgId, "list", list));
        });
        routes.put("/device/user/organization/change.do", r -> {
            User u = user(r).user;
            String orgId = r.get("orgId");
            if (orgId != null && !organizations.containsKey(orgId)) {
                throw new Fail("failure");
            }
            u.orgId = orgId;
            return ok();
        });
        routes.put("/device/user/integration/receiver.do", r -> {
            Device d = user(r);
            User u = d.user;
            if (u.integration == null) {
                Receiver g = new Receiver();
                g.id = u.id;
                g.name = u.name;
                g.password = u.password;
                g.linkType = u.linkType;
                g.publishId = digits(8);
                receivers.put(g.id, g);
                u.integration = g;
            }
            u.integration.token = newToken();
            u.integration.os = d.os; // the guardian's phone is the one that turned it on
            u.integration.model = d.model;
            return ok(obj("id", u.integration.id, "token", u.integration.token, "publishId", u.integration.publishId));
        });
        routes.put("/device/user/integration/receiver/disable.do", r -> {
            User u = user(r).user;
            if (u.integration != null) {
                u.integration.token = null;
                u.integration = null;
            }
            return ok();
        });

        // --- emergency calls
        routes.put("/device/emergency/call.do", r -> {
            Device d = user(r);
            if (d.guardians.isEmpty()) {
                throw new Fail("noDestination");
            }
            Call c = new Call();
            c.uid = UUID.randomUUID().toString().replace("-", "");
            c.seq = ++seq;
            c.device = d;
            c.callType = r.get("callType");
            c.message = r.get("callMessage");
            calls.put(c.uid, c);
            toGuardians(d, null, message(21002, d.deviceId, "timestamp", c.time, "uid", c.uid, "callType", c.callType, "callMessage", c.message));
            return ok(obj("uid", c.uid));
        });
        routes.put("/device/emergency/call/cancel.do", r -> {
            Device d = user(r);
            for (Call c : calls.values()) {
                if (c.device == d && !"C".equals(c.status)) {
                    c.status = "C";
                    c.endTime = System.currentTimeMillis();
                    toGuardians(d, null, message(21004, d.deviceId, "timestamp", c.endTime, "uid", c.uid, "procUserId", d.user.id, "procUserType", "U"));
                }
            }
            return ok();
        });
        routes.put("/device/user/emergency/call/list.do", r -> {
            Device d = user(r);
            List<JsonObject> list = new ArrayList<>();
            for (Call c : calls.values()) {
                if (c.device == d && found(r, c, c.time)) {
                    list.add(0, obj("uid", c.uid, "seq", c.seq, "callType", c.callType, "callMessage", c.message, "status", c.status,
                            "procUserId", c.procUserId, "procUserType", c.procUserType, "regDate", c.time, "endDate", c.endTime, "model", d.model));
                }
            }
            return ok(page(list, r));
        });
        routes.put("/device/receiver/getLastNewEmergencyCall.do", r -> {
            Receiver g = receiver(r);
            Device d = link(g, need(r, "deviceId")).device;
            requireSubscription(d);
            Call last = null;
            for (Call c : calls.values()) {
                if (c.device == d) {
                    last = c;
                }
            }
            if (last == null || "C".equals(last.status)) {
                throw new Fail("empty");
            }
            JsonObject vo = obj("vo", obj("uid", last.uid, "procUserType", last.procUserType, "procUserId", last.procUserId));
            return "P".equals(last.status) && !g.id.equals(last.procUserId) ? envelope("processing", vo) : ok(vo);
        });
        routes.put("/manager/emergency/call/device/status.do", r -> {
            Call c = call(receiver(r), r);
            toUser(c.device, message(16, c.device.deviceId, "type", Integer.parseInt(r.get("type")), "uid", c.uid, "clientId", r.get("clientId")));
            return ok();
        });
        routes.put("/manager/emergency/call/begin.do", r -> {
            Receiver g = receiver(r);
            Call c = call(g, r);
            if (c.device.token == null) {
                throw new Fail("disconnectedClient");
            }
            if ("C".equals(c.status) || ("P".equals(c.status) && !g.id.equals(c.procUserId))) {
                throw new Fail("alreadyProcStatus", obj("status", c.status, "procUserId", c.procUserId));
            }
            c.status = "P";
            c.procUserId = g.id;
            c.procUserType = "R";
            toUser(c.device, message(10, c.device.deviceId, "uid", c.uid, "controlLogSeq", c.seq, "procUserId", g.id, "procUserType", "R"));
            toGuardians(c.device, null, message(21003, c.device.deviceId, "timestamp", System.currentTimeMillis(), "uid", c.uid, "procUserId", g.id, "procUserType", "R"));
            return ok();
        });
        routes.put("/manager/emergency/call/end.do", r -> {
            Receiver g = receiver(r);
            Call c = call(g, r);
            c.status = "C";
            c.endTime = System.currentTimeMillis();
            toUser(c.device, message(11, c.device.deviceId, "uid", c.uid, "procUserId", g.id, "procUserType", "R"));
            toGuardians(c.device, null, message(21004, c.device.deviceId, "timestamp", c.endTime, "uid", c.uid, "procUserId", g.id, "procUserType", "R"));
            return ok();
        });
        routes.put("/manager/client/live/begin.do", r -> {
            Receiver g = receiver(r);
            Call c = call(g, r);
            if (!"P".equals(c.status) || !g.id.equals(c.procUserId)) {
                throw new Fail("failure");
            }
            Stream s = new Stream();
            s.id = UUID.randomUUID().toString().replace("-", "");
            s.uri = server.getPlayUri() + "/" + s.id; // the players' link; the phone pushes to the media uri
            s.call = c;
            s.published = true;
            streams.put(s.id, s);
            c.stream = s;
            boolean video = !"false".equals(r.get("video"));
            boolean audio = !"false".equals(r.get("audio"));
            int facing = r.get("cameraFacing") == null ? 0 : Integer.parseInt(r.get("cameraFacing"));
            toUser(c.device, message(2, c.device.deviceId, "uid", c.uid, "provider", "r", "serverUri", server.getMediaUri(), "command", "live",
                    "streamUri", server.getMediaUri() + "/" + s.id, "streamId", s.id, "width", s.width, "height", s.height, "video", video, "audio", audio,
                    "startAudioPaused", false, "cameraFacing", facing, "videoFrameRate", 15, "videoBitRate", 500_000, "audioSampleRateHz", 44_100,
                    "audioChannel", 1, "audioEncoding", 2, "audioBitRate", 64_000, "cameraPreview", "true".equals(r.get("cameraPreview"))));
            toGuardians(c.device, null, message(21006, c.device.deviceId, "timestamp", s.start, "uid", c.uid, "streamId", s.id,
                    "streamUri", s.uri, "videoHeight", s.height, "videoWidth", s.width));
            return obj("result", "success", "loadBalancing", false, "streamId", s.id, "streamUri", s.uri, "width", s.width, "height", s.height);
        });
        routes.put("/manager/client/live/facing/camera/parameters/change.do", r -> {
            Call c = call(receiver(r), r);
            toUser(c.device, message(5, c.device.deviceId, "uid", c.uid, "cameraFacing", Integer.parseInt(need(r, "cameraFacing")),
                    "cameraPreview", "true".equals(r.get("cameraPreview"))));
            return ok();
        });
        // the media server keeps what was pushed: the call's guardians hear of the recording (21011) and may download it
        routes.put("/manager/client/live/stop.do", r -> {
            Call c = call(receiver(r), r);
            Stream s = c.stream;
            if (s != null && s.published) {
                s.published = false;
                s.end = System.currentTimeMillis();
                s.record = server.mediaOf(s.id);
                if (s.record != null) {
                    long id = ++seq;
                    records.put(id, s);
                    toGuardians(c.device, null, message(21011, c.device.deviceId, "timestamp", s.end, "uid", c.uid, "seq", id, "streamId", s.id,
                            "duration", s.end - s.start, "fileSize", s.record.length));
                }
            }
            toUser(c.device, message(3, c.device.deviceId, "uid", c.uid));
            return ok();
        });
        routes.put("/device/live/getStreamInfo.do", r -> {
            Stream s = streams.get(r.get("streamId"));
            if (s == null) {
                throw new Fail("deletedStream");
            }
            // a stream still pushed has no length yet; a stopped one is played as its kept recording, from the same play link
            return ok(obj("published", s.published, "streamUri", s.uri, "recordUri", s.published ? null : s.uri, "videoWidth", s.width, "videoHeight", s.height,
                    "duration", s.published ? 0 : (s.end - s.start) / 1000));
        });
        routes.put("/device/media/play/valid.do", r -> {
            if (r.get("receiverId") != null) {
                receiver(r);
            } else {
                user(r);
            }
            if (!streams.containsKey(r.get("streamId"))) {
                throw new Fail("deleted");
            }
            return ok();
        });
        // a recording the guardian was told of (21011); gone with its stream (410, expired)
        routes.put("/device/receiver/emergency/call/auto/record/download.do", r -> {
            Receiver g = receiver(r);
            Stream s = records.get(Long.parseLong(need(r, "seq")));
            if (s == null || !streams.containsKey(s.id) || !g.devices.containsKey(s.call.device.deviceId)) {
                return new EmergencyServer.Reply(410, "text/plain", new byte[0]);
            }
            return flv(s.id, s.record);
        });
        routes.put("/device/user/media/stream/list.do", r -> {
            Device d = user(r);
            List<JsonObject> list = new ArrayList<>();
            for (Stream s : streams.values()) {
                if (s.call.device == d && found(r, s.call, s.start)) {
                    // a stored (stopped) stream's file is downloaded from its streamUri
                    list.add(obj("streamId", s.id, "uid", s.call.uid, "streamUri", s.published ? s.uri : fileUrl("stream", s.id), "regDate", s.start,
                            "duration", (s.end - s.start) / 1000));
                }
            }
            return ok(page(list, r));
        });
        routes.put("/device/user/media/stream/delete.do", r -> {
            Device d = user(r);
            for (String id : need(r, "streamIds").split(",")) {
                Stream s = streams.get(id.trim());
                if (s != null && s.call.device == d) {
                    streams.remove(s.id);
                }
            }
            return ok();
        });

        // --- guardians
        routes.put("/device/user/receiver/getList.do", r -> {
            JsonArray list = new JsonArray();
            for (Link l : user(r).guardians.values()) {
                list.add(guardianJson(l));
            }
            return ok(obj("list", list));
        });
        routes.put("/device/user/receiver/registerCertNumber.do", r -> {
            Device d = user(r);
            int max = maxReceivers(d.user);
            if (d.guardians.size() >= max) {
                throw new Fail("maxLimitReceiverCountExceed", obj("maxCount", max));
            }
            String cert;
            do {
                cert = digits(6);
            } while (certOwner(cert) != null);
            d.certNumbers.put(cert, null);
            return ok(obj("certNumber", cert));
        });
        routes.put("/device/user/receiver/approvedCertNumber.do", r -> {
            Device d = user(r);
            String cert = need(r, "certNumber");
            Receiver g = d.certNumbers.get(cert);
            if (g == null) {
                throw new Fail("failure");
            }
            int max = maxReceivers(d.user);
            if (d.guardians.size() >= max) {
                throw new Fail("maxLimitReceiverCountExceed", obj("maxCount", max));
            }
            d.certNumbers.remove(cert);
            Link l = new Link();
            l.receiver = g;
            l.device = d;
            d.guardians.put(g.id, l);
            g.devices.put(d.deviceId, l);
            server.publish(g.topic(), message(21008, d.deviceId, "certNumber", cert, "name", d.user.name, "os", d.os,
                    "dateOfBirth", d.user.dateOfBirth, "model", d.model));
            return ok();
        });
        routes.put("/device/user/receiver/deleteCertNumber.do", r -> {
            user(r).certNumbers.remove(r.get("certNumber"));
            return ok();
        });
        routes.put("/device/user/receiver/deleteDevice.do", r -> {
            Device d = user(r);
            // each id as the guardian list gives it (receiverId) or as the friend list keeps it (receiverId_publishId)
            // a friend who is not my guardian has no receiverId: nothing to remove
            List<Link> gone = new ArrayList<>();
            for (String id : r.get("receiverIds") == null ? new String[0] : r.get("receiverIds").split(",")) {
                Link l = null;
                for (Link g : d.guardians.values()) {
                    if (g.receiver.id.equals(id.trim()) || (g.receiver.id + "_" + g.receiver.publishId).equals(id.trim())) {
                        l = g;
                    }
                }
                if (l == null) {
                    throw new Fail("failure");
                }
                gone.add(l);
            }
            for (Link l : gone) {
                d.guardians.remove(l.receiver.id);
                l.receiver.devices.remove(d.deviceId);
                server.publish(l.receiver.topic(), message(21007, d.deviceId, "name", d.user.name));
            }
            return ok();
        });
        routes.put("/device/receiver/validCertNumber.do", r -> {
            Receiver g = receiver(r);
            String cert = need(r, "certNumber");
            Device d = certOwner(cert);
            if (d == null) {
                throw new Fail("invalidCertNumber");
            }
            if (g.devices.containsKey(d.deviceId)) {
                throw new Fail("duplicateReceiverDevice", obj("deviceId", d.deviceId));
            }
            d.certNumbers.put(cert, g);
            toUser(d, message(19, d.deviceId, "certNumber", cert, "lineNumber", g.lineNumber, "name", g.name, "os", g.os, "model", g.model));
            return ok(obj("deviceId", d.deviceId, "name", d.user.name));
        });
        routes.put("/device/receiver/getDeviceList.do", r -> {
            JsonArray list = new JsonArray();
            for (Link l : receiver(r).devices.values()) {
                Device d = l.device;
                JsonObject o = obj("deviceId", d.deviceId, "nickname", l.nickname, "name", d.user.name, "model", d.model,
                        "subProductId", d.user.subs == null ? null : d.user.subs.get("productId").getAsString(), "type", 1,
                        "paired", l.paired, "connectable", d.token != null);
                profile("user", d.user.id, d.user.image, d.user.thumbnail).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                list.add(o);
            }
            return ok(obj("list", list));
        });
        routes.put("/device/receiver/deviceNicknameUpdate.do", r -> {
            link(receiver(r), need(r, "deviceId")).nickname = r.get("nickname");
            return ok();
        });
        routes.put("/device/receiver/deleteDevice.do", r -> {
            Receiver g = receiver(r);
            Link l = link(g, need(r, "deviceId"));
            g.devices.remove(l.device.deviceId);
            l.device.guardians.remove(g.id);
            return ok();
        });
        routes.put("/device/receiver/paired.do", r -> {
            link(receiver(r), need(r, "deviceId")).paired = Boolean.parseBoolean(r.get("paired"));
            return ok();
        });

        // --- locations, alarms
        routes.put("/device/receiver/location/access.do", r -> {
            Receiver g = receiver(r);
            Link l = g.devices.get(need(r, "deviceId"));
            if (l == null) {
                throw new Fail("accessDenied");
            }
            requireSubscription(l.device);
            if (l.device.token == null) {
                throw new Fail("disconnected");
            }
            String uid = UUID.randomUUID().toString().replace("-", "");
            toUser(l.device, message(28, l.device.deviceId, "uid", uid, "publishId", g.publishId, "receiverId", g.id, "receiverName", g.name));
            return ok(obj("uid", uid));
        });
        routes.put("/device/receiver/location/alarm/list.do", r -> {
            JsonArray list = new JsonArray();
            link(receiver(r), need(r, "deviceId")).alarms.values().forEach(list::add);
            return ok(obj("list", list));
        });
        routes.put("/device/receiver/location/alarm/update.do", r -> {
            Link l = link(receiver(r), need(r, "deviceId"));
            if ("delete".equals(r.get("type"))) {
                for (String s : need(r, "seqs").split(",")) {
                    l.alarms.remove(Long.parseLong(s.trim()));
                }
            } else {
                long id = r.get("seq") == null ? ++seq : Long.parseLong(r.get("seq"));
                JsonObject alarm = gson.toJsonTree(r.params).getAsJsonObject();
                alarm.remove("token");
                alarm.addProperty("seq", id);
                l.alarms.put(id, alarm);
            }
            return ok();
        });

        // --- safe areas
        routes.put("/device/user/safe/zone/list.do", r -> {
            Device d = user(r);
            JsonArray datas = new JsonArray();
            for (Link l : d.guardians.values()) {
                datas.add(obj("receiverId", l.receiver.id + "_" + l.receiver.publishId, "list", l.safeZones)); // as the app's friend table holds it
            }
            return ok(obj("hash", Integer.toHexString(datas.toString().hashCode()), "datas", datas));
        });
        routes.put("/device/receiver/safe/zone/list.do", r -> {
            Link l = receiver(r).devices.get(need(r, "targetDeviceId"));
            if (l == null) {
                throw new Fail("denied");
            }
            return ok(obj("list", l.safeZones));
        });
        routes.put("/device/receiver/safe/zone/save.do", r -> {
            Link l = link(receiver(r), need(r, "targetDeviceId"));
            JsonObject body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            l.safeZones = body.getAsJsonArray("list");
            return ok();
        });
        // the public-data proxy (school zones, accident spots) has no upstream here
        routes.put("/device/public/api/result.do", r -> {
            user(r);
            throw new Fail("empty");
        });

        // --- licence, purchases, coupons
        routes.put("/device/user/license/info.do", r -> ok(obj("mediaDownloadCount", 0, "subs", user(r).user.subs)));
        routes.put("/device/user/license/purchases/list.do", r -> ok(page(user(r).user.purchases, r)));
        // a purchase token is only good once the store confirms it, and the store can't be reached from here
        routes.put("/device/user/purchase/initAndConsume.do", r -> {
            user(r);
            need(r, "purchaseToken");
            throw new Fail("failure");
        });
        routes.put("/device/user/coupon/valid.do", r -> {
            Device d = user(r);
            captcha(r, false);
            JsonObject coupon = coupons.get(need(r, "couponCode"));
            if (coupon == null) {
                throw new Fail("invalidCode", obj("showCaptcha", false));
            }
            if (d.user.subs != null) {
                throw new Fail("activeSubsExists");
            }
            throw new Fail("used");
        });

        // --- security, MDM
        routes.put("/device/user/security/info.do", r -> {
            Device d = user(r);
            return ok(obj("fileLockKey", FileLockKeys.encrypt(FileLockKeys.keyOf(d.user.id), d.token)));
        });
        routes.put("/device/user/mdm/service/valid.do", r -> user(r).guardians.isEmpty() ? envelope("empty", new JsonObject()) : ok());
        routes.put("/device/user/mdm/info.do", r -> EmergencyServer.Reply.text("text/html", html("자녀 기기 관리", "<p>보호자가 이 기기를 관리합니다.</p>")));
        routes.put("/device/user/mdm/sync/installed/apps.do", r -> {
            Device d = user(r);
            byte[] data = r.files.containsKey("data") ? r.files.get("data") : r.get("data") == null ? new byte[0] : r.get("data").getBytes(StandardCharsets.ISO_8859_1);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                d.installedApps = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("datas");
            }
            return ok();
        });
        routes.put("/device/user/mdm/sync/policy.do", r -> {
            Device d = user(r);
            if (d.policy == null) {
                throw new Fail("empty");
            }
            JsonObject extras = d.policy.deepCopy();
            extras.addProperty("serverTimeMillis", System.currentTimeMillis());
            return ok(extras);
        });
        routes.put("/device/user/mdm/sync/policy/ack.do", r -> {
            user(r).policyAcks.add(need(r, "uid"));
            return ok();
        });
        Handler mdmPage = r -> {
            Link l = link(receiver(r), need(r, "deviceId"));
            StringBuilder apps = new StringBuilder("<ul>");
            for (JsonElement e : l.device.installedApps) {
                JsonObject a = e.getAsJsonObject();
                apps.append("<li>").append(a.has("label") ? a.get("label").getAsString() : "").append(" (")
                        .append(a.get("packageName").getAsString()).append(")</li>");
            }
            return EmergencyServer.Reply.text("text/html", html(l.device.user.name, apps.append("</ul>").toString()));
        };
        routes.put("/device/receiver/mdm/info.do", mdmPage);
        routes.put("/device/receiver/mdm/installed/apps.do", mdmPage);
        routes.put("/device/receiver/mdm/settings/type/update.do", mdmPage);

        // --- pages and texts the app shows
        routes.put("/device/user/idv.do", r -> {
            String reqNo = digits(10);
            verifications.put(reqNo, newToken());
            return EmergencyServer.Reply.text("text/html", html("본인인증",
                "<input id=\"n\" placeholder=\"이름\"><input id=\"b\" placeholder=\"생년월일\"><select id=\"g\"><option>M</option><option>F</option></select>"
                        + "<button onclick=\"Android.onScriptResult(JSON.stringify({result:'success',deviceAccessToken:'" + verifications.get(reqNo) + "',reqNo:'" + reqNo
                        + "',cdata:{name:n.value,birthdate:b.value,gender:g.value}}))\">인증</button>"));
        });
        // notices are written by the operator (addNotice), newest first
        routes.put("/device/notice/list.do", r -> {
            StringBuilder list = new StringBuilder();
            for (JsonObject n : notices.values()) {
                list.insert(0, "<li><a href=\"/device/notice/view.do?seq=" + n.get("seq") + "\">" + n.get("title").getAsString() + "</a></li>");
            }
            return EmergencyServer.Reply.text("text/html", html("공지사항", notices.isEmpty() ? "<p>등록된 공지사항이 없습니다.</p>" : "<ul>" + list + "</ul>"));
        });
        routes.put("/device/notice/view.do", r -> {
            JsonObject n = notices.get(Long.parseLong(need(r, "seq")));
            return n == null ? new EmergencyServer.Reply(404, "text/plain", new byte[0])
                    : EmergencyServer.Reply.text("text/html", html(n.get("title").getAsString(), n.get("content").getAsString()));
        });
        routes.put("/device/user/idv/result.do", r -> EmergencyServer.Reply.text("text/html", html("본인인증 결과", "")));
        routes.put("/res/html/search_place.html", r -> EmergencyServer.Reply.text("text/html", html("장소 검색",
                "<input id=\"y\" placeholder=\"위도\"><input id=\"x\" placeholder=\"경도\"><input id=\"a\" placeholder=\"주소\"><input id=\"n\" placeholder=\"이름\">"
                        + "<button onclick=\"Android.onPlaceSelected(parseFloat(y.value),parseFloat(x.value),a.value,n.value)\">선택</button>")));
        routes.put("/res/html/license_view.html", r -> EmergencyServer.Reply.text("text/html", html("이용권 안내",
                "<p>basic / standard / advanced / premium 월 구독</p>")));
        for (String doc : new String[] {"service", "privacy", "location", "id", "payment"}) {
            Handler terms = r -> EmergencyServer.Reply.text("text/plain", TERMS.get(doc));
            routes.put("/res/text/ko/terms_" + doc + ".txt", terms);
            routes.put("/res/text/terms_" + doc + ".txt", terms);
        }
    }

    private static final Map<String, String> TERMS = Map.of(
            "service", "서비스 이용약관\n제1조 (목적) 이 약관은 긴급 호출 서비스의 이용 조건을 정합니다.",
            "privacy", "개인정보 처리방침\n수집 항목: 이름, 생년월일, 휴대전화 번호, 위치 정보.",
            "location", "위치기반서비스 이용약관\n긴급 상황에서 보호자에게 위치를 전달합니다.",
            "id", "고유식별정보 처리 동의\n본인 확인을 위해 고유식별정보를 처리합니다.",
            "payment", "유료 서비스 이용약관\n이용권은 매월 자동 결제됩니다.");

    private Device certOwner(String cert) {
        for (Device d : devices.values()) {
            if (d.certNumbers.containsKey(cert)) {
                return d;
            }
        }
        return null;
    }

    private User checkUser(EmergencyServer.Request r) {
        User u = users.get(need(r, "id"));
        if (u == null || u.left) {
            throw new Fail("empty");
        }
        if ("Z".equals(r.get("linkType")) ? !u.password.equals(r.get("password")) : !u.linkType.equals(r.get("linkType"))) {
            u.failures++;
            throw new Fail("failure", obj("showCaptcha", u.failures >= CAPTCHA_AFTER_FAILURES));
        }
        return u;
    }

    private Object userLogin(EmergencyServer.Request r) {
        User known = users.get(need(r, "id"));
        if (known != null) {
            captcha(r, known.failures >= CAPTCHA_AFTER_FAILURES);
        }
        User u = checkUser(r);
        u.failures = 0;
        String deviceId = r.get("deviceId") == null ? UUID.randomUUID().toString() : r.get("deviceId");
        Device d = u.devices.get(deviceId);
        if (d == null) {
            if (u.devices.size() >= MAX_DEVICES) {
                JsonArray list = new JsonArray();
                for (Device each : u.devices.values()) {
                    list.add(obj("deviceId", each.deviceId, "userId", u.id, "type", 1, "orgId", u.orgId, "os", each.os,
                            "lineNumber", each.lineNumber, "model", each.model, "regDate", each.regDate, "online", each.token != null, "seq", 0));
                }
                throw new Fail("maxDeviceCountExceeded", obj("maxDeviceCount", MAX_DEVICES, "devices", list));
            }
            d = new Device();
            d.deviceId = deviceId;
            d.user = u;
            u.devices.put(deviceId, d);
            devices.put(deviceId, d);
        }
        d.token = newToken();
        d.model = r.get("model");
        d.os = r.get("os");
        d.lineNumber = r.get("lineNumber");
        JsonArray guardians = new JsonArray();
        for (Link l : d.guardians.values()) {
            guardians.add(guardianJson(l));
        }
        JsonObject rinfo = u.integration == null ? envelope("empty", new JsonObject())
                : ok(obj("token", u.integration.token = newToken(), "publishId", u.integration.publishId));
        return ok(obj("name", u.name, "token", d.token, "deviceId", d.deviceId, "orgId", u.orgId,
                "orgName", u.orgId == null ? null : organizations.get(u.orgId).get("name"),
                "profileInfo", profile("user", u.id, u.image, u.thumbnail), "receivers", guardians, "rinfo", rinfo));
    }
}
