// Stand-in for the Supabase backend (GoTrue auth, PostgREST, storage) and the OSRM route service
// of the dialatrip passenger app, used by tests and the start command; not the real service.
package com.example.dialatrip.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class StubBackend implements AutoCloseable {
    public static final String ANON_KEY = "stub-anon-key";
    public static final String SERVICE_KEY = "stub-service-key";
    /**
     * PostgREST answers a bad token with 401, but the JVM's HttpURLConnection (the app's ktor
     * engine under Robolectric) drops the body of a 401 to a request whose body it streamed, so
     * the stand-in answers 403 with PostgREST's message, which the app's session also reads as
     * unauthorized.
     */
    private static final int JWT_REJECTED = 403;
    static final long ACCESS_TOKEN_TTL_SECONDS = 3600;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubBackend shared;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final PostgrestTables tables = new PostgrestTables();
    private final StubRpcs rpcs;
    private final RouteService routes = new RouteService();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, AccessGrant> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Set<String> usedRefreshTokens = new HashSet<>();
    private final Map<String, StoredObject> objects = new HashMap<>();

    private StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        rpcs = new StubRpcs(tables, baseUrl);
        server.start();
    }

    public static StubBackend start() throws IOException {
        return start(0);
    }

    public static StubBackend start(int port) throws IOException {
        return new StubBackend(port);
    }

    /** One server per class loader; its HTTP threads are daemons so a test JVM can exit. */
    public static synchronized StubBackend shared() {
        if (shared == null) {
            FutureTask<StubBackend> task = new FutureTask<>(StubBackend::start);
            Thread starter = new Thread(task, "stub-backend-starter");
            starter.setDaemon(true);
            starter.start();
            try {
                shared = task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("Could not start the stub backend", e);
            }
            System.setProperty("dialatrip.supabase.url", shared.baseUrl());
            System.setProperty("dialatrip.supabase.key", ANON_KEY);
            System.setProperty("dialatrip.osrm.url", shared.baseUrl());
        }
        return shared;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((token, grant) -> new AccessGrant(grant.user(), 0));
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::close));
        System.out.println(backend.baseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ---- shared helpers ----

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
    }

    static String timestamp(OffsetDateTime time) {
        return time.withOffsetSameInstant(ZoneOffset.UTC).format(TIMESTAMP);
    }

    static String uuid() {
        return UUID.randomUUID().toString();
    }

    static String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Builds a JSON object from key/value pairs; values may be strings, numbers, booleans, JSON or null. */
    static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value));
        }
        return object;
    }

    static HttpError postgrestError(int status, String code, String message) {
        return new HttpError(status, json("code", code, "message", message, "details", null, "hint", null));
    }

    static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** A response: a JSON body, or no body when body is null. */
    record Reply(int status, JsonElement body) {}

    /** Who is calling: role is "anon", "service_role" or "authenticated" (then userId and email are set). */
    record Caller(String role, String userId, String email) {
        boolean isService() {
            return role.equals("service_role");
        }

        boolean isUser() {
            return userId != null;
        }
    }

    private record User(String id, String email, String password, String createdAt) {}

    private record AccessGrant(User user, long expiresAtMillis) {}

    private record StoredObject(String id, byte[] bytes, String contentType) {}

    // ---- request dispatch ----

    private void handle(HttpExchange exchange) {
        try {
            try {
                dispatch(exchange);
            } catch (HttpError e) {
                send(exchange, new Reply(e.status, e.body));
            } catch (RuntimeException e) {
                send(exchange, new Reply(500, json("code", "XX000", "message", String.valueOf(e))));
            }
        } catch (IOException ignored) {
            // The client went away; nothing left to answer.
        } finally {
            exchange.close();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        List<String[]> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.startsWith("/auth/v1/")) {
            send(exchange, auth(exchange, method, path.substring("/auth/v1/".length()), query));
        } else if (path.startsWith("/rest/v1/rpc/")) {
            requireMethod(method, "POST");
            Caller caller = restCaller(exchange);
            JsonElement body = readJson(exchange);
            if (body == null) {
                body = new JsonObject();
            }
            if (!body.isJsonObject()) {
                throw postgrestError(400, "PGRST102", "RPC arguments must be a JSON object");
            }
            String name = path.substring("/rest/v1/rpc/".length());
            send(exchange, new Reply(200, rpcs.call(name, body.getAsJsonObject(), caller)));
        } else if (path.startsWith("/rest/v1/") && path.length() > "/rest/v1/".length()) {
            Caller caller = restCaller(exchange);
            String table = path.substring("/rest/v1/".length());
            send(exchange, tables.handle(method, table, query, readJson(exchange), header(exchange, "Prefer"), caller));
        } else if (path.startsWith("/storage/v1/object/public/") && method.equals("GET")) {
            downloadObject(exchange, path.substring("/storage/v1/object/public/".length()));
        } else if (path.startsWith("/storage/v1/object/") && (method.equals("POST") || method.equals("PUT"))) {
            send(exchange, uploadObject(exchange, path.substring("/storage/v1/object/".length())));
        } else if (path.startsWith("/route/v1/")) {
            requireMethod(method, "GET");
            send(exchange, routes.route(path.substring("/route/v1/".length()), query));
        } else {
            throw new HttpError(404, json("code", "NotFound", "message", "No endpoint for " + method + " " + path));
        }
    }

    private static void requireMethod(String method, String expected) {
        if (!method.equals(expected)) {
            throw new HttpError(405, json("code", "MethodNotAllowed", "message", "Use " + expected));
        }
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static List<String[]> parseQuery(String rawQuery) {
        List<String[]> params = new ArrayList<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            params.add(new String[] {decode(key), decode(value)});
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw postgrestError(400, "PGRST100", "Malformed query string: " + text);
        }
    }

    static String param(List<String[]> params, String key) {
        for (String[] pair : params) {
            if (pair[0].equals(key)) {
                return pair[1];
            }
        }
        return null;
    }

    private static JsonElement readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (JsonParseException e) {
            throw postgrestError(400, "PGRST102", "Invalid JSON body");
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.body() == null) {
            exchange.sendResponseHeaders(reply.status(), -1);
            return;
        }
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- auth (GoTrue) ----

    private Reply auth(HttpExchange exchange, String method, String endpoint, List<String[]> query) throws IOException {
        String apiKey = header(exchange, "apikey");
        if (apiKey == null) {
            throw new HttpError(401, json("message", "No API key found in request"));
        }
        if (!apiKey.equals(ANON_KEY) && !apiKey.equals(SERVICE_KEY)) {
            throw new HttpError(401, json("message", "Invalid API key"));
        }
        JsonElement parsed = readJson(exchange);
        JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        if (endpoint.equals("signup") && method.equals("POST")) {
            return signUp(body);
        }
        if (endpoint.equals("token") && method.equals("POST")) {
            String grantType = param(query, "grant_type");
            if ("password".equals(grantType)) {
                return logIn(body);
            }
            if ("refresh_token".equals(grantType)) {
                return refresh(body);
            }
            throw new HttpError(400, json("error", "unsupported_grant_type",
                    "error_description", "Unsupported grant type: " + grantType));
        }
        // Only signup and the password and refresh_token grants exist; any other GoTrue endpoint,
        // such as logout or user, answers 404 here.
        throw new HttpError(404, json("code", 404, "error_code", "not_found", "msg", "No auth endpoint " + endpoint));
    }

    private synchronized Reply signUp(JsonObject body) {
        String email = stringField(body, "email").trim().toLowerCase();
        String password = stringField(body, "password");
        if (!email.contains("@")) {
            throw new HttpError(400, json("code", 400, "error_code", "validation_failed",
                    "msg", "Unable to validate email address: invalid format"));
        }
        if (password.length() < 6) {
            throw new HttpError(422, json("code", 422, "error_code", "weak_password",
                    "msg", "Password should be at least 6 characters"));
        }
        if (usersByEmail.containsKey(email)) {
            throw new HttpError(422, json("code", 422, "error_code", "user_already_exists",
                    "msg", "User already registered"));
        }
        User user = new User(uuid(), email, password, now());
        usersByEmail.put(email, user);
        // A session is issued at once, as GoTrue does only when email confirmation is off; there
        // is no confirmation mail and no pending state.
        return new Reply(200, issueSession(user));
    }

    private synchronized Reply logIn(JsonObject body) {
        User user = usersByEmail.get(stringField(body, "email").trim().toLowerCase());
        if (user == null || !user.password().equals(stringField(body, "password"))) {
            throw new HttpError(400, json("error", "invalid_grant", "error_description", "Invalid login credentials"));
        }
        return new Reply(200, issueSession(user));
    }

    private synchronized Reply refresh(JsonObject body) {
        String refreshToken = stringField(body, "refresh_token");
        User user = refreshTokens.get(refreshToken);
        if (user == null) {
            throw new HttpError(400, json("error", "invalid_grant",
                    "error_description", "Invalid Refresh Token: Refresh Token Not Found"));
        }
        if (usedRefreshTokens.contains(refreshToken)) {
            throw new HttpError(400, json("error", "invalid_grant",
                    "error_description", "Invalid Refresh Token: Already Used"));
        }
        usedRefreshTokens.add(refreshToken);
        return new Reply(200, issueSession(user));
    }

    private JsonObject issueSession(User user) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        long expiresAt = nowSeconds + ACCESS_TOKEN_TTL_SECONDS;
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject claims = json("sub", user.id(), "email", user.email(), "role", "authenticated",
                "aud", "authenticated", "iat", nowSeconds, "exp", expiresAt);
        String payload = encoder.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        // The third part is random bytes, not an HMAC signature, so the token cannot be verified
        // as a JWT. restCaller accepts it only by looking it up in accessTokens, and it stops
        // working once this server instance is gone.
        String accessToken = header + "." + payload + "." + randomToken(32);
        String refreshToken = randomToken(16);
        accessTokens.put(accessToken, new AccessGrant(user, expiresAt * 1000));
        refreshTokens.put(refreshToken, user);
        return json("access_token", accessToken, "token_type", "bearer", "expires_in", ACCESS_TOKEN_TTL_SECONDS,
                "expires_at", expiresAt, "refresh_token", refreshToken, "user", userJson(user));
    }

    private static JsonObject userJson(User user) {
        return json("id", user.id(), "aud", "authenticated", "role", "authenticated", "email", user.email(),
                "created_at", user.createdAt());
    }

    private static String stringField(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    /** Resolves the bearer token (or, without one, the apikey) of a /rest, /storage or /auth request. */
    private synchronized Caller restCaller(HttpExchange exchange) {
        String authorization = header(exchange, "Authorization");
        String apiKey = header(exchange, "apikey");
        // An absent apikey is accepted when a bearer token is present, unlike the Supabase
        // gateway, which refuses any request that has no apikey header.
        if (apiKey != null && !apiKey.equals(ANON_KEY) && !apiKey.equals(SERVICE_KEY)) {
            throw new HttpError(401, json("message", "Invalid API key"));
        }
        String token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : apiKey;
        if (token == null || token.isEmpty()) {
            throw new HttpError(401, json("message", "No API key found in request"));
        }
        if (token.equals(SERVICE_KEY)) {
            return new Caller("service_role", null, null);
        }
        if (token.equals(ANON_KEY)) {
            return new Caller("anon", null, null);
        }
        AccessGrant grant = accessTokens.get(token);
        if (grant == null) {
            throw postgrestError(JWT_REJECTED, "PGRST301", "invalid JWT");
        }
        // Expiry is read from the stored grant, not from the token's exp claim as PostgREST does.
        // expireAccessTokens sets every grant to 0, so the next request with any issued token gets
        // "JWT expired".
        if (System.currentTimeMillis() >= grant.expiresAtMillis()) {
            throw postgrestError(JWT_REJECTED, "PGRST301", "JWT expired");
        }
        return new Caller("authenticated", grant.user().id(), grant.user().email());
    }

    // ---- storage ----

    private Reply uploadObject(HttpExchange exchange, String key) throws IOException {
        Caller caller = restCaller(exchange);
        if (!caller.isService() && !caller.isUser()) {
            throw new HttpError(403, json("statusCode", "403", "error", "Unauthorized",
                    "message", "new row violates row-level security policy"));
        }
        int slash = key.indexOf('/');
        if (slash <= 0 || slash == key.length() - 1) {
            throw new HttpError(400, json("statusCode", "400", "error", "InvalidKey",
                    "message", "Expected /storage/v1/object/<bucket>/<path>"));
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String contentType = header(exchange, "Content-Type");
        boolean upsert = "true".equalsIgnoreCase(header(exchange, "x-upsert"));
        StoredObject stored =
                new StoredObject(uuid(), bytes, contentType == null ? "application/octet-stream" : contentType);
        synchronized (this) {
            if (objects.containsKey(key) && !upsert) {
                throw new HttpError(400, json("statusCode", "409", "error", "Duplicate",
                        "message", "The resource already exists"));
            }
            // No bucket has to exist and no storage policy is checked. Any signed-in user or the
            // service key may write any bucket and path; anon is the only caller refused. Supabase
            // storage would reject a bucket it does not know.
            objects.put(key, stored);
        }
        return new Reply(200, json("Key", key, "Id", stored.id()));
    }

    private void downloadObject(HttpExchange exchange, String key) throws IOException {
        StoredObject stored;
        synchronized (this) {
            // The public path serves any stored object, whatever its bucket, while Supabase serves
            // this path only for public buckets.
            stored = objects.get(key);
        }
        if (stored == null) {
            throw new HttpError(404, json("statusCode", "404", "error", "not_found", "message", "Object not found"));
        }
        exchange.getResponseHeaders().set("Content-Type", stored.contentType());
        exchange.sendResponseHeaders(200, stored.bytes().length == 0 ? -1 : stored.bytes().length);
        exchange.getResponseBody().write(stored.bytes());
    }
}
