// Stand-in for the app's backend API and file host, used by the tests and the start example.
// All state lives in memory: it is loaded from a seed JSON file at start and is lost at stop.
package com.wellenor.stub;

import com.google.gson.*;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the JSON API under /api, signed upload targets under /upload/{id} and stored files under
 * /files. Error answers are plain text, because the app matches 400 bodies by substring.
 */
public final class StubServer {

    private static final String DEFAULT_SEED = "stubs/seed.json";
    private static final String TEXT = "text/plain; charset=utf-8";
    /** A lone MP4 "ftyp" box: enough to look like a video file, not playable. */
    private static final byte[] FAKE_MP4 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;

    // State below is guarded by "this".
    private int pageSize;
    private int counter = 100;
    private final Map<String, List<String>> countries = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<JsonObject> categories = new ArrayList<>();
    private final List<JsonObject> contents = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> user id
    private final Map<String, Map<String, Integer>> votes = new HashMap<>(); // video id -> user id -> vote
    private final Map<String, Integer> reports = new HashMap<>();
    private final Map<String, Integer> shares = new HashMap<>();
    private final Map<String, Integer> resets = new HashMap<>(); // lower-case email -> count
    private final Map<String, byte[]> files = new HashMap<>(); // path below the base URL -> bytes
    private final Map<String, Upload> uploads = new HashMap<>(); // upload id -> target

    private StubServer(int port, File seedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            load(seedFile);
        } catch (IOException | RuntimeException e) {
            server.stop(0);
            throw e;
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port, File seedFile) throws IOException {
        return new StubServer(port, seedFile);
    }

    /** Arguments: port [seedPath]. Prints the base URL, then serves until the process is killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = start(port, new File(args.length > 1 ? args[1] : DEFAULT_SEED));
        System.out.println(stub.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The vote (1..5) the user gave the video, 0 if none or unknown. */
    public synchronized int getVote(String userEmail, String videoId) {
        User u = byEmail(userEmail);
        Integer v = u == null || !votes.containsKey(videoId) ? null : votes.get(videoId).get(u.id);
        return v == null ? 0 : v;
    }

    public synchronized int getReportCount(String videoId) {
        return reports.getOrDefault(videoId, 0);
    }

    public synchronized int getShareCount(String videoId) {
        return shares.getOrDefault(videoId, 0);
    }

    /** Stored bytes for an absolute file URL on this server, or null. */
    public synchronized byte[] getFile(String url) {
        if (url == null || !url.startsWith(baseUrl)) { return null; }
        byte[] bytes = files.get(url.substring(baseUrl.length()));
        return bytes == null ? null : bytes.clone();
    }

    /** The user's avatar URL, "" if none, null for an unknown email. */
    public synchronized String getAvatarLocation(String userEmail) {
        User u = byEmail(userEmail);
        return u == null ? null : u.avatar;
    }

    public synchronized int getResetRequests(String email) {
        return email == null ? 0 : resets.getOrDefault(email.toLowerCase(Locale.ROOT), 0);
    }

    // ---------------------------------------------------------------- seed

    private void load(File seedFile) throws IOException {
        Seed seed;
        try (Reader in = new InputStreamReader(new FileInputStream(seedFile), UTF_8)) {
            seed = gson.fromJson(in, Seed.class);
        }
        File images = new File(seedFile.getAbsoluteFile().getParentFile(), "images");
        pageSize = Math.max(1, seed.pageSize);
        for (Country c : seed.countries) { countries.put(c.name, c.states); }
        for (User u : seed.users) {
            if (empty(u.avatar)) {
                u.avatar = "";
            } else {
                files.put("/files/avatars/" + u.avatar, Files.readAllBytes(new File(images, u.avatar).toPath()));
                u.avatar = baseUrl + "/files/avatars/" + u.avatar;
            }
            users.add(u);
        }
        categories.addAll(seed.categories);
        for (JsonObject c : seed.contents) {
            String path = "/files/contents/" + c.get("id").getAsString();
            JsonElement image = c.remove("image");
            files.put(path + ".mp4", FAKE_MP4);
            files.put(path + ".jpg", Files.readAllBytes(new File(images, image.getAsString()).toPath()));
            c.addProperty("video_url", baseUrl + path + ".mp4");
            c.addProperty("given_shamars", 0);
            contents.add(c);
        }
        for (Video v : seed.videos) {
            v.type = empty(v.type) ? "mp4" : v.type;
            files.put("/files/videos/" + v.key + ".jpg", Files.readAllBytes(new File(images, v.image).toPath()));
            files.put("/files/videos/" + v.key + "." + v.type, FAKE_MP4);
            videos.add(v);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Fail f) {
            reply = new Reply(f.status, TEXT, f.getMessage().getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, TEXT, ("Internal error: " + e).getBytes(UTF_8));
        }
        URI uri = ex.getRequestURI();
        System.out.println(ex.getRequestMethod() + " " + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) { ex.getResponseBody().write(reply.body); }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        String call = ex.getRequestMethod() + " " + path;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String v;
        if (call.startsWith("GET /files/")) { return file(path); }
        if ((v = match(call, "PUT /upload/*")) != null) { return upload(v, body); }
        if (call.equals("POST /api/accounts/login")) { return login(json(body)); }
        if (call.equals("POST /api/accounts/signup")) { return signup(json(body)); }
        if (call.equals("POST /api/accounts/change-password")) {
            return changePassword(auth(auth), json(body));
        }
        if (call.equals("POST /api/accounts/start-reset-password")) { return resetPassword(json(body)); }
        if (call.equals("GET /api/categories")) { return page(categories, q, c -> c); }
        if (call.equals("GET /api/contents")) {
            return page(sorted(contents, q.get("orderBy"), c -> c.get("id").getAsString(),
                    c -> c.get("created_at").getAsString(), c -> 0), q, c -> c);
        }
        if (call.equals("POST /api/videos")) { return createVideo(auth(auth), json(body)); }
        if (call.equals("GET /api/videos")) { return videoList(null, q, viewer(auth)); }
        if ((v = match(call, "PUT /api/videos/*/vote-it")) != null) {
            return vote(auth(auth), video(v), json(body));
        }
        if ((v = match(call, "POST /api/videos/*/report")) != null) { return count(reports, video(v)); }
        if ((v = match(call, "POST /api/videos/*/share-it")) != null) { return count(shares, video(v)); }
        if ((v = match(call, "GET /api/users/*")) != null) { return data(200, userJson(user(v))); }
        if ((v = match(call, "PUT /api/users/*")) != null) { return edit(self(auth, v), json(body)); }
        if ((v = match(call, "POST /api/users/*/avatar")) != null) { return avatar(self(auth, v), json(body)); }
        if ((v = match(call, "GET /api/users/*/videos")) != null) { return videoList(user(v), q, viewer(auth)); }
        throw new Fail(404, "Not found");
    }

    // ---------------------------------------------------------------- accounts

    private Reply login(JsonObject o) {
        User u = byEmail(str(o, "email"));
        if (u == null || !u.password.equals(str(o, "password"))) {
            throw bad("Password or username are incorrect");
        }
        if (!u.active) { throw bad("UserAccount is not active"); }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        JsonObject d = userJson(u);
        d.addProperty("token", token);
        return data(200, d);
    }

    private Reply signup(JsonObject o) {
        String email = str(o, "email");
        if (empty(email) || empty(str(o, "password"))) { throw bad("Email and password are required"); }
        if (byEmail(email) != null) { throw bad("This email is in use"); }
        String type = or(str(o, "account_type"), "fan");
        checkPlace(type, str(o, "country"), str(o, "state"));
        User u = new User();
        u.id = "u" + (++counter);
        u.email = email;
        u.accountType = type;
        u.avatar = "";
        apply(u, o);
        users.add(u);
        return data(201, userJson(u));
    }

    private Reply edit(User me, JsonObject o) {
        String email = str(o, "email");
        User other = empty(email) ? null : byEmail(email);
        if (other != null && other != me) { throw bad("This email is in use"); }
        checkPlace(or(str(o, "account_type"), me.accountType), or(str(o, "country"), me.country),
                or(str(o, "state"), me.state));
        me.email = empty(email) ? me.email : email;
        me.accountType = or(str(o, "account_type"), me.accountType);
        apply(me, o);
        return data(200, userJson(me));
    }

    /** Copies the optional profile fields that are present; the password only when non-empty. */
    private void apply(User u, JsonObject o) {
        u.firstName = or(str(o, "firstName"), u.firstName);
        u.lastName = or(str(o, "lastName"), u.lastName);
        u.phone = or(str(o, "phone"), u.phone);
        u.country = or(str(o, "country"), u.country);
        u.state = or(str(o, "state"), u.state);
        u.city = or(str(o, "city"), u.city);
        String birthDate = str(o, "birthDate");
        u.birthDate = birthDate == null ? u.birthDate : isoDate(birthDate);
        String password = str(o, "password");
        u.password = empty(password) ? u.password : password;
    }

    private void checkPlace(String type, String country, String state) {
        if (!"artist".equalsIgnoreCase(type)) { return; }
        List<String> states = country == null ? null : countries.get(country);
        if (states == null) { throw bad("Not a valid country"); }
        if (!states.contains(state)) { throw bad("Not a valid state"); }
    }

    private Reply avatar(User me, JsonObject o) {
        String type = extension(str(o, "fileType"), str(o, "filename"), "png");
        String path = "/files/avatars/" + me.id + "-" + (++counter) + "." + type;
        JsonObject d = new JsonObject();
        d.addProperty("signedRequest", newUpload(path, me.id));
        d.add("image", fileItem(path, type, str(o, "filename"), ""));
        return data(200, d);
    }

    private Reply changePassword(User me, JsonObject o) {
        if (!me.password.equals(str(o, "currentPassword"))) { throw bad("Current password is wrong"); }
        String next = str(o, "newPassword");
        if (empty(next)) { throw bad("New password is required"); }
        me.password = next;
        return message("Password changed");
    }

    private Reply resetPassword(JsonObject o) {
        User u = byEmail(str(o, "email"));
        if (u == null) { throw bad("Email not found"); }
        resets.merge(u.email.toLowerCase(Locale.ROOT), 1, Integer::sum);
        return message("Reset email sent");
    }

    // ---------------------------------------------------------------- videos

    private Reply videoList(User owner, Map<String, String> q, User viewer) {
        String category = q.get("category");
        List<Video> list = new ArrayList<>();
        for (Video v : videos) {
            boolean owned = owner == null || v.owner.equals(owner.id);
            if (owned && (empty(category) || category.equals(v.category))) { list.add(v); }
        }
        return page(sorted(list, q.get("orderBy"), v -> v.id, v -> v.createdAt, this::total), q, v -> {
            JsonObject j = videoJson(v);
            j.add("owner", userJson(user(v.owner)));
            JsonObject c = category(v.category);
            if (c != null) { j.add("category", c); }
            Map<String, Integer> given = votes.get(v.id);
            j.addProperty("given_shamars", viewer == null || given == null ? 0 : given.getOrDefault(viewer.id, 0));
            return j;
        });
    }

    private Reply vote(User me, Video v, JsonObject o) {
        int shamars = integer(o, "shamars");
        if (shamars < 1 || shamars > 5) { throw bad("Not a valid vote"); }
        votes.computeIfAbsent(v.id, k -> new HashMap<>()).put(me.id, shamars);
        JsonObject d = videoJson(v);
        d.addProperty("category", v.category);
        d.addProperty("owner", v.owner);
        return data(200, d);
    }

    private Reply createVideo(User me, JsonObject o) {
        String category = str(o, "category");
        if (!empty(category) && category(category) == null) { throw bad("Not a valid category"); }
        Video v = new Video();
        v.id = "v" + (++counter);
        v.key = "clip-" + UUID.randomUUID().toString().substring(0, 8);
        v.type = extension(str(o, "fileType"), str(o, "filename"), "mp4");
        v.originalName = str(o, "filename");
        v.owner = me.id;
        v.category = empty(category) ? null : category;
        v.createdAt = iso(new Date());
        videos.add(v);
        String path = "/files/videos/" + v.key + "." + v.type;
        JsonObject d = new JsonObject();
        d.addProperty("signedRequest", newUpload(path, null));
        d.add("video", fileItem(path, v.type, v.originalName, v.category));
        return data(200, d);
    }

    private Reply count(Map<String, Integer> counts, Video v) {
        counts.merge(v.id, 1, Integer::sum);
        JsonObject d = new JsonObject();
        d.addProperty("id", v.id);
        return data(200, d);
    }

    /** A video's total: its seed base plus the current votes. */
    private int total(Video v) {
        int sum = v.shamars;
        for (int vote : votes.getOrDefault(v.id, new HashMap<>()).values()) { sum += vote; }
        return sum;
    }

    // ---------------------------------------------------------------- files

    private String newUpload(String path, String avatarUserId) {
        String id = UUID.randomUUID().toString().replace("-", "");
        uploads.put(id, new Upload(path, avatarUserId));
        return baseUrl + "/upload/" + id;
    }

    private Reply upload(String id, byte[] body) {
        Upload up = uploads.get(id);
        if (up == null) { throw new Fail(404, "Unknown upload"); }
        files.put(up.path, body);
        if (up.avatarUserId != null) { user(up.avatarUserId).avatar = baseUrl + up.path; }
        return message("Stored");
    }

    private Reply file(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) { throw new Fail(404, "Not found"); }
        boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        String type = png ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Reply(200, type, bytes);
    }

    // ---------------------------------------------------------------- JSON shapes

    private JsonObject userJson(User u) {
        JsonObject j = new JsonObject();
        String[][] fields = {{"id", u.id}, {"firstName", u.firstName}, {"lastName", u.lastName},
                {"email", u.email}, {"phone", u.phone}, {"country", u.country}, {"account_type", u.accountType},
                {"state", u.state}, {"city", u.city}, {"birthDate", u.birthDate}};
        for (String[] f : fields) { j.addProperty(f[0], nz(f[1])); }
        int shamars = 0;
        for (Video v : videos) { shamars += v.owner.equals(u.id) ? total(v) : 0; }
        j.addProperty("shamars", shamars);
        JsonObject avatar = new JsonObject();
        avatar.addProperty("location", nz(u.avatar));
        j.add("avatar", avatar);
        return j;
    }

    /** Fields shared by list items and vote answers; category and owner are added by the caller. */
    private JsonObject videoJson(Video v) {
        JsonObject j = new JsonObject();
        j.addProperty("id", v.id);
        j.addProperty("created_at", v.createdAt);
        j.addProperty("original_name", v.originalName);
        j.addProperty("type", v.type);
        j.addProperty("key", v.key);
        j.addProperty("approved_at", v.approvedAt);
        j.addProperty("status", v.approved ? "approved" : "pending");
        j.addProperty("approved", v.approved);
        j.addProperty("shamars", total(v));
        return j;
    }

    private JsonObject fileItem(String path, String type, String originalName, String category) {
        JsonObject j = new JsonObject();
        j.addProperty("location", baseUrl + path);
        j.addProperty("type", type);
        j.addProperty("original_name", originalName);
        j.addProperty("category", category);
        return j;
    }

    private Reply data(int status, JsonElement data) {
        JsonObject j = new JsonObject();
        j.add("data", data);
        return reply(status, j);
    }

    private Reply message(String text) {
        JsonObject j = new JsonObject();
        j.addProperty("message", text);
        return reply(200, j);
    }

    private Reply reply(int status, JsonObject j) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(j).getBytes(UTF_8));
    }

    /** One 1-based page of the list, with {"page","pages"}; pages is at least 1. */
    private <T> Reply page(List<T> items, Map<String, String> q, Function<T, JsonElement> toJson) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(or(q.get("page"), "1").trim()));
        } catch (NumberFormatException ignored) {
            // a bad page number reads as page 1
        }
        long from = (long) (page - 1) * pageSize;
        JsonArray list = new JsonArray();
        for (long i = from; i < Math.min(items.size(), from + pageSize); i++) {
            list.add(toJson.apply(items.get((int) i)));
        }
        JsonObject paginator = new JsonObject();
        paginator.addProperty("page", page);
        paginator.addProperty("pages", Math.max(1, (items.size() + pageSize - 1) / pageSize));
        JsonObject j = new JsonObject();
        j.add("data", list);
        j.add("paginator", paginator);
        return reply(200, j);
    }

    /**
     * Sorts by "created_at" (also for "update_at"/"updated_at") or "shamars"; a leading "-" means
     * descending, ties go by ascending id. A missing or unknown field keeps the given order.
     */
    private static <T> List<T> sorted(List<T> items, String orderBy, Function<T, String> id,
            Function<T, String> created, ToIntFunction<T> shamars) {
        List<T> out = new ArrayList<>(items);
        boolean desc = orderBy != null && orderBy.startsWith("-");
        String field = orderBy == null ? "" : desc ? orderBy.substring(1) : orderBy;
        Comparator<T> order;
        if (field.equals("created_at") || field.equals("update_at") || field.equals("updated_at")) {
            order = Comparator.comparing(created);
        } else if (field.equals("shamars")) {
            order = Comparator.comparingInt(shamars);
        } else {
            return out;
        }
        out.sort((desc ? order.reversed() : order).thenComparing(id));
        return out;
    }

    // ---------------------------------------------------------------- lookups and helpers

    /** Emails match case-insensitively; null when unknown. */
    private User byEmail(String email) {
        String wanted = email == null ? null : email.trim();
        return users.stream().filter(u -> u.email.equalsIgnoreCase(wanted)).findFirst().orElse(null);
    }

    private User user(String id) {
        return users.stream().filter(u -> u.id.equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "User not found"));
    }

    private Video video(String id) {
        return videos.stream().filter(v -> v.id.equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "Video not found"));
    }

    private JsonObject category(String id) {
        return categories.stream().filter(c -> c.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    /** The user owning the "JWT <token>" header; 401 when it is missing or unknown. */
    private User auth(String header) {
        User u = viewer(header);
        if (u == null) { throw new Fail(401, "Unauthorized"); }
        return u;
    }

    /** Like auth, but also 401 unless the token belongs to the user with this id. */
    private User self(String header, String userId) {
        User u = auth(header);
        if (!u.id.equals(userId)) { throw new Fail(401, "Token does not belong to this user"); }
        return u;
    }

    /** The user owning the token; null when none is sent, 401 when it is unknown (expired). */
    private User viewer(String header) {
        String token = header == null ? "" : header.trim();
        if (token.regionMatches(true, 0, "JWT ", 0, 4)) { token = token.substring(4).trim(); }
        String id = tokens.get(token);
        if (id == null && !token.isEmpty()) { throw new Fail(401, "Unauthorized"); }
        return id == null ? null : user(id);
    }

    /** The path segment standing for the "*" in the pattern, or null when the call does not match. */
    private static String match(String call, String pattern) {
        Matcher m = Pattern.compile(pattern.replace("*", "([^/]+)")).matcher(call);
        return m.matches() ? m.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    throw bad("Bad query string");
                }
            }
        }
        return q;
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, UTF_8));
            if (!e.isJsonObject()) { throw bad("Expected a JSON object"); }
            return e.getAsJsonObject();
        } catch (JsonParseException e) {
            throw bad("Invalid JSON body");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) { return null; }
        if (!e.isJsonPrimitive()) { throw bad("Field " + key + " must be a string"); }
        return e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        try {
            return Integer.parseInt(or(str(o, key), "0"));
        } catch (NumberFormatException e) {
            throw bad("Field " + key + " must be a number");
        }
    }

    /** "MM/dd/yyyy" to an ISO timestamp at midnight UTC; "" and unreadable dates give "". */
    private static String isoDate(String mmddyyyy) {
        SimpleDateFormat in = new SimpleDateFormat("MM/dd/yyyy", Locale.ROOT);
        in.setLenient(false);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return iso(in.parse(mmddyyyy.trim()));
        } catch (ParseException e) {
            return "";
        }
    }

    private static String iso(Date date) {
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        return out.format(date);
    }

    /** The file type without any "video/"-style prefix, else the filename's extension, else fallback. */
    private static String extension(String fileType, String filename, String fallback) {
        String type = empty(fileType) ? null : fileType.substring(fileType.lastIndexOf('/') + 1);
        if (empty(type) && filename != null && filename.lastIndexOf('.') >= 0) {
            type = filename.substring(filename.lastIndexOf('.') + 1);
        }
        return empty(type) ? fallback : type.toLowerCase(Locale.ROOT);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); }
        return out.toByteArray();
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }
    private static String or(String s, String fallback) { return s == null ? fallback : s; }
    private static String nz(String s) { return s == null ? "" : s; }
    private static Fail bad(String message) { return new Fail(400, message); }

    // ---------------------------------------------------------------- data classes

    /** Ends a request with this status and plain-text message. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** Where the bytes PUT to a signed URL go; avatarUserId is set for avatars, null for videos. */
    private static final class Upload {
        final String path, avatarUserId;
        Upload(String path, String avatarUserId) { this.path = path; this.avatarUserId = avatarUserId; }
    }

    private static final class Seed {
        int pageSize;
        List<Country> countries;
        List<User> users;
        List<JsonObject> categories, contents;
        List<Video> videos;
    }

    private static final class Country {
        String name;
        List<String> states;
    }

    /** A user; "avatar" is an image file name in the seed and the avatar URL (or "") at runtime. */
    private static final class User {
        String id, firstName, lastName, email, password, phone, country, state, city, birthDate, avatar;
        @SerializedName("account_type")
        String accountType;
        boolean active = true;
    }

    /** A video; "owner" and "category" are ids, "shamars" is the seed base before votes. */
    private static final class Video {
        String id, key, type, owner, category, image;
        @SerializedName("original_name")
        String originalName;
        @SerializedName("created_at")
        String createdAt;
        @SerializedName("approved_at")
        String approvedAt;
        boolean approved;
        int shamars;
    }
}
