/*
 * Stand-in for the game's server, written for this project (not the real server). It answers the
 * SDK's HTTP API (/work/shared/gaps/server.md, wire rules in /work/contract.md) from the requests
 * and from state kept in memory: users by device id, products, orders, purchases, bonus grants,
 * invites, leaderboard and the event reports it records.
 */
package com.ralnotra.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameServer {
    private static final String REGION = "us";
    private static final String COUNTRY = "us";
    private static final long MONTH_MS = 30L * 24 * 3600 * 1000;
    /** Paths answered without a known user; all others need the token (or the E1 device id). */
    private static final Set<String> OPEN_PATHS = new HashSet<>(Arrays.asList("/sdk/user/token",
            "/sdk/api/tracking", "/sdk/api/product", "/sdk/user/bind", "/sdk/user/validInvite",
            "/proxygo/sdk/leaderboard/query"));

    private final int port;
    private final String appId;
    private final String signKey;
    private HttpServer http;
    private ExecutorService pool;

    private final Map<String, User> users = new HashMap<>();        // uid -> user
    private final Map<String, String> didUid = new HashMap<>();     // device id -> uid (E1)
    private final Map<String, String> alias = new HashMap<>();      // client uid -> server uid
    private final Map<String, Integer> products = new TreeMap<>();  // product id -> type 1/2/3
    private final boolean catalogued;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> orderBySign = new HashMap<>();  // E5 retries -> same order
    private final Map<String, Purchase> purchases = new HashMap<>();  // purchase_token -> purchase
    private final Map<String, Link> links = new HashMap<>();          // af_sub1 -> invite link
    private final Map<String, String> inviteCodes = new HashMap<>();  // inviter code -> uid
    private final Map<String, Invite> invites = new LinkedHashMap<>(); // invitee did -> invite
    private final Map<String, String> tracked = new HashMap<>();      // did -> gclid (E3)
    private final List<String> events = new ArrayList<>();
    private long seq;

    private static final class User {
        final String uid;
        String did, name = "", photo = "", lbCountry = "", fbUid;
        long score;
        User(String uid) { this.uid = uid; }
    }

    private static final class Order {
        String sn, uid, productId, ext = "", money, currency, name, purchaseToken;
        int type;
        boolean bonus, delivered;
    }

    private static final class Purchase {
        final String orderSn, googleOrderId;
        final long version = System.currentTimeMillis();
        Purchase(String orderSn, String googleOrderId) { this.orderSn = orderSn; this.googleOrderId = googleOrderId; }
    }

    private static final class Link {
        final String uid, name, ext;
        Link(String uid, String name, String ext) { this.uid = uid; this.name = name; this.ext = ext; }
    }

    private static final class Invite {
        final String inviterUid, name, inviteeUid, media;
        boolean valid;
        Invite(String inviterUid, String name, String inviteeUid, String media) {
            this.inviterUid = inviterUid; this.name = name; this.inviteeUid = inviteeUid; this.media = media;
        }
    }

    public GameServer(int port, String appId, String signKey) {
        this.port = port;
        this.appId = appId;
        this.signKey = signKey;
        loadCatalogue();
        catalogued = !products.isEmpty();
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    /** One line per event report: "<path> <event JSON>". */
    public synchronized List<String> events() { return new ArrayList<>(events); }

    /** Valid (E11 bound and E12 claimed) invites of an inviter, over all invite names. */
    public synchronized int inviteCount(String uid) {
        int n = 0;
        for (Invite i : invites.values()) if (i.valid && i.inviterUid.equals(uid)) n++;
        return n;
    }

    /** Grants a bonus order to a user; E7 lists it until E8 confirms it. Returns the order number. */
    public synchronized String grantBonus(String uid, String productId) {
        Integer type = typeOf(productId);
        Order o = newOrder(user(uid), productId, type == null ? 1 : type);
        o.bonus = true;
        return o.sn;
    }

    /** True once E8 (/sdk/api/modNotify) confirmed the order. */
    public synchronized boolean isDelivered(String orderSn) {
        Order o = orders.get(orderSn);
        return o != null && o.delivered;
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            boolean event = path.startsWith("/flowsdk/") || path.startsWith("/flowapp/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (body.startsWith("{") && !event) {
                JSONObject o = new JSONObject(body);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!o.isNull(k)) p.put(k, String.valueOf(o.get(k)));
                }
            } else if (!body.startsWith("{") && !body.startsWith("[")) {
                parseForm(body, p);
            }
            String code = hostCode(ex.getRequestHeaders().getFirst("Host"));
            synchronized (this) {
                reply = event ? event(path, p, body) : route(path, p, code, ex.getRequestHeaders().getFirst("Host"));
            }
        } catch (Exception e) {
            reply = err(500, String.valueOf(e));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String route(String path, Map<String, String> p, String code, String host) {
        if (!appId.equals(p.get("app_id"))) return err(403, "bad app_id");
        if (!sign(p).equals(p.get("sign"))) return err(403, "bad sign");
        String time = p.get("time");
        User u = path.equals("/sdk/user/token") ? null : user(p);
        if (u == null && !OPEN_PATHS.contains(path)) return err(401, "unknown user");
        switch (path) {
            case "/sdk/user/token": return userToken(p, time);
            case "/sdk/user/info": return userInfo(u, p, time);
            case "/sdk/api/tracking": return tracking(p);
            case "/sdk/api/product": return productTypes();
            case "/sdk/api/request": return createOrder(u, p, time);
            case "/sdk/api/response/100": return verify(u, p, time);
            case "/sdk/api/bonus": return bonus(u, p, time);
            case "/sdk/api/modNotify": return notifyDelivered(u, p, code);
            case "/sdk/user/inviteInfo": return inviteInfo(u, p, host);
            case "/sdk/user/getInvites": return getInvites(u, p, time);
            case "/sdk/user/bind": return bind(u, p);
            case "/sdk/user/validInvite": return validInvite(p);
            case "/proxygo/sdk/leaderboard/user": return lbUser(u, p);
            case "/proxygo/sdk/leaderboard/query": return lbQuery(u, p);
            case "/proxygo/sdk/leaderboard/friends": return lbFriends(u, p);
            default: return err(404, "no such path " + path);
        }
    }

    /** E1: one uid per device id; the custom token "ct:<uid>" is what the Firebase stand-in accepts. */
    private String userToken(Map<String, String> p, String time) {
        String did = p.get("did");
        String tokenUid = stampUid(p.get("token"));
        String uid = did != null ? didUid.get(did) : null;
        if (uid == null && tokenUid != null) uid = alias.getOrDefault(tokenUid, tokenUid);
        if (uid == null && did != null) uid = "d:" + did;
        if (uid == null) return err(400, "no device");
        if (tokenUid != null && !tokenUid.equals(uid)) alias.put(tokenUid, uid);
        if (did != null) {
            didUid.putIfAbsent(did, uid);
            user(uid).did = did;
        }
        return ok(obj("firebase_custom_token", "ct:" + uid, "api_region", REGION, "country", COUNTRY,
                "time", parseLong(time, 0)));
    }

    /** E2: profile of a known user; data carries the time echo and status 1. */
    private String userInfo(User u, Map<String, String> p, String time) {
        return ok(obj("data", encList(time, "1"), "api_region", REGION, "country", COUNTRY,
                "token", "x:" + urlB64(u.uid + "&" + appId)));
    }

    /** E3: records the Google Ads click id per device. */
    private String tracking(Map<String, String> p) {
        if (empty(p.get("gclid"))) return err(400, "no gclid");
        tracked.put(String.valueOf(p.get("did")), p.get("gclid"));
        return ok("{}");
    }

    /** E4: content = [{"id", "type"}] for the catalogue (or the product ids seen so far). */
    private String productTypes() {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : products.entrySet()) a.put(obj("id", e.getKey(), "type", e.getValue()));
        return ok(a);
    }

    /** E5: data = [orderSn, type, time]. Internal retries (same sign) get the same order. */
    private String createOrder(User u, Map<String, String> p, String time) {
        String pid = p.get("product_id");
        Integer type = empty(pid) ? null : typeOf(pid);
        if (type == null) return err(404, "unknown product " + pid);
        Order o = orders.get(orderBySign.getOrDefault(p.get("sign"), ""));
        if (o == null) {
            o = newOrder(u, pid, type);
            o.ext = p.getOrDefault("ext", "");
            o.money = p.get("money");
            o.currency = p.get("currency");
            o.name = p.get("product_name");
            orderBySign.put(p.get("sign"), o.sn);
        }
        return ok(obj("data", encList(o.sn, String.valueOf(o.type), time)));
    }

    /**
     * E6: verifies a purchase against its order (order_sn up to the first '^') and product, and
     * binds the purchase token to one order once. Status 2 = deliver, until E8 confirms it, then 1;
     * 0 = invalid. data = [type, status, time, expires, autoConfirm "0", version].
     */
    private String verify(User u, Map<String, String> p, String time) {
        String token = p.get("purchase_token");
        String pid = p.get("product_id");
        if (empty(token) || empty(pid)) return err(400, "no purchase");
        Integer type = typeOf(pid);
        Purchase pu = purchases.get(token);
        if (pu == null) {
            String[] d = split(stdDecode(p.get("data")));
            boolean valid = type != null && d != null && d.length == 3
                    && (p.get("did") == null || d[2].equals(p.get("did")));
            String tag = p.get("order_sn");
            if (tag != null && tag.indexOf('^') >= 0) tag = tag.substring(0, tag.indexOf('^'));
            Order o = null;
            if (valid && !empty(tag)) {
                o = orders.get(tag);
                valid = o != null && !o.bonus && o.uid.equals(u.uid) && o.productId.equals(pid)
                        && o.purchaseToken == null;
            } else if (valid) {
                o = newOrder(u, pid, type);
            }
            if (!valid) return verifyReply(type == null ? 0 : type, 0, time, null, null);
            o.purchaseToken = token;
            purchases.put(token, pu = new Purchase(o.sn, d[1]));
        }
        Order o = orders.get(pu.orderSn);
        if (!o.uid.equals(u.uid) || !o.productId.equals(pid)) return verifyReply(o.type, 0, time, null, null);
        return verifyReply(o.type, o.delivered ? 1 : 2, time, o, pu);
    }

    private String verifyReply(int type, int status, String time, Order o, Purchase pu) {
        if (o == null) return ok(obj("data", encList(String.valueOf(type), String.valueOf(status), time)));
        long expires = type == 3 ? pu.version + MONTH_MS : 0;
        return ok(obj("data", encList(String.valueOf(type), String.valueOf(status), time,
                String.valueOf(expires), "0", String.valueOf(pu.version)),
                "order_sn", o.sn, "has_notify_url", false, "ext", o.ext));
    }

    /** E7: data = [time, orderSn, productId, ...] for this user's undelivered bonus orders. */
    private String bonus(User u, Map<String, String> p, String time) {
        List<String> items = new ArrayList<>();
        items.add(time);
        for (Order o : orders.values()) {
            if (o.bonus && !o.delivered && o.uid.equals(u.uid)) {
                items.add(o.sn);
                items.add(o.productId);
            }
        }
        return ok(obj("data", encList(items.toArray(new String[0]))));
    }

    /** E8: marks the order delivered (idempotent); the host's region code must match the order's. */
    private String notifyDelivered(User u, Map<String, String> p, String code) {
        String sn = p.get("order_sn");
        Order o = sn == null ? null : orders.get(sn);
        if (o == null || !o.uid.equals(u.uid)) return err(404, "unknown order");
        if (code != null && !sn.regionMatches(true, 0, code, 0, 2)) return err(421, "wrong region");
        o.delivered = true;
        return ok("{}");
    }

    /** E9: data = "#<name>_^<link>", the link carrying the attribution that E11 sends back. */
    private String inviteInfo(User u, Map<String, String> p, String host) {
        String name = empty(p.get("name")) ? "default" : p.get("name");
        String code = md5(u.uid).substring(0, 8);
        inviteCodes.put(code, u.uid);
        String id = md5(u.uid + "^" + name).substring(0, 10);
        Link l = new Link(u.uid, name, p.get("ext"));
        links.put(id, l);
        String url = "http://" + (empty(host) ? "localhost" : host) + "/invite?pid="
                + ("fb".equals(p.get("type")) ? "invite" : "share")
                + "&c=" + urlEnc(name.replace("+", " ") + "+" + code) + "&af_sub1=" + id
                + (l.ext == null ? "" : "&af_sub2=" + urlEnc(l.ext));
        return ok(obj("data", "#" + name + "_^" + url));
    }

    /** E10: data = [uid, valid invites under name, time]. */
    private String getInvites(User u, Map<String, String> p, String time) {
        String name = empty(p.get("name")) ? "default" : p.get("name");
        int n = 0;
        for (Invite i : invites.values()) if (i.valid && i.inviterUid.equals(u.uid) && i.name.equals(name)) n++;
        return ok(obj("data", encList(u.uid, String.valueOf(n), time)));
    }

    /** E11: data = "<campaign>,<af_sub1>,<media_source>,<did>"; binds this device to the inviter once. */
    private String bind(User u, Map<String, String> p) {
        String[] d = split(stdDecode(p.get("data")));
        if (d == null || d.length < 4) return err(400, "bad data");
        int n = d.length;
        String did = d[n - 1], media = d[n - 2], sub1 = d[n - 3];
        String campaign = String.join(",", Arrays.copyOf(d, n - 3));
        if (p.get("did") != null && !did.equals(p.get("did"))) return err(400, "device mismatch");
        Link l = links.get(sub1);
        int plus = campaign.indexOf('+');
        String inviter = l != null ? l.uid : plus < 0 ? null : inviteCodes.get(campaign.substring(plus + 1));
        if (inviter == null) return err(404, "unknown inviter");
        User from = users.get(inviter);
        if ((u != null && u.uid.equals(inviter)) || did.equals(from.did)) return err(400, "self invite");
        invites.putIfAbsent(did, new Invite(inviter, l != null ? l.name : plus > 0 ? campaign.substring(0, plus) : "default",
                u == null ? null : u.uid, media));
        return ok("{}");
    }

    /** E12: data = encoded did; marks that device's invite valid (idempotent). */
    private String validInvite(Map<String, String> p) {
        String did = stdDecode(p.get("data"));
        if (did == null || (p.get("did") != null && !did.equals(p.get("did")))) return err(400, "bad data");
        Invite i = invites.get(did);
        if (i == null) return err(404, "no invite");
        i.valid = true;
        return ok("{}");
    }

    /** E13 score ("<score>_^<did>" encoded; the best score is kept) and E14 profile fields. */
    private String lbUser(User u, Map<String, String> p) {
        boolean any = false;
        if (p.containsKey("score")) {
            String s = stdDecode(p.get("score"));
            int cut = s == null ? -1 : s.indexOf("_^");
            long score = cut < 0 ? 0 : parseLong(s.substring(0, cut), 0);
            if (score <= 0) return err(400, "bad score");
            if (p.get("did") != null && !s.substring(cut + 2).equals(p.get("did"))) return err(400, "device mismatch");
            u.score = Math.max(u.score, score);
            any = true;
        }
        if (p.containsKey("displayname")) { u.name = p.get("displayname"); any = true; }
        if (p.containsKey("photourl")) { u.photo = p.get("photourl"); any = true; }
        if (p.containsKey("country")) { u.lbCountry = p.get("country"); any = true; }
        return any ? ok("{}") : err(400, "nothing to update");
    }

    /**
     * E15: users with a score, best first (ties by uid). Offsets are rank indexes: firstOffset the
     * first shown, lastOffset the last shown; "1&<first>" pages before, "0&<last>" pages after.
     */
    private String lbQuery(User me, Map<String, String> p) {
        if (!"global".equalsIgnoreCase(p.get("type"))) return err(400, "unknown type");
        int limit = (int) Math.min(parseLong(p.get("limit"), 0), 100);
        if (limit <= 0) return err(400, "bad limit");
        List<User> ranked = new ArrayList<>();
        for (User u : users.values()) if (u.score > 0) ranked.add(u);
        ranked.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : a.uid.compareTo(b.uid));
        String off = p.getOrDefault("offset", "");
        boolean back = off.startsWith("1&");
        int start, at = off.isEmpty() ? 0 : (int) parseLong(off.substring(Math.min(2, off.length())), Integer.MIN_VALUE);
        if (!off.isEmpty() && (at == Integer.MIN_VALUE || !(back || off.startsWith("0&")))) return err(400, "bad offset");
        if (off.isEmpty()) {
            int before = (int) parseLong(p.get("user_before"), -1), mine = ranked.indexOf(me);
            start = before >= 0 && mine >= 0 ? Math.max(0, mine - before) : 0;
        } else {
            start = Math.max(0, back ? at - limit : at + 1);
        }
        int end = back ? Math.min(at, ranked.size()) : Math.min(start + limit, ranked.size());
        JSONArray data = new JSONArray();
        for (int i = start; i < end; i++) {
            User u = ranked.get(i);
            data.put(obj("displayName", u.name, "photoUrl", u.photo, "score", u.score, "country", u.lbCountry,
                    "current", u == me, "rank", i + 1));
        }
        return ok(obj("firstOffset", String.valueOf(start), "lastOffset", String.valueOf(start + data.length() - 1),
                "data", data));
    }

    /** E16: records the Facebook id. */
    private String lbFriends(User u, Map<String, String> p) {
        if (empty(p.get("fb_uid")) || empty(p.get("fb_token"))) return err(400, "no facebook user");
        u.fbUid = p.get("fb_uid");
        return ok("{}");
    }

    /** E17/E18: JSON body (object or array), or x = Codec-encoded JSON, or a data field. */
    private String event(String path, Map<String, String> p, String body) throws Exception {
        if (p.containsKey("sign") && !sign(p).equals(p.get("sign"))) return err(403, "bad sign");
        List<String> items = new ArrayList<>();
        if (body.startsWith("[")) {
            JSONArray a = new JSONArray(body);
            for (int i = 0; i < a.length(); i++) items.add(String.valueOf(a.get(i)));
        } else if (body.startsWith("{")) {
            items.add(new JSONObject(body).toString());
        } else if (p.containsKey("x")) {
            String x = urlB64Decode(p.get("x"));
            if (x == null) return err(400, "bad x");
            items.add(x);
        } else if (p.containsKey("data")) {
            items.add(p.get("data"));
        } else {
            return err(400, "no event");
        }
        for (String it : items) {
            events.add(path + " " + it);
            System.out.println("[GameServer] event " + path + " " + it);
        }
        return ok("{}");
    }

    /** The requester: token "x:<stamp(uid&appId)>" (through aliases), else the device id from E1. */
    private User user(Map<String, String> p) {
        String uid = stampUid(p.get("token"));
        if (uid != null) {
            User u = user(alias.getOrDefault(uid, uid));
            if (u.did == null) u.did = p.get("did");
            return u;
        }
        uid = p.get("did") == null ? null : didUid.get(p.get("did"));
        return uid == null ? null : users.get(uid);
    }

    private User user(String uid) { return users.computeIfAbsent(uid, User::new); }

    private String stampUid(String token) {
        if (token == null || !token.startsWith("x:")) return null;
        String s = urlB64Decode(token.substring(2));
        int i = s == null ? -1 : s.lastIndexOf('&');
        return i > 0 && appId.equals(s.substring(i + 1)) ? s.substring(0, i) : null;
    }

    /** Known type; a product outside a loaded catalogue is null; without a catalogue, type 1. */
    private Integer typeOf(String pid) {
        Integer t = products.get(pid);
        if (t == null && !catalogued) products.put(pid, t = 1);
        return t;
    }

    /** Order numbers start with the 2-letter region code, the host prefix of E6/E8. */
    private Order newOrder(User u, String pid, int type) {
        Order o = new Order();
        o.sn = REGION + System.currentTimeMillis() + (++seq);
        o.uid = u.uid;
        o.productId = pid;
        o.type = type;
        orders.put(o.sn, o);
        return o;
    }

    /** Reads billing-catalogue.properties (lines "<productId>=<type>,...") from the classpath or stubs/. */
    private void loadCatalogue() {
        try {
            InputStream in = GameServer.class.getClassLoader().getResourceAsStream("billing-catalogue.properties");
            File f = new File("stubs/billing-catalogue.properties");
            if (in == null && f.isFile()) in = new FileInputStream(f);
            if (in == null) return;
            Properties pr = new Properties();
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) { pr.load(r); }
            for (String id : pr.stringPropertyNames()) {
                String t = pr.getProperty(id).split(",")[0].trim().toLowerCase().replaceAll("[-_ ]", "");
                products.put(id, t.equals("3") || t.startsWith("sub") ? 3 : t.equals("2") || t.equals("nonconsumable") ? 2 : 1);
            }
        } catch (IOException e) {
            System.err.println("[GameServer] catalogue not read: " + e);
        }
    }

    private String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(sb.append(signKey).toString());
    }

    /** Encoded list: 2 characters + Clock.encode("<appId>_^<item>,<item>,..."). */
    private String encList(String... items) {
        return "v1" + Base64.getEncoder().encodeToString(
                (appId + "_^" + String.join(",", items)).getBytes(StandardCharsets.UTF_8));
    }

    /** Clock.hash: lowercase hex MD5 of UTF-8. */
    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clock.decode (standard Base64); null on failure. */
    private static String stdDecode(String s) { return decode(Base64.getDecoder(), s); }

    /** Codec.encode: URL-safe Base64 without padding. */
    private static String urlB64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String urlB64Decode(String s) { return decode(Base64.getUrlDecoder(), s); }

    private static String decode(Base64.Decoder d, String s) {
        try {
            return s == null ? null : new String(d.decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** "<code>-<host>[:port]" gives code (lowercase); the bare host gives null. */
    private static String hostCode(String host) {
        if (host == null || host.length() < 4 || host.charAt(2) != '-') return null;
        String c = host.substring(0, 2);
        return Character.isLetter(c.charAt(0)) && Character.isLetter(c.charAt(1)) ? c.toLowerCase() : null;
    }

    private static String[] split(String s) { return s == null ? null : s.split(",", -1); }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String urlEnc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Success envelope {"code":0,"msg":"ok","content":...}. */
    private static String ok(Object content) { return "{\"code\":0,\"msg\":\"ok\",\"content\":" + content + "}"; }

    /** Failure envelope (HTTP 200): {"code":<non-zero>,"msg":...}. */
    private static String err(int code, String msg) { return "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}"; }
}
