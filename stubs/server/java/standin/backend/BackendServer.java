package standin.backend;

/*
 * Stand-in for the app's backend, which can't be had here: a plain HTTP server on loopback
 * (127.0.0.1) that serves the /v0/*.php endpoints and the /usrs/ pictures the app calls.
 * Nothing is canned: accounts, service posts, bids, chats and balances live in memory,
 * pictures on disk under --pics-dir, and every reply is computed from what earlier calls stored.
 * Requests are form-encoded (UTF-8) in the body or the query string; replies are JSON objects
 * with HTTP 200 and a "status" key ("SERVER_OK" on success, otherwise another word and a "message").
 *
 * Flags: --port N (8765), --pics-dir DIR (new temp folder), --latest-version-code N (12),
 * --latest-version-name S ("1.0.11"), --upgrade-required Y|N (N), --upgrade-title S, --upgrade-message S.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final double EARTH_RADIUS_M = 6371000;
    private static final String OK = "SERVER_OK";
    private static final String ERROR = "SERVER_ERROR";

    private static final class Account {
        String firstname = "", email = "", passwordHash = "", fcmToken = "";
        long balance;
    }

    private static final class Post {
        String username = "", dtCreated = "", active = "Y", agentName = "", title = "", descr = "";
        String phone = "", website = "", bidding = "", cityState = "", picOrder = "";
        double lat, lng;
        int radius;
        long updatedMillis;
    }

    private static final class Chat {
        String from, to, message;
        long millis;
    }

    private record Bid(String word, int amt) {}

    private record Hit(Post post, Bid bid, double dis) {}

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Chat> chats = new ArrayList<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path picsDir;
    private final int latestVersionCode;
    private final String latestVersionName, upgradeRequired, upgradeTitle, upgradeMessage;

    private BackendServer(Map<String, String> flags) throws IOException {
        String dir = flags.get("--pics-dir");
        picsDir = (dir == null ? Files.createTempDirectory("standin-pics") : Paths.get(dir)).toAbsolutePath().normalize();
        Files.createDirectories(picsDir);
        latestVersionCode = Integer.parseInt(flags.getOrDefault("--latest-version-code", "12"));
        latestVersionName = flags.getOrDefault("--latest-version-name", "1.0.11");
        upgradeRequired = "Y".equalsIgnoreCase(flags.getOrDefault("--upgrade-required", "N")) ? "Y" : "N";
        upgradeTitle = flags.getOrDefault("--upgrade-title", "App upgrade");
        upgradeMessage = flags.getOrDefault("--upgrade-message",
                "Version --app_version_latest-- is available; you have --app_version_installed--."
                        + " This upgrade is --required_or_optional--.");
        int port = Integer.parseInt(flags.getOrDefault("--port", "8765"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Parses the flags (see the top comment) and starts serving. */
    public static BackendServer start(String... args) {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("Expected --flag value, got: " + args[i]);
            }
            flags.put(args[i], args[i + 1]);
        }
        try {
            return new BackendServer(flags);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend stand-in: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args);
        System.out.println("backend stand-in on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/usrs/")) {
                servePicture(ex, path.substring("/usrs/".length()));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (!path.equals("/v0/upload_pic.php")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JSONObject reply;
            try {
                reply = route(path, params, body);
            } catch (Exception e) {
                reply = new JSONObject().put("status", ERROR).put("message", "Server error: " + e);
            }
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8",
                        "{\"status\":\"NOT_FOUND\",\"message\":\"No such path\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject route(String path, Map<String, String> p, byte[] body) throws Exception {
        switch (path) {
            case "/v0/register.php": return register(p);
            case "/v0/login.php": return login(p);
            case "/v0/user_balance.php": return balance(p);
            case "/v0/add_funds.php": return addFunds(p);
            case "/v0/app_upgrade.php": return appUpgrade();
            case "/v0/service_edit.php": return serviceEdit(p);
            case "/v0/service_list.php": return serviceList(p);
            case "/v0/service_delete.php": return serviceDelete(p);
            case "/v0/service_edit_active_toggle.php": return serviceToggle(p);
            case "/v0/radius_area_search_words.php": return searchWords(p);
            case "/v0/pro_list.php": return proList(p);
            case "/v0/upload_pic.php": return uploadPic(p, body);
            case "/v0/chat_add.php": return chatAdd(p);
            case "/v0/chats_get.php": return chatsGet(p);
            case "/v0/pro_chats.php": return proChats(p);
            case "/v0/chats_delete.php": return chatsDelete(p);
            default: return null;
        }
    }

    // ---- small helpers ----

    private static String str(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static double num(Map<String, String> p, String key) {
        try {
            double d = Double.parseDouble(str(p, key).trim());
            return Double.isFinite(d) ? d : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", OK);
    }

    private static JSONObject fail(String status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static String time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
    }

    private static String key(String username, String dtCreated) {
        return username + "\n" + dtCreated;
    }

    private static boolean safeName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static List<Bid> bids(String bidding) {
        List<Bid> out = new ArrayList<>();
        JSONArray arr;
        try {
            arr = new JSONObject(bidding).getJSONArray("bids");
        } catch (Exception e) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject b = arr.getJSONObject(i);
                out.add(new Bid(b.optString("word", "").trim(), b.optInt("amt", 0)));
            } catch (Exception e) {
                // skip a malformed bid, keep the others
            }
        }
        return out;
    }

    /** Posts whose circle overlaps the searched one, active ones only. */
    private List<Post> activeOverlapping(double lat, double lng, double radius) {
        List<Post> out = new ArrayList<>();
        for (Post post : posts.values()) {
            if ("Y".equals(post.active) && distance(lat, lng, post.lat, post.lng) <= radius + post.radius) {
                out.add(post);
            }
        }
        out.sort(Comparator.comparing((Post x) -> x.dtCreated).thenComparing(x -> x.username));
        return out;
    }

    /** The fields every post reply shares. */
    private static JSONObject postJson(Post post) throws Exception {
        return new JSONObject()
                .put("active", post.active).put("agent_name", post.agentName).put("title", post.title)
                .put("descr", post.descr).put("phone", post.phone).put("website", post.website)
                .put("lat", post.lat).put("lng", post.lng).put("radius", post.radius)
                .put("city_state", post.cityState).put("pic_order", post.picOrder)
                .put("dt_created", post.dtCreated).put("dt_updated", time(post.updatedMillis));
    }

    private static int repostMin(Post post) {
        return (int) ((System.currentTimeMillis() - post.updatedMillis) / 60000);
    }

    // ---- accounts ----

    private JSONObject register(Map<String, String> p) throws Exception {
        String username = str(p, "username").trim();
        if (username.isEmpty() || str(p, "password_hash").isEmpty()) {
            return fail(ERROR, "Username and password are required");
        }
        if (accounts.containsKey(username)) {
            return fail("USERNAME_TAKEN", "This username is already taken");
        }
        Account account = new Account();
        account.firstname = str(p, "firstname");
        account.email = str(p, "email");
        account.passwordHash = str(p, "password_hash");
        accounts.put(username, account);
        return ok().put("message", "Account created");
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        Account account = accounts.get(str(p, "username").trim());
        if (account == null || !account.passwordHash.equals(str(p, "password_hash"))) {
            return fail("LOGIN_FAILED", "Wrong username or password").put("firstname", "").put("email", "");
        }
        account.fcmToken = str(p, "fcm_token");
        return ok().put("message", "").put("firstname", account.firstname).put("email", account.email);
    }

    private JSONObject balance(Map<String, String> p) throws Exception {
        Account account = accounts.get(str(p, "username").trim());
        if (account == null) {
            return fail(ERROR, "Unknown user").put("balance", 0);
        }
        return ok().put("balance", account.balance).put("message", "");
    }

    private JSONObject addFunds(Map<String, String> p) throws Exception {
        Account account = accounts.get(str(p, "username").trim());
        if (account == null) {
            return fail(ERROR, "Unknown user").put("balance", 0);
        }
        long amount = (long) num(p, "amount");
        String token = str(p, "purchase_token");
        if (amount <= 0) {
            return fail(ERROR, "Amount must be positive").put("balance", account.balance);
        }
        if (token.isEmpty() || usedPurchaseTokens.contains(token)) {
            return fail(ERROR, token.isEmpty() ? "Missing purchase token" : "Purchase token already used")
                    .put("balance", account.balance);
        }
        usedPurchaseTokens.add(token);
        account.balance += amount;
        return ok().put("balance", account.balance).put("message", "");
    }

    private JSONObject appUpgrade() throws Exception {
        return ok().put("required_flag", upgradeRequired).put("latest_version_code", latestVersionCode)
                .put("latest_version_name", latestVersionName).put("title", upgradeTitle).put("message", upgradeMessage);
    }

    // ---- service posts ----

    private JSONObject serviceEdit(Map<String, String> p) throws Exception {
        String username = str(p, "username").trim();
        String created = str(p, "create_datetime").trim();
        if (!accounts.containsKey(username)) {
            return fail(ERROR, "Unknown user");
        }
        if (created.isEmpty()) {
            return fail(ERROR, "create_datetime is required");
        }
        Post post = posts.computeIfAbsent(key(username, created), k -> new Post());
        post.username = username;
        post.dtCreated = created;
        post.active = p.getOrDefault("active", post.active);
        post.agentName = p.getOrDefault("agent_name", post.agentName);
        post.title = p.getOrDefault("title", post.title);
        post.descr = p.getOrDefault("descr", post.descr);
        post.phone = p.getOrDefault("phone", post.phone);
        post.website = p.getOrDefault("website", post.website);
        post.bidding = p.getOrDefault("bidding", post.bidding);
        post.cityState = p.getOrDefault("city_state", post.cityState);
        post.picOrder = p.getOrDefault("pic_order", post.picOrder);
        post.lat = p.containsKey("lat") ? num(p, "lat") : post.lat;
        post.lng = p.containsKey("lng") ? num(p, "lng") : post.lng;
        post.radius = p.containsKey("radius") ? (int) num(p, "radius") : post.radius;
        post.updatedMillis = System.currentTimeMillis();
        return ok().put("message", "Service is posted");
    }

    private JSONObject serviceList(Map<String, String> p) throws Exception {
        String username = str(p, "username").trim();
        List<Post> mine = new ArrayList<>();
        for (Post post : posts.values()) {
            if (post.username.equals(username)) {
                mine.add(post);
            }
        }
        mine.sort(Comparator.comparing((Post x) -> x.dtCreated));
        JSONArray list = new JSONArray();
        for (Post post : mine) {
            list.put(postJson(post).put("bidding", post.bidding).put("repost_min", repostMin(post)).put("dis", 0));
        }
        return ok().put("service_list", list);
    }

    private JSONObject serviceDelete(Map<String, String> p) throws Exception {
        String username = str(p, "username").trim();
        String created = str(p, "dt_created").trim();
        if (posts.remove(key(username, created)) == null) {
            return fail("NOT_FOUND", "No such service post").put("action", "NOT_FOUND");
        }
        if (safeName(username) && safeName(created)) {
            Path dir = picsDir.resolve(username).resolve(created);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        }
        return ok().put("action", "OK_DELETE");
    }

    private JSONObject serviceToggle(Map<String, String> p) throws Exception {
        Post post = posts.get(key(str(p, "username").trim(), str(p, "create_datetime").trim()));
        if (post == null) {
            return fail("NOT_FOUND", "No such service post").put("action", "NOT_FOUND");
        }
        post.active = "Y".equals(post.active) ? "N" : "Y";
        return ok().put("action", "OK_ACTIVE_TOGGLE").put("active", post.active);
    }

    // ---- search ----

    private JSONObject searchWords(Map<String, String> p) throws Exception {
        JSONArray arr = new JSONArray();
        for (Post post : activeOverlapping(num(p, "lat"), num(p, "lng"), num(p, "radius"))) {
            JSONArray words = new JSONArray();
            for (Bid bid : bids(post.bidding)) {
                words.put(new JSONObject().put("word", bid.word()).put("amt", bid.amt()));
            }
            arr.put(new JSONObject().put("username", post.username).put("dt_created", post.dtCreated)
                    .put("bidding", words));
        }
        return ok().put("bidding_arr", arr);
    }

    private JSONObject proList(Map<String, String> p) throws Exception {
        String word = str(p, "word").trim();
        double lat = num(p, "lat");
        double lng = num(p, "lng");
        List<Hit> hits = new ArrayList<>();
        for (Post post : activeOverlapping(lat, lng, num(p, "radius"))) {
            Bid best = null;
            for (Bid bid : bids(post.bidding)) {
                if (!word.isEmpty() && bid.word().equalsIgnoreCase(word) && (best == null || bid.amt() > best.amt())) {
                    best = bid;
                }
            }
            if (best != null) {
                hits.add(new Hit(post, best, distance(lat, lng, post.lat, post.lng)));
            }
        }
        hits.sort(Comparator.comparingInt((Hit h) -> -h.bid().amt()).thenComparingDouble(Hit::dis));
        JSONArray list = new JSONArray();
        for (Hit hit : hits) {
            list.put(postJson(hit.post()).put("username", hit.post().username).put("bidding", hit.post().bidding)
                    .put("dis", hit.dis()).put("bid_amt", hit.bid().amt()).put("bid_word", hit.bid().word()));
        }
        return ok().put("pro_list", list);
    }

    // ---- pictures ----

    private JSONObject uploadPic(Map<String, String> p, byte[] body) throws Exception {
        String username = str(p, "username").trim();
        String created = str(p, "create_datetime").trim();
        String pic = str(p, "pic").trim();
        if (!safeName(username) || !safeName(created) || !safeName(pic)) {
            return fail(ERROR, "Bad picture name");
        }
        Path dir = picsDir.resolve(username).resolve(created);
        Files.createDirectories(dir);
        Files.write(dir.resolve(pic), body);
        return ok().put("pic", pic);
    }

    private void servePicture(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/", -1);
        Path file = null;
        if (parts.length == 3 && safeName(parts[0]) && safeName(parts[1]) && safeName(parts[2])) {
            file = picsDir.resolve(parts[0]).resolve(parts[1]).resolve(parts[2]).normalize();
        }
        if (file == null || !file.startsWith(picsDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = parts[2].toLowerCase();
        String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- chats ----

    private static boolean between(Chat chat, String a, String b) {
        return (chat.from.equals(a) && chat.to.equals(b)) || (chat.from.equals(b) && chat.to.equals(a));
    }

    private static JSONObject chatJson(Chat chat) throws Exception {
        return new JSONObject().put("user_from", chat.from).put("user_to", chat.to)
                .put("message", chat.message).put("dt_created", time(chat.millis));
    }

    private JSONObject chatAdd(Map<String, String> p) throws Exception {
        Chat chat = new Chat();
        chat.from = str(p, "user_from").trim();
        chat.to = str(p, "user_to").trim();
        chat.message = str(p, "message");
        if (chat.message.trim().isEmpty()) {
            return fail(ERROR, "Empty message");
        }
        if (chat.from.isEmpty() || chat.to.isEmpty()) {
            return fail(ERROR, "Sender and recipient are required");
        }
        chat.millis = System.currentTimeMillis();
        chats.add(chat);
        return ok().put("chat", chatJson(chat));
    }

    private JSONObject chatsGet(Map<String, String> p) throws Exception {
        String a = str(p, "user_from").trim();
        String b = str(p, "user_to").trim();
        JSONArray list = new JSONArray();
        for (Chat chat : chats) {
            if (between(chat, a, b)) {
                list.put(chatJson(chat));
            }
        }
        return ok().put("chat_list", list);
    }

    private JSONObject proChats(Map<String, String> p) throws Exception {
        String username = str(p, "username").trim();
        Set<String> partners = new LinkedHashSet<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat chat = chats.get(i);
            if (chat.from.equals(username)) {
                partners.add(chat.to);
            } else if (chat.to.equals(username)) {
                partners.add(chat.from);
            }
        }
        JSONArray list = new JSONArray();
        for (String partner : partners) {
            Account account = accounts.get(partner);
            Post latest = null;
            for (Post post : posts.values()) {
                if (post.username.equals(partner) && (latest == null || post.updatedMillis >= latest.updatedMillis)) {
                    latest = post;
                }
            }
            JSONObject item;
            if (latest != null) {
                item = postJson(latest).put("repost_min", repostMin(latest))
                        .put("firstname", account == null ? "" : account.firstname);
            } else {
                item = new JSONObject().put("active", "").put("agent_name", "").put("title", "").put("descr", "")
                        .put("phone", "").put("website", "").put("lat", 0).put("lng", 0).put("radius", 0)
                        .put("city_state", "").put("pic_order", "").put("repost_min", 0)
                        .put("dt_created", "").put("dt_updated", "")
                        .put("firstname", account == null ? partner : account.firstname);
            }
            list.put(item.put("username", partner));
        }
        return ok().put("service_list", list);
    }

    private JSONObject chatsDelete(Map<String, String> p) throws Exception {
        String a = str(p, "from_username").trim();
        String b = str(p, "to_username").trim();
        int before = chats.size();
        chats.removeIf(chat -> between(chat, a, b));
        return ok().put("action", "OK_DELETE").put("deleted", before - chats.size());
    }
}
