/*
 * Stand-in for the app's own HTTP API (everything under ApiConfig.baseUrl: passport/login.html, api/**.html
 * and the web pages at "#/...") and for its Aliyun OSS bucket (OssUtil), neither of which can be had here.
 * JDK HTTP server on 127.0.0.1, port chosen at start. State comes from seed.json (next to this file) plus
 * what the app sends: accounts, sessions by JSESSIONID cookie (on every path the app only calls signed in:
 * 401 without one, 403 when it names no live session), chat messages and read marks, notices, orders
 * (all unpaid: only tests' PaidOrder pays one), registrations, error reports, STS credentials and the
 * bucket's objects (PUT, HEAD, GET, path style "/<bucket>/<key>" or bucket in the Host name).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

    /** One chat message between a patient and a doctor; sender 1 is the doctor, 2 the patient. */
    public static class ChatMessage {
        public long messageId;
        public int patientId;
        public int doctorId;
        public int sender;
        public int messageType;
        public String content;
        public String extra;
        public long time;
        /** Read by the patient (only meaningful for the doctor's messages). */
        public boolean read;
    }

    /** What an error report carried, and whose session sent it (null without one). */
    public static class ErrorReport {
        public String msg;
        public String account;
        public long time;
    }

    private static class Patient {
        int id;
        String account, password, name, headImage;
        List<String> symptoms = new ArrayList<>();
    }

    private static class Session {
        String id, account, device;
        long createdAt;
    }

    /** Package-private for the tests' PaidOrder: nothing in the server marks an order paid. */
    static class Order {
        int orderId, patientId, doctorId;
        String amount, subject;
        boolean paid;
    }

    private static class Notice {
        String msgId, msgCode, context;
        int patientId;
        long createdAt;
        boolean read;
    }

    private static class StsCredential {
        String accessKeyId, accessKeySecret, securityToken;
        long expiresAt;
    }

    private static class StoredObject {
        byte[] bytes;
        String contentType, etag;
        long lastModified;
    }

    private static class Request {
        String method, path, host;
        Map<String, String> params = new LinkedHashMap<>();
        Session session;
        boolean sessionCookie;
    }

    private static class Reply {
        int code = 200;
        String body;
        String contentType = "application/json;charset=UTF-8";
        List<String> cookies = new ArrayList<>();
    }

    private interface Handler {
        Reply handle(Request r) throws Exception;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final String bucket;
    private final Map<String, Patient> patients = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> doctors = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<ChatMessage> messages = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    private final List<JsonObject> sliderNotices = new ArrayList<>();
    private final List<ErrorReport> errorReports = new ArrayList<>();
    private final Map<String, String[]> registrations = new LinkedHashMap<>();
    private final List<StsCredential> stsCredentials = new ArrayList<>();
    private final Map<String, StoredObject> objects = new LinkedHashMap<>();
    private final Map<String, JsonObject> appVersions = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Boolean> openRoutes = new LinkedHashMap<>();
    private long lastMessageId;
    private KeyPair alipayKeys;
    private HttpServer server;
    private ExecutorService executor;

    /** Loads the seed from stubserver/seed.json on the class path. */
    public StubServer() throws IOException {
        this(readSeed());
    }

    public StubServer(String seedJson) {
        seed = JsonParser.parseString(seedJson).getAsJsonObject();
        bucket = seed.getAsJsonObject("oss").get("bucket").getAsString();
        loadSeed();
        defineRoutes();
    }

    private static String readSeed() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("stubserver/seed.json not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", with the trailing slash ApiConfig.baseUrl has. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The OSS client's endpoint (no bucket, no trailing slash): the SDK then puts the bucket in the path. */
    public String ossEndpoint() {
        return "http://127.0.0.1:" + port();
    }

    /** Public address of the bucket's objects, like OssUtil.endpoint: ossPublicUrl() + key. */
    public String ossPublicUrl() {
        return baseUrl() + bucket + "/";
    }

    public String bucket() {
        return bucket;
    }

    // ---------------------------------------------------------------- hooks for tests

    /** Back to the seed alone (each test starts from it); the STS credentials handed out stay valid. */
    public synchronized void reset() {
        patients.clear();
        doctors.clear();
        sessions.clear();
        messages.clear();
        notices.clear();
        orders.clear();
        sliderNotices.clear();
        errorReports.clear();
        registrations.clear();
        objects.clear();
        appVersions.clear();
        requestLog.clear();
        lastMessageId = 0;
        loadSeed();
    }

    /** A message the doctor's side saved for the patient (as the doctor's app would); returns its id. */
    public synchronized long addDoctorMessage(String patientAccount, String doctorId, String text) {
        Patient p = patientOrThrow(patientAccount);
        ChatMessage m = new ChatMessage();
        m.messageId = nextMessageId();
        m.patientId = p.id;
        m.doctorId = Integer.parseInt(doctorId);
        m.sender = 1;
        m.messageType = 1;
        m.content = text;
        m.time = now();
        messages.add(m);
        return m.messageId;
    }

    /** The conversation as the server holds it, in the order it arrived. */
    public synchronized List<ChatMessage> messages(String patientAccount, String doctorId) {
        Patient p = patientOrThrow(patientAccount);
        return new ArrayList<>(conversation(p.id, Integer.parseInt(doctorId)));
    }

    public synchronized List<ErrorReport> errorReports() {
        return new ArrayList<>(errorReports);
    }

    /** {registrationId, device} last bound for the account, or null. */
    public synchronized String[] registration(String account) {
        return registrations.get(account);
    }

    public synchronized boolean hasSession(String account) {
        for (Session s : sessions.values()) {
            if (s.account.equals(account)) {
                return true;
            }
        }
        return false;
    }

    /** Ends every session, as an expiry on the server would: the next signed-in call answers 403. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Ends every STS credential handed out, so the next OSS PUT or HEAD answers 403. */
    public synchronized void expireStsCredentials() {
        stsCredentials.clear();
    }

    public synchronized boolean isNoticeRead(String msgId) {
        for (Notice n : notices) {
            if (n.msgId.equals(msgId)) {
                return n.read;
            }
        }
        throw new IllegalArgumentException("no notice " + msgId);
    }

    /** The symptoms a patient has chosen (login answers hasCheckedCondition from them). */
    public synchronized void setSymptoms(String account, List<String> symptoms) {
        patientOrThrow(account).symptoms = new ArrayList<>(symptoms);
    }

    /** Replaces the version the update check offers for channel "0". */
    public synchronized void setLatestVersion(int serverVersion, String versionName, boolean force) {
        JsonObject v = appVersions.get("0").deepCopy();
        v.addProperty("serverVersion", serverVersion);
        v.addProperty("versionName", versionName);
        v.addProperty("lastForce", force ? 1 : 0);
        appVersions.put("0", v);
    }

    /** Bytes stored in the bucket under key, or null. */
    public synchronized byte[] object(String key) {
        StoredObject o = objects.get(key);
        return o == null ? null : o.bytes.clone();
    }

    public synchronized void putObject(String key, byte[] bytes, String contentType) {
        storeObject(key, bytes, contentType);
    }

    /** "METHOD /path" of every request answered so far, in order. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() {
        long start = now();
        for (JsonElement e : seed.getAsJsonArray("patients")) {
            JsonObject o = e.getAsJsonObject();
            Patient p = new Patient();
            p.id = o.get("id").getAsInt();
            p.account = o.get("account").getAsString();
            p.password = o.get("password").getAsString();
            p.name = o.get("name").getAsString();
            p.headImage = o.get("headImage").getAsString();
            for (JsonElement s : o.getAsJsonArray("symptoms")) {
                p.symptoms.add(s.getAsString());
            }
            patients.put(p.account, p);
        }
        for (JsonElement e : seed.getAsJsonArray("doctors")) {
            doctors.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("images")) {
            JsonObject o = e.getAsJsonObject();
            storeObject(o.get("key").getAsString(), renderPng(o.get("width").getAsInt(), o.get("height").getAsInt(),
                    Color.decode(o.get("color").getAsString())), "image/png");
        }
        for (JsonElement e : seed.getAsJsonArray("sliderNotices")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject n = new JsonObject();
            n.addProperty("patientPhone", maskPhone(o.get("patientPhone").getAsString()));
            n.addProperty("sliderNoticeType", o.get("sliderNoticeType").getAsString());
            if (o.has("doctorId")) {
                n.addProperty("doctorName", doctors.get(o.get("doctorId").getAsInt()).get("name").getAsString());
            }
            if (o.has("titleName")) {
                n.addProperty("titleName", o.get("titleName").getAsString());
            }
            n.addProperty("createdAt", start - o.get("minutesAgo").getAsLong() * 60000L);
            sliderNotices.add(n);
        }
        for (JsonElement e : seed.getAsJsonArray("notices")) {
            JsonObject o = e.getAsJsonObject();
            Notice n = new Notice();
            n.msgId = o.get("msgId").getAsString();
            n.patientId = patientOrThrow(o.get("patient").getAsString()).id;
            n.msgCode = o.get("msgCode").getAsString();
            n.context = o.get("context").getAsString();
            n.createdAt = start - o.get("minutesAgo").getAsLong() * 60000L;
            n.read = o.get("read").getAsBoolean();
            notices.add(n);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            ChatMessage m = new ChatMessage();
            m.time = start - o.get("minutesAgo").getAsLong() * 60000L;
            m.messageId = m.time;
            m.patientId = patientOrThrow(o.get("patient").getAsString()).id;
            m.doctorId = o.get("doctorId").getAsInt();
            m.sender = o.get("sender").getAsInt();
            m.messageType = o.get("messageType").getAsInt();
            m.content = o.get("content").getAsString();
            messages.add(m);
            lastMessageId = Math.max(lastMessageId, m.messageId);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            Order order = new Order();
            order.orderId = o.get("orderId").getAsInt();
            order.patientId = patientOrThrow(o.get("patient").getAsString()).id;
            order.doctorId = o.get("doctorId").getAsInt();
            order.amount = o.get("amount").getAsString();
            order.subject = o.get("subject").getAsString();
            orders.add(order);
        }
        for (JsonElement e : seed.getAsJsonArray("appVersions")) {
            appVersions.put(e.getAsJsonObject().get("appChannel").getAsString(), e.getAsJsonObject());
        }
    }

    private static byte[] renderPng(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.brighter());
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- routes

    private void route(String path, boolean open, Handler h) {
        routes.put("/" + path, h);
        openRoutes.put("/" + path, open);
    }

    private void defineRoutes() {
        // Called before login (MainActivity's update check, HomeFragment's cards, notices and banner),
        // and the login itself: no session needed. Error reports are taken with or without one.
        route("passport/login.html", true, this::login);
        route("api/app/version/update.html", true, this::appUpdate);
        route("api/app/static/patientBanner.html", true, this::banner);
        route("api/patient/index/getPatientHomePageData.html", true, this::homePage);
        route("api/patient/index/getPatientHomePageSliderNotice.html", true, this::sliderNotice);
        route("api/report/error.html", true, this::errorReport);
        // Signed in only.
        route("api/common/user/bindLoginInfo.html", false, this::bindLoginInfo);
        route("api/common/user/getCurrentUserInfo.html", false, r -> ok(userJson(r, patientOf(r))));
        route("api/common/user/getUserSimpleInfo.html", false, this::userSimpleInfo);
        route("api/patient/register/listSymptomLabels.html", false, this::symptomLabels);
        route("api/msg/listPatientNewestMessages.html", false, this::newestMessages);
        route("api/msg/read.html", false, this::markRead);
        route("api/msg/listChatMessageForClient.html", false, this::listChatMessages);
        route("api/msg/saveChatMessage.html", false, this::saveChatMessages);
        route("api/order/judgeChatAble.html", false, this::judgeChatAble);
        route("api/order/getOrderForWx.html", false, this::wxOrder);
        route("api/order/getOrderForAlipay.html", false, this::alipayOrder);
        route("api/agora/getAgoraInfoV1.html", false, this::agoraInfo);
        route("api/aliyun/oss/applySTSAccount.html", false, this::stsAccount);
    }

    private Reply login(Request r) {
        Patient p = patients.get(r.params.get("username"));
        if (p == null || !"2".equals(r.params.get("userType")) || !p.password.equals(r.params.get("password"))) {
            // Both login screens read a 200 without Set-Cookie as a failed login; one shows the message.
            return fail(200, "账号或密码错误");
        }
        Session s = new Session();
        s.id = hex(16).toUpperCase(Locale.ROOT);
        s.account = p.account;
        s.device = r.params.get("loginDevice");
        s.createdAt = now();
        sessions.put(s.id, s);
        String rid = r.params.get("registrationId");
        if (rid != null && !rid.isEmpty() && !"0".equals(rid)) {
            registrations.put(p.account, new String[]{rid, s.device});
        }
        JsonObject n = new JsonObject();
        n.addProperty("patientPhone", maskPhone(p.account));
        n.addProperty("sliderNoticeType", "LOGIN");
        n.addProperty("createdAt", s.createdAt);
        sliderNotices.add(n);

        JsonObject data = userJson(r, p);
        data.addProperty("hasCheckedCondition", !p.symptoms.isEmpty());
        data.addProperty("symptoms", String.join(" ", p.symptoms));
        Reply reply = ok(data);
        reply.cookies.add("JSESSIONID=" + s.id + "; Path=/; Domain=." + hostName(r.host));
        return reply;
    }

    private Reply bindLoginInfo(Request r) {
        String rid = r.params.get("registrationId");
        if (rid == null || rid.isEmpty()) {
            return fail(400, "缺少registrationId");
        }
        registrations.put(r.session.account, new String[]{rid, r.params.get("device")});
        JsonObject data = new JsonObject();
        data.addProperty("registrationId", rid);
        data.addProperty("device", r.params.get("device"));
        return ok(data);
    }

    private Reply userSimpleInfo(Request r) {
        String type = r.params.get("userType");
        int id;
        try {
            id = Integer.parseInt(r.params.get("userId"));
        } catch (NumberFormatException | NullPointerException e) {
            return fail(400, "userId无效");
        }
        if ("1".equals(type) && doctors.containsKey(id)) {
            JsonObject d = doctors.get(id);
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            data.addProperty("name", d.get("name").getAsString());
            data.addProperty("headImage", objectUrl(r, d.get("headImage").getAsString()));
            data.addProperty("phone", d.get("phone").getAsString());
            return ok(data);
        }
        Patient self = patientOf(r);
        if ("2".equals(type) && self.id == id) {
            return ok(userJson(r, self));
        }
        return fail(404, "用户不存在");
    }

    private Reply symptomLabels(Request r) {
        JsonObject data = new JsonObject();
        data.add("labels", seed.getAsJsonArray("symptomLabels").deepCopy());
        return ok(data);
    }

    private Reply appUpdate(Request r) {
        JsonObject v = appVersions.get(r.params.get("appChannel"));
        if (v == null) {
            return fail(404, "未知渠道");
        }
        JsonObject data = new JsonObject();
        data.addProperty("serverVersion", v.get("serverVersion").getAsInt());
        data.addProperty("versionName", v.get("versionName").getAsString());
        data.addProperty("appSize", String.format(Locale.ROOT, "%.1fM", v.get("appSizeBytes").getAsLong() / 1048576.0));
        data.addProperty("upgradeInfo", v.get("upgradeInfo").getAsString());
        data.addProperty("updateUrl", objectUrl(r, v.get("updateFile").getAsString()));
        data.addProperty("lastForce", v.get("lastForce").getAsInt());
        return ok(data);
    }

    private Reply banner(Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("imgResolution", b.get("imgResolution").getAsString());
            o.addProperty("imgUrl", objectUrl(r, b.get("image").getAsString()));
            o.addProperty("descUrl", siteUrl(r) + b.get("descUrl").getAsString());
            list.add(o);
        }
        return ok(list);
    }

    private Reply homePage(Request r) {
        JsonObject home = seed.getAsJsonObject("homePage");
        JsonObject data = new JsonObject();
        data.add("article", articleJson(r, home.getAsJsonObject("article")));
        JsonArray helper = new JsonArray();
        for (JsonElement e : home.getAsJsonArray("helperArticles")) {
            helper.add(articleJson(r, e.getAsJsonObject()));
        }
        data.add("zenvetiaHelperArticle", helper);
        Patient p = r.session == null ? null : patients.get(r.session.account);
        // Per role: a paid order makes the doctor the patient's own, an unpaid one an appointment;
        // without either (or signed out) the seed's recommendation is shown.
        Order paidDoctor = null, unpaidDoctor = null, paidPsy = null, unpaidPsy = null;
        int unread = 0;
        if (p != null) {
            for (Order o : orders) {
                if (o.patientId != p.id || !doctors.containsKey(o.doctorId)) {
                    continue;
                }
                boolean psy = "PSYCHOLOGIST".equals(doctors.get(o.doctorId).get("role").getAsString());
                if (o.paid) {
                    if (psy) paidPsy = o; else paidDoctor = o;
                } else {
                    if (psy) unpaidPsy = o; else unpaidDoctor = o;
                }
            }
            for (ChatMessage m : messages) {
                if (m.patientId == p.id && m.sender == 1 && !m.read) {
                    unread++;
                }
            }
        }
        if (paidDoctor != null) {
            data.add("attendingDoctor", doctorJson(r, paidDoctor.doctorId));
        } else if (unpaidDoctor != null) {
            data.add("appointment", doctorJson(r, unpaidDoctor.doctorId));
        } else {
            data.add("firstDoctor", doctorJson(r, home.get("firstDoctor").getAsInt()));
        }
        if (paidPsy != null) {
            data.add("lastPsychologist", doctorJson(r, paidPsy.doctorId));
        } else if (unpaidPsy != null) {
            data.add("psychologistAppointment", doctorJson(r, unpaidPsy.doctorId));
        } else {
            data.add("firstPsychologist", doctorJson(r, home.get("firstPsychologist").getAsInt()));
        }
        data.addProperty("unreadTreatMsgs", String.valueOf(unread));
        return ok(data);
    }

    private Reply sliderNotice(Request r) {
        List<JsonObject> list = new ArrayList<>(sliderNotices);
        list.sort((a, b) -> Long.compare(b.get("createdAt").getAsLong(), a.get("createdAt").getAsLong()));
        JsonArray items = new JsonArray();
        for (int i = 0; i < list.size() && i < 10; i++) {
            items.add(list.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("noticeItemList", items);
        return ok(data);
    }

    private Reply errorReport(Request r) {
        String msg = r.params.get("msg");
        if (msg == null || msg.isEmpty()) {
            return fail(400, "缺少msg");
        }
        ErrorReport e = new ErrorReport();
        e.msg = msg;
        e.account = r.session == null ? null : r.session.account;
        e.time = now();
        errorReports.add(e);
        return ok(null);
    }

    private Reply newestMessages(Request r) {
        Patient p = patientOf(r);
        JsonArray noticeList = new JsonArray();
        List<Notice> own = new ArrayList<>();
        for (Notice n : notices) {
            if (n.patientId == p.id) {
                own.add(n);
            }
        }
        own.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        for (Notice n : own) {
            JsonObject o = new JsonObject();
            o.addProperty("msgId", n.msgId);
            o.addProperty("msgCode", n.msgCode);
            o.addProperty("type", "ORDER_FEE".equals(n.msgCode) ? 2 : 1);
            o.addProperty("context", n.context);
            o.addProperty("createdAt", n.createdAt);
            o.addProperty("read", n.read);
            noticeList.add(o);
        }
        // One entry per doctor: the conversation's last message, newest conversation first.
        Map<Integer, ChatMessage> last = new LinkedHashMap<>();
        Map<Integer, Boolean> allRead = new LinkedHashMap<>();
        for (ChatMessage m : messages) {
            if (m.patientId != p.id) {
                continue;
            }
            last.put(m.doctorId, m);
            boolean read = allRead.getOrDefault(m.doctorId, true);
            allRead.put(m.doctorId, read && (m.sender != 1 || m.read));
        }
        List<ChatMessage> lastList = new ArrayList<>(last.values());
        lastList.sort((a, b) -> Long.compare(b.time, a.time));
        JsonArray chats = new JsonArray();
        for (ChatMessage m : lastList) {
            JsonObject d = doctors.get(m.doctorId);
            JsonObject o = new JsonObject();
            o.addProperty("doctorId", m.doctorId);
            if (d != null) {
                o.addProperty("name", d.get("name").getAsString());
                o.addProperty("headImage", objectUrl(r, d.get("headImage").getAsString()));
                o.addProperty("jobTitle", d.get("jobTitle").getAsString());
            }
            o.addProperty("content", m.messageType == 2 ? "[图片]" : m.content);
            o.addProperty("time", m.time);
            o.addProperty("sender", m.sender == 2 ? "P" : "D");
            o.addProperty("hasRead", allRead.get(m.doctorId));
            chats.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("msgInfoList", noticeList);
        data.add("lastChatMessageList", chats);
        return ok(data);
    }

    private Reply markRead(Request r) {
        Patient p = patientOf(r);
        for (Notice n : notices) {
            if (n.patientId == p.id && n.msgId.equals(r.params.get("msgId"))) {
                n.read = true;
                JsonObject data = new JsonObject();
                data.addProperty("msgId", n.msgId);
                data.addProperty("read", true);
                return ok(data);
            }
        }
        return fail(404, "消息不存在");
    }

    private Reply listChatMessages(Request r) {
        Patient p = patientOf(r);
        Integer doctorId = intParam(r, "doctorId");
        if (doctorId == null || !String.valueOf(p.id).equals(r.params.get("patientId"))) {
            return fail(400, "参数错误");
        }
        List<ChatMessage> conv = conversation(p.id, doctorId);
        long after;
        try {
            after = Long.parseLong(r.params.get("lastMessageId"));
        } catch (NumberFormatException | NullPointerException e) {
            after = 0;
        }
        // Messages after the one the app holds last; when the server does not know that id, the ones
        // with a larger id (ids are the sender's clock in milliseconds).
        int from = -1;
        for (int i = 0; i < conv.size(); i++) {
            if (conv.get(i).messageId == after) {
                from = i;
            }
        }
        JsonArray list = new JsonArray();
        for (int i = 0; i < conv.size(); i++) {
            ChatMessage m = conv.get(i);
            if (from >= 0 ? i > from : m.messageId > after) {
                list.add(messageJson(m));
                if (m.sender == 1) {
                    m.read = true;
                }
            }
        }
        return ok(list);
    }

    private Reply saveChatMessages(Request r) {
        Patient p = patientOf(r);
        JsonObject req;
        int doctorId;
        try {
            req = JsonParser.parseString(r.params.get("saveMessageRequest")).getAsJsonObject();
            doctorId = req.get("doctorId").getAsInt();
            if (req.get("patientId").getAsInt() != p.id || !doctors.containsKey(doctorId)) {
                return fail(400, "参数错误");
            }
        } catch (RuntimeException e) {
            return fail(400, "saveMessageRequest无效");
        }
        List<ChatMessage> conv = conversation(p.id, doctorId);
        int saved = 0;
        JsonArray list = req.has("messageList") ? req.getAsJsonArray("messageList") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            long id = o.get("messageId").getAsLong();
            boolean known = false;
            for (ChatMessage m : conv) {
                known |= m.messageId == id;
            }
            // A purchase notice (id -1) and messages already held are not stored again.
            if (known || id < 0) {
                continue;
            }
            ChatMessage m = new ChatMessage();
            m.messageId = id;
            m.patientId = p.id;
            m.doctorId = doctorId;
            m.sender = o.get("sender").getAsInt();
            m.messageType = o.get("messageType").getAsInt();
            m.content = o.has("content") && !o.get("content").isJsonNull() ? o.get("content").getAsString() : "";
            m.extra = o.has("extra") && !o.get("extra").isJsonNull() ? o.get("extra").getAsString() : null;
            m.time = o.has("time") ? o.get("time").getAsLong() : now();
            m.read = true;
            messages.add(m);
            conv.add(m);
            saved++;
        }
        // Saving the conversation means the patient has seen it.
        for (ChatMessage m : conv) {
            if (m.sender == 1) {
                m.read = true;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("saved", saved);
        data.addProperty("isTalking", req.has("isTalking") && req.get("isTalking").getAsBoolean());
        return ok(data);
    }

    private Reply judgeChatAble(Request r) {
        Patient p = patientOf(r);
        Integer doctorId = intParam(r, "doctorId");
        if (doctorId == null || !String.valueOf(p.id).equals(r.params.get("patientId"))) {
            return fail(400, "参数错误");
        }
        boolean chatable = false;
        for (Order o : orders) {
            chatable |= o.patientId == p.id && o.doctorId == doctorId && o.paid;
        }
        JsonObject data = new JsonObject();
        data.addProperty("chatable", chatable);
        return ok(data);
    }

    private Reply wxOrder(Request r) throws Exception {
        Order o = payableOrder(r);
        if (o == null) {
            return fail(404, "订单不存在");
        }
        if (o.paid) {
            return fail(400, "订单已支付");
        }
        JsonObject wx = seed.getAsJsonObject("wechat");
        long timestamp = now() / 1000;
        String nonce = hex(16);
        // The prepay id is invented locally from the current time and an MD5 of the order id and
        // nonce. A real one is issued by WeChat Pay's unified order call, so the WeChat app would
        // not recognise this one, even though the MD5 sign over the sorted fields plus key follows
        // WeChat Pay's rule.
        String prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now()))
                + md5Hex(o.orderId + ":" + nonce).substring(0, 20);
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", wx.get("appId").getAsString());
        fields.put("partnerid", wx.get("partnerId").getAsString());
        fields.put("prepayid", prepayId);
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", nonce);
        fields.put("timestamp", String.valueOf(timestamp));
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            plain.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        plain.append("key=").append(wx.get("apiKey").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("appid", fields.get("appid"));
        data.addProperty("partnerid", fields.get("partnerid"));
        data.addProperty("prepayid", prepayId);
        data.addProperty("package", "Sign=WXPay");
        data.addProperty("noncestr", nonce);
        data.addProperty("timestamp", timestamp);
        data.addProperty("sign", md5Hex(plain.toString()).toUpperCase(Locale.ROOT));
        return ok(data);
    }

    private Reply alipayOrder(Request r) throws Exception {
        Order o = payableOrder(r);
        if (o == null) {
            return fail(404, "订单不存在");
        }
        if (o.paid) {
            return fail(400, "订单已支付");
        }
        // The RSA2 key pair is generated on first use and kept for the server's lifetime, and
        // reset() does not clear it. Alipay checks the sign against the merchant's registered
        // public key, so the order string is well formed but a real Alipay client would not accept
        // it.
        if (alipayKeys == null) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            alipayKeys = gen.generateKeyPair();
        }
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", String.valueOf(o.orderId));
        biz.addProperty("total_amount", o.amount);
        biz.addProperty("subject", o.subject);
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("app_id", seed.getAsJsonObject("alipay").get("appId").getAsString());
        fields.put("biz_content", GSON.toJson(biz));
        fields.put("charset", "utf-8");
        fields.put("format", "JSON");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", fmt.format(new Date(now())));
        fields.put("version", "1.0");
        StringBuilder plain = new StringBuilder(), encoded = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String sep = plain.length() == 0 ? "" : "&";
            plain.append(sep).append(e.getKey()).append('=').append(e.getValue());
            encoded.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(alipayKeys.getPrivate());
        signer.update(plain.toString().getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signer.sign());
        encoded.append("&sign=").append(URLEncoder.encode(sign, "UTF-8"));
        return ok(new JsonPrimitive(encoded.toString()));
    }

    private Reply agoraInfo(Request r) throws Exception {
        Patient p = patientOf(r);
        String channel = r.params.get("channelName");
        long seconds;
        try {
            seconds = Long.parseLong(r.params.get("expiredTimeInSeconds"));
        } catch (NumberFormatException | NullPointerException e) {
            return fail(400, "expiredTimeInSeconds无效");
        }
        if (channel == null || channel.isEmpty()) {
            return fail(400, "缺少channelName");
        }
        JsonObject agora = seed.getAsJsonObject("agora");
        String appId = agora.get("appId").getAsString();
        String cert = agora.get("appCertificate").getAsString();
        long expires = now() / 1000 + seconds;
        JsonObject data = new JsonObject();
        data.addProperty("appId", appId);
        data.addProperty("uid", String.valueOf(p.id));
        // Signalling token in Agora's "1:appId:expiry:md5(account + appId + certificate + expiry)" form.
        data.addProperty("signalToken", "1:" + appId + ":" + expires + ":" + md5Hex(channel + appId + cert + expires));
        data.addProperty("mediaKey", md5Hex(appId + cert + channel + p.id + expires) + ":" + expires);
        return ok(data);
    }

    private Reply stsAccount(Request r) {
        // The credential is made up locally rather than obtained from Aliyun STS AssumeRole; only
        // the reply's assumeRoleResponse.credentials shape and the "STS." id prefix follow it. The
        // secret is stored but never used afterwards, because checkSts does not verify signatures.
        StsCredential c = new StsCredential();
        c.accessKeyId = "STS." + hex(12);
        c.accessKeySecret = hex(20);
        c.securityToken = Base64.getEncoder().encodeToString(randomBytes(48));
        c.expiresAt = now() + seed.getAsJsonObject("oss").get("stsDurationSeconds").getAsLong() * 1000L;
        stsCredentials.add(c);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject credentials = new JsonObject();
        credentials.addProperty("accessKeyId", c.accessKeyId);
        credentials.addProperty("accessKeySecret", c.accessKeySecret);
        credentials.addProperty("securityToken", c.securityToken);
        credentials.addProperty("expiration", iso.format(new Date(c.expiresAt)));
        JsonObject role = new JsonObject();
        role.add("credentials", credentials);
        JsonObject data = new JsonObject();
        data.add("assumeRoleResponse", role);
        return ok(data);
    }

    // ---------------------------------------------------------------- JSON pieces

    private static Reply ok(JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "SUCCESS");
        if (data != null) {
            body.add("data", data);
        }
        body.addProperty("message", "");
        Reply reply = new Reply();
        reply.body = GSON.toJson(body);
        return reply;
    }

    private static Reply fail(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "FAILURE");
        body.addProperty("message", message);
        Reply reply = new Reply();
        reply.code = code;
        reply.body = GSON.toJson(body);
        return reply;
    }

    private JsonObject userJson(Request r, Patient p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("headImage", objectUrl(r, p.headImage));
        o.addProperty("phone", p.account);
        return o;
    }

    private JsonObject doctorJson(Request r, int id) {
        JsonObject d = doctors.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("doctorId", String.valueOf(id));
        for (String k : new String[]{"name", "phone", "jobTitle", "hospitalName", "departmentName", "labels",
                "jobExperience", "docInfo"}) {
            o.addProperty(k, d.get(k).getAsString());
        }
        o.addProperty("headImage", objectUrl(r, d.get("headImage").getAsString()));
        return o;
    }

    private JsonObject articleJson(Request r, JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("title", a.get("title").getAsString());
        o.addProperty("desc", a.get("desc").getAsString());
        o.addProperty("num", a.get("num").getAsInt());
        o.addProperty("imageUrl", objectUrl(r, a.get("image").getAsString()));
        o.addProperty("destUrl", a.get("destUrl").getAsString());
        return o;
    }

    private static JsonObject messageJson(ChatMessage m) {
        JsonObject o = new JsonObject();
        o.addProperty("messageId", m.messageId);
        o.addProperty("time", m.time);
        o.addProperty("sender", m.sender);
        o.addProperty("messageType", m.messageType);
        o.addProperty("content", m.content);
        if (m.extra != null) {
            o.addProperty("extra", m.extra);
        }
        return o;
    }

    /** The site's own address as the request reached it, e.g. "http://127.0.0.1:4711/". */
    private String siteUrl(Request r) {
        return r.host == null ? baseUrl() : "http://" + r.host + "/";
    }

    private String objectUrl(Request r, String key) {
        return siteUrl(r) + bucket + "/" + key;
    }

    // ---------------------------------------------------------------- state helpers

    private Patient patientOf(Request r) {
        return patients.get(r.session.account);
    }

    private Patient patientOrThrow(String account) {
        Patient p = patients.get(account);
        if (p == null) {
            throw new IllegalArgumentException("no patient " + account);
        }
        return p;
    }

    private List<ChatMessage> conversation(int patientId, int doctorId) {
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage m : messages) {
            if (m.patientId == patientId && m.doctorId == doctorId) {
                list.add(m);
            }
        }
        return list;
    }

    private Order payableOrder(Request r) {
        Patient p = patientOf(r);
        Integer id = intParam(r, "orderId");
        for (Order o : orders) {
            if (id != null && o.orderId == id && o.patientId == p.id) {
                return o;
            }
        }
        return null;
    }

    private long nextMessageId() {
        lastMessageId = Math.max(now(), lastMessageId + 1);
        for (ChatMessage m : messages) {
            lastMessageId = Math.max(lastMessageId, m.messageId + 1);
        }
        return lastMessageId;
    }

    private void storeObject(String key, byte[] bytes, String contentType) {
        StoredObject o = new StoredObject();
        o.bytes = bytes.clone();
        o.contentType = contentType == null ? "application/octet-stream" : contentType;
        o.etag = "\"" + md5Hex(bytes).toUpperCase(Locale.ROOT) + "\"";
        o.lastModified = now();
        objects.put(key, o);
    }

    private static Integer intParam(Request r, String name) {
        try {
            return Integer.valueOf(r.params.get(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String maskPhone(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String hostName(String host) {
        if (host == null) {
            return "127.0.0.1";
        }
        int colon = host.lastIndexOf(':');
        return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
    }

    /** Wall-clock time in milliseconds. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String md5Hex(String s) {
        return md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                requestLog.add(ex.getRequestMethod() + " " + path);
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String hostBucketPrefix = bucket + ".";
            if (host != null && host.startsWith(hostBucketPrefix)) {
                oss(ex, path.substring(1), body);
            } else if (path.startsWith("/" + bucket + "/")) {
                oss(ex, path.substring(bucket.length() + 2), body);
            } else if (path.equals("/") || path.equals("/index.html")) {
                Request r = request(ex, path, host, body);
                Reply reply = new Reply();
                reply.contentType = "text/html;charset=UTF-8";
                synchronized (this) {
                    String who = r.session == null ? "未登录" : patients.get(r.session.account).name;
                    reply.body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>患者端</title></head>"
                            + "<body><p id=\"user\">" + who + "</p><p id=\"route\"></p><script>"
                            + "document.getElementById('route').textContent=location.hash;</script></body></html>";
                }
                send(ex, reply);
            } else {
                Handler h = routes.get(path);
                if (h == null) {
                    send(ex, fail(404, "没有这个接口: " + path));
                    return;
                }
                Request r = request(ex, path, host, body);
                Reply reply;
                synchronized (this) {
                    if (r.session == null && !openRoutes.get(path)) {
                        reply = r.sessionCookie ? fail(403, "未登录或登录已过期") : fail(401, "未登录");
                    } else {
                        reply = h.handle(r);
                    }
                }
                send(ex, reply);
            }
        } catch (Exception e) {
            Reply reply = fail(500, String.valueOf(e));
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private Request request(HttpExchange ex, String path, String host, byte[] body) {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = path;
        r.host = host;
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            synchronized (this) {
                for (String header : cookies) {
                    for (String part : header.split(";")) {
                        String c = part.trim();
                        r.sessionCookie |= c.startsWith("JSESSIONID=");
                        if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11))) {
                            r.session = sessions.get(c.substring(11));
                        }
                    }
                }
            }
        }
        return r;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        for (String c : reply.cookies) {
            ex.getResponseHeaders().add("Set-Cookie", c);
        }
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** OSS object calls; PUT needs live STS credentials, HEAD and GET need them when they are signed. */
    private void oss(HttpExchange ex, String rawKey, byte[] body) throws IOException {
        String key = URLDecoder.decode(rawKey.replace("+", "%2B"), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        String requestId = hex(12).toUpperCase(Locale.ROOT);
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        boolean head = "HEAD".equals(method);
        synchronized (this) {
            // Here an anonymous PUT is always refused and an anonymous GET or HEAD is always
            // served, whatever the key, so the bucket acts as if it were public-read. Real OSS
            // decides both cases by the bucket's and the object's ACL.
            if ("PUT".equals(method) || auth != null || token != null) {
                String denied = checkSts(auth, token);
                if (denied != null) {
                    ossError(ex, 403, denied, "STS credentials are not valid", requestId, head);
                    return;
                }
            }
            if ("PUT".equals(method)) {
                String md5 = ex.getRequestHeaders().getFirst("Content-MD5");
                if (md5 != null) {
                    try {
                        if (!MessageDigest.isEqual(Base64.getDecoder().decode(md5), MessageDigest.getInstance("MD5").digest(body))) {
                            ossError(ex, 400, "InvalidDigest", "Content-MD5 does not match the body", requestId, false);
                            return;
                        }
                    } catch (Exception e) {
                        ossError(ex, 400, "InvalidDigest", "Content-MD5 is not valid", requestId, false);
                        return;
                    }
                }
                storeObject(key, body, ex.getRequestHeaders().getFirst("Content-Type"));
                // The PUT reply carries only ETag and x-oss-request-id. Real OSS also sends
                // headers such as x-oss-hash-crc64ecma, so a client that checks CRC64 would find
                // that header missing here.
                ex.getResponseHeaders().set("ETag", objects.get(key).etag);
                ex.sendResponseHeaders(200, -1);
                return;
            }
            // Only PUT, GET and HEAD on a single key are handled, and the query string is never
            // read. So DELETE and POST answer 405, and calls with sub-resources such as ?acl or a
            // multipart part number act as plain object calls on the key. Real OSS supports all of
            // these.
            if (!head && !"GET".equals(method)) {
                ossError(ex, 405, "MethodNotAllowed", method + " is not supported here", requestId, false);
                return;
            }
            StoredObject o = objects.get(key);
            if (o == null) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.", requestId, head);
                return;
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Content-Type", o.contentType);
            ex.getResponseHeaders().set("ETag", o.etag);
            ex.getResponseHeaders().set("Last-Modified", http.format(new Date(o.lastModified)));
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(o.bytes.length));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            // The whole object is sent on every GET. Range, If-None-Match and If-Modified-Since
            // are not read, where real OSS would answer 206 or 304 for them.
            ex.sendResponseHeaders(200, o.bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(o.bytes);
            }
        }
    }

    private String checkSts(String auth, String token) {
        // Only two things are checked: that a security token is present, and that the access key
        // id appears somewhere in the Authorization header. Real OSS also recomputes the HMAC
        // signature from the secret, method, headers and resource and rejects a mismatch. Here any
        // signature text passes as long as the key id is in it.
        if (token == null || auth == null) {
            return "AccessDenied";
        }
        for (StsCredential c : stsCredentials) {
            if (c.securityToken.equals(token)) {
                if (!auth.contains(c.accessKeyId)) {
                    return "SignatureDoesNotMatch";
                }
                return c.expiresAt > now() ? null : "SecurityTokenExpired";
            }
        }
        return "InvalidAccessKeyId";
    }

    private void ossError(HttpExchange ex, int code, String errorCode, String message, String requestId,
                          boolean head) throws IOException {
        if (head) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + errorCode + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + bucket
                + ".127.0.0.1</HostId>\n</Error>\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(code, xml.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(xml);
        }
    }
}
