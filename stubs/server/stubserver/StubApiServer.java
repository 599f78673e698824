// Stand-in for the app's REST host (the server that commands the other machines: gates and bees),
// for tests and local runs. It is not the real service: an in-memory store seeded from a JSON file.
//
// Standalone: java -cp <gson.jar> stubs/server/stubserver/StubApiServer.java   (from the project root)
// Clients:    -Djdk.net.hosts.file=stubs/server/hosts
//             -Djavax.net.ssl.trustStore=stubs/server/stub.p12 -Djavax.net.ssl.trustStorePassword=stubpass
//             -Djavax.net.ssl.trustStoreType=PKCS12
// Properties: stub.data (seed file, default stubs/server/data.json), stub.keystore (default
//             stubs/server/stub.p12), stub.port (default 443), stub.log=true (one line per request).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubApiServer {

    /** What a handler sees: the parsed request plus the user behind the bearer token (null if none). */
    public static final class Req {
        public final String path, method, token;
        public final Map<String, String> query;
        public final JsonObject body;
        public final JsonObject user;

        Req(String path, String method, String token, Map<String, String> query, JsonObject body, JsonObject user) {
            this.path = path; this.method = method; this.token = token;
            this.query = query; this.body = body; this.user = user;
        }

        public String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** HTTP status plus a JSON body (or raw text with its content type, for non-JSON endpoints). */
    public static final class Reply {
        final int code;
        final String text, contentType;

        Reply(int code, String text, String contentType) { this.code = code; this.text = text; this.contentType = contentType; }

        public static Reply json(int code, JsonElement body) { return new Reply(code, body.toString(), "application/json;charset=UTF-8"); }
    }

    @FunctionalInterface
    public interface Handler { Reply handle(Req r) throws Exception; }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubApiServer shared;

    private final HttpsServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>(); // full path -> handler
    private final Map<String, JsonObject> tokens = new HashMap<>(); // bearer token -> user
    private JsonArray users;                                        // the store: one JsonObject per user
    private long nextId;

    // ---------------------------------------------------------------- lifecycle

    public static synchronized StubApiServer startShared() {
        if (shared == null) shared = new StubApiServer();
        return shared;
    }

    public static void main(String[] args) {
        StubApiServer s = startShared();
        System.out.println("StubApiServer listening on https://127.0.0.1:" + s.port() + " (Ctrl-C to stop)");
    }

    private StubApiServer() {
        reset();
        registerEndpoints();
        try {
            char[] pass = "stubpass".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "stubs/server/stub.p12")))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            int port = Integer.getInteger("stub.port", 443);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::serve);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start StubApiServer", e);
        }
    }

    public void stop() {
        server.stop(0);
        synchronized (StubApiServer.class) { if (shared == this) shared = null; }
    }

    public int port() { return server.getAddress().getPort(); }

    /** Drops every change and token, and reloads the seed file. */
    public synchronized void reset() {
        Path file = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
        try {
            users = new JsonParser().parse(Files.readString(file)).getAsJsonObject().getAsJsonArray("users");
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file.toAbsolutePath(), e);
        }
        tokens.clear();
        nextId = maxId(users) + 1;
    }

    // ---------------------------------------------------------------- endpoints

    private void registerEndpoints() {
        api("login", r -> {
            JsonObject u = userByEmail(r.str("username"));
            if (u == null || !u.get("password").getAsString().equals(r.str("password")))
                return error(1, "Wrong e-mail or password");
            JsonObject res = ok(session(u));
            JsonObject extra = new JsonObject();
            extra.addProperty("alreadyRegistered", true);
            res.add("additionalData", extra);
            return Reply.json(200, res);
        });
        api("registerreturntoken", r -> {
            if (r.str("email") == null || userByEmail(r.str("email")) != null) return error(1, "User already exists");
            JsonObject u = new JsonObject();
            u.addProperty("id", nextId++);
            for (String k : new String[]{"email", "password", "firstName", "lastName", "locale", "timezone"})
                u.addProperty(k, r.str(k));
            u.addProperty("defaultGateSerial", String.format("SG-%04d-%04X", u.get("id").getAsLong(), RANDOM.nextInt(0x10000)));
            u.addProperty("beeAppSerial", String.format("BA-%04d-%04X", u.get("id").getAsLong(), RANDOM.nextInt(0x10000)));
            users.add(u);
            JsonObject inner = ok(session(u));
            return Reply.json(200, ok(inner));
        });
        route("/public/requestpasswordrestore", r -> {  // the mail itself is not sent: the request is kept
            JsonObject u = userByEmail(r.str("email"));
            if (u == null) return error(-4, "Unknown e-mail");
            JsonObject req = new JsonObject();
            req.addProperty("requested", System.currentTimeMillis());
            coll(u, "passwordRestores").add(req);
            return Reply.json(200, ok(null));
        });

        api("linkdevice", auth(r -> {
            JsonObject device = r.body.deepCopy();
            // Each device's push address is kept apart from its link, so an unlink does not lose it.
            JsonArray push = coll(r.user, "pushAddresses");
            JsonObject known = find(push, "client_id", device.get("client_id"));
            // A link with an empty push address (every start, foreground and reconnect) keeps the stored one.
            if (known != null && new JsonPrimitive("").equals(device.get("device_push_address"))) {
                device.add("device_push_address", known.get("device_push_address"));
            } else if (device.has("device_push_address")) {
                JsonObject address = new JsonObject();
                address.add("client_id", device.get("client_id"));
                address.add("device_push_address", device.get("device_push_address"));
                upsert(push, "client_id", address);
            }
            upsert(coll(r.user, "devices"), "client_id", device);
            JsonObject d = new JsonObject();
            d.add("defaultGateSerial", r.user.get("defaultGateSerial"));
            d.add("beeAppSerial", r.user.get("beeAppSerial"));
            JsonArray pins = new JsonArray();
            for (JsonElement e : coll(r.user, "pinData")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                for (String k : new String[]{"lat", "lon", "radius"})  // the app parses these from strings
                    if (p.has(k)) p.addProperty(k, p.get(k).getAsString());
                pins.add(p);
            }
            d.add("pinData", pins);
            return Reply.json(200, ok(d));
        }));
        api("unlinkdevice", auth(r -> {
            if (r.body.has("client_id")) remove(coll(r.user, "devices"), "client_id", r.body.get("client_id"));
            return Reply.json(200, ok(null));
        }));
        api("getsmartgateandbees", auth(r -> {
            JsonObject owner = new JsonObject();
            for (String k : new String[]{"id", "locale", "timezone"}) owner.add(k, r.user.get(k));
            owner.add("username", r.user.get("email"));
            JsonArray gates = new JsonArray();
            for (JsonElement e : coll(r.user, "gates")) {
                JsonObject g = e.getAsJsonObject().deepCopy();
                g.add("user", owner);
                if (!g.has("bees")) g.add("bees", new JsonArray());
                gates.add(g);
            }
            JsonObject res = new JsonObject();
            res.addProperty("status", "0");  // SmartGate.status is a String
            res.add("data", gates);
            return Reply.json(200, res);
        }));
        AccountEndpoints.register(this);
        GateEndpoints.register(this);
        ShellEndpoints.register(this);
        ScenarioEndpoints.register(this);
        CustomScenarioEndpoints.register(this);
        BeeEndpoints.register(this);
        VirtualBeeEndpoints.register(this);
        NotificationEndpoints.register(this);
    }

    /** {"access_token":T,"userData":{...}} with a fresh token tied to the user. */
    public JsonObject session(JsonObject u) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        tokens.put(t.toString(), u);
        JsonObject userData = new JsonObject();
        for (String k : new String[]{"email", "firstName", "lastName", "locale", "timezone"}) userData.add(k, u.get(k));
        // true would mark a restricted session that another device authorized; a sign-in is the owner's
        userData.addProperty("isAuthorized", false);
        JsonObject s = new JsonObject();
        s.addProperty("access_token", t.toString());
        s.add("userData", userData);
        return s;
    }

    // ---------------------------------------------------------------- routing helpers

    public void api(String name, Handler h) { route("/api/" + name, h); }

    public void route(String path, Handler h) { routes.put(path, h); }

    /** The handler registered so far for an API name, for a later registration that serves part of it. */
    public Handler handler(String name) { return routes.get("/api/" + name); }

    /** Wraps a handler so it only runs for a known bearer token; otherwise HTTP 401 invalid_token. */
    public static Handler auth(Handler h) {
        return r -> {
            if (r.user != null) return h.handle(r);
            JsonObject e = new JsonObject();
            e.addProperty("error", "invalid_token");
            return Reply.json(401, e);
        };
    }

    public static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        if (data != null) o.add("data", data);
        return o;
    }

    public static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- store helpers

    /** The store: one JsonObject per user. */
    public JsonArray users() { return users; }

    /** A fresh id, above every id in the store. */
    public synchronized long newId() { return nextId++; }

    public JsonObject userByEmail(String email) {
        if (email == null) return null;
        for (JsonElement e : users)
            if (email.equalsIgnoreCase(e.getAsJsonObject().get("email").getAsString())) return e.getAsJsonObject();
        return null;
    }

    /** The user's collection called name, created empty on first use. */
    public static JsonArray coll(JsonObject user, String name) {
        if (!user.has(name) || !user.get(name).isJsonArray()) user.add(name, new JsonArray());
        return user.getAsJsonArray(name);
    }

    public static JsonObject find(JsonArray arr, String key, JsonElement value) {
        for (JsonElement e : arr)
            if (e.isJsonObject() && same(e.getAsJsonObject().get(key), value)) return e.getAsJsonObject();
        return null;
    }

    /** Inserts item, or replaces the element whose key matches. With key "id", a missing id is assigned. */
    public synchronized JsonObject upsert(JsonArray arr, String key, JsonObject item) {
        if ("id".equals(key) && !item.has("id")) item.addProperty("id", nextId++);
        remove(arr, key, item.get(key));
        arr.add(item);
        return item;
    }

    public static boolean remove(JsonArray arr, String key, JsonElement value) {
        boolean removed = false;
        for (Iterator<JsonElement> it = arr.iterator(); it.hasNext(); ) {
            JsonElement e = it.next();
            if (e.isJsonObject() && same(e.getAsJsonObject().get(key), value)) { it.remove(); removed = true; }
        }
        return removed;
    }

    /** Compares as strings, so id 7 matches "7" (the app sends ids both ways). */
    private static boolean same(JsonElement a, JsonElement b) {
        return a != null && b != null && !a.isJsonNull() && !b.isJsonNull()
                && (a.isJsonPrimitive() && b.isJsonPrimitive() ? a.getAsString().equals(b.getAsString()) : a.equals(b));
    }

    private static long maxId(JsonElement e) {
        long max = 0;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, maxId(x));
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
            JsonElement v = m.getValue();
            if (m.getKey().equals("id") && v.isJsonPrimitive() && ((JsonPrimitive) v).isNumber()) max = Math.max(max, v.getAsLong());
            else max = Math.max(max, maxId(v));
        }
        return max;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Handler h = routes.get(path);
        Reply reply;
        JsonObject body = null;
        if (h == null) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "unknown endpoint " + path);
            reply = Reply.json(404, e);
        } else try {
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            body = raw.isEmpty() ? new JsonObject() : new JsonParser().parse(raw).getAsJsonObject();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7) ? auth.substring(7).trim() : null;
            synchronized (this) {
                reply = h.handle(new Req(path, ex.getRequestMethod(), token, query(ex.getRequestURI().getRawQuery()),
                        body, token == null ? null : tokens.get(token)));
            }
        } catch (Exception e) {  // body == null: the request body was not a JSON object
            JsonObject o = new JsonObject();
            o.addProperty("error", (body == null ? "bad request: " : "stub failure: ") + e);
            reply = Reply.json(body == null ? 400 : 500, o);
        }
        if (Boolean.getBoolean("stub.log"))
            System.err.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        byte[] out = reply.text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
