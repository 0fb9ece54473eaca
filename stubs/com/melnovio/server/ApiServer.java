// Stand-in for the app's API server (not available): a small HTTP server on the JDK's com.sun.net.httpserver that keeps accounts, tokens, codes, the line catalogue, goods, orders, tickets and uploads.
package com.melnovio.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the paths the app's ApiClient and ConnectManager call, under any prefix ending before
 * the path (the app's base URL is {@link #baseUrl()}). Answers are JSON objects with "code" 0 and
 * "status" "ok", or a business error code with "status" "error" and an "error" text. A payment
 * counts as paid only after {@link #markPaid(String)}.
 */
public final class ApiServer {
    public static final String DEFAULT_DATA = "stubs/com/melnovio/server/catalogue.json";
    private static final String PREFIX = "/api/2";

    public static final int ERR_TOKEN = 20001;
    public static final int ERR_PARAM = 40001;
    public static final int ERR_PASSWORD = 40002;
    public static final int ERR_NOT_FOUND = 40004;
    public static final int ERR_EMAIL_USED = 40005;
    public static final int ERR_CODE = 40012;
    public static final int ERR_VIP = 40030;
    public static final int ERR_NOT_PAID = 50001;

    private final HttpServer http;
    private final JsonObject data;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger(1000);

    private final Map<String, Account> accountsByDevice = new HashMap<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, Boolean> paid = new HashMap<>();
    private final Map<String, Integer> redeemCodes = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, JsonObject> tickets = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private final Map<String, Boolean> rewards = new HashMap<>();
    private final List<Integer> failingLines = new ArrayList<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private volatile boolean down;
    private final Map<String, Integer> hits = new HashMap<>();

    /**
     * One account: a device account made by registration, or an email account made by sign-up.
     */
    private static final class Account {
        int id;
        String username;
        String password;
        String email;
        boolean emailVerified;
        long vipUntil;
        long rewardUntil;
        String invitationCode;
        long createdAt;
        boolean invited;
        final List<JsonObject> notifications = new ArrayList<>();
        final List<String> orderIds = new ArrayList<>();
    }

    private static final class ApiException extends Exception {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ApiServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static ApiServer start(int port, File dataFile) throws IOException {
        ApiServer server = new ApiServer(port, dataFile);
        server.http.start();
        return server;
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File file = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        ApiServer server = start(port, file);
        System.out.println("API server at " + server.baseUrl() + ", DNS over HTTPS at " + server.dohUrl());
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public String dohUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/dns-query";
    }

    // What a test may set or read ---------------------------------------------------------

    /**
     * Marks an order id, or the purchase token of a store purchase, as paid.
     */
    public synchronized void markPaid(String orderIdOrToken) {
        paid.put(orderIdOrToken, true);
    }

    public synchronized void addRedeemCode(String code, int days) {
        redeemCodes.put(code, days);
    }

    public synchronized String emailCode(String email) {
        return emailCodes.get(email);
    }

    public synchronized String resetCode(String email) {
        return resetCodes.get(email);
    }

    public synchronized void addNotification(String username, String type, String title, String content) {
        Account account = accountsByName.get(username);
        JsonObject n = new JsonObject();
        n.addProperty("id", ids.incrementAndGet());
        n.addProperty("type", type);
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("read", false);
        account.notifications.add(n);
    }

    /** Support's answer on a ticket, as the next note of its thread. */
    public synchronized void replyToTicket(int ticketId, String content) {
        tickets.get(ticketId).getAsJsonArray("notes").add(note(content, null, true));
    }

    /** Sets one field of the app info that /app/static-data answers, given as JSON. */
    public synchronized void setAppInfo(String field, String json) {
        data.getAsJsonObject("app_info").add(field, JsonParser.parseString(json));
    }

    /** Replaces the ad sources of one placement that /app/ads answers. */
    public synchronized void setAdSources(String place, String sourcesJson) {
        JsonArray list = data.getAsJsonObject("ads").getAsJsonArray("ad_list");
        for (int i = list.size() - 1; i >= 0; i--) {
            if (place.equals(list.get(i).getAsJsonObject().get("ad_place").getAsString())) list.remove(i);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("ad_place", place);
        entry.add("ad_source", JsonParser.parseString(sourcesJson));
        list.add(entry);
    }

    /** A line that is down: a connect to it is answered with an error. */
    public synchronized void markFailing(int lineId) {
        failingLines.add(lineId);
    }

    /** Offers a region of the catalogue, with its lines, to free users. */
    public synchronized void markFree(int regionId) {
        for (JsonObject region : regions()) {
            if (region.get("regionId").getAsInt() != regionId) continue;
            region.addProperty("free", true);
            for (JsonElement l : region.getAsJsonArray("lines")) l.getAsJsonObject().addProperty("isFree", true);
        }
    }

    /** How many requests a path (without the API prefix) has had. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public synchronized List<JsonObject> uploads() {
        return new ArrayList<>(uploads);
    }

    /** While down, each request's connection is closed unanswered, as by a host that is out. */
    public void setDown(boolean down) {
        this.down = down;
    }

    // Dispatch -----------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/dns-query")) {
                answerDns(exchange);
                return;
            }
            if (path.startsWith(PREFIX)) {
                path = path.substring(PREFIX.length());
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            Map<String, JsonElement> params = readParams(exchange);
            JsonObject answer;
            synchronized (this) {
                hits.merge(path, 1, Integer::sum);
                answer = route(exchange.getRequestMethod(), path, params, exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRemoteAddress().getAddress().getHostAddress());
            }
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"code\":404,\"status\":\"error\",\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer.addProperty("code", 0);
            answer.addProperty("status", "ok");
            sendJson(exchange, answer);
        } catch (ApiException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("status", "error");
            error.addProperty("error", e.getMessage());
            sendJson(exchange, error);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject route(String method, String path, Map<String, JsonElement> p, String auth, String remoteIp) throws ApiException {
        switch (path) {
            case "/app/user/register": return register(p);
            case "/login": return login(p);
            case "/logout": return logout(auth);
            case "/user/misc-info": return userInfo(account(auth));
            case "/user/setup": return setup(p, auth);
            case "/user/email": return email(p);
            case "/user/email/confirm": return confirmEmail(p);
            case "/user/forget-password": return forgetPassword(p);
            case "/user/reset-password": return resetPassword(p);
            case "/user/change-password": return changePassword(p, account(auth));
            case "/user/delete": return deleteAccount(auth);
            case "/app/static-data": return copy(data.getAsJsonObject("app_info"));
            case "/app/update-info": return updateInfo();
            case "/ip": return ipInfo(remoteIp);
            case "/app/rules": return copy(data.getAsJsonObject("rules"));
            case "/app/links": return wrap("links", data.get("links"));
            case "/app/ads": return copy(data.getAsJsonObject("ads"));
            case "/app/ads/report":
            case "/app/kochava/device":
            case "/app/feedbacks":
            case "/app/customer/contact":
            case "/log":
            case "/log/file":
            case "/log/connection-info": return store(path, p);
            case "/google/reward": return reward(p, account(auth));
            case "/line/category_country_region": return wrap("countries", publicCountries());
            case "/line/region":
            case "/line/bycategory": return regionList();
            case "/line/connectfree": return connect(pickLine(p, account(auth), true));
            case "/line/connectregion":
            case "/line/connectsmartun": return connect(pickLine(p, account(auth), false));
            case "/line/connectmultiple": return connectMultiple(p, account(auth));
            case "/goods": return wrap("goods", data.get("goods"));
            case "/charges/good-views": return goodViews();
            case "/charges/payment-methods": return paymentMethods();
            case "/charges/pay": return "GET".equals(method) ? chargeStatus(p) : createCharge(p, auth);
            case "/charges/play":
            case "/charges/huawei": return storePurchase(p, account(auth));
            case "/charges/redeem": return redeem(p, account(auth));
            case "/orders": return orderList(account(auth));
            case "/app/invitation": return invitation(p, account(auth));
            case "/app/notifications": return notifications(account(auth));
            case "/app/customer/greeting": return greeting();
            case "/app/customer/chat": return chat(p);
            case "/ticket": return createTicket(p, account(auth));
            case "/ticket/list": return ticketList(account(auth));
            case "/ticket/read": return readTickets(account(auth));
            case "/uploads/file": return storeUpload(p);
            default:
                break;
        }
        if (path.startsWith("/line/connect/")) {
            return connect(lineById(Integer.parseInt(path.substring("/line/connect/".length())), account(auth)));
        }
        if (path.startsWith("/line/disconnect/")) {
            return disconnect(p);
        }
        if (path.startsWith("/app/notifications/") && path.endsWith("/read")) {
            String id = path.substring("/app/notifications/".length(), path.length() - "/read".length());
            return readNotification(Integer.parseInt(id), account(auth));
        }
        if (path.startsWith("/ticket/")) {
            int id = Integer.parseInt(path.substring("/ticket/".length()));
            return "GET".equals(method) ? ticketDetail(id, account(auth)) : replyTicket(id, p, account(auth));
        }
        return null;
    }

    // Accounts -----------------------------------------------------------------------------

    private String newSecret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Account newAccount(String username, String password) {
        Account account = new Account();
        account.id = ids.incrementAndGet();
        account.username = username;
        account.password = password;
        account.invitationCode = "INV" + account.id;
        account.createdAt = System.currentTimeMillis();
        accountsByName.put(username, account);
        return account;
    }

    private Account account(String auth) throws ApiException {
        Account account = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            account = tokens.get(auth.substring("Bearer ".length()));
        }
        if (account == null) {
            throw new ApiException(ERR_TOKEN, "login required");
        }
        return account;
    }

    private static String str(Map<String, JsonElement> p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String required(Map<String, JsonElement> p, String key) throws ApiException {
        String value = str(p, key);
        if (value == null || value.isEmpty()) {
            throw new ApiException(ERR_PARAM, key + " is required");
        }
        return value;
    }

    private JsonObject register(Map<String, JsonElement> p) throws ApiException {
        String device = required(p, "id");
        Account account = accountsByDevice.get(device);
        if (account == null || account.email != null) {
            account = newAccount("d" + (ids.get() + 1), newSecret(12));
            accountsByDevice.put(device, account);
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", account.username);
        o.addProperty("password", account.password);
        return o;
    }

    private JsonObject login(Map<String, JsonElement> p) throws ApiException {
        Account account = accountsByName.get(required(p, "username"));
        if (account == null || !account.password.equals(str(p, "password"))) {
            throw new ApiException(ERR_PASSWORD, "wrong user name or password");
        }
        String token = newSecret(24);
        tokens.put(token, account);
        JsonObject o = userFields(account);
        JsonObject t = new JsonObject();
        t.addProperty("token_type", "Bearer");
        t.addProperty("access_token", token);
        t.addProperty("exp", System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(30));
        o.add("token", t);
        return o;
    }

    private JsonObject logout(String auth) throws ApiException {
        account(auth);
        tokens.remove(auth.substring("Bearer ".length()));
        return new JsonObject();
    }

    private JsonObject userFields(Account a) {
        JsonObject o = new JsonObject();
        long now = System.currentTimeMillis();
        boolean vip = isVip(a);
        long end = Math.max(a.vipUntil, a.rewardUntil);
        o.addProperty("user_id", a.id);
        o.addProperty("nick", a.email != null ? a.email : a.username);
        o.addProperty("email", a.email == null ? "" : a.email);
        o.addProperty("email_verified", a.emailVerified);
        o.addProperty("password_setup", a.email != null);
        // Reward and invitation time is service time without VIP: the app reads VIP from
        // expire_at_time differing from ads_expire_at_time.
        o.addProperty("expire_at_time", (vip ? a.vipUntil : a.rewardUntil) / 1000);
        o.addProperty("ads_expire_at_time", a.rewardUntil / 1000);
        o.addProperty("expired", end <= now);
        o.addProperty("is_pro_user", vip);
        o.addProperty("subscribed", vip);
        o.addProperty("purchased", !a.orderIds.isEmpty());
        o.addProperty("remaining_seconds", Math.max(0, (end - now) / 1000));
        o.addProperty("invitation_code", a.invitationCode);
        o.addProperty("created_at_time", a.createdAt / 1000);
        o.addProperty("invited", a.invited);
        o.addProperty("is_device_login", a.email == null);
        return o;
    }

    private JsonObject userInfo(Account account) {
        return userFields(account);
    }

    private JsonObject setup(Map<String, JsonElement> p, String auth) throws ApiException {
        String email = required(p, "email");
        String password = required(p, "password");
        if (accountsByName.containsKey(email)) {
            throw new ApiException(ERR_EMAIL_USED, "email already registered");
        }
        Account account = auth != null && tokens.containsKey(auth.replace("Bearer ", "")) ? account(auth) : newAccount(email, password);
        accountsByName.remove(account.username);
        account.username = email;
        account.email = email;
        account.password = password;
        accountsByName.put(email, account);
        // No mail is sent: the code is only kept in emailCodes, for a test to fetch through
        // emailCode and pass to /user/email/confirm, whereas the real service mails the user a
        // confirmation link.
        emailCodes.put(email, newSecret(6));
        return new JsonObject();
    }

    private JsonObject email(Map<String, JsonElement> p) throws ApiException {
        String email = required(p, "email");
        String action = required(p, "action");
        if ("check".equals(action)) {
            if (accountsByName.containsKey(email)) {
                throw new ApiException(ERR_EMAIL_USED, "email already registered");
            }
            return new JsonObject();
        }
        if (!accountsByName.containsKey(email)) {
            throw new ApiException(ERR_NOT_FOUND, "no account with this email");
        }
        emailCodes.put(email, newSecret(6));
        return new JsonObject();
    }

    /**
     * The link in the verification mail.
     */
    private JsonObject confirmEmail(Map<String, JsonElement> p) throws ApiException {
        String email = required(p, "email");
        if (!required(p, "code").equals(emailCodes.get(email))) {
            throw new ApiException(ERR_CODE, "invalid code");
        }
        emailCodes.remove(email);
        accountsByName.get(email).emailVerified = true;
        return new JsonObject();
    }

    private JsonObject forgetPassword(Map<String, JsonElement> p) throws ApiException {
        String email = required(p, "email");
        if (!accountsByName.containsKey(email)) {
            throw new ApiException(ERR_NOT_FOUND, "no account with this email");
        }
        // As with the confirmation code, no reset mail goes out; a test reads the code through
        // resetCode and passes it to /user/reset-password.
        resetCodes.put(email, newSecret(6));
        return new JsonObject();
    }

    /**
     * The page the reset mail links to.
     */
    private JsonObject resetPassword(Map<String, JsonElement> p) throws ApiException {
        String email = required(p, "email");
        if (!required(p, "code").equals(resetCodes.get(email))) {
            throw new ApiException(ERR_CODE, "invalid code");
        }
        resetCodes.remove(email);
        Account account = accountsByName.get(email);
        account.password = required(p, "password");
        tokens.values().removeIf(a -> a == account);
        return new JsonObject();
    }

    private JsonObject changePassword(Map<String, JsonElement> p, Account account) throws ApiException {
        if (!account.password.equals(str(p, "oldpassword"))) {
            throw new ApiException(ERR_PASSWORD, "wrong password");
        }
        String password = required(p, "newpassword1");
        if (!password.equals(str(p, "newpassword2"))) {
            throw new ApiException(ERR_PARAM, "passwords differ");
        }
        account.password = password;
        return new JsonObject();
    }

    private JsonObject deleteAccount(String auth) throws ApiException {
        Account account = account(auth);
        accountsByName.remove(account.username);
        accountsByDevice.values().removeIf(a -> a == account);
        tokens.values().removeIf(a -> a == account);
        return new JsonObject();
    }

    // App data ----------------------------------------------------------------------------------

    private static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value.deepCopy());
        return o;
    }

    private JsonObject updateInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("notified", false);
        o.add("update_info", data.get("update_info").deepCopy());
        return o;
    }

    private JsonObject ipInfo(String remoteIp) {
        JsonObject o = copy(data.getAsJsonObject("ip_country"));
        o.addProperty("ip", remoteIp);
        return o;
    }

    private JsonObject store(String path, Map<String, JsonElement> p) {
        JsonObject o = new JsonObject();
        o.addProperty("path", path);
        o.add("params", gson.toJsonTree(p));
        uploads.add(o);
        return new JsonObject();
    }

    private JsonObject storeUpload(Map<String, JsonElement> p) {
        store("/uploads/file", p);
        JsonArray paths = new JsonArray();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("filename")) {
                paths.add(str(p, "action") + "/" + ids.incrementAndGet() + "_" + e.getValue().getAsJsonObject().get("filename").getAsString());
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("domain", baseUrl() + "/uploads/");
        d.add("paths", paths);
        return wrap("data", d);
    }

    private JsonObject reward(Map<String, JsonElement> p, Account account) throws ApiException {
        String customId = required(p, "custom_id");
        JsonObject d = new JsonObject();
        boolean granted = rewards.put(customId, true) == null;
        if (granted) {
            int seconds = data.get("reward_seconds").getAsInt();
            account.rewardUntil = Math.max(account.rewardUntil, System.currentTimeMillis()) + TimeUnit.SECONDS.toMillis(seconds);
            d.addProperty("service_second", seconds);
        }
        d.addProperty("rewarded", granted);
        d.addProperty("period_count", rewards.size());
        return wrap("data", d);
    }

    // Lines and connections ------------------------------------------------------------------

    private List<JsonObject> regions() {
        List<JsonObject> regions = new ArrayList<>();
        for (JsonElement c : data.getAsJsonArray("countries")) {
            for (JsonElement r : c.getAsJsonObject().getAsJsonArray("regions")) {
                regions.add(r.getAsJsonObject());
            }
        }
        return regions;
    }

    /**
     * The catalogue as the app sees it: without the lines' keys and ports.
     */
    private JsonArray publicCountries() {
        JsonArray countries = data.getAsJsonArray("countries").deepCopy();
        for (JsonElement c : countries) {
            for (JsonElement r : c.getAsJsonObject().getAsJsonArray("regions")) {
                for (JsonElement l : r.getAsJsonObject().getAsJsonArray("lines")) {
                    l.getAsJsonObject().remove("method");
                    l.getAsJsonObject().remove("password");
                    l.getAsJsonObject().remove("port");
                }
            }
        }
        return countries;
    }

    private JsonObject regionList() {
        JsonObject o = new JsonObject();
        JsonArray categories = new JsonArray();
        JsonArray all = new JsonArray();
        for (JsonElement c : publicCountries()) {
            JsonObject country = c.getAsJsonObject();
            JsonObject category = new JsonObject();
            category.add("category", country.get("category"));
            category.add("categoryID", country.get("categoryID"));
            category.add("regions", country.get("regions").deepCopy());
            categories.add(category);
            all.addAll(country.getAsJsonArray("regions"));
        }
        o.add("categoryLines", categories);
        o.add("regionLines", all);
        return o;
    }

    private static boolean isVip(Account account) {
        return account.vipUntil > System.currentTimeMillis();
    }

    private JsonObject lineById(int id, Account account) throws ApiException {
        for (JsonObject region : regions()) {
            for (JsonElement l : region.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                if (line.get("id").getAsInt() == id) {
                    if (!line.get("isFree").getAsBoolean() && !isVip(account)) {
                        throw new ApiException(ERR_VIP, "this line needs a subscription");
                    }
                    return line;
                }
            }
        }
        throw new ApiException(ERR_NOT_FOUND, "no such line");
    }

    private static List<Integer> ints(JsonElement e) {
        List<Integer> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement i : e.getAsJsonArray()) list.add(i.getAsInt());
        }
        return list;
    }

    /**
     * The least loaded line the account may use: free lines only when asked or when the account
     * has no subscription; within the asked region; never an excluded line.
     */
    private JsonObject pickLine(Map<String, JsonElement> p, Account account, boolean freeOnly) throws ApiException {
        String regionId = str(p, "regionID");
        List<Integer> excluded = ints(p.get("exclude_line"));
        List<Integer> available = ints(p.get("available_line"));
        JsonObject best = null;
        for (JsonObject region : regions()) {
            if (regionId != null && !regionId.equals(region.get("regionId").getAsString())) continue;
            for (JsonElement l : region.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                int id = line.get("id").getAsInt();
                boolean free = line.get("isFree").getAsBoolean();
                if (excluded.contains(id) || (!available.isEmpty() && !available.contains(id))) continue;
                if (!free && (freeOnly || !isVip(account))) continue;
                if (best == null || line.get("load").getAsInt() < best.get("load").getAsInt()) best = line;
            }
        }
        if (best == null) {
            throw new ApiException(regionId != null && !freeOnly && !isVip(account) ? ERR_VIP : ERR_NOT_FOUND, "no line available");
        }
        return best;
    }

    private static int protoNumber(String proto) {
        switch (proto) {
            case "gts": return 1;
            case "ssw": return 3;
            case "trojan": return 5;
            case "vless": return 100;
            default: return 0;
        }
    }

    private static String confKey(String proto) {
        switch (proto) {
            case "gts": return "GTSConf";
            case "ssw": return "SSWConf";
            case "trojan": return "trojanConf";
            case "vless": return "vlessConf";
            default: return "SSConf";
        }
    }

    private JsonObject lineConfig(JsonObject line, String session) throws ApiException {
        if (failingLines.contains(line.get("id").getAsInt())) throw new ApiException(ERR_NOT_FOUND, "line is down");
        String proto = line.get("protocol").getAsString();
        JsonObject boost = new JsonObject();
        boost.add("server", line.get("iPAddr"));
        boost.add("server_port", line.get("port"));
        boost.add("method", line.get("method"));
        boost.add("password", line.get("password"));
        boost.addProperty("protocol", proto);
        boost.addProperty("token", session);
        boost.addProperty("line_id", line.get("id").getAsString());
        JsonObject config = new JsonObject();
        config.addProperty("proto", protoNumber(proto));
        config.addProperty("host", line.get("iPAddr").getAsString());
        config.add(confKey(proto), boost);
        if (proto.equals("trojan")) {
            JsonObject trojan = new JsonObject();
            trojan.addProperty("run_type", "client");
            trojan.add("remote_addr", line.get("iPAddr"));
            trojan.add("remote_port", line.get("port"));
            JsonArray passwords = new JsonArray();
            passwords.add(line.get("password"));
            trojan.add("password", passwords);
            config.addProperty("inJson", trojan.toString());
        }
        if (proto.equals("vless")) {
            // The VLESS user id and stream settings, which the client reads from inJson.
            JsonObject vless = new JsonObject();
            vless.add("id", line.get("password"));
            vless.addProperty("encryption", "none");
            JsonObject stream = new JsonObject();
            stream.addProperty("network", "tcp");
            vless.add("streamConfig", stream);
            config.addProperty("inJson", vless.toString());
        }
        return config;
    }

    private JsonObject connect(JsonObject line) throws ApiException {
        String session = newSecret(16);
        sessions.put(session, line.get("id").getAsInt());
        JsonObject o = new JsonObject();
        o.add("lineID", line.get("id"));
        o.add("lineName", line.get("name"));
        o.add("protocol", line.get("protocol"));
        o.addProperty("protoName", line.get("protocol").getAsString().toUpperCase());
        o.addProperty("boostSession", session);
        o.add("config", lineConfig(line, session));
        return o;
    }

    private JsonObject connectMultiple(Map<String, JsonElement> p, Account account) throws ApiException {
        String count = str(p, "lineCount");
        int lineCount = count == null ? 1 : Integer.parseInt(count);
        JsonArray configs = new JsonArray();
        JsonArray lineIds = new JsonArray();
        JsonArray sessionIds = new JsonArray();
        JsonArray excluded = new JsonArray();
        Map<String, JsonElement> query = new HashMap<>(p);
        JsonObject first = null;
        for (int i = 0; i < lineCount; i++) {
            query.put("exclude_line", excluded);
            JsonObject line;
            try {
                line = pickLine(query, account, false);
            } catch (ApiException e) {
                if (first == null) throw e;
                break;
            }
            if (first == null) first = line;
            String session = newSecret(16);
            sessions.put(session, line.get("id").getAsInt());
            configs.add(lineConfig(line, session));
            lineIds.add(line.get("id"));
            sessionIds.add(session);
            excluded.add(line.get("id"));
        }
        JsonObject o = new JsonObject();
        o.add("configs", configs);
        o.add("lineIds", lineIds);
        o.add("boostSessions", sessionIds);
        o.add("lineID", first.get("id"));
        o.add("lineName", first.get("name"));
        o.add("protocol", first.get("protocol"));
        o.addProperty("protoName", first.get("protocol").getAsString().toUpperCase());
        return o;
    }

    private JsonObject disconnect(Map<String, JsonElement> p) {
        String session = str(p, "boostSession");
        if (session != null) sessions.remove(session);
        JsonElement many = p.get("boostSessions");
        if (many != null && many.isJsonArray()) {
            for (JsonElement s : many.getAsJsonArray()) sessions.remove(s.getAsString());
        }
        return new JsonObject();
    }

    // Goods, orders and payments ---------------------------------------------------------------

    private JsonObject goods(String productId) throws ApiException {
        for (JsonElement g : data.getAsJsonArray("goods")) {
            if (g.getAsJsonObject().get("google_product_id").getAsString().equals(productId)) {
                return g.getAsJsonObject();
            }
        }
        throw new ApiException(ERR_NOT_FOUND, "no such product");
    }

    /**
     * One view per paywall slot the app opens (slot id, page style id), each with the catalogue's goods.
     */
    private JsonObject goodViews() {
        String[][] slots = {{"initView1", "init_view"}, {"standard", "standard_view"}, {"linesView", "servers_view"}, {"discountView", "discount_view_general"}};
        JsonArray views = new JsonArray();
        for (String[] slot : slots) {
            JsonObject view = new JsonObject();
            view.addProperty("view_id", slot[0]);
            view.addProperty("subs_page_type_id", slot[1]);
            view.add("goods", data.get("goods").deepCopy());
            views.add(view);
        }
        return wrap("views", views);
    }

    private JsonObject paymentMethods() {
        return wrap("data", wrap("methods", data.get("payment_methods")));
    }

    private JsonObject createCharge(Map<String, JsonElement> p, String auth) throws ApiException {
        JsonObject goods = goods(required(p, "product_id"));
        Account account = auth != null && tokens.containsKey(auth.replace("Bearer ", "")) ? account(auth) : null;
        String id = "o" + ids.incrementAndGet();
        JsonObject order = new JsonObject();
        order.addProperty("order_no", id);
        order.addProperty("id", ids.get());
        order.add("goods_id", goods.get("id"));
        order.add("goods_name", goods.get("name"));
        order.add("goods", goods.deepCopy());
        order.addProperty("state", "processing");
        order.addProperty("payment_method", str(p, "payment_method"));
        order.addProperty("email", str(p, "email"));
        order.addProperty("user_id", account == null ? 0 : account.id);
        order.addProperty("created_at_time", System.currentTimeMillis() / 1000);
        order.addProperty("created_at", new java.util.Date().toString());
        order.add("unit_price", goods.get("present_price"));
        orders.put(id, order);
        if (account != null) account.orderIds.add(id);
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        // Nothing here routes this /pay/ address, so a request to it gets 404; an order becomes
        // paid only when a test calls markPaid, not through the checkout page the real service
        // links to.
        d.addProperty("url", baseUrl() + "/pay/" + id);
        return wrap("data", d);
    }

    private void extend(Account account, JsonObject goods) {
        long days = goods.get("service_days").getAsLong();
        account.vipUntil = Math.max(account.vipUntil, System.currentTimeMillis()) + TimeUnit.DAYS.toMillis(days);
    }

    private JsonObject chargeStatus(Map<String, JsonElement> p) throws ApiException {
        String id = required(p, "id");
        JsonObject order = orders.get(id);
        if (order == null) {
            throw new ApiException(ERR_NOT_FOUND, "no such order");
        }
        if (Boolean.TRUE.equals(paid.get(id)) && "processing".equals(order.get("state").getAsString())) {
            order.addProperty("state", "completed");
            for (Account account : accountsByName.values()) {
                if (account.id == order.get("user_id").getAsInt()) extend(account, order.getAsJsonObject("goods"));
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("status", order.get("state").getAsString());
        d.addProperty("wait_seconds", 2);
        d.addProperty("wait_loops", 10);
        d.addProperty("password_setup_required", order.get("user_id").getAsInt() == 0);
        return wrap("data", d);
    }

    /**
     * A store purchase counts only when its purchase token was marked paid; it is applied once.
     */
    private JsonObject storePurchase(Map<String, JsonElement> p, Account account) throws ApiException {
        // Unlike the real service, the purchase is not checked with the store; only a purchase
        // token passed to markPaid makes it count.
        JsonObject purchase = JsonParser.parseString(required(p, "inapp_purchase_data")).getAsJsonObject();
        String token = purchase.get("purchaseToken").getAsString();
        if (!Boolean.TRUE.equals(paid.get(token))) {
            throw new ApiException(ERR_NOT_PAID, "purchase not verified");
        }
        if (!orders.containsKey(token)) {
            JsonObject goods = goods(purchase.get("productId").getAsString());
            JsonObject order = new JsonObject();
            order.addProperty("order_no", token);
            order.addProperty("id", ids.incrementAndGet());
            order.add("goods_id", goods.get("id"));
            order.add("goods_name", goods.get("name"));
            order.add("goods", goods.deepCopy());
            order.addProperty("state", "completed");
            order.addProperty("user_id", account.id);
            order.addProperty("created_at_time", System.currentTimeMillis() / 1000);
            order.addProperty("created_at", new java.util.Date().toString());
            order.add("unit_price", goods.get("present_price"));
            orders.put(token, order);
            account.orderIds.add(token);
            extend(account, goods);
        }
        JsonObject o = new JsonObject();
        o.addProperty("user_id", account.id);
        o.addProperty("expire_at", String.valueOf(account.vipUntil / 1000));
        return o;
    }

    private JsonObject redeem(Map<String, JsonElement> p, Account account) throws ApiException {
        Integer days = redeemCodes.remove(required(p, "gift_code"));
        if (days == null) {
            throw new ApiException(ERR_CODE, "invalid or used code");
        }
        account.vipUntil = Math.max(account.vipUntil, System.currentTimeMillis()) + TimeUnit.DAYS.toMillis(days);
        return new JsonObject();
    }

    private JsonObject orderList(Account account) {
        JsonArray list = new JsonArray();
        for (String id : account.orderIds) list.add(orders.get(id).deepCopy());
        return wrap("orders", list);
    }

    private JsonObject invitation(Map<String, JsonElement> p, Account account) throws ApiException {
        String code = required(p, "invitation_code");
        Account inviter = null;
        for (Account a : accountsByName.values()) {
            if (code.equals(a.invitationCode)) inviter = a;
        }
        if (inviter == null || inviter == account || account.invited) {
            throw new ApiException(ERR_CODE, "invalid invitation code");
        }
        account.invited = true;
        long bonus = TimeUnit.DAYS.toMillis(data.get("invite_reward_days").getAsInt());
        account.rewardUntil = Math.max(account.rewardUntil, System.currentTimeMillis()) + bonus;
        inviter.rewardUntil = Math.max(inviter.rewardUntil, System.currentTimeMillis()) + bonus;
        return new JsonObject();
    }

    private JsonObject notifications(Account account) {
        JsonArray list = new JsonArray();
        for (JsonObject n : account.notifications) {
            if (!n.get("read").getAsBoolean()) list.add(n.deepCopy());
        }
        return wrap("notifications", list);
    }

    private JsonObject readNotification(int id, Account account) throws ApiException {
        for (JsonObject n : account.notifications) {
            if (n.get("id").getAsInt() == id) {
                n.addProperty("read", true);
                return new JsonObject();
            }
        }
        throw new ApiException(ERR_NOT_FOUND, "no such notification");
    }

    // Support ------------------------------------------------------------------------------------

    private JsonObject greeting() {
        JsonObject o = new JsonObject();
        o.add("greeting", data.get("greeting"));
        o.add("suggest_questions", data.get("faq").deepCopy());
        return o;
    }

    /**
     * Keeps the conversation and answers with the FAQ entry whose question the message names.
     */
    private JsonObject chat(Map<String, JsonElement> p) throws ApiException {
        String conversation = str(p, "conversation_id");
        if (conversation == null || conversation.isEmpty()) conversation = newSecret(8);
        String message = required(p, "message");
        String answer = data.get("greeting").getAsString();
        for (JsonElement f : data.getAsJsonArray("faq")) {
            String question = f.getAsJsonObject().get("question").getAsString();
            if (message.toLowerCase().contains(question.toLowerCase())) {
                answer = f.getAsJsonObject().get("answer").getAsString();
            }
        }
        List<JsonObject> history = chats.computeIfAbsent(conversation, k -> new ArrayList<>());
        JsonObject asked = new JsonObject();
        asked.addProperty("message", message);
        history.add(asked);
        JsonObject d = new JsonObject();
        d.addProperty("chat_id", String.valueOf(ids.incrementAndGet()));
        d.addProperty("conversation_id", conversation);
        d.addProperty("message", answer);
        history.add(d);
        return wrap("data", d);
    }

    private JsonObject note(String content, JsonElement images, boolean official) {
        JsonObject note = new JsonObject();
        note.addProperty("id", ids.incrementAndGet());
        note.addProperty("created_time", System.currentTimeMillis() / 1000);
        note.addProperty("content", content);
        note.addProperty("from_official", official);
        note.add("images", images != null && images.isJsonArray() ? images.deepCopy() : new JsonArray());
        return note;
    }

    private JsonObject createTicket(Map<String, JsonElement> p, Account account) throws ApiException {
        String title = required(p, "title");
        JsonObject ticket = new JsonObject();
        int id = ids.incrementAndGet();
        ticket.addProperty("id", id);
        ticket.addProperty("user_id", account.id);
        ticket.addProperty("title", title);
        ticket.addProperty("email", account.email);
        ticket.addProperty("status", 0);
        ticket.addProperty("new_reply", false);
        ticket.addProperty("created_time", System.currentTimeMillis() / 1000);
        ticket.add("notes", new JsonArray());
        tickets.put(id, ticket);
        return wrap("data", ticket.deepCopy());
    }

    private JsonObject ticket(int id, Account account) throws ApiException {
        JsonObject ticket = tickets.get(id);
        if (ticket == null || ticket.get("user_id").getAsInt() != account.id) {
            throw new ApiException(ERR_NOT_FOUND, "no such ticket");
        }
        return ticket;
    }

    private JsonObject ticketList(Account account) {
        JsonArray list = new JsonArray();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject t : tickets.values()) {
            if (t.get("user_id").getAsInt() == account.id) mine.add(t);
        }
        for (int i = mine.size() - 1; i >= 0; i--) list.add(mine.get(i).deepCopy());
        return wrap("list", list);
    }

    private JsonObject ticketDetail(int id, Account account) throws ApiException {
        return wrap("data", ticket(id, account));
    }

    private JsonObject replyTicket(int id, Map<String, JsonElement> p, Account account) throws ApiException {
        JsonObject ticket = ticket(id, account);
        // A picture reply comes with an empty text.
        boolean pictures = p.get("images") != null && p.get("images").isJsonArray() && p.get("images").getAsJsonArray().size() > 0;
        ticket.getAsJsonArray("notes").add(note(pictures ? str(p, "content") : required(p, "content"), p.get("images"), false));
        return new JsonObject();
    }

    private JsonObject readTickets(Account account) {
        for (JsonObject t : tickets.values()) {
            if (t.get("user_id").getAsInt() == account.id) t.addProperty("new_reply", false);
        }
        return new JsonObject();
    }

    // DNS over HTTPS (RFC 8484) ------------------------------------------------------------------

    /**
     * Answers A queries for the names in the data file's "dns" map; other names get NXDOMAIN.
     */
    private void answerDns(HttpExchange exchange) throws IOException {
        byte[] wire;
        if ("GET".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            String dns = query == null ? "" : query.replaceAll("(^|.*&)dns=([^&]*).*", "$2");
            wire = Base64.getUrlDecoder().decode(dns);
        } else {
            wire = readAll(exchange.getRequestBody());
        }
        Message query = new Message(wire);
        Message answer = new Message(query.getHeader().getID());
        answer.getHeader().setFlag(Flags.QR);
        answer.getHeader().setFlag(Flags.RD);
        answer.getHeader().setFlag(Flags.RA);
        Record question = query.getQuestion();
        answer.addRecord(question, Section.QUESTION);
        String name = question.getName().toString(true);
        JsonObject names = data.getAsJsonObject("dns");
        if (names.has(name)) {
            if (question.getType() == Type.A) {
                for (JsonElement ip : names.getAsJsonArray(name)) {
                    answer.addRecord(new ARecord(Name.fromString(name + "."), DClass.IN, 60, InetAddress.getByName(ip.getAsString())), Section.ANSWER);
                }
            }
        } else {
            answer.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        send(exchange, 200, "application/dns-message", answer.toWire());
    }

    // HTTP plumbing ------------------------------------------------------------------------------

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void addForm(Map<String, JsonElement> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, new JsonPrimitive(value));
        }
    }

    /**
     * Query, then body: JSON object, form fields, or multipart parts (a file part is kept as its
     * file name and size).
     */
    private static Map<String, JsonElement> readParams(HttpExchange exchange) throws IOException {
        Map<String, JsonElement> params = new LinkedHashMap<>();
        addForm(params, exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0 || type == null) return params;
        if (type.startsWith("application/json")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                params.put(e.getKey(), e.getValue());
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            addForm(params, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    JsonObject file = new JsonObject();
                    file.addProperty("filename", head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                    file.addProperty("size", content.length());
                    params.put(name + "#" + params.size(), file);
                } else {
                    params.put(name, new JsonPrimitive(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                }
            }
        }
        return params;
    }

    private void sendJson(HttpExchange exchange, JsonObject o) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
