// Stand-in for the game platform's server, used by tests and the start:
// HTTP (accounts, pay, config, events, analytics) on 127.0.0.1 plus FTP, all state in memory.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformServer {
    public static final int HTTP_PORT = 18480, FTP_PORT = 18421;
    private static final int KEEP_MODE = 99;
    private static PlatformServer instance;

    private static final class Account {
        final int id;
        final String name, password; // password null: only reachable through its binding
        Account(int id, String name, String password) { this.id = id; this.name = name; this.password = password; }
    }

    private final File ftpRoot;
    private final Map<String, String> games = new HashMap<>();          // gameId -> payKey
    private final Map<String, byte[]> files = new HashMap<>();          // GET path -> content
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> bindings = new HashMap<>();      // "fb:id", "guest:name", "wx:code"
    private final Map<String, Account> userKeys = new HashMap<>();
    private final Map<String, String[]> items = new HashMap<>();        // code -> {amount, currency}
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Map<Integer, Long> balances = new HashMap<>(), pending = new HashMap<>();
    private final Map<Integer, Integer> paymentModes = new HashMap<>();
    private final Set<String> banned = new HashSet<>();
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int nextUserId = 10001;
    private long nextOrder = 1;

    private PlatformServer(File ftpRoot) { this.ftpRoot = ftpRoot; }

    /** The process-wide server: binds HTTP and FTP on first call, afterwards resets and returns it. */
    public static synchronized PlatformServer start() {
        if (instance != null) {
            instance.reset();
            return instance;
        }
        try {
            PlatformServer server = new PlatformServer(Files.createTempDirectory("platform-ftp").toFile());
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "platform-http");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
            FtpSide.start(FTP_PORT, server.ftpRoot);
            instance = server;
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("platform server could not start", e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + HTTP_PORT; }

    public File ftpRoot() { return ftpRoot; }

    public synchronized void reset() {
        games.clear(); files.clear(); accounts.clear(); bindings.clear(); userKeys.clear(); items.clear();
        orders.clear(); balances.clear(); pending.clear(); paymentModes.clear(); banned.clear();
        hits.clear(); requests.clear();
        nextUserId = 10001;
        nextOrder = 1;
        File[] children = ftpRoot.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
    }

    public synchronized void addGame(String gameId, String payKey) { games.put(gameId, payKey); }

    public synchronized void publishConfig(String gameId, String packageType, String version, Map<String, String> overrides) {
        String b = baseUrl();
        String gm = b + "/ingame/?GameId=[GameId]&UserKey=[UserKey]&ServerId=[ServerId]&RoleId=[RoleId]"
                + "&RoleName=[RoleName]&RoleLevel=[RoleLevel]&SystemId=[SystemId]&Lang=[Lang]";
        JSONObject c = new JSONObject();
        try {
            c.put("Version", version).put("SystemId", 3).put("Copartner", "0").put("DownSource", "googleplay")
                    .put("APIDomain", b).put("AppUserDomain", b + "/APPUser").put("PaymentMode", 2)
                    .put("PayAPIURL", b + "/v2/SDKPayAPI.ashx").put("PayURL", b + "/APPRecharge")
                    .put("PayTypeList", new JSONObject()).put("LoginTimeout", 604800)
                    .put("isSelectGame", 0).put("isSelectPackage", 0).put("isSelectArea", 0).put("isSelectCard", 0)
                    .put("isShowPrivacy", 1).put("Debug", 0)
                    .put("AnalysisURL", b + "/API/Analysis/App.ashx?Action=[Action]&UserKey=[UserKey]&SystemId=[SystemId]"
                            + "&GameId=[GameId]&ServerId=[ServerId]&RoleName=[RoleName]&RoleId=[RoleId]&RoleLv=[RoleLv]"
                            + "&Lang=[Lang]&AdsId=[AdsId]")
                    .put("AdwordsAnalysis_URL", b + "/API/Analysis/GoogleAdwords.ashx?AdAction=[Action]&AdRdid=[Rdid]"
                            + "&AdBundleId=[BundleId]&appversion=[appversion]&SystemId=[SystemId]")
                    .put("GMShareURL", gm).put("GMWebSiteURL", gm).put("GMCrashLogStatus", 1)
                    .put("GMFTP", new JSONObject().put("HostName", "127.0.0.1").put("Port", FTP_PORT))
                    .put("PaymentModeRuleUrl", b + "/v2/GetPaymentMode.ashx")
                    .put("PaymentModeRule", new JSONObject().put("Lv", "0").put("Exp", "0").put("Vip", "0")
                            .put("Stage", "0").put("TagMode", "0"));
            for (Map.Entry<String, String> e : (overrides == null ? Map.<String, String>of() : overrides).entrySet()) {
                c.put(e.getKey(), jsonOrString(e.getValue()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        putFile("/Android/Version/" + gameId + "/" + packageType + ".txt", version);
        putFile("/Android/Config/" + gameId + "/" + packageType + "_" + version + ".json", c.toString());
    }

    public void putFile(String path, String text) { putFile(path, text.getBytes(StandardCharsets.UTF_8)); }

    public synchronized void putFile(String path, byte[] bytes) {
        files.put(path.startsWith("/") ? path : "/" + path, bytes.clone());
    }

    public synchronized int addAccount(String userName, String password) {
        Account a = new Account(nextUserId++, userName, password);
        accounts.put(a.id, a);
        return a.id;
    }

    public synchronized void addItem(String itemCode, String amount, String currency) {
        items.put(itemCode, new String[] {amount, currency});
    }

    public synchronized void setBalance(int userId, long amount) { balances.put(userId, amount); }

    public synchronized long balance(int userId) { return balances.getOrDefault(userId, 0L); }

    public synchronized void addPending(int userId, long amount) { pending.merge(userId, amount, Long::sum); }

    public synchronized void setPaymentMode(int userId, int mode) { paymentModes.put(userId, mode); }

    public synchronized void ban(String address) { banned.add(address); }

    public synchronized Map<String, String> order(String orderSN) {
        Map<String, String> o = orders.get(orderSN);
        return o == null ? null : new LinkedHashMap<>(o);
    }

    /** Analytics GETs (paths under /API/Analysis/): decoded query parameters plus "path". */
    public List<Map<String, String>> hits() { return hits; }

    /** Every request: "METHOD path?query". */
    public List<String> requests() { return requests; }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            Map<String, String> params = queryParams(query);
            if (method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String remote = ex.getRemoteAddress().getAddress().getHostAddress();
                JSONObject answer = answerPost(path, params.getOrDefault("Action", ""), body, remote);
                if (answer == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/API/Analysis/")) {
                params.put("path", path);
                hits.add(Collections.unmodifiableMap(params));
                send(ex, 200, "application/json; charset=utf-8", "{\"Code\":0,\"Msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] file;
                synchronized (this) { file = files.get(path); }
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else sendFile(ex, path, file);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject answerPost(String path, String action, String body, String remote) throws Exception {
        boolean user = path.equals("/API/SDKUser.ashx"), pay = path.equals("/v2/SDKPayAPI.ashx");
        boolean modeRule = path.equals("/v2/GetPaymentMode.ashx");
        if (!user && !pay && !modeRule) return null;
        SignedRequest r = SignedRequest.verify(body, games::get);
        if (r == null) return fail("sign error");
        if (modeRule) {
            int userId;
            try { userId = Integer.parseInt(r.data.optString("userId").trim()); } catch (NumberFormatException e) { userId = -1; }
            return ok(paymentModes.getOrDefault(userId, KEEP_MODE));
        }
        return user ? account(action, r, remote) : pay(action, r);
    }

    private JSONObject account(String action, SignedRequest r, String remote) throws Exception {
        String payKey = games.get(r.config.optString("GameId"));
        JSONObject d = r.data;
        switch (action) {
            case "Login":
                for (Account a : accounts.values()) {
                    if (a.password != null && a.name.equals(d.optString("UserName")) && a.password.equals(d.optString("Password"))) {
                        return ok(session(a, payKey, -1));
                    }
                }
                return fail("Wrong user name or password");
            case "UserStatus": {
                Account a = userKeys.get(d.optString("UserKey"));
                return a == null ? fail("Login expired") : ok(new JSONObject().put("UserId", a.id));
            }
            case "FBLogin": return boundLogin("fb:", "FB", d.optString("FBId"), payKey, false);
            case "GuestLogin": return boundLogin("guest:", "Guest", d.optString("UserName"), payKey, false);
            case "WechatLogin": return boundLogin("wx:", "WX", d.optString("Code"), payKey, true);
            case "IPPermit": return banned.contains(remote) ? ok("banned") : fail("not banned");
            default: return fail("Unknown action " + action);
        }
    }

    /** Finds or creates the account bound to an outside identity (Facebook id, device id, WeChat code). */
    private JSONObject boundLogin(String kind, String namePrefix, String identity, String payKey, boolean checkBind) throws Exception {
        if (identity.isEmpty()) return fail("Missing " + namePrefix + " identity");
        Account a = bindings.get(kind + identity);
        boolean created = a == null;
        if (created) {
            a = new Account(nextUserId++, namePrefix + identity, null);
            accounts.put(a.id, a);
            bindings.put(kind + identity, a);
        }
        JSONObject data = session(a, payKey, created ? 1 : -1);
        if (checkBind) data.put("CheckBind", String.valueOf(a.id));
        return ok(data);
    }

    private JSONObject session(Account a, String payKey, int isNew) throws Exception {
        String key = UUID.randomUUID().toString().replace("-", "");
        userKeys.put(key, a);
        return new JSONObject().put("UserId", a.id).put("UserSign", SignedRequest.md5(a.id + key + payKey))
                .put("UserKey", key).put("IsNewUserTypeid", isNew);
    }

    private JSONObject pay(String action, SignedRequest r) throws Exception {
        Account player = userKeys.get(r.config.optString("UserKey"));
        if (player == null) return fail("Please log in");
        JSONObject d = r.data;
        String itemCode = r.config.optString("ItemCode");
        String[] item = items.get(itemCode);
        long balance = balances.getOrDefault(player.id, 0L);
        switch (action) {
            case "CreateOrder":
                return item == null ? fail("Unknown item") : ok(newOrder(player, itemCode, item, d.optString("PayTypeId"), "created"));
            case "PayCallback": {
                Map<String, String> o = playersOrder(player, d.optString("OrderSN"));
                if (o == null) return fail("Unknown order");
                if (!d.optString("PayTypeId").isEmpty()) o.put("PayTypeId", d.optString("PayTypeId"));
                o.put("Status", "paid");
                o.put("ChannelOrderSN", d.optString("ChannelOrderSN"));
                o.put("OriginalJson", d.optString("OriginalJson"));
                return ok(o.get("OrderSN"));
            }
            case "PaymentResult": {
                Map<String, String> o = playersOrder(player, d.optString("OrderSN"));
                if (o == null || !o.get("Status").equals("paid")) return fail("Order not paid");
                return ok(new JSONObject().put("Amount", o.get("Amount")).put("Currency", o.get("Currency")));
            }
            case "Balance": return ok(balance);
            case "BalancePay": {
                if (item == null) return fail("Unknown item");
                long cost = new BigDecimal(item[0].trim()).setScale(0, RoundingMode.CEILING).longValueExact();
                if (cost > balance) return fail("Balance not enough");
                balances.put(player.id, balance - cost);
                return ok(newOrder(player, itemCode, item, "Balance", "paid"));
            }
            case "BalanceUnBrush": {
                Long credit = pending.remove(player.id);
                balances.put(player.id, balance + (credit == null ? 0 : credit));
                return ok(balances.get(player.id));
            }
            default: return fail("Unknown action " + action);
        }
    }

    private String newOrder(Account player, String itemCode, String[] item, String payTypeId, String status) {
        Map<String, String> o = new LinkedHashMap<>();
        o.put("OrderSN", "GM" + nextOrder++);
        o.put("UserId", String.valueOf(player.id));
        o.put("ItemCode", itemCode);
        o.put("PayTypeId", payTypeId);
        o.put("Status", status);
        o.put("ChannelOrderSN", "");
        o.put("OriginalJson", "");
        o.put("Amount", item[0]);
        o.put("Currency", item[1]);
        orders.put(o.get("OrderSN"), o);
        return o.get("OrderSN");
    }

    private Map<String, String> playersOrder(Account player, String orderSN) {
        Map<String, String> o = orders.get(orderSN);
        return o != null && o.get("UserId").equals(String.valueOf(player.id)) ? o : null;
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("Code", 0).put("Msg", "ok").put("Data", data);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("Code", 1).put("Msg", message);
    }

    // ---- helpers ----

    private static Object jsonOrString(String value) {
        String t = value == null ? "" : value.trim();
        try {
            if (t.startsWith("{")) return new JSONObject(t);
            if (t.startsWith("[")) return new JSONArray(t);
        } catch (Exception notJson) {
            // falls through to the plain string
        }
        return value == null ? "" : value;
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) return params;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            params.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static void sendFile(HttpExchange ex, String path, byte[] file) throws IOException {
        send(ex, 200, path.endsWith(".json") ? "application/json; charset=utf-8"
                : path.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream", file);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
