/*
 * The backend stand-in: a small working replacement of the app's backend server, for running and
 * testing the app on this machine. It is not the real server.
 *
 * It listens on loopback only, keeps everything in memory (seeded from seed.json) and answers the
 * endpoint paths of com.android.wslibrary.api.EndpointRegistry that the app calls (plus the few
 * urls the app builds itself), in the JSON shapes the app's parsers read. Every answer is computed
 * from its data and the request: users, access tokens, one-time codes, libraries, purchases
 * reported by the app, last-read books, quiz results and ranks, notes, key-value sets, chat,
 * the users' course choices. It also stands in for YouTube to the extractor's stand-in (stubs/java):
 * the streams of the videos that resources name by their YouTube id.
 *
 * Requests: GET or POST; parameters from the query string and from a form-encoded or JSON-object
 * body, merged. The access token comes in the X-Auth-Token header ("nil" or absent: signed out).
 * Errors: 400 missing required key (those of the keys EndpointRegistry lists that the answer needs),
 * 401 not signed in, 403 not allowed, 404 unknown id or path, 409 already exists; body
 * {"status":"error","message":...}. Paths may start with "local.com/", the base path of the app's
 * server url settings.
 *
 * Run alone: java -cp gson-2.8.6.jar:<classes> stubserver.BackendServer [port, default 18093] [seed.json]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class BackendServer {

    /** One request: merged parameters, the JSON body if there was one, the raw body and its content type, the signed-in user. */
    record Req(Map<String, String> p, JsonObject body, byte[] raw, String contentType, String token, JsonObject user) {
        String s(String key) { return p.getOrDefault(key, ""); }
        String any(String... keys) {
            for (String k : keys) if (!s(k).isEmpty() && !s(k).equals("null")) return s(k);
            return "";
        }
        String uid() { return user == null ? "" : str(user, "id"); }
    }
    record Raw(byte[] bytes, String type) {}
    record Route(boolean auth, List<String> required, Handler handler) {}
    interface Handler { Object on(Req r); }
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private static final boolean AUTH = true, OPEN = false;
    private static final Pattern STREAM = Pattern.compile("(.+)-(\\d+p|audio)(?:-\\d+)?\\.(wav|m3u8|mp3)");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    // The data, all in memory.
    private final JsonObject seed;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();              // token -> user id
    private final Map<String, String> otps = new HashMap<>();                // mobile or email -> code
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    private final Map<String, JsonObject> chapters = new LinkedHashMap<>();  // chapterId -> chapter (+bookId)
    private final Map<String, JsonObject> resources = new LinkedHashMap<>(); // resId -> resource (+bookId, topicId)
    private final Map<String, JsonObject> questions = new HashMap<>();       // question id -> question
    private final Map<String, Map<String, String>> library = new HashMap<>(); // user id -> book id -> added at
    private final Map<String, Map<String, JsonObject>> lastRead = new HashMap<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final List<JsonObject> results = new ArrayList<>();
    private final Map<String, JsonObject> annotations = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> chat = new HashMap<>();      // resId -> messages
    private final Set<String> blocked = new HashSet<>();
    private final Map<String, Set<String>> watchers = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JsonObject> views = new ArrayList<>();
    private int nextId = 10000;

    public static BackendServer start(int port) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BackendServer start(int port, String seedJson) {
        BackendServer server = new BackendServer(JsonParser.parseString(seedJson).getAsJsonObject());
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.http.createContext("/", server::serve);
        server.http.createContext("/local.com/video/", server::media);
        server.pool = Executors.newCachedThreadPool();
        server.http.setExecutor(server.pool);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The one-time code last generated for a mobile number or email: the stand-in's SMS. */
    public synchronized String otp(String mobileOrEmail) { return otps.get(mobileOrEmail); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18093;
        BackendServer server = args.length > 1 ? start(port, Files.readString(Path.of(args[1]))) : start(port);
        System.out.println("backend stand-in on http://localhost:" + server.port() + "/");
    }

    private BackendServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            Map<String, String> lib = library.computeIfAbsent(str(u, "id"), k -> new LinkedHashMap<>());
            for (JsonElement b : u.remove("library").getAsJsonArray()) lib.put(b.getAsString(), now());
            users.put(str(u, "id"), u);
        }
        for (JsonElement e : seed.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            books.put(str(b, "id"), b);
            for (JsonElement c : b.getAsJsonArray("chapters")) {
                JsonObject ch = c.getAsJsonObject();
                ch.addProperty("bookId", str(b, "id"));
                chapters.put(str(ch, "chapterId"), ch);
                for (JsonElement r : ch.getAsJsonArray("resources")) addResource(ch, r.getAsJsonObject());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("independentResources")) addResource(null, e.getAsJsonObject());
        routes();
    }

    private void addResource(JsonObject chapter, JsonObject res) {
        if (chapter != null) {
            res.addProperty("bookId", str(chapter, "bookId"));
            res.addProperty("topicId", str(chapter, "chapterId"));
            res.addProperty("topicName", str(chapter, "name"));
        }
        resources.put(str(res, "id"), res);
        if (res.has("questions")) for (JsonElement q : res.getAsJsonArray("questions")) questions.put(str(q.getAsJsonObject(), "id"), q.getAsJsonObject());
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+(local\\.com/)?", "");
            Route route = routes.get(path);
            if (route == null) throw new Fail(404, "unknown endpoint: " + path);
            Object answer;
            synchronized (this) {
                Req r = read(ex);
                for (String key : route.required()) if (!r.p().containsKey(key)) throw new Fail(400, "missing required key: " + key);
                if (route.auth() && r.user() == null) throw new Fail(401, "not signed in");
                answer = route.handler().on(r);
                if (answer instanceof JsonElement e) answer = e.deepCopy();
            }
            if (answer instanceof Raw raw) {
                out = raw.bytes();
                type = raw.type();
            } else {
                if (answer instanceof JsonObject o && !o.has("serverTime")) o.addProperty("serverTime", now());
                out = gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            code = f.code;
            out = gson.toJson(obj("status", "error", "message", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            out = gson.toJson(obj("status", "error", "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * A video file a resource links to (GET local.com/video/NAME), or a stream of a video YouTube's stand-in
     * holds (ID-QUALITY.wav, or ID-QUALITY.m3u8 and its segments ID-QUALITY-N.mp3 when live). The stand-in
     * holds no recordings, so the file is a WAV tone made from the name, 30 s long; it goes out from the byte a
     * Range header asks for, at a steady rate (about 100 KB/s) as from a video host. A live stream is a playlist
     * of the last four 4 s segments by the clock, each silent MP3 frames.
     */
    private void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceFirst(".*/video/", "");
        Matcher stream = STREAM.matcher(name);
        boolean linked;
        synchronized (this) {
            linked = resources.values().stream().anyMatch(res -> List.of("resLink", "downloadlink1", "downloadlink2", "downloadlink3")
                    .stream().anyMatch(k -> str(res, k).endsWith("/video/" + name))) || stream.matches() && youtubeVideo(stream.group(1)) != null;
        }
        if (!linked) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (name.endsWith(".m3u8") || name.endsWith(".mp3")) {
            ByteArrayOutputStream live = new ByteArrayOutputStream();
            if (name.endsWith(".m3u8")) {
                long last = Instant.now().getEpochSecond() / 4;
                live.writeBytes(("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + (last - 3) + "\n").getBytes());
                for (long n = last - 3; n <= last; n++) live.writeBytes(("#EXTINF:4.0,\n" + name.replace(".m3u8", "-" + n + ".mp3") + "\n").getBytes());
            } else {
                // MPEG-1 layer III, 32 kbit/s, 32 kHz, mono: 144-byte frames of 36 ms, silent (no side info, no data)
                for (int frame = 0; frame < 111; frame++) live.writeBytes(java.util.Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0}, 144));
            }
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "audio/mpeg");
            ex.sendResponseHeaders(200, live.size());
            ex.getResponseBody().write(live.toByteArray());
            ex.close();
            return;
        }
        int rate = 8000, length = 44 + rate * 2 * 30;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(length - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(length - 44);
        double pitch = 220 + (name.hashCode() & 0xff);
        for (int i = 0; wav.hasRemaining(); i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        ex.sendResponseHeaders(range == null ? 200 : 206, length - from);
        try (java.io.OutputStream out = ex.getResponseBody()) {
            for (int at = from; at < length; at += 8192) {
                out.write(wav.array(), at, Math.min(8192, length - at));
                Thread.sleep(80);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] raw = ex.getRequestBody().readAllBytes();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject body = null;
        if (!contentType.toLowerCase().startsWith("multipart/")) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    body = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Fail(400, "body is not a JSON object");
                }
                for (Map.Entry<String, JsonElement> e : body.entrySet())
                    p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            } else {
                form(text, p);
            }
        }
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        JsonObject user = token == null || token.equals("nil") ? null : users.get(tokens.get(token));
        return new Req(p, body, raw, contentType, token, user);
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Registers a handler under one or more paths; required is the comma list EndpointRegistry gives. */
    private void on(String paths, boolean auth, String required, Handler h) {
        List<String> req = required.isEmpty() ? List.of() : List.of(required.split(","));
        for (String path : paths.split(",")) routes.put(path, new Route(auth, req, h));
    }

    // ---------------------------------------------------------------- endpoints

    private void routes() {
        // Accounts, sign-in and one-time codes
        on("creation/userExistsCheck", OPEN, "siteId", r -> {
            String login = r.any("mobile", "username");
            if (findUser(login) != null) return obj("status", "userExists");
            // a new user gets the sign-up code with this answer (appCode is the SMS retriever's hash)
            if (!login.isEmpty()) sendOtp(login);
            return obj("status", "newUser");
        });
        on("log/login", OPEN, "username,password,siteId", r -> {
            JsonObject u = findUser(r.s("username"));
            if (u == null || !str(u, "password").equals(r.s("password"))) throw new Fail(401, "wrong username or password");
            return obj("access_token", issueToken(u), "token_type", "Bearer", "username", r.s("username"));
        });
        on("api/userDetails", AUTH, "siteId", r -> userJson(r.user()));
        on("creation/addUser", OPEN, "username,password,name,mobile,siteId", r -> {
            if (findUser(r.s("username")) != null || findUser(r.s("mobile")) != null || findUser(r.s("email")) != null) throw new Fail(409, "user exists");
            JsonObject u = obj("id", newId(), "name", r.s("name"), "mobile", r.s("mobile"), "email", r.s("email"), "password", r.s("password"),
                    "state", r.s("state"), "district", r.s("district"), "profilePic", "", "batches", new JsonArray());
            if (!r.s("username").equals(r.s("mobile"))) u.addProperty("username", r.s("username"));
            users.put(str(u, "id"), u);
            library.put(str(u, "id"), new LinkedHashMap<>());
            return obj("status", "OK", "userId", str(u, "id"));
        });
        on("api/generateOTP,creation/callOTP", OPEN, "siteId", r -> {
            String to = r.any("mobile", "email");
            if (to.isEmpty()) throw new Fail(400, "missing required key: mobile or email");
            sendOtp(to);
            return obj("status", "OK");
        });
        on("api/checkOTP", OPEN, "siteId", r -> {
            String to = r.any("mobile", "email");
            if (to.isEmpty() || !otps.containsKey(to) || !otps.get(to).equals(r.s("otp"))) return obj("status", "Fail");
            otps.remove(to);
            JsonObject u = findUser(to);
            boolean allow = u == null || sessions(u) < maxSessions();
            return obj("status", "OK", "userExists", u != null, "allowLogin", allow, "token", u != null && allow ? issueToken(u) : "");
        });
        on("security/checkNumberOfSimultaneousUsers", OPEN, "siteId", r -> {
            JsonObject u = findUser(r.any("username", "loginId", "mobile", "email"));
            return obj("allowLogin", u == null ? "user not exist" : sessions(u) < maxSessions() ? "allowed" : "not allowed",
                    "otpDone", "true", "noOfMobileUsers", String.valueOf(maxSessions()));
        });
        on("api/updateUserPassword", AUTH, "siteId", r -> {
            if (!str(r.user(), "password").equals(r.s("oldPassword"))) return obj("status", "failed");
            return setPassword(r);
        });
        on("api/updateMigrateUserPassword", AUTH, "siteId", this::setPassword);
        on("creation/forgottenPassword", OPEN, "username,siteId", r -> {
            JsonObject u = findUser(r.s("username"));
            if (u == null) return obj("status", "user not found");
            String temporary = new BigInteger(130, random).toString(32).substring(0, 8);
            u.addProperty("password", temporary);
            otps.put(r.s("username"), temporary);
            System.out.println("[backend stand-in] new password for " + r.s("username") + ": " + temporary);
            return obj("status", "OK");
        });
        on("api/updateUserProfile", AUTH, "siteId", r -> {
            for (String k : List.of("name", "mobile", "email", "state", "district")) if (r.p().containsKey(k)) r.user().addProperty(k, r.s(k));
            return obj("status", "OK", "user", userJson(r.user()));
        });
        on("api/uploadProfileImage", AUTH, "", r -> {
            byte[] image = multipartFile(r.raw(), r.contentType());
            if (image.length == 0) throw new Fail(400, "no file in the upload");
            images.put(r.uid(), image);
            r.user().addProperty("profilePic", "profileImage.jpg");
            return obj("status", "OK", "profilePic", "profileImage.jpg");
        });
        on("funlearn/showProfileImage", OPEN, "", r -> {
            if ("books".equals(r.s("type")) && books.containsKey(r.s("id"))) return picture(str(books.get(r.s("id")), "title"));
            byte[] image = "user".equals(r.s("type")) ? images.get(r.s("id")) : null;
            if (image == null) throw new Fail(404, "no such image");
            return new Raw(image, "image/jpeg");
        });
        Handler addDevice = r -> {
            String device = r.any("deviceId", "token");
            if (device.isEmpty()) throw new Fail(400, "missing required key: deviceId");
            devices.computeIfAbsent(r.uid(), k -> new HashSet<>()).add(device);
            return obj("status", "OK");
        };
        on("log/insertDeviceId", OPEN, "siteId", addDevice);
        on("api/insertDeviceId", AUTH, "siteId", addDevice);
        on("security/mobileLogout", AUTH, "siteId", r -> {
            tokens.remove(r.token());
            return obj("status", "OK");
        });
        on("log/loggedOutFromDevice", AUTH, "siteId", r -> {
            devices.getOrDefault(r.uid(), new HashSet<>()).remove(r.any("deviceId", "token"));
            tokens.remove(r.token());
            return obj("status", "OK");
        });

        // Site settings and version
        on("admin/getSiteMst", OPEN, "siteId", r -> obj("siteMst", seed.get("siteMst")));
        on("log/getLatestAppVersion", OPEN, "siteId", r -> {
            JsonObject v = seed.getAsJsonObject("appVersion");
            return obj("appVersion", v, "forceUpdate", str(v, "forceUpdate"));
        });

        // Store, library, purchases
        on("wonderpublish/getBooksList", OPEN, "siteId", r -> bookList(r, false));
        on("wonderpublish/getLatestBooksList", OPEN, "siteId", r -> bookList(r, true));
        on("wonderpublish/getNewBooksList", OPEN, "siteId", r -> bookList(r, true));
        on("wonderpublish/getBookDetails", OPEN, "siteId", r -> bookDetails(book(r.s("bookId"))));
        on("wonderpublish/getSingleBookDetail", OPEN, "bookId,siteId", r -> {
            JsonObject b = book(r.s("bookId"));
            return obj("books", arr(List.of(summary(b))), "bookDetails", bookDetails(b));
        });
        on("api/getBannerdetails", OPEN, "siteId", r -> obj("banners", seed.get("banners")));
        on("wonderpublish/showImage", OPEN, "", r -> {
            for (JsonElement b : seed.getAsJsonArray("banners"))
                if (str(b.getAsJsonObject(), "imagePath").equals(r.s("fileName"))) return picture(str(b.getAsJsonObject(), "imageName"));
            throw new Fail(404, "no such image");
        });
        on("api/getUserBooks", AUTH, "siteId", r -> obj("books", arr(libraryBooks(r))));
        on("api/getBooksListForUser", AUTH, "", r -> obj("books", arr(libraryBooks(r))));
        on("discover/searchList", OPEN, "siteId", r -> obj("searchList",
                arr(search(r).stream().map(b -> str(b, "title")).collect(Collectors.toList()))));
        on("discover/search,api/search", OPEN, "siteId", r -> obj("books",
                arr(search(r).stream().map(b -> summary(b)).collect(Collectors.toList()))));
        on("api/bookCdValidate", AUTH, "siteId", r -> {
            String bookId = seed.getAsJsonObject("accessCodes").has(r.s("bookCd")) ? str(seed.getAsJsonObject("accessCodes"), r.s("bookCd")) : "";
            if (bookId.isEmpty()) return obj("status", "invalid");
            myLibrary(r).putIfAbsent(bookId, now());
            return obj("status", "allocated", "bookId", bookId);
        });
        on("api/removeBookFromLibrary", AUTH, "bookId,siteId", r -> {
            if (myLibrary(r).remove(r.s("bookId")) == null) throw new Fail(404, "book is not in the library");
            return obj("status", "OK");
        });
        on("api/bookPurchased", AUTH, "siteId", r -> obj("bookAlreadyPurchased", myLibrary(r).containsKey(str(book(r.s("bookId")), "id"))));
        on("api/addFreeBookToLibrary", AUTH, "bookId,siteId", r -> {
            JsonObject b = book(r.s("bookId"));
            if (!isFree(b)) throw new Fail(403, "not a free book");
            myLibrary(r).putIfAbsent(str(b, "id"), now());
            return obj("status", "OK", "bookId", str(b, "id"));
        });
        // A purchase is recorded only when the app reports a completed payment here.
        on("api/appPurchase", AUTH, "siteId", r -> {
            JsonObject b = book(r.s("bookId"));
            String paymentId = r.any("paymentId", "razorpayPaymentId");
            if (paymentId.isEmpty()) throw new Fail(400, "missing required key: paymentId");
            JsonObject purchase = obj("purchaseId", newId(), "userId", r.uid(), "bookId", str(b, "id"), "paymentId", paymentId,
                    "price", str(b, "offerPrice"), "paidAmount", r.any("price", "amount"), "currency", r.any("currency"),
                    "chaptersList", r.any("chaptersList"), "time", now());
            purchases.add(purchase);
            myLibrary(r).putIfAbsent(str(b, "id"), now());
            return obj("status", "OK", "purchaseId", str(purchase, "purchaseId"), "bookId", str(b, "id"));
        });
        on("api/getPurchasedChapters", AUTH, "bookId,siteId", r -> {
            JsonObject b = book(r.s("bookId"));
            Set<String> ids = new LinkedHashSet<>();
            for (JsonObject p : purchases)
                if (str(p, "userId").equals(r.uid()) && str(p, "bookId").equals(str(b, "id")))
                    if (str(p, "chaptersList").isEmpty()) chaptersOf(b).forEach(c -> ids.add(str(c, "chapterId")));
                    else ids.addAll(List.of(str(p, "chaptersList").split(",")));
            return obj("bookId", str(b, "id"), "chapters", arr(ids));
        });
        on("api/getUserOrdersList", AUTH, "bookId,siteId", r -> {
            List<JsonObject> orders = new ArrayList<>();
            for (JsonObject p : purchases) {
                if (!str(p, "userId").equals(r.uid())) continue;
                JsonObject b = books.get(str(p, "bookId"));
                orders.add(obj("purchaseId", str(p, "purchaseId"), "bookId", str(b, "id"), "title", str(b, "title"), "publisherName", str(b, "publisher"),
                        "imageUrl", str(b, "coverImage"), "price", str(p, "price"), "paidAmount", str(p, "paidAmount"), "paymentId", str(p, "paymentId"),
                        "boughtChapters", str(p, "chaptersList"), "time", str(p, "time")));
            }
            return obj("orders", arr(orders));
        });

        // Chapters and resources
        on("api/getChaptersList", OPEN, "bookId,siteId", r -> obj("chapters", arr(chapterRows(book(r.s("bookId"))))));
        on("wonderpublish/getChaptersList", OPEN, "siteId", r -> obj("chapters", arr(chapterRows(book(r.s("bookId"))))));
        on("metainfo/getAllChaptersMetaInfo", OPEN, "bookId,siteId", r -> {
            JsonObject b = book(r.s("bookId"));
            List<JsonObject> details = new ArrayList<>();
            for (JsonObject c : chaptersOf(b))
                details.add(obj("chapterId", str(c, "chapterId"), "defaultResources", arr(chapterResources(c, "")).toString(),
                        "batchResources", arr(chapterResources(c, r.uid()).stream().filter(x -> str(x, "sharing").equals("createdbyuser")).collect(Collectors.toList())).toString(),
                        "seenResouces", ""));
            return obj("chaptersList", arr(chapterRows(b)), "jsonChapterDetails", arr(details));
        });
        on("api/chapterDetails", OPEN, "topicId,siteId", r -> obj("results", arr(chapterResources(chapter(r.s("topicId")), r.uid())), "seenResouces", ""));
        on("funlearn/chapterDetails", OPEN, "siteId", r -> obj("results", arr(chapterResources(chapter(r.any("topicId", "chapterId")), r.uid())), "seenResouces", ""));
        on("api/getUserResources", OPEN, "siteId", r -> {
            if (!r.s("resId").isEmpty()) {
                JsonObject res = resource(r.s("resId"));
                JsonObject answer = obj("resourceDetails", arr(List.of(resOut(res))).toString());
                String added = library.getOrDefault(r.uid(), Map.of()).get(str(res, "bookId"));
                JsonObject b = books.get(str(res, "bookId"));
                if (added != null && b.has("validityDays")) answer.addProperty("expiryDate", expiry(added, b));
                return answer;
            }
            JsonObject c = chapter(r.s("chapterId"));
            return obj("results", arr(chapterResources(c, r.uid()).stream().filter(x -> str(x, "sharing").equals("createdbyuser")).collect(Collectors.toList())));
        });
        on("api/addlink", AUTH, "siteId", r -> {
            JsonObject c = chapter(r.any("chapterId", "topicId"));
            String link = r.any("link", "resLink", "url");
            if (link.isEmpty()) throw new Fail(400, "missing required key: link");
            String type = r.any("resType", "resourceType").isEmpty() ? "Reference Web Links" : r.any("resType", "resourceType");
            String name = r.any("resName", "resourceName", "title", "name");
            JsonObject res = obj("id", newId(), "resType", type, "resName", name.isEmpty() ? link : name,
                    "resLink", link, "sharing", "createdbyuser", "userId", r.uid(), "dateCreated", now(), "videoPlayer", r.any("videoPlayer"));
            addResource(c, res);
            return obj("status", "OK", "resId", str(res, "id"), "title", str(res, "resName"));
        });
        // Web pages that resources and user-added links point at: GET web/NAME.
        for (Map.Entry<String, JsonElement> page : seed.getAsJsonObject("webPages").entrySet())
            on("web/" + page.getKey(), OPEN, "", r -> new Raw(page.getValue().getAsString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        on("api/removeResource", AUTH, "siteId", r -> {
            JsonObject res = resource(r.any("resId", "id"));
            if (!str(res, "userId").equals(r.uid())) throw new Fail(403, "not your resource");
            resources.remove(str(res, "id"));
            return obj("status", "OK");
        });
        on("api/getHtmls,api/getHtmlsFile,funlearn/getHtmls,funlearn/getHtmlsFile", OPEN, "", r -> {
            JsonObject res = resource(r.s("resId"));
            if (!res.has("html")) throw new Fail(404, "no html for resource " + r.s("resId"));
            return new Raw(str(res, "html").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        on("api/updateChapterAccess", AUTH, "bookId,siteId", r -> {
            JsonObject b = book(r.s("bookId"));
            JsonObject c = chapter(r.s("chapterId"));
            String resId = r.any("resourceId", "resId");
            JsonObject res = resId.isEmpty() || resId.equals("0") ? null : resource(resId);
            lastRead.computeIfAbsent(r.uid(), k -> new LinkedHashMap<>()).put(str(b, "id"), obj("bookId", str(b, "id"), "chapterId", str(c, "chapterId"),
                    "title", str(b, "title"), "coverImage", str(b, "coverImage"), "lastUpdated", now(), "resourceId", res == null ? "0" : str(res, "id"),
                    "resName", res == null ? "" : str(res, "resName"), "resLink", res == null ? "" : str(res, "resLink")));
            return obj("status", "OK");
        });
        on("api/getLastReadBooks", AUTH, "siteId", r -> obj("lastReadBooks", arr(lastRead.getOrDefault(r.uid(), Map.of()).values().stream()
                .sorted(Comparator.comparing((JsonObject o) -> str(o, "lastUpdated")).reversed()).collect(Collectors.toList()))));
        on("api/updateUserView,log/updateView", OPEN, "siteId", r -> {
            JsonObject view = obj("userId", r.uid(), "time", now());
            r.p().forEach(view::addProperty);
            views.add(view);
            return obj("status", "OK");
        });
        on("wonderpublish/getBookAndChapterId", OPEN, "bookId,siteId", r -> {
            JsonObject res = resource(r.s("resId"));
            return obj("bookId", str(res, "bookId"), "chapterId", str(res, "topicId"), "resType", str(res, "resType"));
        });
        on("wonderpublish/getBookId", OPEN, "bookId,siteId", r -> obj("bookId", str(chapter(r.s("chapterId")), "bookId")));
        on("log/getDetailsForDeepLink", OPEN, "bookId,siteId", r -> {
            JsonObject res = resource(r.s("resId")), details = resOut(res);
            // a quiz comes with its questions and exam details, which the app plays from the link
            if (res.has("questions")) quizAnswer(res).entrySet().forEach(e -> details.add(e.getKey(), e.getValue()));
            return obj("bookId", str(res, "bookId"), "chapterId", str(res, "topicId"), "resourceDetails", arr(List.of(details)).toString());
        });

        // Quizzes, results, ranks, tests
        on("api/quizQuestionAnswers,funlearn/quizQuestionAnswers", OPEN, "siteId", r -> {
            JsonObject answer = quizAnswer(quiz(r.any("resId", "quizId")));
            if (!r.s("quizRecorderId").isEmpty()) {
                JsonObject result = results.stream().filter(x -> str(x, "quizRecorderId").equals(r.s("quizRecorderId")) && str(x, "userId").equals(r.uid()))
                        .findFirst().orElseThrow(() -> new Fail(404, "no result " + r.s("quizRecorderId")));
                JsonObject recorder = result.deepCopy();
                recorder.addProperty("userAnswers", result.get("userAnswers").toString());
                answer.addProperty("quizRecorder", recorder.toString());
            }
            return answer;
        });
        on("funlearn/getSharedQuizQuestionAnswers", OPEN, "siteId", r -> quizAnswer(quiz(r.any("testId", "resId"))));
        on("api/updateWithQuizAnswers", AUTH, "", r -> {
            JsonObject result = recordResult(r, r.any("quizId", "testgenid"));
            return obj("status", "OK", "quizRecorderId", str(result, "quizRecorderId"), "score", result.get("score"),
                    "correctAnswers", result.get("correctAnswers"), "wrongAnswers", result.get("wrongAnswers"),
                    "skipped", result.get("skipped"), "totalQuestions", result.get("totalQuestions"));
        });
        on("api/getQuizScoreAnalytics", AUTH, "siteId", r -> obj("results", arr(results.stream()
                .filter(x -> str(x, "userId").equals(r.uid()) && (r.s("quizid").isEmpty() || str(x, "quizId").equals(r.s("quizid")))).collect(Collectors.toList()))));
        on("wonderpublish/getRankDetails", OPEN, "siteId", r -> ranks(r, null));
        on("api/getRankDetails", AUTH, "siteId", r -> ranks(r, r.user()));
        on("api/getAssignmentsForStudents", AUTH, "siteId", r -> {
            List<JsonObject> mine = new ArrayList<>(), done = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("assignments")) {
                JsonObject a = e.getAsJsonObject();
                if (!r.user().getAsJsonArray("batches").contains(a.get("batch"))) continue;
                mine.add(a.deepCopy());
                results.stream().filter(x -> str(x, "userId").equals(r.uid()) && str(x, "quizId").equals(str(a, "testId")))
                        .reduce((first, second) -> second).ifPresent(x -> done.add(obj("testgenid", str(a, "testId"), "skipped", x.get("skipped"),
                                "totalQuestions", x.get("totalQuestions"), "wrongAnswers", x.get("wrongAnswers"), "correctAnswers", x.get("correctAnswers"),
                                "score", x.get("score"), "name", str(a, "name"), "result", x.get("correctAnswers") + " correct out of " + x.get("totalQuestions"))));
            }
            return obj("assignments", arr(mine), "completedTests", arr(done));
        });
        on("api/getTestSeriesDtl", OPEN, "bookId,siteId", r -> {
            List<JsonObject> quizzes = new ArrayList<>();
            for (JsonObject c : chaptersOf(book(r.s("bookId"))))
                for (JsonObject res : chapterResources(c, ""))
                    if (resources.get(str(res, "id")).has("questions"))
                        quizzes.add(obj("quizId", str(res, "id"), "resName", str(res, "resName"), "resType", str(res, "resType"), "chapterId", str(c, "chapterId"),
                                "testStartDate", str(res, "testStartDate"), "testEndDate", str(res, "testEndDate")));
            return obj("quizDetails", arr(quizzes));
        });
        on("wonderpublish/getindependentResourcDetails", OPEN, "siteId", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("independentResources"))
                if (r.s("resType").isEmpty() || str(e.getAsJsonObject(), "resType").equalsIgnoreCase(r.s("resType"))) list.add(independentOut(e.getAsJsonObject()));
            list.sort(Comparator.comparing((JsonObject o) -> str(o, "dateCreated")).reversed());
            int start = intOr(r.any("startIndex", "start"), 0), count = intOr(r.any("count", "limit"), list.size());
            return obj("data", arr(list.subList(Math.min(start, list.size()), Math.min(start + count, list.size()))).toString(), "total", list.size());
        });
        // Create-a-test: chapters of the chosen books, their quiz types, levels, then the questions
        on("api/getTestChapters", AUTH, "bookId,siteId", r -> {
            List<JsonObject> rows = new ArrayList<>();
            for (String bookId : r.s("bookId").split(","))
                for (JsonObject c : chaptersOf(book(bookId.trim())))
                    if (!testQuestions(List.of(str(c, "chapterId")), "", "").isEmpty())
                        rows.add(obj("id", str(c, "chapterId"), "name", str(c, "name"), "bookId", arr(List.of(str(c, "bookId")))));
            return obj("results", arr(rows));
        });
        on("api/getTestQuizTypes", AUTH, "chaptersList,siteId", r -> obj("results", arr(testQuestions(list(r.s("chaptersList")), "", "").stream()
                .map(q -> str(q, "resType")).distinct().map(t -> obj("resType", t)).collect(Collectors.toList()))));
        on("api/getTestDifficultyLevels", AUTH, "resType,chaptersList,siteId", r -> {
            Map<String, Integer> levels = new TreeMap<>();
            for (JsonObject q : testQuestions(list(r.s("chaptersList")), r.s("resType"), "")) levels.merge(str(q, "diffLevel"), 1, Integer::sum);
            return obj("results", arr(levels.entrySet().stream().map(e -> obj("diffLevel", e.getKey(), "count", String.valueOf(e.getValue()))).collect(Collectors.toList())));
        });
        on("api/getTestNumberOfQuestions", AUTH, "resType,chaptersList,difficultyLevel,siteId", r -> {
            List<JsonObject> qs = testQuestions(list(r.s("chaptersList")), r.s("resType"), r.s("difficultyLevel"));
            int n = intOr(r.any("noOfQuestions", "numberOfQuestions"), qs.size());
            List<JsonObject> picked = qs.subList(0, Math.min(n, qs.size())).stream().map(JsonObject::deepCopy).collect(Collectors.toList());
            picked.forEach(q -> q.remove("resType"));
            return obj("results", arr(picked), "questions", String.valueOf(qs.size()), "isPassage", "false", "passage", "",
                    "chaptersList", arr(list(r.s("chaptersList")).stream().map(id -> obj("id", id, "name", str(chapter(id), "name"))).collect(Collectors.toList())));
        });

        // Key-value study sets, flash cards, revision
        on("api/addKeyValues", AUTH, "siteId", r -> {
            String setId = r.any("studySetResId");
            if (setId.isEmpty() || setId.equals("-1")) {
                JsonObject res = obj("id", newId(), "resType", "KeyValues", "resName", r.any("title", "resName"), "resLink", "blank",
                        "sharing", "createdbyuser", "userId", r.uid(), "dateCreated", now(), "keyValues", new JsonArray());
                addResource(chapter(r.any("chapterId", "topicId")), res);
                return obj("status", "OK", "resId", str(res, "id"), "title", str(res, "resName"));
            }
            JsonObject set = resource(setId);
            if (!str(set, "userId").equals(r.uid())) throw new Fail(403, "not your study set");
            JsonArray pairs = new JsonArray();
            for (int i = 0; i < 1000; i++)
                if (r.p().containsKey("term" + i)) pairs.add(obj("term", r.s("term" + i), "definition", r.s("definition" + i)));
            set.add("keyValues", pairs);
            return obj("status", "OK", "resId", setId, "title", str(set, "resName"), "count", pairs.size());
        });
        on("api/keyValueRecorder", OPEN, "siteId", r -> {
            if (r.p().containsKey("queData")) {
                if (r.user() == null) throw new Fail(401, "not signed in");
                JsonObject result = recordResult(r, r.any("resId", "quizId"));
                return obj("status", "OK", "quizRecorderId", str(result, "quizRecorderId"), "score", result.get("score"));
            }
            return keyValuesOf(resource(r.s("resId")));
        });
        on("api/getFlashCards,funlearn/getFlashCards", OPEN, "siteId", r -> keyValuesOf(resource(r.s("resId"))));
        on("api/getFlashCardAsMCQQuestions", OPEN, "siteId", r -> obj("results", arr(flashCardMcq(resource(r.s("resId")))), "isPassage", "false", "passage", ""));
        on("api/getUserAnalyticsForStudySets", AUTH, "siteId", r -> obj("results", arr(results.stream()
                .filter(x -> str(x, "userId").equals(r.uid()) && (r.s("resId").isEmpty() || str(x, "quizId").equals(r.s("resId")))).collect(Collectors.toList()))));

        // Live classes, videos, chat
        on("wonderpublish/getLiveVideos", OPEN, "siteId", r -> {
            List<JsonObject> videos = new ArrayList<>();
            for (JsonObject res : resources.values())
                if (res.has("startTime")) videos.add(obj("resId", str(res, "id"), "name", str(res, "resName"), "resLink", str(res, "resLink"),
                        "startTime", str(res, "startTime"), "endTime", str(res, "endTime"), "videoPlayer", str(res, "videoPlayer"),
                        "allowComments", str(res, "allowComments"), "displayComments", str(res, "displayComments"), "bookId", str(res, "bookId")));
            return obj("videos", arr(videos).toString(), "bookIds", String.join(",", library.getOrDefault(r.uid(), Map.of()).keySet()));
        });
        on("youtube/getLatestVideosForChannel", OPEN, "siteId", r -> obj("allVideos", seed.get("channelVideos").toString()));
        // YouTube's stand-in, asked by the extractor's stand-in (stubs/java): the streams of a video the resources name by its
        // YouTube id. A class whose time is on now is live: its streams are live HLS in the muxed list, in YouTube's order
        // (144p first); a video is otherwise a tone file per quality and one of audio alone.
        on("youtube/streams", OPEN, "videoId", r -> {
            JsonObject video = youtubeVideo(r.s("videoId"));
            if (video == null) throw new Fail(404, "unknown video: " + r.s("videoId"));
            String now = PLAIN.format(Instant.now());
            boolean liveContent = video.has("startTime"), live = liveContent && str(video, "startTime").compareTo(now) <= 0 && str(video, "endTime").compareTo(now) >= 0;
            String url = "http://localhost:" + port() + "/local.com/video/" + r.s("videoId");
            List<JsonObject> streams = new ArrayList<>();
            for (int height : new int[] {144, 240, 360, 480, 720})
                streams.add(obj("url", url + "-" + height + (live ? "p.m3u8" : "p.wav"), "resolution", height + "p", "video", true, "audio", true));
            if (!live) streams.add(obj("url", url + "-audio.wav", "resolution", "", "video", false, "audio", true));
            return obj("live", live, "liveContent", liveContent, "lowLatency", liveContent,
                    "adaptive", live ? List.of() : streams, "muxed", live ? streams : List.of());
        });
        on("api/getChatMessages", OPEN, "siteId", r -> {
            List<JsonObject> all = chat.getOrDefault(r.any("resId", "videoId"), List.of()).stream().filter(m -> !str(m, "status").equals("deleted")).collect(Collectors.toList());
            int from = intOr(r.s("messageNo"), 0);
            List<JsonObject> picked = "back".equals(r.s("mode"))
                    ? all.stream().filter(m -> m.get("chatMessageNo").getAsInt() < from).collect(Collectors.toList())
                    : all.stream().filter(m -> m.get("chatMessageNo").getAsInt() > from).collect(Collectors.toList());
            if ("back".equals(r.s("mode")) && picked.size() > 20) picked = picked.subList(picked.size() - 20, picked.size());
            return obj("status", "OK", "chatMessages", arr(picked.stream().map(m -> chatOut(m, PLAIN)).collect(Collectors.toList())).toString());
        });
        on("api/getAllUserComments", OPEN, "siteId", r -> obj("status", "OK", "comments", arr(chat.getOrDefault(r.any("resId", "videoId"), List.of()).stream()
                .filter(m -> !str(m, "status").equals("deleted")).map(m -> chatOut(m, ISO)).collect(Collectors.toList()))));
        on("api/addQuestion", AUTH, "siteId", r -> {
            if (blocked.contains(r.uid())) throw new Fail(403, "blocked from comments");
            String resId = r.any("resId", "videoId");
            if (resId.isEmpty() || r.s("message").isEmpty()) throw new Fail(400, "missing required key: resId or message");
            List<JsonObject> messages = chat.computeIfAbsent(resId, k -> new ArrayList<>());
            JsonObject m = obj("messageId", newId(), "chatMessageNo", messages.size() + 1, "resId", resId, "message", r.s("message"),
                    "sender", str(r.user(), "name"), "userId", r.uid(), "adminUser", "", "status", "", "dateCreated", now());
            messages.add(m);
            return obj("status", "OK", "messageId", str(m, "messageId"), "chatMessageNo", m.get("chatMessageNo"));
        });
        on("api/removeQuestion", AUTH, "siteId", r -> {
            JsonObject m = message(r.s("messageId"));
            if (!str(m, "userId").equals(r.uid()) && !str(r.user(), "roles").contains("ROLE_USER_LOGIN_RESET_MANAGER")) throw new Fail(403, "not your message");
            m.addProperty("status", "deleted");
            return obj("status", "OK");
        });
        on("api/blockUserComments", AUTH, "siteId", r -> {
            blocked.add(r.s("messageId").isEmpty() ? r.s("userId") : str(message(r.s("messageId")), "userId"));
            return obj("status", "OK");
        });
        on("api/unblockUserComments", AUTH, "siteId", r -> {
            // the player names the writer (sender) where the user's id is asked
            blocked.removeIf(id -> id.equals(r.s("userId")) || str(users.get(id), "name").equals(r.s("userId")));
            return obj("status", "OK");
        });
        on("api/addLiveVideoUser", AUTH, "siteId", r -> watch(r, true));
        on("api/removeLiveVideoUser", AUTH, "siteId", r -> watch(r, false));

        // Notes and highlights (annotations)
        on("api/annotateSearch", AUTH, "bookId,siteId", r -> {
            List<JsonObject> rows = annotations.values().stream().filter(a -> str(a, "userId").equals(r.uid()) && str(a, "bookId").equals(r.s("bookId"))
                    && (r.s("uri").isEmpty() || str(a, "uri").equals(r.s("uri")))).collect(Collectors.toList());
            return obj("total", rows.size(), "rows", arr(rows));
        });
        on("api/annotateSave", AUTH, "siteId", r -> {
            JsonObject a = annotationFields(r, obj("ranges", new JsonArray(), "tags", new JsonArray(), "text", "", "quote", ""));
            String id = newId();
            a.addProperty("id", id);
            a.addProperty("userId", r.uid());
            a.addProperty("created", now());
            JsonArray me = arr(List.of(r.uid()));
            a.add("permissions", obj("read", me, "update", me, "delete", me, "admin", me));
            annotations.put(id, a);
            return a;
        });
        on("api/annotateUpdate", AUTH, "siteId", r -> annotationFields(r, annotation(r)));
        on("api/annotateDestroy", AUTH, "siteId", r -> {
            annotations.remove(str(annotation(r), "id"));
            return obj("status", "OK");
        });

        // Notifications
        on("api/getLatestNotifications", OPEN, "siteId", r -> {
            int seen = intOr(r.any("notificationId", "lastNotificationId"), 0), latest = 0;
            JsonArray fresh = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("notifications")) {
                int id = Integer.parseInt(str(e.getAsJsonObject(), "notificationId"));
                latest = Math.max(latest, id);
                if (id > seen) fresh.add(e);
            }
            JsonArray batches = r.user() == null ? new JsonArray() : r.user().getAsJsonArray("batches");
            return obj("latestNotifications", fresh.size() == 0 ? "NothingNew" : fresh.toString(), "latestNotificationId", latest,
                    "userBatches", String.join(",", strings(batches)), "bookIds", String.join(",", library.getOrDefault(r.uid(), Map.of()).keySet()));
        });

        // Course preferences: the courses (grades) of a level, the featured ones, and the user's choice
        on("log/getMainAndFeaturedCategories", OPEN, "siteId", r -> {
            JsonArray main = new JsonArray(), featured = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("courses")) {
                if (!str(e.getAsJsonObject(), "level").equalsIgnoreCase(r.s("level"))) continue;
                main.add(e);
                if (str(e.getAsJsonObject(), "featured").equals("true")) featured.add(e);
            }
            return obj("mainCategories", main, "featuredCategories", featured);
        });
        on("api/getUserPreferences", AUTH, "siteId", r -> obj("userPreferences", arr(userCourses(r.user()))));
        on("api/updateUserPreference", AUTH, "siteId", r -> {
            for (String id : list(r.s("gradeIds"))) course(id);
            r.user().add("courses", arr(list(r.s("gradeIds"))));
            return obj("status", "OK", "userPreferences", arr(userCourses(r.user())));
        });
    }

    // ---------------------------------------------------------------- helpers over the data

    private JsonObject findUser(String login) {
        if (login == null || login.isEmpty()) return null;
        for (JsonObject u : users.values())
            if (login.equalsIgnoreCase(str(u, "mobile")) || login.equalsIgnoreCase(str(u, "email")) || login.equalsIgnoreCase(str(u, "username"))) return u;
        return null;
    }

    /** Makes a one-time code for the mobile number or email and "sends" it: kept, and printed, as no SMS can go out. */
    private void sendOtp(String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(to, code);
        System.out.println("[backend stand-in] one-time code for " + to + ": " + code);
    }

    private String issueToken(JsonObject u) {
        String token = new BigInteger(130, random).toString(32);
        tokens.put(token, str(u, "id"));
        return token;
    }

    private int sessions(JsonObject u) { return (int) tokens.values().stream().filter(str(u, "id")::equals).count(); }

    private int maxSessions() { return seed.getAsJsonObject("siteMst").get("maxSessions").getAsInt(); }

    private JsonObject setPassword(Req r) {
        String password = r.any("newPassword", "password");
        if (password.isEmpty()) throw new Fail(400, "missing required key: newPassword");
        r.user().addProperty("password", password);
        r.user().addProperty("migrationPasswordSet", true);
        return obj("status", "OK");
    }

    private static JsonObject userJson(JsonObject u) {
        return obj("id", str(u, "id"), "name", str(u, "name"), "mobile", str(u, "mobile"), "email", str(u, "email"), "username",
                str(u, "username").isEmpty() ? str(u, "mobile") : str(u, "username"), "state", str(u, "state"), "district", str(u, "district"),
                "profilePic", str(u, "profilePic"), "batches", u.get("batches"),
                "roles", u.has("roles") ? u.get("roles") : new JsonArray());
    }

    /** The file part of a multipart/form-data body: the bytes after the part's headers up to the boundary the Content-Type names. */
    private static byte[] multipartFile(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\""), at = contentType.indexOf("boundary=");
        if (name < 0 || at < 0) return new byte[0];
        int start = text.indexOf("\r\n\r\n", name) + 4, end = text.indexOf("\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", ""), start);
        return start < 4 || end < 0 ? new byte[0] : text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private JsonObject book(String id) {
        JsonObject b = books.get(id);
        if (b == null) throw new Fail(404, "unknown book " + id);
        return b;
    }

    private JsonObject course(String gradeId) {
        for (JsonElement e : seed.getAsJsonArray("courses")) if (str(e.getAsJsonObject(), "gradeId").equals(gradeId)) return e.getAsJsonObject();
        throw new Fail(404, "unknown course " + gradeId);
    }

    private List<JsonObject> userCourses(JsonObject u) {
        List<JsonObject> chosen = new ArrayList<>();
        if (u.has("courses")) for (JsonElement id : u.getAsJsonArray("courses")) chosen.add(course(id.getAsString()));
        return chosen;
    }

    private JsonObject chapter(String id) {
        JsonObject c = chapters.get(id);
        if (c == null) throw new Fail(404, "unknown chapter " + id);
        return c;
    }

    private JsonObject resource(String id) {
        JsonObject res = resources.get(id);
        if (res == null) throw new Fail(404, "unknown resource " + id);
        return res;
    }

    private JsonObject quiz(String id) {
        for (JsonObject res : resources.values())
            if (res.has("questions") && (str(res, "id").equals(id) || str(res, "resLink").equals(id))) return res;
        throw new Fail(404, "unknown quiz " + id);
    }

    private JsonObject message(String id) {
        for (List<JsonObject> messages : chat.values())
            for (JsonObject m : messages) if (str(m, "messageId").equals(id)) return m;
        throw new Fail(404, "unknown message " + id);
    }

    private Map<String, String> myLibrary(Req r) { return library.computeIfAbsent(r.uid(), k -> new LinkedHashMap<>()); }

    private static boolean isFree(JsonObject b) {
        String price = str(b, "offerPrice");
        return price.isEmpty() || price.equals("null") || Double.parseDouble(price) == 0;
    }

    private List<JsonObject> chaptersOf(JsonObject b) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : b.getAsJsonArray("chapters")) list.add(c.getAsJsonObject());
        return list;
    }

    private List<JsonObject> chapterRows(JsonObject b) {
        return chaptersOf(b).stream().map(c -> obj("chapterId", str(c, "chapterId"), "name", str(c, "name"), "bookId", str(b, "id"),
                "price", str(c, "price"))).collect(Collectors.toList());
    }

    /** The chapter's resources as the app reads them: the seeded ones and those the given user added. */
    private List<JsonObject> chapterResources(JsonObject c, String userId) {
        return resources.values().stream().filter(res -> str(res, "topicId").equals(str(c, "chapterId"))
                && (!res.has("userId") || str(res, "userId").equals(userId))).map(this::resOut).collect(Collectors.toList());
    }

    private JsonObject resOut(JsonObject res) {
        JsonObject o = res.deepCopy();
        for (String k : List.of("questions", "keyValues", "html", "userId")) o.remove(k);
        JsonObject b = books.get(str(res, "bookId"));
        if (b != null) for (String k : List.of("syllabus", "grade", "subject", "level")) if (!o.has(k)) o.addProperty(k, str(b, k));
        for (String k : List.of("dateCreated", "sharing", "quizMode", "chapterDesc", "downloadlink1", "downloadlink2", "downloadlink3", "videoPlayer", "testStartDate"))
            if (!o.has(k)) o.addProperty(k, k.equals("dateCreated") ? str(b == null ? res : b, "dateAdded") : "");
        if (res.has("keyValues")) o.addProperty("revisionPresent", true);
        return o;
    }

    private JsonObject independentOut(JsonObject res) {
        JsonObject o = res.deepCopy();
        for (String k : List.of("questions", "html")) o.remove(k);
        o.addProperty("reslink", str(res, "resLink"));
        for (String k : List.of("downloadlink1", "downloadlink2", "downloadlink3", "videoPlayer", "allowComments", "displayComments", "ebook"))
            if (!o.has(k)) o.addProperty(k, k.equals("ebook") ? "false" : "");
        return o;
    }

    /** A book cover or banner: the stand-in holds no image files, so a plain PNG coloured by the name it stands for. */
    private static Raw picture(String name) {
        BufferedImage image = new BufferedImage(135, 175, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Raw(png.toByteArray(), "image/png");
    }

    private JsonObject summary(JsonObject b) {
        JsonObject o = b.deepCopy();
        o.remove("chapters");
        o.addProperty("price", str(b, "offerPrice"));
        return o;
    }

    private JsonObject bookList(Req r, boolean newestFirst) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books.values())
            if (List.of("level", "syllabus", "grade", "subject").stream().allMatch(k -> r.s(k).isEmpty() || r.s(k).equalsIgnoreCase(str(b, k))))
                list.add(summary(b));
        if (newestFirst) list.sort(Comparator.comparing((JsonObject o) -> str(o, "dateAdded")).reversed());
        if (!r.s("count").isEmpty()) {
            int from = Math.min(list.size(), Integer.parseInt(r.any("startIndex").isEmpty() ? "0" : r.s("startIndex")));
            list = list.subList(from, Math.min(list.size(), from + Integer.parseInt(r.s("count"))));
        }
        Set<String> taken = results.stream().filter(x -> str(x, "userId").equals(r.uid()) && !str(x, "quizId").isEmpty()).map(x -> str(x, "quizId")).collect(Collectors.toCollection(LinkedHashSet::new));
        return obj("books", arr(list), "testsTaken", arr(taken));
    }

    private JsonObject bookDetails(JsonObject b) {
        JsonObject o = b.deepCopy();
        o.remove("chapters");
        o.add("publisher", obj("name", str(b, "publisher")));
        o.add("chaptersPrice", arr(chaptersOf(b).stream().filter(c -> c.has("price"))
                .map(c -> obj("chapterId", str(c, "chapterId"), "name", str(c, "name"), "price", str(c, "price"))).collect(Collectors.toList())));
        return o;
    }

    private List<JsonObject> libraryBooks(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, String> e : myLibrary(r).entrySet()) {
            JsonObject b = books.get(e.getKey()), o = summary(b);
            o.addProperty("dateAdded", e.getValue());
            if (b.has("validityDays")) o.addProperty("expiryDate", expiry(e.getValue(), b));
            list.add(o);
        }
        return list;
    }

    private static String expiry(String addedAt, JsonObject b) {
        return PLAIN.format(Instant.from(ISO.parse(addedAt)).plus(b.get("validityDays").getAsLong(), ChronoUnit.DAYS));
    }

    private List<JsonObject> search(Req r) {
        String q = r.any("searchKey", "query", "q", "search").toLowerCase();
        return books.values().stream().filter(b -> !q.isEmpty() && (str(b, "title") + " " + str(b, "subject") + " " + str(b, "publisher")).toLowerCase().contains(q))
                .collect(Collectors.toList());
    }

    private JsonObject quizAnswer(JsonObject res) {
        JsonObject b = books.get(str(res, "bookId"));
        JsonObject o = obj("resId", str(res, "id"), "resType", res.has("quizType") ? str(res, "quizType") : str(res, "resType"),
                "results", res.get("questions").deepCopy(), "isPassage", res.has("passage") ? "true" : "false", "passage", str(res, "passage"),
                "description", str(res, "chapterDesc"), "language1", "", "language2", "", "examDtl", new JsonArray(),
                "testSeries", b != null && str(b, "bookType").equals("testseries") ? "true" : "",
                "testStartDate", str(res, "testStartDate"), "testEndDate", str(res, "testEndDate"));
        if (res.has("examMst")) o.add("examMst", res.get("examMst"));
        return o;
    }

    /** Scores the submitted answers (queData: [{id, userOption}]) against the quiz's correct answers and records the result. */
    private JsonObject recordResult(Req r, String quizId) {
        JsonArray queData = r.body() != null && r.body().has("queData") && r.body().get("queData").isJsonArray() ? r.body().getAsJsonArray("queData")
                : JsonParser.parseString(r.s("queData").isEmpty() ? "[]" : r.s("queData")).getAsJsonArray();
        Map<String, String> given = new HashMap<>();
        for (JsonElement e : queData) {
            JsonObject a = e.getAsJsonObject();
            given.put(str(a, "id"), str(a, "userOption"));
        }
        JsonObject res = resources.get(quizId);
        if (res == null || !res.has("questions") && !res.has("keyValues"))
            res = resources.values().stream().filter(x -> x.has("questions") && str(x, "resLink").equals(quizId)).findFirst().orElse(null);
        List<JsonObject> asked = new ArrayList<>();
        if (res != null && res.has("questions")) for (JsonElement q : res.getAsJsonArray("questions")) asked.add(q.getAsJsonObject());
        else if (res != null) asked.addAll(flashCardMcq(res));
        else given.keySet().stream().map(questions::get).filter(q -> q != null).forEach(asked::add);
        if (asked.isEmpty()) throw new Fail(404, "unknown quiz " + quizId);
        int correct = 0, wrong = 0, skipped = 0;
        for (JsonObject q : asked) {
            String answer = given.getOrDefault(str(q, "id"), "");
            if (answer.isEmpty() || answer.equals("null") || answer.equals("-1")) skipped++;
            else if (isCorrect(q, answer)) correct++;
            else wrong++;
        }
        JsonObject result = obj("quizRecorderId", newId(), "quizId", quizId, "resId", quizId, "bookId", res == null ? "" : str(res, "bookId"),
                "userId", r.uid(), "name", str(r.user(), "name"), "score", correct, "correctAnswers", correct, "wrongAnswers", wrong, "skipped", skipped,
                "totalQuestions", asked.size(), "timeTaken", intOr(r.s("timeTaken"), 0), "takenAt", r.any("takenAt").isEmpty() ? now() : r.s("takenAt"),
                "dateCreated", now(), "userAnswers", queData);
        results.add(result);
        return result;
    }

    private static boolean isCorrect(JsonObject q, String answer) {
        for (int k = 1; k <= 6; k++) {
            String ans = str(q, "ans" + k);
            if (ans.equals("Yes")) return answer.equals(String.valueOf(k)) || answer.equalsIgnoreCase(str(q, "op" + k));
        }
        for (int k = 1; k <= 6; k++) {
            String ans = str(q, "ans" + k);
            if (!ans.isEmpty() && !ans.equals("null") && !ans.equals("Yes") && ans.equalsIgnoreCase(answer.trim())) return true;
        }
        return false;
    }

    /** Ranks by the best score per quiz, summed per user (one quiz when resId is given, else every quiz of the book). */
    private JsonObject ranks(Req r, JsonObject me) {
        String bookId = r.s("bookId"), resId = r.s("resId");
        if (resId.isEmpty() && bookId.isEmpty()) throw new Fail(400, "missing required key: bookId or resId");
        Map<String, Map<String, JsonObject>> best = new LinkedHashMap<>();
        for (JsonObject x : results) {
            if (!(resId.isEmpty() ? str(x, "bookId").equals(bookId) : str(x, "quizId").equals(resId))
                    || !resources.getOrDefault(str(x, "quizId"), new JsonObject()).has("questions")) continue;
            best.computeIfAbsent(str(x, "userId"), k -> new HashMap<>()).merge(str(x, "quizId"), x,
                    (a, b) -> b.get("score").getAsInt() > a.get("score").getAsInt() ? b : a);
        }
        List<JsonObject> rows = new ArrayList<>();
        best.forEach((userId, perQuiz) -> rows.add(obj("userId", userId, "name", str(users.get(userId), "name"),
                "score", perQuiz.values().stream().mapToInt(x -> x.get("score").getAsInt()).sum(),
                "timeTaken", perQuiz.values().stream().mapToInt(x -> x.get("timeTaken").getAsInt()).sum(),
                "profilePic", str(users.get(userId), "profilePic"))));
        rows.sort(Comparator.comparingInt((JsonObject o) -> -o.get("score").getAsInt()).thenComparingInt(o -> o.get("timeTaken").getAsInt()));
        for (int i = 0; i < rows.size(); i++) rows.get(i).addProperty("rank", i + 1);
        JsonObject answer = obj("status", "ok", "testRanks", arr(rows), "totalParticipants", String.valueOf(rows.size()));
        if (me != null) {
            String uid = str(me, "id");
            JsonObject mine = rows.stream().filter(o -> str(o, "userId").equals(uid)).findFirst().orElse(null);
            JsonObject latest = best.getOrDefault(uid, Map.of()).values().stream().max(Comparator.comparing((JsonObject x) -> str(x, "dateCreated"))).orElse(null);
            answer.addProperty("userRank", mine == null ? "" : str(mine, "rank"));
            answer.addProperty("userScore", mine == null ? "" : str(mine, "score"));
            answer.addProperty("quizRecorderId", latest == null ? "" : str(latest, "quizRecorderId"));
            answer.addProperty("resId", latest == null ? resId : str(latest, "quizId"));
        }
        return answer;
    }

    /** Questions of the quiz resources in the given chapters, filtered by quiz type and level when given; each carries its resType. */
    private List<JsonObject> testQuestions(List<String> chapterIds, String resType, String level) {
        List<JsonObject> qs = new ArrayList<>();
        for (JsonObject res : resources.values()) {
            if (!res.has("questions") || !chapterIds.contains(str(res, "topicId")) || res.has("userId")) continue;
            if (!resType.isEmpty() && !resType.equalsIgnoreCase(str(res, "resType"))) continue;
            for (JsonElement e : res.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                if (!level.isEmpty() && !level.equalsIgnoreCase(str(q, "diffLevel"))) continue;
                q.addProperty("resType", str(res, "resType"));
                qs.add(q);
            }
        }
        return qs;
    }

    private JsonObject watch(Req r, boolean add) {
        Set<String> w = watchers.computeIfAbsent(r.any("resId", "videoId"), k -> new HashSet<>());
        String who = r.any("token", "fcmToken", "deviceId").isEmpty() ? r.uid() : r.any("token", "fcmToken", "deviceId");
        if (add) w.add(who);
        else w.remove(who);
        return obj("status", "OK", "noOfUsers", w.size());
    }

    /** Multiple-choice questions made from a key-value set: the term asks, its definition is the right option among up to four. */
    private List<JsonObject> flashCardMcq(JsonObject set) {
        JsonArray kv = keyValuesOf(set).getAsJsonArray("keyValues");
        List<JsonObject> qs = new ArrayList<>();
        int n = kv.size(), options = Math.min(4, n);
        for (int i = 0; i < n; i++) {
            JsonObject q = obj("id", str(set, "id") + "-" + i, "ps", str(kv.get(i).getAsJsonObject(), "term"));
            for (int k = 0; k < options; k++) {
                int pick = (i - i % options + k + n) % n;
                q.addProperty("op" + (k + 1), str(kv.get(pick).getAsJsonObject(), "definition"));
                q.addProperty("ans" + (k + 1), pick == i ? "Yes" : "");
            }
            qs.add(q);
        }
        return qs;
    }

    private JsonObject keyValuesOf(JsonObject res) {
        if (!res.has("keyValues")) throw new Fail(404, "resource " + str(res, "id") + " has no key values");
        return obj("resId", str(res, "id"), "title", str(res, "resName"), "keyValues", res.get("keyValues"));
    }

    /** The video resource or channel video that names the YouTube id as its link, if any. */
    private JsonObject youtubeVideo(String id) {
        for (JsonObject res : resources.values()) if (res.has("videoPlayer") && str(res, "resLink").equals(id)) return res;
        for (JsonElement v : seed.getAsJsonArray("channelVideos")) if (str(v.getAsJsonObject(), "videoId").equals(id)) return v.getAsJsonObject();
        return null;
    }

    private static JsonObject chatOut(JsonObject m, DateTimeFormatter format) {
        JsonObject o = m.deepCopy();
        o.addProperty("dateCreated", format.format(ISO.parse(str(m, "dateCreated"))));
        return o;
    }

    private JsonObject annotation(Req r) {
        JsonObject a = annotations.get(r.any("id", "annotationId"));
        if (a == null || !str(a, "userId").equals(r.uid())) throw new Fail(404, "unknown annotation " + r.any("id", "annotationId"));
        return a;
    }

    /** Copies the annotation fields of the request (JSON body or form fields) onto the annotation. */
    private JsonObject annotationFields(Req r, JsonObject a) {
        for (String k : List.of("quote", "text", "uri", "bookId", "chapterId", "resId", "ranges", "tags")) {
            if (!r.p().containsKey(k)) continue;
            JsonElement v = r.body() != null && r.body().has(k) ? r.body().get(k) : new JsonPrimitive(r.s(k));
            if (v.isJsonPrimitive() && (k.equals("ranges") || k.equals("tags")) && r.s(k).startsWith("[")) v = JsonParser.parseString(r.s(k));
            a.add(k, v.deepCopy());
        }
        a.addProperty("updated", now());
        return a;
    }

    // ---------------------------------------------------------------- small JSON and value helpers

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) a.add(json(item));
        return a;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Collection<?> c) return arr(c);
        return new JsonPrimitive(v.toString());
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsString());
        return list;
    }

    static List<String> list(String commaList) {
        List<String> list = new ArrayList<>();
        for (String s : commaList.split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
        return list;
    }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String newId() { return String.valueOf(nextId++); }

    private static String now() { return ISO.format(Instant.now()); }
}
