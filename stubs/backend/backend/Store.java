// Backend stand-in: the in-memory store and the REST API logic (ApiService endpoints) over it, seeded from
// stubs/backend/seed.json. Every change bumps one global lut counter so getIncrementalUpdates returns only
// what changed since the client's lut; pushes go out through the Pusher (XMPP via prosody).
package backend;

import com.eltevel.common.utils.CipherUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("unchecked")
final class Store {

    /** Thrown by an endpoint: becomes {"status":"false","statusCode":code,"msg":msg}. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Sends a MessageVO to a user (XMPP in a real run). */
    interface Pusher {
        void push(long userId, Map<String, Object> messageVo);
    }

    /** Private account state that the incremental rows do not carry. */
    static final class Acct {
        long id;
        String loginId, password, token, deviceToken, pushToken;
        long smsVerifiedAt;
        boolean webOnline, clientSilent;
        String disabled;
        final List<Map<String, Object>> devices = new ArrayList<>();
        final Set<Long> myApps = new LinkedHashSet<>();
        final Map<Long, Long> history = new LinkedHashMap<>(); // groupId -> leaveTime
    }

    static final ObjectMapper M = new ObjectMapper();
    static final String LOGIN_KEY = "AES_KEY_PLACEHOLDER";
    static final String PWD_KEY = "YOUR_AES_SECRET_KEY";
    static final int[] CODES = {1, 2, 3, 4, 5, 6, 10, 11, 12};

    final String base; // e.g. http://127.0.0.1:8480
    final Pusher pusher;
    long lut, nextId = 100000, nextMsgId = 5000;
    int failPosts; // test hook: so many next postMessage calls fail
    final Map<Integer, Map<Long, Map<String, Object>>> t = new HashMap<>();
    final Map<Long, Acct> accts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Map<String, Object>> msgs = new LinkedHashMap<>();
    final List<Map<String, Object>> apps = new ArrayList<>();
    final List<Map<String, Object>> matterTypes = new ArrayList<>();
    final List<Map<String, Object>> matters = new ArrayList<>();
    final Map<String, String[]> sms = new HashMap<>(); // "<userId>:<action>" -> {code, mobile}
    final Map<String, String> lastSms = new HashMap<>(); // loginId / mobile / userId -> code
    final Map<String, Object> seed;
    final Random random = new Random();

    Store(Map<String, Object> seed, String base, Pusher pusher) {
        this.seed = seed;
        this.base = base;
        this.pusher = pusher;
        for (int c : CODES) {
            t.put(c, new LinkedHashMap<Long, Map<String, Object>>());
        }
        load();
    }

    // ---------------------------------------------------------------- seed

    private void load() {
        for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("settings")).entrySet()) {
            row(10, id(), "name", e.getKey(), "value", fill(String.valueOf(e.getValue())), "description", e.getKey());
        }
        for (Map<String, Object> o : list(seed.get("organizes"))) {
            row(1, n(o.get("id")), "name", o.get("name"), "avatar", fill(str(o.get("avatar"))), "indexOrder", (int) n(o.get("indexOrder")),
                    "organizeType", str(o.get("organizeType")), "parentId", o.get("parentId") == null ? null : n(o.get("parentId")),
                    "visible", "1");
        }
        for (Map<String, Object> p : list(seed.get("persons"))) {
            Acct a = new Acct();
            a.id = n(p.get("id"));
            a.loginId = str(p.get("loginId"));
            a.password = str(p.get("password"));
            accts.put(a.id, a);
            Map<String, Object> r = row(4, a.id);
            for (String k : Arrays.asList("name", "avatar", "character", "jobNum", "gender", "email", "mobileNum", "workNum",
                    "shortNum", "duty", "signature", "office", "visible", "hasInstalled", "isSilent")) {
                r.put(k, p.containsKey(k) ? fill(str(p.get(k))) : defaultOf(k));
            }
            int order = 0;
            for (Object org : objs(p.get("organizes"))) {
                row(5, id(), "groupId", n(org), "userId", a.id, "role", "1", "jobNum", str(p.get("duty")), "indexOrder", order++, "flag", 0);
            }
            for (Map<String, Object> d : list(p.get("devices"))) {
                a.devices.add(device(d.get("deviceName"), str(d.get("deviceToken"))));
            }
            for (Object app : objs(p.get("apps"))) {
                a.myApps.add(n(app));
            }
            for (Object target : objs(p.get("starredPersons"))) {
                row(11, id(), "targetId", n(target) + "", "content", "", "collectionType", "101").put("_owner", a.id);
            }
        }
        for (Map<String, Object> g : list(seed.get("workgroups"))) {
            long gid = n(g.get("id"));
            Map<String, Object> gr = row(2, gid, "name", g.get("name"), "avatar", fill(str(g.get("avatar"))), "notice", str(g.get("notice")),
                    "noticeTime", g.get("notice") == null ? "" : String.valueOf(System.currentTimeMillis()),
                    "noticerId", str(g.get("owner")));
            gr.put("_aud", new HashSet<Long>());
            row(3, n(g.get("conversationId")), "targetType", "3", "targetId", gid + "", "content", "").put("_aud", new HashSet<Long>());
            for (Object m : objs(g.get("members"))) {
                addMember(gid, n(m), n(m) == n(g.get("owner")) ? "3" : "1");
            }
            for (Object m : objs(g.get("former"))) { // left before: a history group of theirs
                accts.get(n(m)).history.put(gid, System.currentTimeMillis());
            }
        }
        for (Map<String, Object> c : list(seed.get("conversations"))) {
            Map<String, Object> r = row(3, n(c.get("id")), "targetType", str(c.get("targetType")), "targetId", str(c.get("targetId")), "content", "");
            if (c.get("title") != null) {
                r.put("title", c.get("title"));
            }
            Set<Long> members = new LinkedHashSet<>();
            for (Object m : objs(c.get("members"))) {
                members.add(n(m));
            }
            r.put("_members", new ArrayList<>(members));
            r.put("_aud", members);
        }
        long now = System.currentTimeMillis();
        for (Map<String, Object> m : list(seed.get("messages"))) {
            Map<String, Object> msg = msg(n(m.get("senderId")), n(m.get("conversationId")), str(m.get("type")), str(m.get("content")), UUID.randomUUID().toString().replace("-", ""));
            msg.put("sendTime", now - n(m.get("minutesAgo")) * 60000L);
            if (m.get("title") != null) {
                msg.put("title", m.get("title"));
            }
            if (m.get("attachments") != null) {
                msg.put("attachments", fillAll(m.get("attachments")));
            }
        }
        int packIndex = 0;
        for (Map<String, Object> pack : list(seed.get("emojiPacks"))) {
            int order = 0;
            for (Map<String, Object> e : list(pack.get("items"))) {
                row(12, id(), "name", e.get("name"), "avatar", fill(str(e.get("avatar"))), "isCustom", "0", "pack", pack.get("pack"),
                        "width", 64f, "height", 64f, "indexOrder", order++, "packIndex", packIndex);
            }
            packIndex++;
        }
        for (Map<String, Object> app : list(seed.get("apps"))) {
            apps.add((Map<String, Object>) fillAll(app));
        }
        matterTypes.addAll(list(seed.get("matterTypes")));
        for (Map<String, Object> m : list(seed.get("matters"))) {
            matters.add((Map<String, Object>) fillAll(m));
        }
    }

    private static String defaultOf(String k) {
        return k.equals("visible") || k.equals("hasInstalled") ? "1" : k.equals("isSilent") ? "0" : "";
    }

    Object fillAll(Object o) {
        try {
            return M.readValue(fill(M.writeValueAsString(o)), Object.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String fill(String s) {
        return s == null ? null : s.replace("{base}", base);
    }

    // ---------------------------------------------------------------- rows

    long id() {
        return nextId++;
    }

    /** Creates or replaces a row of an incremental table with a fresh lut and deleted "0". */
    Map<String, Object> row(int code, long id, Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("deleted", "0");
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        t.get(code).put(id, r);
        return touch(r);
    }

    Map<String, Object> touch(Map<String, Object> r) {
        if (r != null) {
            r.put("lut", ++lut);
        }
        return r;
    }

    Map<String, Object> get(int code, long id) {
        return t.get(code).get(id);
    }

    Map<String, Object> person(long id) {
        Map<String, Object> p = get(4, id);
        if (p == null) {
            throw new ApiError(40004, "用户不存在");
        }
        return p;
    }

    String setting(String name) {
        for (Map<String, Object> r : t.get(10).values()) {
            if (name.equals(r.get("name")) && !"1".equals(r.get("deleted"))) {
                return str(r.get("value"));
            }
        }
        return null;
    }

    Map<String, Object> device(Object name, String token) {
        Map<String, Object> d = obj("TrustedDeviceResult");
        d.put("id", id());
        d.put("lastLoginTime", System.currentTimeMillis());
        d.put("deviceName", name == null ? "" : str(name));
        d.put("deviceToken", token);
        d.put("isOpen", "1");
        return d;
    }

    // ---------------------------------------------------------------- groups and conversations

    List<Long> groupMembers(long gid) {
        List<Long> r = new ArrayList<>();
        for (Map<String, Object> rel : t.get(6).values()) {
            if (n(rel.get("groupId")) == gid && "0".equals(rel.get("deleted"))) {
                r.add(n(rel.get("userId")));
            }
        }
        return r;
    }

    Map<String, Object> relation(long gid, long uid) {
        for (Map<String, Object> rel : t.get(6).values()) {
            if (n(rel.get("groupId")) == gid && n(rel.get("userId")) == uid) {
                return rel;
            }
        }
        return null;
    }

    Map<String, Object> groupConv(long gid) {
        for (Map<String, Object> c : t.get(3).values()) {
            if ("3".equals(c.get("targetType")) && str(gid).equals(c.get("targetId"))) {
                return c;
            }
        }
        throw new ApiError(40010, "会话不存在");
    }

    Map<String, Object> group(String gid, Acct u, boolean mustBeMember) {
        Map<String, Object> g = get(2, n(gid));
        if (g == null || "1".equals(g.get("deleted"))) {
            throw new ApiError(40020, "群组不存在或已解散");
        }
        if (mustBeMember && !groupMembers(n(gid)).contains(u.id)) {
            throw new ApiError(40021, "您不在该群组中");
        }
        return g;
    }

    void addMember(long gid, long uid, String role) {
        person(uid);
        Map<String, Object> rel = relation(gid, uid);
        if (rel == null) {
            rel = row(6, id(), "groupId", gid, "userId", uid, "role", role, "jobNum", "", "indexOrder", 0, "flag", 0);
        }
        rel.put("deleted", "0");
        rel.put("role", role);
        ((Set<Long>) get(2, gid).get("_aud")).add(uid);
        ((Set<Long>) groupConv(gid).get("_aud")).add(uid);
        accts.get(uid).history.remove(gid);
        touchGroup(gid);
    }

    void removeMember(long gid, long uid) {
        Map<String, Object> rel = relation(gid, uid);
        if (rel != null && "0".equals(rel.get("deleted"))) {
            rel.put("deleted", "1");
            accts.get(uid).history.put(gid, System.currentTimeMillis());
        }
        touchGroup(gid);
    }

    /** Bumps a group, its conversation and all its relations so that new and old members get them again. */
    void touchGroup(long gid) {
        touch(get(2, gid));
        touch(groupConv(gid));
        for (Map<String, Object> rel : t.get(6).values()) {
            if (n(rel.get("groupId")) == gid) {
                touch(rel);
            }
        }
    }

    /** Who gets a conversation's messages: the pair, the workgroup's members or the organize's people. */
    List<Long> members(Map<String, Object> conv) {
        String tt = str(conv.get("targetType"));
        if ("3".equals(tt)) {
            return groupMembers(n(conv.get("targetId")));
        }
        if ("2".equals(tt)) {
            List<Long> r = new ArrayList<>();
            for (Map<String, Object> rel : t.get(5).values()) {
                if (str(rel.get("groupId")).equals(conv.get("targetId")) && "0".equals(rel.get("deleted"))) {
                    r.add(n(rel.get("userId")));
                }
            }
            return r;
        }
        return conv.get("_members") == null ? new ArrayList<Long>() : (List<Long>) conv.get("_members");
    }

    Map<String, Object> conv(long id, Acct u) {
        Map<String, Object> c = get(3, id);
        if (c == null || !members(c).contains(u.id)) {
            throw new ApiError(40010, "会话不存在或您不在该会话中");
        }
        return c;
    }

    /** A conversation row as one viewer sees it: the peer's name and avatar for 1:1, the group's for groups. */
    Map<String, Object> renderConv(Acct u, Map<String, Object> c) {
        Map<String, Object> r = plain(c);
        String tt = str(c.get("targetType"));
        if ("1".equals(tt)) {
            long other = u.id;
            for (long m : members(c)) {
                if (m != u.id) {
                    other = m;
                }
            }
            Map<String, Object> p = person(other);
            r.put("targetId", other + "");
            r.put("title", p.get("name"));
            r.put("avatar", p.get("avatar"));
            r.put("character", p.get("character"));
        } else if ("3".equals(tt)) {
            Map<String, Object> g = get(2, n(c.get("targetId")));
            r.put("title", g.get("name"));
            r.put("avatar", g.get("avatar"));
            boolean gone = "1".equals(g.get("deleted")) || !members(c).contains(u.id);
            r.put("deleted", gone ? "1" : str(c.get("deleted")));
        } else if ("2".equals(tt)) {
            Map<String, Object> o = get(1, n(c.get("targetId")));
            r.put("title", o.get("name"));
            r.put("avatar", o.get("avatar"));
        }
        Map<Long, String> names = (Map<Long, String>) c.get("_names");
        if (names != null && names.containsKey(u.id)) {
            r.put("title", names.get(u.id));
        }
        Set<Long> silent = (Set<Long>) c.get("_silent");
        r.put("silent", silent != null && silent.contains(u.id) ? "1" : "0");
        return r;
    }

    boolean visible(Acct u, int code, Map<String, Object> r) {
        if (code == 6) {
            r = get(2, n(r.get("groupId")));
        }
        if (r.get("_aud") != null) {
            return ((Set<Long>) r.get("_aud")).contains(u.id);
        }
        return r.get("_owner") == null || n(r.get("_owner")) == u.id;
    }

    // ---------------------------------------------------------------- messages

    Map<String, Object> msg(long sender, long convId, String type, String content, String randomId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messageId", (long) nextMsgId++);
        m.put("senderId", sender);
        m.put("conversationId", convId);
        m.put("type", type);
        m.put("content", content);
        if (randomId != null) {
            m.put("randomId", randomId);
        }
        m.put("sendTime", System.currentTimeMillis());
        m.put("attachments", new ArrayList<>());
        msgs.put(n(m.get("messageId")), m);
        return m;
    }

    /** Pushes a notice (no randomId, so the app does not take it for a duplicate of the original). */
    void notice(long to, String type, long messageId, long convId, long sender, String content, String increments) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messageId", messageId);
        m.put("senderId", sender);
        m.put("conversationId", convId);
        m.put("type", type);
        if (content != null) {
            m.put("content", content);
        }
        if (increments != null) {
            m.put("increments", increments);
        }
        m.put("sendTime", System.currentTimeMillis());
        pusher.push(to, m);
    }

    void pushUpdate(Collection<Long> to, long except, String increments) {
        for (long uid : new LinkedHashSet<>(to)) {
            if (uid != except) {
                notice(uid, "301", nextMsgId++, 0, except, null, increments);
            }
        }
    }

    Map<String, Object> messageResult(Map<String, Object> m) {
        Map<String, Object> r = obj("MessageResult");
        r.put("id", m.get("messageId"));
        r.put("sendTime", m.get("sendTime"));
        r.put("conversationId", str(m.get("conversationId")));
        return r;
    }

    /** Join messages: saved in the group conversation and pushed (type 401) to the people added. */
    void joinNotice(Acct u, long gid, Collection<Long> added) {
        Map<String, Object> c = groupConv(gid);
        for (long uid : added) {
            if (uid == u.id) {
                continue;
            }
            String text = str(person(u.id).get("name")) + "邀请" + str(person(uid).get("name")) + "加入了群聊";
            Map<String, Object> m = msg(u.id, n(c.get("id")), "401", text, UUID.randomUUID().toString().replace("-", ""));
            pusher.push(uid, m);
        }
    }

    boolean contains(Object s, String search) {
        return search == null || search.isEmpty() || (s != null && str(s).contains(search));
    }

    boolean matches(Map<String, Object> m, String search) {
        if (contains(m.get("content"), search) || contains(m.get("title"), search)) {
            return true;
        }
        for (Map<String, Object> a : list(m.get("attachments"))) {
            if (contains(a.get("name"), search) || contains(a.get("title"), search)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- accounts

    Acct byLoginId(String loginId) {
        for (Acct a : accts.values()) {
            if (loginId != null && (loginId.equals(a.loginId) || loginId.equals(get(4, a.id).get("mobileNum")))) {
                return a;
            }
        }
        throw new ApiError(40004, "用户不存在");
    }

    Acct user(String token) {
        Long id = token == null ? null : tokens.get(token);
        if (id == null) {
            throw new ApiError(50001, "登录已失效，请重新登录");
        }
        return accts.get(id);
    }

    static String decrypt(String key, String cipher) {
        try {
            return CipherUtils.AESDecrypt(key, cipher);
        } catch (Exception e) {
            throw new ApiError(40002, "参数解密失败");
        }
    }

    String sendCode(Acct a, String action, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        if (mobile == null || mobile.isEmpty()) {
            mobile = str(get(4, a.id).get("mobileNum"));
        }
        sms.put(a.id + ":" + action, new String[]{code, mobile});
        lastSms.put(a.loginId, code);
        lastSms.put(mobile, code);
        lastSms.put(a.id + "", code);
        lastSms.put("", code);
        Backend.log("SMS to " + mobile + " (user " + a.id + ", action " + action + "): code " + code);
        return mobile;
    }

    /** The account whose pending code for this action is code (for calls without a token). */
    Acct checkCode(Acct a, String action, String code) {
        for (Acct c : a == null ? accts.values() : Collections.singletonList(a)) {
            String[] s = sms.get(c.id + ":" + action);
            if (s != null && s[0].equals(code)) {
                return c;
            }
        }
        throw new ApiError(40005, "验证码错误");
    }

    Map<String, Object> personResult(long id) {
        Map<String, Object> p = person(id);
        Map<String, Object> r = obj("PersonResult");
        r.put("id", id);
        r.put("name", p.get("name"));
        r.put("loginId", accts.get(id).loginId);
        r.put("avatarURL", p.get("avatar"));
        r.put("character", p.get("character"));
        r.put("number", p.get("jobNum"));
        r.put("sex", p.get("gender"));
        r.put("email", p.get("email"));
        r.put("cellPhone", p.get("mobileNum"));
        r.put("officePhone", p.get("workNum"));
        r.put("shortPhone", p.get("shortNum"));
        r.put("job", p.get("duty"));
        r.put("intro", p.get("signature"));
        r.put("hasInstalled", p.get("hasInstalled"));
        r.put("visible", p.get("visible"));
        r.put("office", p.get("office"));
        r.put("isSilent", p.get("isSilent"));
        return r;
    }

    Map<String, Object> login(Map<String, String> p, boolean checkDevice) {
        Acct a = byLoginId(p.get("loginId"));
        if (!a.password.equals(decrypt(LOGIN_KEY, p.get("password")))) {
            throw new ApiError(40001, "用户名或密码错误");
        }
        if (a.disabled != null) {
            throw new ApiError(40003, a.disabled);
        }
        String dt = p.get("deviceToken");
        Map<String, Object> dev = null;
        for (Map<String, Object> d : a.devices) {
            if (str(d.get("deviceToken")).equals(dt)) {
                dev = d;
            }
        }
        boolean trusted = dev != null && "1".equals(dev.get("isOpen"));
        boolean verified = System.currentTimeMillis() - a.smsVerifiedAt < 10 * 60000L;
        if (!trusted && !verified && (checkDevice || dev == null)) {
            Backend.log("login of " + a.loginId + " from untrusted device " + dt);
            String mobile = str(get(4, a.id).get("mobileNum"));
            throw new ApiError(70001, "当前设备未受信任，需要短信验证" + mask(mobile));
        }
        a.smsVerifiedAt = 0;
        if (dev == null) {
            a.devices.add(dev = device(p.get("deviceName") != null ? p.get("deviceName") : p.get("deviceType"), dt));
        }
        dev.put("lastLoginTime", System.currentTimeMillis());
        if (a.token != null) {
            tokens.remove(a.token);
            if (!a.token.isEmpty() && dt != null && !dt.equals(a.deviceToken)) {
                notice(a.id, "601", nextMsgId++, 0, 0, a.token, null); // the other device goes offline
            }
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.deviceToken = dt;
        tokens.put(a.token, a.id);
        Map<String, Object> person = get(4, a.id);
        if (!"1".equals(person.get("hasInstalled"))) {
            person.put("hasInstalled", "1");
            touch(person);
        }
        Map<String, Object> r = personResult(a.id);
        r.put("accessToken", a.token);
        return r;
    }

    static String mask(String mobile) {
        return mobile == null || mobile.length() < 8 ? "" : mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    // ---------------------------------------------------------------- the ApiService endpoints

    synchronized Object api(String path, String token, Map<String, String> p) throws Exception {
        switch (path) {
            case "prelogin":
                return login(p, true);
            case "login":
                return login(p, false);
            case "getSecurityNumber": {
                Acct a = byLoginId(p.get("loginId"));
                if ("true".equals(p.get("sendTag"))) {
                    return one("验证码已发送至手机" + mask(sendCode(a, "103", null)));
                }
                return one(str(get(4, a.id).get("mobileNum")));
            }
            case "sendValidCode": {
                Acct a = p.get("loginId") != null ? byLoginId(p.get("loginId")) : user(token);
                sendCode(a, p.get("action"), p.get("mobileNum"));
                return null;
            }
            case "validCode": {
                String action = p.get("action");
                Acct a = checkCode("101".equals(action) || "103".equals(action) ? null : user(token), action, p.get("code"));
                if ("101".equals(action)) {
                    a.smsVerifiedAt = System.currentTimeMillis();
                    sms.remove(a.id + ":101");
                }
                return null;
            }
            case "editPasswordWithCode": {
                String action = p.get("action");
                Acct a = checkCode("103".equals(action) ? null : user(token), action, p.get("code"));
                if (!"103".equals(action) && !a.password.equals(decrypt(LOGIN_KEY, p.get("validate")))) {
                    throw new ApiError(40006, "原密码错误");
                }
                a.password = decrypt(LOGIN_KEY, p.get("password"));
                sms.remove(a.id + ":" + action);
                Backend.log("password of " + a.loginId + " changed");
                return null;
            }
            case "apkLatestVersion": {
                Map<String, Object> r = obj("AppVersionResult");
                r.putAll((Map<String, Object>) fillAll(seed.get("apkVersion")));
                return r;
            }
            case "validToken":
                user(token);
                return null;
            default:
                return userApi(path, user(token), p);
        }
    }

    private Object userApi(String path, Acct u, Map<String, String> p) throws Exception {
        Map<String, Object> me = get(4, u.id);
        switch (path) {
            case "logout":
                tokens.remove(u.token);
                u.token = null;
                return null;
            case "registPushToken":
                u.pushToken = p.get("pushToken");
                return null;
            case "setIsSilent":
                me.put("isSilent", "1".equals(p.get("isSilent")) || "true".equals(p.get("isSilent")) ? "1" : "0");
                touch(me);
                return null;
            case "clientOnSilent":
            case "clientOffSilent":
                u.clientSilent = path.equals("clientOnSilent");
                return null;
            case "webOnlinePolling":
                return one(u.webOnline + "");
            case "webOffline":
                if (u.webOnline) {
                    u.webOnline = false;
                    notice(u.id, "603", nextMsgId++, 0, u.id, "", null);
                }
                return null;
            case "mobileNum/update": {
                String[] s = sms.get(u.id + ":104");
                if (s == null || !s[0].equals(p.get("code")) || !s[1].equals(p.get("mobileNum"))) {
                    throw new ApiError(40005, "验证码错误");
                }
                sms.remove(u.id + ":104");
                me.put("mobileNum", p.get("mobileNum"));
                touch(me);
                return null;
            }
            case "editMyInfor": {
                String[][] cols = {{"signature", "signature"}, {"email", "email"}, {"name", "name"}, {"sex", "gender"},
                        {"avatarURL", "avatar"}, {"job", "duty"}, {"officePhone", "workNum"}, {"shortPhone", "shortNum"},
                        {"cellPhone", "mobileNum"}, {"office", "office"}};
                String edit = p.get("editColumns");
                for (String[] c : cols) {
                    if (p.get(c[0]) != null && (edit == null || Arrays.asList(edit.split(",")).contains(c[0]))) {
                        me.put(c[1], p.get(c[0]));
                    }
                }
                touch(me);
                for (Map<String, Object> c : t.get(3).values()) {
                    if ("1".equals(c.get("targetType")) && members(c).contains(u.id)) {
                        touch(c);
                    }
                }
                return null;
            }
            case "editPassword":
                if (!u.password.equals(decrypt(PWD_KEY, p.get("validate")))) {
                    throw new ApiError(40006, "原密码错误");
                }
                u.password = decrypt(PWD_KEY, p.get("password"));
                return null;
            case "getPersonInfo":
                return personResult(n(p.get("personId")));
            case "getIncrementalUpdates":
                return incremental(u, p.get("params"));

            // apps
            case "app/myList":
            case "app/allList":
            case "app/starList": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> app : apps) {
                    long id = n(app.get("id"));
                    boolean ok = path.equals("app/myList") ? u.myApps.contains(id)
                            : path.equals("app/starList") ? n(app.get("isStar")) == 1
                            : (p.get("pack") == null || p.get("pack").equals(app.get("pack"))) && contains(app.get("name"), p.get("search"));
                    if (ok) {
                        Map<String, Object> a = new LinkedHashMap<>(app);
                        a.put("isMyApp", u.myApps.contains(id) ? "1" : "0");
                        r.add(a);
                    }
                }
                return page(r, p.get("page"), p.get("size"));
            }
            case "app/add":
            case "app/delete": {
                long id = n(p.get("appId"));
                if (path.equals("app/add")) {
                    u.myApps.add(id);
                } else {
                    u.myApps.remove(id);
                }
                return null;
            }
            case "app/getMyOpenId":
                return one(CipherUtils.md5(p.get("appId") + ":" + u.id));

            // collections and emoji
            case "collection/add": {
                String[] ids = str(p.get("targetIds")).split(",");
                String[] contents = p.get("contents") == null ? new String[0] : p.get("contents").split(",", -1);
                List<Object> r = new ArrayList<>();
                for (int i = 0; i < ids.length; i++) {
                    Map<String, Object> c = row(11, id(), "targetId", ids[i], "content", i < contents.length ? contents[i] : "",
                            "collectionType", p.get("collectionType"));
                    c.put("_owner", u.id);
                    Map<String, Object> cr = new LinkedHashMap<>();
                    cr.put("id", c.get("id") + "");
                    cr.put("targetId", ids[i]);
                    r.add(cr);
                }
                return page(r, null, null);
            }
            case "collection/delete":
                for (String id : str(p.get("collectionIds")).split(",")) {
                    Map<String, Object> c = id.isEmpty() ? null : get(11, n(id));
                    if (c != null && n(c.get("_owner")) == u.id) {
                        c.put("deleted", "1");
                        touch(c);
                    }
                }
                return null;
            case "emoticon/add": {
                Map<String, Object> e = row(12, id(), "name", "", "avatar", p.get("avatar"), "isCustom", "1", "pack", "",
                        "width", 64f, "height", 64f, "indexOrder", 0, "packIndex", 0);
                e.put("_owner", u.id);
                return one(e.get("id") + "");
            }
            case "emoticon/delete": {
                Map<String, Object> e = get(12, n(p.get("emoticonId")));
                if (e == null || e.get("_owner") == null || n(e.get("_owner")) != u.id) {
                    throw new ApiError(40030, "表情不存在");
                }
                e.put("deleted", "1");
                touch(e);
                return null;
            }

            // trusted devices
            case "trustedDevices":
                return page(new ArrayList<Object>(u.devices), null, null);
            case "trustedDevice/add": {
                for (Map<String, Object> d : u.devices) {
                    if (str(d.get("deviceToken")).equals(p.get("deviceToken"))) {
                        d.put("isOpen", "1");
                        return null;
                    }
                }
                u.devices.add(device(p.get("deviceName"), p.get("deviceToken")));
                return null;
            }
            case "trustedDevice/updateIsOpen":
            case "trustedDevice/del": {
                for (Map<String, Object> d : new ArrayList<>(u.devices)) {
                    if (str(d.get("id")).equals(p.get("trustedDeviceId"))) {
                        if (path.endsWith("del")) {
                            u.devices.remove(d);
                        } else {
                            d.put("isOpen", "1".equals(p.get("isOpen")) ? "1" : "0");
                        }
                        return null;
                    }
                }
                throw new ApiError(40031, "设备不存在");
            }

            // feedback
            case "getMatterTypeList": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> m : matterTypes) {
                    r.add(new LinkedHashMap<>(m));
                }
                return page(r, null, null);
            }
            case "addMatter": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", (int) id());
                m.put("title", p.get("title"));
                m.put("content", p.get("content"));
                m.put("createTime", System.currentTimeMillis());
                String type = p.get("matterTypeId");
                for (Map<String, Object> mt : matterTypes) {
                    if (str(mt.get("id")).equals(type)) {
                        type = str(mt.get("name"));
                    }
                }
                m.put("matterType", type);
                m.put("matterStatus", 100); // 未处理
                m.put("imgUrls", p.get("imgUrls") == null ? "" : p.get("imgUrls"));
                m.put("_owner", u.id);
                matters.add(0, m);
                return one(m.get("id") + "");
            }
            case "getMatterList": {
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> m : matters) {
                    if (n(m.get("_owner")) == u.id) {
                        r.add(plain(m));
                    }
                }
                return page(r, p.get("page"), p.get("size"));
            }

            // conversations and messages
            case "initConversationWithPerson": {
                long other = n(p.get("personIds").split(",")[0]);
                person(other);
                Map<String, Object> found = null;
                for (Map<String, Object> c : t.get(3).values()) {
                    List<Long> m = members(c);
                    if ("1".equals(c.get("targetType")) && m.contains(u.id) && m.contains(other) && (other != u.id || m.size() == 1)) {
                        found = c;
                    }
                }
                if (found == null) {
                    found = row(3, id(), "targetType", "1", "targetId", "", "content", "");
                    Set<Long> aud = new LinkedHashSet<>(Arrays.asList(u.id, other));
                    found.put("_members", new ArrayList<>(aud));
                    found.put("_aud", aud);
                } else {
                    found.put("deleted", "0");
                    touch(found);
                }
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", found.get("id"));
                return page(new ArrayList<Object>(Collections.singletonList(c)), null, null);
            }
            case "silentConversation": {
                Map<String, Object> c = conv(n(p.get("conversationId")), u);
                if (c.get("_silent") == null) {
                    c.put("_silent", new HashSet<Long>());
                }
                Set<Long> s = (Set<Long>) c.get("_silent");
                if ("1".equals(p.get("silent"))) {
                    s.add(u.id);
                } else {
                    s.remove(u.id);
                }
                touch(c);
                return null;
            }
            case "editConversation": {
                Map<String, Object> c = conv(n(p.get("conversationId")), u);
                if (c.get("_names") == null) {
                    c.put("_names", new HashMap<Long, String>());
                }
                ((Map<Long, String>) c.get("_names")).put(u.id, p.get("name"));
                touch(c);
                return null;
            }
            case "postMessage": {
                if (failPosts > 0) {
                    failPosts--;
                    throw new ApiError(50000, "服务器繁忙");
                }
                String secret = setting("aesSecret");
                Map<String, Object> vo = M.readValue(decrypt(secret, p.get("params")), Map.class);
                Map<String, Object> c = conv(n(vo.get("conversationId")), u);
                String rid = vo.get("randomId") == null ? null : str(vo.get("randomId"));
                for (Map<String, Object> m : msgs.values()) {
                    if (rid != null && rid.equals(m.get("randomId")) && n(m.get("senderId")) == u.id) {
                        return messageResult(m); // a resend of a message already stored
                    }
                }
                Map<String, Object> m = msg(u.id, n(c.get("id")), str(vo.get("type")), (String) vo.get("content"),
                        rid == null ? UUID.randomUUID().toString().replace("-", "") : rid);
                for (String k : Arrays.asList("title", "fromAppId")) {
                    if (vo.get(k) != null) {
                        m.put(k, vo.get(k));
                    }
                }
                List<Map<String, Object>> atts = new ArrayList<>();
                for (Map<String, Object> a : list(vo.get("attachments"))) {
                    Object fid = a.get("fileId");
                    if (fid == null || !str(fid).matches("\\d+")) {
                        a.remove("fileId");
                    }
                    a.values().removeAll(Collections.singleton(null));
                    atts.add(a);
                }
                m.put("attachments", atts);
                for (long to : members(c)) {
                    if (to != u.id) {
                        pusher.push(to, m);
                    }
                }
                return messageResult(m);
            }
            case "relayMessage": {
                List<Object> r = new ArrayList<>();
                for (String cid : str(p.get("conversationIds")).split(",")) {
                    if (cid.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> c = conv(n(cid), u);
                    for (String mid : str(p.get("messageIds")).split(",")) {
                        Map<String, Object> src = mid.isEmpty() ? null : msgs.get((long) Double.parseDouble(mid));
                        if (src == null) {
                            throw new ApiError(40040, "消息不存在");
                        }
                        Map<String, Object> m = msg(u.id, n(c.get("id")), str(src.get("type")), (String) src.get("content"),
                                UUID.randomUUID().toString().replace("-", ""));
                        m.put("title", src.get("title"));
                        m.put("attachments", src.get("attachments"));
                        m.values().removeAll(Collections.singleton(null));
                        for (long to : members(c)) {
                            pusher.push(to, m);
                        }
                        r.add(messageResult(m));
                    }
                }
                return page(r, null, null);
            }
            case "viewMessage":
                for (String mid : str(p.get("messageIds")).split(",")) {
                    Map<String, Object> m = mid.isEmpty() ? null : msgs.get((long) Double.parseDouble(mid));
                    if (m == null) {
                        continue;
                    }
                    if (m.get("_readBy") == null) {
                        m.put("_readBy", new HashSet<Long>());
                    }
                    long sender = n(m.get("senderId"));
                    if (((Set<Long>) m.get("_readBy")).add(u.id) && sender != u.id) {
                        notice(sender, "202", n(m.get("messageId")), n(m.get("conversationId")), u.id, null, null);
                    }
                }
                return null;
            case "drawMessage": {
                Map<String, Object> m = msgs.get((long) Double.parseDouble(p.get("messageId")));
                if (m == null || n(m.get("senderId")) != u.id) {
                    throw new ApiError(40041, "只能撤回自己发送的消息");
                }
                String limit = setting("msgDrawSeconds");
                if (limit != null && !limit.isEmpty() && System.currentTimeMillis() - n(m.get("sendTime")) >= Long.parseLong(limit) * 1000) {
                    throw new ApiError(40042, limit + "秒以内的消息才能撤回哦!");
                }
                String text = me.get("name") + "撤回了一条消息";
                m.put("type", "201");
                m.put("content", text);
                m.put("attachments", new ArrayList<>());
                Map<String, Object> c = get(3, n(m.get("conversationId")));
                for (long to : members(c)) {
                    if (to != u.id) {
                        notice(to, "201", n(m.get("messageId")), n(c.get("id")), u.id, text, null);
                    }
                }
                return null;
            }
            case "recoveryMessage": {
                List<Object> r = new ArrayList<>();
                Set<String> ids = p.get("messageIds") == null ? null : new HashSet<>(Arrays.asList(p.get("messageIds").split(",")));
                String types = p.get("type") == null ? "0,1,2," : p.get("type");
                long from = p.get("startTime") == null || p.get("startTime").isEmpty() ? 0 : n(p.get("startTime"));
                long to = p.get("endTime") == null || p.get("endTime").isEmpty() ? Long.MAX_VALUE : n(p.get("endTime"));
                for (Map<String, Object> m : msgs.values()) {
                    Map<String, Object> c = get(3, n(m.get("conversationId")));
                    if (c == null || !((Set<Long>) c.get("_aud")).contains(u.id)) {
                        continue;
                    }
                    String tt = str(c.get("targetType"));
                    String kind = "1".equals(tt) ? "1" : "2".equals(tt) || "3".equals(tt) ? "2" : "0";
                    long time = n(m.get("sendTime"));
                    boolean ok = ids != null ? ids.contains(str(m.get("messageId")))
                            : Arrays.asList(types.split(",")).contains(kind) && time >= from && time <= to;
                    if (ok) {
                        r.add(plain(m));
                    }
                }
                return page(r, null, null);
            }
            case "getConversationMessage": {
                Map<String, Object> c = p.get("conversationId") != null ? conv(n(p.get("conversationId")), u)
                        : groupConv(n(p.get("groupId")));
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> m : msgs.values()) {
                    if (n(m.get("conversationId")) == n(c.get("id")) && (p.get("messageType") == null || str(m.get("type")).equals(p.get("messageType")))
                            && matches(m, p.get("search"))) {
                        r.add(plain(m));
                    }
                }
                Collections.reverse(r);
                return page(r, null, null);
            }

            // workgroups
            case "addWorkgroup": {
                long gid = id();
                Map<String, Object> g = row(2, gid, "name", p.get("groupName"), "avatar", "", "notice", "", "noticeTime", "", "noticerId", "");
                g.put("_aud", new HashSet<Long>());
                g.put("_groupType", p.get("groupType"));
                row(3, id(), "targetType", "3", "targetId", gid + "", "content", "").put("_aud", new HashSet<Long>());
                addMember(gid, u.id, "3");
                List<Long> added = new ArrayList<>();
                for (String s : str(p.get("idListStr")).split(",")) {
                    if (!s.isEmpty() && n(s) != u.id && !added.contains(n(s))) {
                        addMember(gid, n(s), "1");
                        added.add(n(s));
                    }
                }
                joinNotice(u, gid, added);
                return workGroupResult(g, u, null);
            }
            case "editWorkgroupName":
            case "editWorkgroupNotice": {
                Map<String, Object> g = group(p.get("groupId"), u, true);
                if (path.equals("editWorkgroupName")) {
                    g.put("name", p.get("name"));
                    touch(groupConv(n(g.get("id"))));
                } else {
                    g.put("notice", p.get("notice"));
                    g.put("noticeTime", System.currentTimeMillis() + "");
                    g.put("noticerId", u.id + "");
                }
                touch(g);
                pushUpdate(groupMembers(n(g.get("id"))), u.id, path.equals("editWorkgroupName") ? "2,3" : "2");
                return null;
            }
            case "transferWorkgroup": {
                long gid = n(group(p.get("groupId"), u, true).get("id"));
                Map<String, Object> mine = relation(gid, u.id);
                Map<String, Object> next = relation(gid, n(p.get("personId")));
                if (!"3".equals(mine.get("role"))) {
                    throw new ApiError(40022, "只有群主可以转让群组");
                }
                if (next == null || !"0".equals(next.get("deleted"))) {
                    throw new ApiError(40021, "该成员不在群组中");
                }
                mine.put("role", "1");
                next.put("role", "3");
                touch(mine);
                touch(next);
                pushUpdate(groupMembers(gid), u.id, "6");
                return null;
            }
            case "joinWorkgroup": {
                long gid = n(group(p.get("groupId"), u, false).get("id"));
                if (!groupMembers(gid).contains(u.id)) {
                    addMember(gid, u.id, "1");
                    pushUpdate(groupMembers(gid), u.id, "2,3,6");
                }
                return null;
            }
            case "leaveWorkgroup": {
                long gid = n(group(p.get("groupId"), u, true).get("id"));
                Map<String, Object> mine = relation(gid, u.id);
                removeMember(gid, u.id);
                List<Long> rest = groupMembers(gid);
                if ("3".equals(mine.get("role")) && !rest.isEmpty()) {
                    mine.put("role", "1");
                    relation(gid, rest.get(0)).put("role", "3");
                    touchGroup(gid);
                }
                pushUpdate(rest, u.id, "2,3,6");
                return null;
            }
            case "delWorkgroup": {
                Map<String, Object> g = group(p.get("groupId"), u, true);
                long gid = n(g.get("id"));
                if (!"3".equals(relation(gid, u.id).get("role"))) {
                    throw new ApiError(40022, "只有群主可以解散群组");
                }
                List<Long> all = groupMembers(gid);
                for (long m : all) {
                    removeMember(gid, m);
                }
                g.put("deleted", "1");
                groupConv(gid).put("deleted", "1");
                touchGroup(gid);
                pushUpdate(all, u.id, "2,3,6");
                return null;
            }
            case "delHistoryWorkgroup":
                u.history.remove(n(p.get("groupId")));
                return null;
            case "addWorkgroupPersons":
            case "delWorkgroupPersons":
            case "editWorkgroupPesonList": {
                long gid = n(group(p.get("groupId"), u, true).get("id"));
                List<Long> before = groupMembers(gid);
                Set<Long> ids = new LinkedHashSet<>();
                for (String s : str(p.get(path.equals("editWorkgroupPesonList") ? "personIdListStr" : "personIds")).split(",")) {
                    if (!s.isEmpty()) {
                        ids.add(n(s));
                    }
                }
                boolean owner = "3".equals(relation(gid, u.id).get("role"));
                if (!path.startsWith("add") && !owner) {
                    throw new ApiError(40022, "只有群主可以移除成员");
                }
                List<Long> added = new ArrayList<>();
                if (!path.startsWith("del")) {
                    for (long id : ids) {
                        if (!before.contains(id)) {
                            addMember(gid, id, "1");
                            added.add(id);
                        }
                    }
                }
                for (long id : before) {
                    if (id != u.id && (path.startsWith("del") ? ids.contains(id) : path.startsWith("edit") && !ids.contains(id))) {
                        removeMember(gid, id);
                    }
                }
                joinNotice(u, gid, added);
                Set<Long> affected = new LinkedHashSet<>(before);
                affected.addAll(groupMembers(gid));
                affected.removeAll(added);
                pushUpdate(affected, u.id, "2,3,6");
                return null;
            }
            case "getHistoryWorkgroupList": {
                List<Object> r = new ArrayList<>();
                for (Map.Entry<Long, Long> e : u.history.entrySet()) {
                    Map<String, Object> g = get(2, e.getKey());
                    if (g != null && contains(g.get("name"), p.get("search"))) {
                        r.add(workGroupResult(g, u, e.getValue()));
                    }
                }
                Collections.reverse(r);
                return page(r, p.get("page"), p.get("size"));
            }
            case "getWorkGroupHistoryMessage": {
                long gid = n(p.get("groupId"));
                if (!u.history.containsKey(gid) && !groupMembers(gid).contains(u.id)) {
                    throw new ApiError(40021, "您不在该群组中");
                }
                long cid = n(groupConv(gid).get("id"));
                List<Object> r = new ArrayList<>();
                for (Map<String, Object> m : msgs.values()) {
                    if (n(m.get("conversationId")) == cid && (p.get("messageType") == null || str(m.get("type")).equals(p.get("messageType")))
                            && matches(m, p.get("search"))) {
                        r.add(plain(m));
                    }
                }
                Collections.reverse(r); // newest first; the screen reverses each page
                return page(r, p.get("page"), p.get("size"));
            }
            default:
                throw new ApiError(40400, "未知接口: " + path);
        }
    }

    Map<String, Object> workGroupResult(Map<String, Object> g, Acct u, Long leaveTime) {
        long gid = n(g.get("id"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", gid);
        r.put("name", g.get("name"));
        r.put("avatarURL", g.get("avatar"));
        List<Long> members = groupMembers(gid);
        for (long m : members) {
            if ("3".equals(relation(gid, m).get("role"))) {
                r.put("ownerId", m);
            }
        }
        r.put("personCount", (long) members.size());
        if (leaveTime != null) {
            r.put("leaveTime", leaveTime);
        }
        r.put("inGroup", members.contains(u.id) ? "1" : "0");
        return r;
    }

    Map<String, Object> incremental(Acct u, String params) {
        Map<String, Object> r = obj("IncrementalUpdateVO");
        for (int c : CODES) {
            r.put("list" + c, new ArrayList<>());
        }
        Set<Integer> done = new HashSet<>();
        for (String part : params == null ? new String[0] : params.split(",")) {
            String[] kv = part.trim().split(":");
            if (kv[0].isEmpty() || !kv[0].matches("\\d+") || !t.containsKey(Integer.parseInt(kv[0])) || !done.add(Integer.parseInt(kv[0]))) {
                continue;
            }
            int code = Integer.parseInt(kv[0]);
            long since = kv.length > 1 && !kv[1].isEmpty() ? (long) Double.parseDouble(kv[1]) : 0;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : t.get(code).values()) {
                if (n(row.get("lut")) > since && visible(u, code, row)) {
                    rows.add(code == 3 ? renderConv(u, row) : plain(row));
                }
            }
            Collections.sort(rows, (a, b) -> Long.compare(n(a.get("lut")), n(b.get("lut"))));
            ((List<Object>) r.get("list" + code)).addAll(rows);
        }
        return r;
    }

    // ---------------------------------------------------------------- test hooks (Backend's statics)

    synchronized void webClient(long userId, boolean online) {
        Acct a = accts.get(userId);
        a.webOnline = online;
        notice(userId, online ? "602" : "603", nextMsgId++, 0, userId, "", null);
    }

    synchronized void disable(long userId, String reason) {
        Acct a = accts.get(userId);
        a.disabled = reason;
        tokens.remove(a.token);
        a.token = null;
        notice(userId, "605", nextMsgId++, 0, 0, reason, null);
    }

    synchronized void fullUpdate(long userId, String increments) {
        notice(userId, "399", nextMsgId++, 0, 0, null, increments);
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> obj(String cls) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("@class", cls);
        return r;
    }

    static Map<String, Object> one(String value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("value", value);
        return r;
    }

    /** PagingResult: {"totalPage":n,"array":[...]}; page is 1-based, no page or size means all. */
    static Map<String, Object> page(List<Object> all, Object page, Object size) {
        int s = size == null || str(size).isEmpty() ? Math.max(all.size(), 1) : (int) n(size);
        int pg = page == null || str(page).isEmpty() ? 1 : (int) n(page);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("totalPage", (all.size() + s - 1) / s);
        int from = Math.min(all.size(), Math.max(0, (pg - 1) * s));
        r.put("array", new ArrayList<>(all.subList(from, Math.min(all.size(), from + s))));
        return r;
    }

    /** A copy without the private "_" keys and without nulls. */
    static Map<String, Object> plain(Map<String, Object> row) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (!e.getKey().startsWith("_") && e.getValue() != null) {
                r.put(e.getKey(), e.getValue());
            }
        }
        return r;
    }

    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
    }

    static List<Object> objs(Object o) {
        return o == null ? new ArrayList<Object>() : (List<Object>) o;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Double || o instanceof Float ? String.valueOf(((Number) o).longValue()) : String.valueOf(o);
    }

    static long n(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            throw new ApiError(40002, "参数错误: " + o);
        }
    }
}
