// Stands in for the app's server (the calls under MyApp.serverUrl listed in api.md): a loopback
// HTTP server whose data lives in memory, seeded from data.json, and which serves the files it
// hands out from files/ plus uploaded avatars. Texts to phones are kept (lastText), never sent;
// Alipay/WeChat payments are asked of Billing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths, minus their leading slash, go two ways: api/….do calls reach route with the body parsed
 * as JSON, and other paths are served from uploaded avatars or else from classpath resources under
 * files/. route holds the server's lock, calls expire first, then dispatches on the first two path
 * segments with any rest as arg; most replies are code "0"/"1" envelopes, and an unknown call
 * gives null, which handle sends as a 404. Order status goes to 2 on create, 1 or 2 to 4 on pay, 4
 * to 5 on fw, 5 to 7 on complete, 7 to 8 on review, to 3 on cancel and 4 to 6 on expire, the last
 * two refunding a status-4 order.
 */
public final class AppServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String AVATAR = "files/avatar.png";
    private static final long DAY = 24L * 3600 * 1000;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONObject cities;
    private final String defaultCity;
    private final JSONObject init;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> reviews = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<String[]> texts = new ArrayList<>();
    private final Random rnd = new Random();
    private long clockOffset;
    private int nextUser = 1, nextOrder = 1, nextMsg = 1, nextUpload = 1;

    /** Loads data.json and starts serving on 127.0.0.1 at a free port. */
    public static AppServer start() {
        try {
            return new AppServer();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private AppServer() throws IOException, JSONException {
        JSONObject d;
        try (InputStream in = AppServer.class.getResourceAsStream("data.json")) {
            d = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        cities = d.getJSONObject("cities");
        defaultCity = d.getString("defaultCity");
        init = d.getJSONObject("init");
        for (JSONObject u : list(d.getJSONArray("users"))) {
            users.add(u);
            nextUser = Math.max(nextUser, u.getInt("id") + 1);
        }
        for (JSONObject o : list(d.getJSONArray("orders"))) {
            if (!o.has("pubTime")) o.put("pubTime", format(now()));
            if (!o.has("serviceTypeName")) o.put("serviceTypeName", serviceType(o.getString("serviceTypeId")).getString("serviceName"));
            orders.add(o);
            nextOrder = Math.max(nextOrder, o.getInt("id") + 1);
        }
        reviews.addAll(list(d.getJSONArray("reviews")));
        for (JSONObject m : list(d.getJSONArray("messages"))) {
            m.put("id", nextMsg++);
            messages.add(m);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** "http://127.0.0.1:PORT/", the value for MyApp.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** For tests only: moves the server's clock by millis from the real time. */
    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** For tests only: adds an account shaped like data.json's users. */
    public synchronized void addUser(JSONObject u) throws JSONException {
        users.add(u);
        nextUser = Math.max(nextUser, u.getInt("id") + 1);
    }

    /** The last text "sent" to phone, or null. */
    public synchronized String lastText(String phone) {
        for (int i = texts.size() - 1; i >= 0; i--)
            if (texts.get(i)[0].equals(phone)) return texts.get(i)[1];
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("api/") && path.endsWith(".do")) {
                String out;
                try {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    out = route(path.substring(4, path.length() - 3), text.isEmpty() ? new JSONObject() : new JSONObject(text));
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    out = fail("请求错误");
                }
                if (out == null) send(ex, 404, "text/plain; charset=utf-8", "no such call".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] f = file(path);
                if (f == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", f);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private byte[] file(String path) throws IOException {
        byte[] up = uploads.get(path);
        if (up != null || !path.startsWith("files/") || path.contains("..")) return up;
        try (InputStream in = AppServer.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private synchronized String route(String p, JSONObject b) throws JSONException {
        expire();
        String[] s = p.split("/", 3);
        String arg = s.length > 2 ? s[2] : "";
        switch (s.length > 1 ? s[0] + "/" + s[1] : p) {
            case "init/get": {
                JSONObject d = copy(init);
                if (!d.getString("videoAddr").startsWith("http")) d.put("videoAddr", url() + d.getString("videoAddr"));
                return ok(d);
            }
            case "st/get": {
                String city = cities.has(b.optString("cityName")) ? b.optString("cityName") : defaultCity;
                JSONArray out = new JSONArray();
                for (JSONObject t : list(cities.getJSONArray(city))) out.put(copy(t).put("cityName", city));
                return ok(out);
            }
            case "user/login": {
                JSONObject u = userByAccount(b.optString("account"));
                if (u == null || !u.getString("password").equals(b.optString("password"))) return fail("账号或密码错误");
                return ok(view(u));
            }
            case "user/reg": {
                String account = b.optString("account");
                if (account.isEmpty() || userByAccount(account) != null) return fail("账号已存在");
                JSONObject u = new JSONObject().put("id", nextUser++).put("account", account)
                        .put("password", b.optString("password")).put("userType", b.optString("userType", "1"))
                        .put("uname", b.optString("uname")).put("utelPhone", b.optString("utelPhone", account))
                        .put("userAvatar", AVATAR).put("alipay", "").put("balance", 0).put("addr", b.optString("addr"))
                        .put("regStatus", "0").put("lat", num(b, "lat")).put("lng", num(b, "lng")).put("score", JSONObject.NULL)
                        .put("serviceTypeIds", JSONObject.NULL).put("fwsDesc", "").put("regCity", b.optString("regCity"));
                if (!b.optString("userAvatar").isEmpty()) saveAvatar(u, b.getString("userAvatar"));
                users.add(u);
                return ok(view(u));
            }
            case "user/get": {
                JSONObject u = userById(arg);
                return u == null ? fail("用户不存在") : ok(view(u));
            }
            case "user/update": {
                JSONObject u = userByAccount(b.optString("account"));
                if (u == null) return fail("用户不存在");
                for (String k : new String[] {"uname", "utelPhone", "addr", "alipay", "password", "fwsDesc", "regCity"})
                    if (b.has(k)) u.put(k, b.getString(k));
                for (String k : new String[] {"lat", "lng"})
                    if (b.has(k)) u.put(k, num(b, k));
                if (!b.optString("userAvatar").isEmpty()) saveAvatar(u, b.getString("userAvatar"));
                return ok(view(u));
            }
            case "user/sms": {
                if (!arg.matches("\\d{11}")) return fail("手机号码错误");
                sendCode(arg);
                return "true";
            }
            case "user/vc": {
                if (arg.length() <= 11) return fail("验证码错误");
                String phone = arg.substring(0, 11);
                if (!arg.substring(11).equals(codes.get(phone))) return fail("验证码错误");
                codes.remove(phone);
                return "true";
            }
            case "user/sendCode": {
                if (userByAccount(arg) == null) return fail("账号不存在");
                sendCode(arg);
                return ok(null);
            }
            case "user/mmzh": {
                String[] pc = arg.split(",", 2);
                JSONObject u = userByAccount(pc[0]);
                if (u == null || pc.length < 2 || !pc[1].equals(codes.get(pc[0]))) return fail("验证码错误");
                codes.remove(pc[0]);
                String pw = sixDigits();
                u.put("password", pw);
                text(pc[0], "您的新密码是" + pw + "，请登录后修改。");
                return ok(null);
            }
            case "user/list": {
                String t = b.optString("serviceTypeIds", "0");
                double lat = b.optDouble("currLat"), lng = b.optDouble("currLng");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject u : users) {
                    if (!u.getString("userType").equals("2") || !u.getString("regStatus").equals("0")) continue;
                    if (!t.equals("0") && !t.isEmpty() && !typeIds(u).contains(t)) continue;
                    JSONObject r = view(u);
                    r.remove("balance");
                    r.remove("alipay");
                    StringBuilder names = new StringBuilder();
                    for (String id : typeIds(u)) {
                        JSONObject st = serviceType(id);
                        if (st != null) names.append(names.length() > 0 ? "," : "").append(st.getString("serviceName"));
                    }
                    rows.add(r.put("serviceTypeNames", names.toString()).put("distance", distance(u, lat, lng)));
                }
                return ok(page(byDistance(rows), b));
            }
            case "user/recharge": {
                JSONObject u = userById(b.optString("userId"));
                double amount = b.optDouble("amount");
                if (u == null || !(amount > 0)) return fail("充值金额错误");
                if (!isBilling(b.optString("payType")) || !Billing.pay(b.optString("payType"), "recharge-" + u.get("id"), amount))
                    return fail("充值未完成");
                addBalance(u, amount);
                return ok(new JSONObject().put("balance", u.get("balance")));
            }
            case "user/cash": {
                JSONObject u = userById(b.optString("userId"));
                double amount = b.optDouble("amount");
                if (u == null || !(amount > 0) || amount > u.getDouble("balance")) return fail("余额不足");
                addBalance(u, -amount);
                return ok(new JSONObject().put("balance", u.get("balance")));
            }
            case "order/create": {
                JSONObject u = userById(b.optString("userId"));
                JSONObject st = serviceType(b.optString("serviceTypeId"));
                double price = b.optDouble("price");
                if (u == null || st == null || !(price >= 0)) return fail("发布需求失败");
                int id = nextOrder++;
                String orderNum = b.optString("orderNum");
                JSONObject o = new JSONObject().put("id", id)
                        .put("orderNum", orderNum.isEmpty() ? String.valueOf(now()) + id : orderNum)
                        .put("userId", u.getInt("id")).put("userAccount", b.optString("userAccount", u.getString("account")))
                        .put("contactPerson", b.optString("contactPerson")).put("tel", b.optString("tel"))
                        .put("serviceTypeId", st.getInt("serviceTypeId")).put("serviceTypeName", st.getString("serviceName"))
                        .put("price", price).put("addr", b.optString("addr")).put("lat", num(b, "lat")).put("lng", num(b, "lng"))
                        .put("message", b.optString("message")).put("orderTimed", b.optString("orderTimed", "1"))
                        .put("status", 2).put("pubTime", format(now())).put("fwsId", "");
                orders.add(o);
                return ok(new JSONObject().put("id", id).put("orderNum", o.getString("orderNum")));
            }
            case "order/pay": {
                JSONObject o = null;
                for (JSONObject x : orders) if (x.getString("orderNum").equals(b.optString("orderNum"))) o = x;
                JSONObject u = userById(b.optString("userId"));
                if (o == null || u == null) return fail("订单不存在");
                if (o.getInt("status") != 1 && o.getInt("status") != 2) return fail("订单不能支付");
                double price = o.getDouble("price");
                String type = b.optString("payType");
                if (type.equals("yue")) {
                    if (u.getDouble("balance") < price) return fail("余额不足");
                    addBalance(u, -price);
                } else if (!isBilling(type)) {
                    return fail("支付方式错误");
                } else if (!Billing.pay(type, o.getString("orderNum"), price)) {
                    return fail("支付未完成");
                }
                o.put("status", 4);
                return ok(new JSONObject().put("balance", u.get("balance")));
            }
            case "order/my": {
                String uid = b.optString("userId"), fid = b.optString("fwsId");
                double lat = b.optDouble("currLat"), lng = b.optDouble("currLng");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject o : orders) {
                    if ((uid.isEmpty() || !uid.equals(o.getString("userId"))) && (fid.isEmpty() || !fid.equals(o.getString("fwsId")))) continue;
                    Object dist = distance(o, lat, lng);
                    rows.add(0, copy(o).put("distance", dist == JSONObject.NULL ? 0 : dist));
                }
                return ok(page(rows, b));
            }
            case "order/list": {
                String t = b.optString("serviceTypeId", "0");
                double lat = b.optDouble("currLat"), lng = b.optDouble("currLng");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject o : orders) {
                    if (o.getInt("status") != 4 || (!t.equals("0") && !t.isEmpty() && !t.equals(o.getString("serviceTypeId")))) continue;
                    rows.add(copy(o).put("distance", distance(o, lat, lng)));
                }
                return ok(page(byDistance(rows), b));
            }
            case "order/get": {
                JSONObject o = orderById(arg);
                return o == null ? fail("订单不存在") : ok(copy(o));
            }
            case "order/cancel": {
                JSONObject o = orderById(arg);
                int st = o == null ? 0 : o.getInt("status");
                if (st == 4) addBalance(userById(o.getString("userId")), o.getDouble("price"));
                else if (st != 1 && st != 2) return fail("订单不能取消");
                o.put("status", 3);
                return ok(null);
            }
            case "order/complete": {
                JSONObject o = orderById(arg);
                if (o == null || o.getInt("status") != 5) return fail("订单不能完成");
                addBalance(userById(o.getString("fwsId")), o.getDouble("price"));
                o.put("status", 7);
                return ok(null);
            }
            case "order/fw": {
                JSONObject o = orderById(arg);
                JSONObject f = userById(b.optString("fwsId"));
                if (o == null || f == null || !f.getString("userType").equals("2")) return fail("接单失败");
                if (o.getInt("status") != 4) return fail("订单已被接或已失效");
                o.put("status", 5).put("fwsId", f.getString("id"));
                return ok(null);
            }
            case "us/save": {
                JSONObject o = orderById(b.optString("orderId"));
                double score = b.optDouble("score");
                if (o == null || o.getInt("status") != 7 || Double.isNaN(score)) return fail("评价失败");
                String fws = o.getString("fwsId");
                reviews.add(new JSONObject().put("userId", b.optString("userId")).put("userAccount", b.optString("userAccount"))
                        .put("fwsId", fws).put("orderId", o.getString("id")).put("content", b.optString("content"))
                        .put("score", score).put("time", format(now())));
                o.put("status", 8);
                double sum = 0;
                int n = 0;
                for (JSONObject r : reviews)
                    if (r.getString("fwsId").equals(fws)) {
                        sum += r.getDouble("score");
                        n++;
                    }
                JSONObject f = userById(fws);
                if (f != null) f.put("score", Math.round(sum / n * 10) / 10.0);
                return ok(null);
            }
            case "us/list": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject r : reviews) {
                    if (!r.getString("fwsId").equals(b.optString("fwsId"))) continue;
                    JSONObject u = userById(r.getString("userId"));
                    rows.add(0, new JSONObject().put("userAvatar", u == null ? AVATAR : u.getString("userAvatar"))
                            .put("score", r.get("score")).put("userAccount", r.getString("userAccount"))
                            .put("time", r.getString("time")).put("content", r.getString("content")));
                }
                return ok(page(rows, b));
            }
            case "msg/send": {
                JSONObject from = userById(b.optString("sendUserId"));
                if (from == null || userById(b.optString("toUserId")) == null) return fail("发送失败");
                messages.add(new JSONObject().put("id", nextMsg++).put("toUserId", b.optString("toUserId"))
                        .put("sendUserId", b.optString("sendUserId")).put("sendName", from.getString("uname"))
                        .put("sendUserAvatar", from.getString("userAvatar")).put("sendTime", format(now()))
                        .put("type", "1").put("msgContent", b.optString("msgContent")));
                return ok(null);
            }
            case "msg/list": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject m : messages)
                    if (m.getString("toUserId").equals(b.optString("toUserId")) && now() < millis(m.getString("sendTime")) + 7 * DAY)
                        rows.add(0, copy(m));
                return ok(page(rows, b));
            }
            default:
                return null;
        }
    }

    /** Orders waiting for a provider past their orderTimed days become 6, the price back in the balance. */
    private void expire() throws JSONException {
        long now = now();
        for (JSONObject o : orders) {
            if (o.getInt("status") != 4) continue;
            long pub = millis(o.getString("pubTime"));
            if (now >= pub + (long) (o.optDouble("orderTimed", 1) * DAY)) {
                o.put("status", 6);
                addBalance(userById(o.getString("userId")), o.getDouble("price"));
            }
        }
    }

    private void sendCode(String phone) {
        String code = sixDigits();
        codes.put(phone, code);
        text(phone, "您的验证码是" + code + "，请勿告诉他人。");
    }

    private void text(String phone, String msg) {
        texts.add(new String[] {phone, msg});
        System.out.println("[sms to " + phone + "] " + msg);
    }

    private String sixDigits() {
        return String.format("%06d", rnd.nextInt(1000000));
    }

    private void saveAvatar(JSONObject u, String base64) throws JSONException {
        String path = "files/up/" + u.get("id") + "-" + (nextUpload++) + ".png";
        uploads.put(path, Base64.getMimeDecoder().decode(base64));
        u.put("userAvatar", path);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static long millis(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String format(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private JSONObject userById(String id) throws JSONException {
        for (JSONObject u : users) if (u.getString("id").equals(id)) return u;
        return null;
    }

    private JSONObject userByAccount(String account) throws JSONException {
        for (JSONObject u : users) if (u.getString("account").equals(account)) return u;
        return null;
    }

    private JSONObject orderById(String id) throws JSONException {
        for (JSONObject o : orders) if (o.getString("id").equals(id)) return o;
        return null;
    }

    /** The catalogue entry for a service type id, from the default city's list, or null. */
    private JSONObject serviceType(String id) throws JSONException {
        for (JSONObject t : list(cities.getJSONArray(defaultCity)))
            if (t.getString("serviceTypeId").equals(id)) return t;
        return null;
    }

    private static List<String> typeIds(JSONObject u) {
        return u.isNull("serviceTypeIds") ? Collections.<String>emptyList()
                : Arrays.asList(u.optString("serviceTypeIds").trim().split("\\s*,\\s*"));
    }

    private static boolean isBilling(String payType) {
        return payType.equals("ali") || payType.equals("wechat");
    }

    private static void addBalance(JSONObject u, double amount) throws JSONException {
        u.put("balance", Math.round((u.getDouble("balance") + amount) * 100) / 100.0);
    }

    /** Kilometres from (lat, lng) to the row's lat/lng by haversine, or null when either is unknown. */
    private static Object distance(JSONObject row, double lat, double lng) {
        double la = row.optDouble("lat"), lo = row.optDouble("lng");
        if (Double.isNaN(la) || Double.isNaN(lo) || Double.isNaN(lat) || Double.isNaN(lng)) return JSONObject.NULL;
        double dLat = Math.toRadians(la - lat), dLng = Math.toRadians(lo - lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(la)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)) * 100) / 100.0;
    }

    private static List<JSONObject> byDistance(List<JSONObject> rows) {
        rows.sort(Comparator.comparingDouble(r -> r.optDouble("distance", Double.MAX_VALUE)));
        return rows;
    }

    private static JSONArray page(List<JSONObject> rows, JSONObject b) {
        int size = Math.max(1, b.optInt("pagesize", 10)), from = (Math.max(1, b.optInt("page", 1)) - 1) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) out.put(rows.get(i));
        return out;
    }

    private static Object num(JSONObject b, String key) {
        double v = b.optDouble(key);
        return Double.isNaN(v) ? JSONObject.NULL : (Object) v;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject view(JSONObject u) throws JSONException {
        JSONObject v = copy(u);
        v.remove("password");
        return v;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static String ok(Object data) throws JSONException {
        JSONObject r = new JSONObject().put("code", "0");
        return (data == null ? r : r.put("data", data)).toString();
    }

    private static String fail(String msg) {
        return "{\"code\":\"1\",\"msg\":" + JSONObject.quote(msg) + "}";
    }
}
