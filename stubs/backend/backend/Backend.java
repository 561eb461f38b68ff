// Backend stand-in: the HTTP server for the app's REST API (/api/, enveloped), net disk (/netdisk/) and media host
// (/oss/), plus prosody and the XMPP pusher. Tests call Backend.start(0) in-process; stubs/run-backend.sh runs main.
package backend;

import com.eltevel.common.utils.CipherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public final class Backend implements Store.Pusher {

    private static Backend instance;
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer server;
    private String host; // http://127.0.0.1:PORT
    private Store store;
    private Prosody prosody;
    private XmppPusher pusher;
    private final List<Map<String, Object>> pushed = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    // net disk: fid -> FileResult fields, file bytes, shares, uploads in progress
    private final Map<Long, Map<String, Object>> disk = new LinkedHashMap<>();
    private final Map<Long, byte[]> diskData = new HashMap<>();
    private final Map<String, Long> shares = new HashMap<>();
    private final Map<String, Object[]> uploads = new HashMap<>(); // fileUploadId -> {parent, name, bytes}
    private final Map<String, byte[]> media = new LinkedHashMap<>(); // "<id>/<name>" -> bytes
    private long nextFid = 1;

    // ---------------------------------------------------------------- static API for tests and main

    /**
     * Starts the stand-in once per JVM (port 0 = a free port) with prosody when it is installed, and sets
     * the system properties eltevel.baseUrl, eltevel.xmppHost and eltevel.xmppPort. Returns the REST base URL.
     */
    public static synchronized String start(int port) throws Exception {
        if (instance == null) {
            System.setProperty("java.awt.headless", "true");
            Backend b = new Backend();
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            b.host = "http://127.0.0.1:" + b.server.getAddress().getPort();
            b.server.createContext("/", b::handle);
            b.server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            }));
            b.load();
            b.server.start();
            instance = b;
            log("REST on " + baseUrl());
            try {
                List<String> users = new ArrayList<>();
                for (long id : b.store.accts.keySet()) {
                    users.add(id + "");
                }
                b.prosody = Prosody.start(new File(stubsDir(), "prosody/prosody.cfg.lua"), users);
                b.pusher = new XmppPusher("127.0.0.1", b.prosody.port);
                log("XMPP (prosody) on 127.0.0.1:" + b.prosody.port);
            } catch (Exception e) {
                log("XMPP not started, pushes are only recorded: " + e);
            }
            System.setProperty("eltevel.baseUrl", baseUrl());
            System.setProperty("eltevel.xmppHost", xmppHost());
            System.setProperty("eltevel.xmppPort", xmppPort() + "");
            Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        }
        return baseUrl();
    }

    /** The REST base URL to set as eltevel.baseUrl, e.g. http://127.0.0.1:8480/api/. */
    public static String baseUrl() {
        return instance.host + "/api/";
    }

    public static String xmppHost() {
        return "127.0.0.1";
    }

    /** prosody's c2s port, or -1 when prosody did not start. */
    public static int xmppPort() {
        return instance.prosody == null ? -1 : instance.prosody.port;
    }

    /** Drops every change and reloads the seed (prosody keeps running). */
    public static synchronized void reset() throws Exception {
        instance.load();
        instance.pushed.clear();
        instance.seedOffline(false);
    }

    /** The seeded messages reach their receivers as pushes made while they were away: handed over at the next login. */
    public static synchronized void history() throws Exception {
        instance.seedOffline(true);
    }

    public static synchronized void stop() {
        if (instance == null) {
            return;
        }
        instance.server.stop(0);
        if (instance.pusher != null) {
            instance.pusher.close();
        }
        if (instance.prosody != null) {
            instance.prosody.stop();
        }
        instance = null;
    }

    /** The last SMS code "sent" to a login id, mobile number or user id (as written to the log). */
    public static String lastSmsCode(String loginIdOrMobile) {
        synchronized (instance.store) {
            return instance.store.lastSms.get(loginIdOrMobile == null ? "" : loginIdOrMobile);
        }
    }

    public static List<String> log() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    /** MessageVOs pushed to a user so far (also when XMPP is not running). */
    public static List<Map<String, Object>> pushed(long userId) {
        List<Map<String, Object>> r = new ArrayList<>();
        synchronized (instance.pushed) {
            for (Map<String, Object> m : instance.pushed) {
                if (Store.n(m.get("_to")) == userId) {
                    r.add(Store.plain(m));
                }
            }
        }
        return r;
    }

    /** A copy of a row of an incremental table (type code 1..12), or null. */
    public static Map<String, Object> row(int code, long id) {
        synchronized (instance.store) {
            Map<String, Object> r = instance.store.get(code, id);
            return r == null ? null : new LinkedHashMap<>(r);
        }
    }

    /** Copies of the rows of an incremental table (type code 1..12), private "_" keys included. */
    public static List<Map<String, Object>> rows(int code) {
        synchronized (instance.store) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> row : instance.store.t.get(code).values()) {
                r.add(new LinkedHashMap<>(row));
            }
            return r;
        }
    }

    /** Copies of all stored messages (MessageVO fields), oldest first. */
    public static List<Map<String, Object>> messages() {
        synchronized (instance.store) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> m : instance.store.msgs.values()) {
                r.add(Store.plain(m));
            }
            return r;
        }
    }

    /** A person's current password, trusted devices, app ids and feedback matters, for assertions. */
    public static String password(String loginId) {
        synchronized (instance.store) {
            return instance.store.byLoginId(loginId).password;
        }
    }

    public static List<Map<String, Object>> trustedDevices(String loginId) {
        synchronized (instance.store) {
            return new ArrayList<>(instance.store.byLoginId(loginId).devices);
        }
    }

    public static List<Long> myApps(String loginId) {
        synchronized (instance.store) {
            return new ArrayList<>(instance.store.byLoginId(loginId).myApps);
        }
    }

    public static List<Map<String, Object>> matters() {
        synchronized (instance.store) {
            return new ArrayList<>(instance.store.matters);
        }
    }

    /** Copies of the net disk's entries (FileResult fields: fid, parent, name, attr ...). */
    public static List<Map<String, Object>> disk() {
        synchronized (instance) {
            List<Map<String, Object>> r = new ArrayList<>();
            for (Map<String, Object> f : instance.disk.values()) {
                r.add(new LinkedHashMap<>(f));
            }
            return r;
        }
    }

    /** The web client of a user logs in (push 602) or out (603); webOnlinePolling follows. */
    public static void webClient(long userId, boolean online) {
        instance.store.webClient(userId, online);
    }

    /** Marks an account abnormal: tokens dropped, push 605 with the reason, login refused. */
    public static void disableAccount(long userId, String reason) {
        instance.store.disable(userId, reason);
    }

    /** Push 399: the app resets the luts of these type codes and syncs them again. */
    public static void fullUpdate(long userId, String increments) {
        instance.store.fullUpdate(userId, increments);
    }

    /** Another member posts a message (attachments as AttachmentVO fields): stored and pushed to the others. */
    @SafeVarargs
    public static Map<String, Object> post(long senderId, long conversationId, String type, String content, Map<String, Object>... attachments) {
        synchronized (instance.store) {
            Store s = instance.store;
            Map<String, Object> m = s.msg(senderId, conversationId, type, content, UUID.randomUUID().toString().replace("-", ""));
            m.put("attachments", new ArrayList<>(java.util.Arrays.asList(attachments)));
            for (long to : s.members(s.get(3, conversationId))) {
                if (to != senderId) {
                    instance.push(to, m);
                }
            }
            return Store.plain(m);
        }
    }

    /** The next postMessage fails (as a server error would). */
    public static void failNextPost() {
        synchronized (instance.store) {
            instance.store.failPosts = 1;
        }
    }

    /** A file on the media host, as an upload leaves it; returns its URL. */
    public static String media(String name, byte[] data) {
        synchronized (instance) {
            String key = (instance.media.size() + 1) + "/" + name;
            instance.media.put(key, data);
            return instance.host + "/oss/files/" + key;
        }
    }

    /** What the media host holds under a URL it returned, or null. */
    public static byte[] media(String url) {
        synchronized (instance) {
            return instance.media.get(url.substring(url.indexOf("/oss/files/") + 11));
        }
    }

    /** A change on the server: sets a field of a row of an incremental table (type code 1..12) and bumps its lut. */
    public static void edit(int code, long id, String key, Object value) {
        synchronized (instance.store) {
            instance.store.touch(instance.store.get(code, id)).put(key, value);
        }
    }

    /** A new app version on the server: apkLatestVersion reports it, the media host serves its APK. */
    public static void publishApk(String versionCode, String isForcedUpdate, byte[] apk) {
        synchronized (instance) {
            instance.media.put("apk/wechat-android.apk", apk);
        }
        synchronized (instance.store) {
            Map<String, Object> v = (Map<String, Object>) instance.store.seed.get("apkVersion");
            v.put("versionCode", versionCode);
            v.put("isForcedUpdate", isForcedUpdate);
            v.put("updateIntro", "新版本" + versionCode);
            v.put("downloadUrl", instance.host + "/oss/files/apk/wechat-android.apk");
        }
    }

    static void log(String s) {
        LOG.add(s);
        System.out.println("[backend] " + s);
    }

    /** `java backend.Backend [port] [properties file]`: runs until killed. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        String props = "eltevel.baseUrl=" + baseUrl() + "\neltevel.xmppHost=" + xmppHost() + "\neltevel.xmppPort=" + xmppPort() + "\n";
        System.out.print(props);
        if (args.length > 1) {
            Files.write(new File(args[1]).toPath(), props.getBytes(StandardCharsets.UTF_8));
        }
        Thread.currentThread().join();
    }

    static File stubsDir() {
        String dir = System.getProperty("eltevel.stubsDir");
        if (dir != null) {
            return new File(dir);
        }
        for (File f = new File("").getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (new File(f, "stubs/backend/seed.json").exists()) {
                return new File(f, "stubs");
            }
        }
        throw new IllegalStateException("stubs/backend/seed.json not found; set -Deltevel.stubsDir");
    }

    // ---------------------------------------------------------------- seed

    private synchronized void load() throws Exception {
        Map<String, Object> seed = Store.M.readValue(new File(stubsDir(), "backend/seed.json"), Map.class);
        store = new Store(seed, host, this);
        disk.clear();
        diskData.clear();
        shares.clear();
        uploads.clear();
        media.clear();
        nextFid = 1;
        seedDisk(0, Store.list(seed.get("netdisk")));
    }

    private void seedDisk(long parent, List<Map<String, Object>> items) {
        for (Map<String, Object> it : items) {
            boolean folder = it.get("children") != null;
            byte[] data = folder ? null : Store.str(it.get("text")).getBytes(StandardCharsets.UTF_8);
            long fid = addNode(parent, Store.str(it.get("name")), data);
            if (folder) {
                seedDisk(fid, Store.list(it.get("children")));
            }
        }
    }

    private long addNode(long parent, String name, byte[] data) {
        for (Map<String, Object> f : new ArrayList<>(disk.values())) {
            if (Store.n(f.get("parent")) == parent && name.equals(f.get("name")) && data != null) {
                disk.remove(Store.n(f.get("fid"))); // overWrite
            }
        }
        long fid = nextFid++;
        long now = System.currentTimeMillis();
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("fid", fid);
        f.put("parent", parent);
        f.put("size", data == null ? 0 : data.length);
        f.put("name", name);
        f.put("creator", "admin");
        f.put("editor", "admin");
        f.put("attr", data == null ? 16 : 32);
        f.put("c_ctime", now);
        f.put("c_mtime", now);
        f.put("c_atime", now);
        disk.put(fid, f);
        if (data != null) {
            diskData.put(fid, data);
        }
        return fid;
    }

    /**
     * Replaces prosody's offline stores (what earlier tests left there) with nothing, or with the seeded messages
     * as pushed while their receivers were offline.
     */
    private void seedOffline(boolean history) throws Exception {
        if (pusher == null) {
            return;
        }
        Map<Long, List<String>> bodies = new LinkedHashMap<>();
        for (Map<String, Object> m : history ? store.msgs.values() : Collections.<Map<String, Object>>emptyList()) {
            for (long to : store.members(store.get(3, Store.n(m.get("conversationId"))))) {
                if (to != Store.n(m.get("senderId"))) {
                    bodies.computeIfAbsent(to, k -> new ArrayList<>()).add(CipherUtils.AESEncrypt(store.setting("aesSecret"), Store.M.writeValueAsString(Store.plain(m))));
                }
            }
        }
        pusher.run(() -> prosody.offline(bodies));
    }

    // ---------------------------------------------------------------- pushes

    @Override
    public void push(long userId, Map<String, Object> vo) {
        Map<String, Object> m = Store.plain(vo);
        m.remove("@class");
        Map<String, Object> rec = new LinkedHashMap<>(m);
        rec.put("_to", userId);
        pushed.add(rec);
        try {
            String json = Store.M.writeValueAsString(m);
            log("push to " + userId + ": " + json);
            if (pusher != null) {
                pusher.send(userId, CipherUtils.AESEncrypt(store.setting("aesSecret"), json), m.get("messageId"));
            }
        } catch (Exception e) {
            log("push failed: " + e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5), p);
            } else if (path.startsWith("/netdisk/")) {
                netDisk(ex, path.substring(9), p, body, type);
            } else if (path.startsWith("/oss/")) {
                media(ex, path.substring(5), body, type);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        Map<String, Object> env = new LinkedHashMap<>();
        try {
            Object result = store.api(path, ex.getRequestHeaders().getFirst("accesstoken"), p);
            env.put("statusCode", 20000);
            env.put("status", "true");
            env.put("systemTime", System.currentTimeMillis());
            env.put("result", result);
            env.put("msg", "ok");
        } catch (Store.ApiError e) {
            env.put("statusCode", e.code);
            env.put("status", "false");
            env.put("systemTime", System.currentTimeMillis());
            env.put("result", null);
            env.put("msg", e.getMessage());
        }
        log(ex.getRequestMethod() + " /api/" + path + " -> " + env.get("statusCode") + ("true".equals(env.get("status")) ? "" : " " + env.get("msg")));
        json(ex, env);
    }

    private Void netDisk(HttpExchange ex, String path, Map<String, String> p, byte[] body, String type) throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("stat", "OK");
        synchronized (this) {
            if (path.equals("fs/api/list")) {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> f : disk.values()) {
                    if (Store.n(f.get("parent")) == Store.n(p.get("fid"))) {
                        rows.add(f);
                    }
                }
                Map<String, Object> pg = Store.page(rows, p.get("pageIndex"), p.get("pageSize"));
                r.put("total", rows.size());
                r.put("dirRight", 1);
                r.put("rows", pg.get("array"));
            } else if (path.equals("fs/api/requestUpload")) {
                if (!isFolder(Store.n(p.get("parent")))) {
                    return fail(ex, "目标文件夹不存在");
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                uploads.put(id, new Object[]{Store.n(p.get("parent")), p.get("name"), null});
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("addr", host + "/netdisk");
                node.put("cid", "1");
                r.put("fileUploadId", id);
                r.put("nodes", Collections.singletonList(node));
            } else if (path.equals("formUpload")) {
                Object[] up = uploads.get(p.get("fileUploadId"));
                Part file = part(body, type, "file");
                if (up == null || file == null) {
                    return fail(ex, "上传不存在");
                }
                up[2] = file.data;
                r.put("partCommitIds", Collections.singletonList(p.get("fileUploadId") + "-1"));
                r.put("name", file.filename);
                r.put("size", file.data.length);
            } else if (path.equals("fs/api/commitUpload")) {
                Map<String, Object> req = Store.M.readValue(body, Map.class);
                Object[] up = uploads.remove(Store.str(req.get("fileUploadId")));
                if (up == null || up[2] == null) {
                    return fail(ex, "上传不存在");
                }
                r.put("fid", addNode(Store.n(req.get("parent")), Store.str(req.get("name")), (byte[]) up[2]));
            } else if (path.equals("s/api/createShare")) {
                Map<String, Object> req = Store.M.readValue(body, Map.class);
                long fid = Store.n(req.get("fid"));
                if (!disk.containsKey(fid)) {
                    return fail(ex, "文件不存在");
                }
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                shares.put(id, fid);
                r.put("url", host + "/netdisk/s/" + id);
                r.put("password", "");
                r.put("shareId", id);
            } else if (path.equals("s/api/shareSave")) {
                Long src = shares.get(p.get("shareId"));
                src = src != null ? src : Store.n(p.get("srcFid"));
                if (!diskData.containsKey(src) || !isFolder(Store.n(p.get("destParent")))) {
                    return fail(ex, diskData.containsKey(src) ? "目标文件夹不存在" : "分享的文件不存在");
                }
                r.put("fid", addNode(Store.n(p.get("destParent")), Store.str(disk.get(src).get("name")), diskData.get(src)));
            } else if (path.equals("nbGreateToken/api/getUserToken")) {
                r.put("token", "nd" + CipherUtils.md5(Store.str(p.get("openId"))));
            } else if (path.equals("webdoc/api/getWebDocUrl")) {
                String name = Store.str(disk.containsKey(Store.n(p.get("fid"))) ? disk.get(Store.n(p.get("fid"))).get("name") : "");
                r.put("url", host + "/netdisk/file/" + p.get("fid"));
                r.put("subfix", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            } else if (path.startsWith("s/") || path.startsWith("file/")) {
                String key = path.substring(path.indexOf('/') + 1);
                Long fid = path.startsWith("s/") ? shares.get(key) : Long.valueOf(key);
                byte[] data = fid == null ? null : diskData.get(fid);
                if (data == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(Store.str(disk.get(fid).get("name")), "UTF-8") + "\"");
                    send(ex, 200, "application/octet-stream", data);
                }
                return null;
            } else {
                return fail(ex, "未知接口");
            }
        }
        log(ex.getRequestMethod() + " /netdisk/" + path + " -> OK");
        json(ex, r);
        return null;
    }

    private boolean isFolder(long fid) {
        return fid == 0 || disk.containsKey(fid) && Store.n(disk.get(fid).get("attr")) == 16;
    }

    private Void fail(HttpExchange ex, String text) throws Exception {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("stat", "ERR");
        r.put("errText", text);
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> ERR " + text);
        json(ex, r);
        return null;
    }

    private void media(HttpExchange ex, String path, byte[] body, String type) throws Exception {
        if (path.equals("form") || path.equals("formAudio")) {
            Part file = part(body, type, "qqfile");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("succ", file != null);
            if (file != null) {
                String key;
                synchronized (this) {
                    key = (media.size() + 1) + "/" + URLEncoder.encode(file.filename == null ? "file" : file.filename, "UTF-8").replace("+", "%20");
                    media.put(key, file.data);
                }
                r.put("html", host + "/oss/files/" + key);
                if (path.equals("form")) {
                    BufferedImage img = null;
                    try {
                        img = ImageIO.read(new ByteArrayInputStream(file.data));
                    } catch (Exception ignored) {
                        // not an image format the JDK reads: no size
                    }
                    r.put("width", img == null ? 0f : (float) img.getWidth());
                    r.put("height", img == null ? 0f : (float) img.getHeight());
                } else {
                    r.put("duration", duration(file.data));
                }
            } else {
                r.put("html", "");
            }
            log("POST /oss/" + path + " -> " + r.get("html"));
            json(ex, r);
            return;
        }
        byte[] data = null;
        if (path.startsWith("files/") || path.startsWith("audio/smallfiles/wav_16000/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                for (Map.Entry<String, byte[]> e : media.entrySet()) {
                    if (path.equals("files/" + e.getKey()) || path.startsWith("audio/") && e.getKey().endsWith("/" + name)) {
                        data = e.getValue();
                    }
                }
            }
        } else if (path.startsWith("static/") && path.endsWith(".html")) {
            String name = path.substring(7, path.length() - 5); // a web app's page: its name as a heading
            send(ex, 200, "text/html;charset=UTF-8", ("<html><body><h1>" + name + "</h1>" + (name.equals("bridge") || name.equals("schedule") ? BRIDGE_PAGE : "")
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("static/")) {
            // placeholder art for seeded avatars, logos and emoji: one solid colour per name
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color c = new Color(0x40 + (path.hashCode() & 0x7f), 0x60 + ((path.hashCode() >> 8) & 0x7f), 0x80 + ((path.hashCode() >> 16) & 0x7f));
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    img.setRGB(x, y, c.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            data = out.toByteArray();
        }
        send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
    }

    /** The web app page that calls the app's JavaScript bridge (window.WebViewJavascriptBridge): a button per call. */
    static final String BRIDGE_PAGE = "<p id='out'></p><script>"
            + "function call(n,d){WebViewJavascriptBridge.callHandler(n,JSON.stringify(d),function(r){document.getElementById('out').innerText=r;});}"
            + "var calls={selectPersons:{},selectImageFromCamera:{},selectImageFromLocal:{},startRecord:{},startLocation:{latitude:39.9,longitude:116.4},"
            + "addScheduleEvent:{data:{title:'例会',remark:'',startTime:'0',endTime:'0',clockTime:'0'}},weiXinPay:{data:{}},"
            + "sendMessage:{data:{type:'101',content:'好的',attachments:[]}},shareMessage:{data:{type:'101',content:'好的',attachments:[]}},"
            + "scanQRCode:{needResult:'1'},callPhone:{phone:'010-66000100'},previewFile:{title:'guide.html',url:'guide.html'},"
            + "shareSchedule:{type:'105',content:'周五例会',attachments:[{type:'2',title:'日程',content:'周五例会'}]}};"
            + "for(var n in calls){var b=document.createElement('button');b.innerText=n;"
            + "b.onclick=(function(n){return function(){call(n,calls[n]);};})(n);document.body.appendChild(b);}</script>";

    /** Voice length in ms: from a WAV header's byte rate, else AMR-NB 12.2k frames (32 bytes per 20 ms). */
    static long duration(byte[] d) {
        if (d.length > 44 && new String(d, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            int byteRate = (d[28] & 0xff) | (d[29] & 0xff) << 8 | (d[30] & 0xff) << 16 | (d[31] & 0xff) << 24;
            return byteRate <= 0 ? 0 : (d.length - 44) * 1000L / byteRate;
        }
        return Math.max(0, d.length - 6) / 32 * 20L;
    }

    // ---------------------------------------------------------------- request and response helpers

    static final class Part {
        String name, filename;
        byte[] data;
    }

    /** The named part of a multipart/form-data body. */
    static Part part(byte[] body, String type, String name) {
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String b = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // skip CRLF
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String h : head.split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition")) {
                    part.name = attr(h, "name");
                    part.filename = attr(h, "filename");
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (name.equals(part.name)) {
                return part;
            }
            pos = next;
        }
        return null;
    }

    private static String attr(String header, String key) {
        for (String s : header.split(";")) {
            s = s.trim();
            if (s.startsWith(key + "=")) {
                return s.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void parseForm(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, Object o) throws Exception {
        send(ex, 200, "application/json;charset=UTF-8", Store.M.writeValueAsBytes(o));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
