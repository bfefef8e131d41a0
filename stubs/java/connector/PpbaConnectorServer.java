// Stand-in for the PPBA connector server (the REST API of PpbaConnectorApi; not served): loopback only, state in memory.
package connector;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import ro.renriza.ppbacore.repository.ppbaconnector.models.PpbaConnectorErrorData.ErrorCode;

/**
 * Serves every endpoint of PpbaConnectorApi under /api/v1 on the loopback interface.
 * <p>
 * Sessions: a register session id (rsid) is known when non-empty and not yet used; a registration
 * that succeeds with it uses it up (later config fetches and registrations with it get 210; a
 * missing one gets 202). Login session ids (lsid) are accepted as sent.
 * Face vectors arrive encrypted by the ppba-native stand-in (see stubs/native/ppba_native.c) and are
 * decrypted here with the decryption_key sent beside them. Tokens are random strings that this
 * server issued: registration and final login tokens are accepted by the SSI endpoints; with OTP on,
 * face login issues a pending token whose 4-digit PIN is printed to stdout ("PIN for uid: 1234").
 * <p>
 * Settings (java.util.Properties; defaults in {@link #DEFAULTS}): min_version, ft, lt, dfmpt, ide,
 * face_photos (comma-separated), face_similarity_threshold, match_threshold (login match; empty =
 * face_similarity_threshold), otp, otp_lifetime, biometric_timeout (seconds), ssi_expires_in,
 * ssi_refresh_expires_in.
 * <p>
 * CLI: {@code java connector.PpbaConnectorServer [--port N] [--settings file.properties]} (port 0,
 * the default, picks a free port; the URL is printed).
 */
public final class PpbaConnectorServer {

    public static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("min_version", "0.0.0"),
            Map.entry("ft", "0.2"),
            Map.entry("lt", "100"),
            Map.entry("dfmpt", "0.7"),
            Map.entry("ide", "false"),
            Map.entry("face_photos", "portrait"),
            Map.entry("face_similarity_threshold", "0.8"),
            Map.entry("match_threshold", ""),
            Map.entry("otp", "false"),
            Map.entry("otp_lifetime", "60"),
            Map.entry("biometric_timeout", "30"),
            Map.entry("ssi_expires_in", "300"),
            Map.entry("ssi_refresh_expires_in", "1800"));

    private static final String PREFIX = "/api/v1";

    private final Properties settings = new Properties();
    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new HashMap<>();
    private final Set<String> usedSessions = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();          // issued token -> uid
    private final Map<String, PendingPin> pendingPins = new HashMap<>(); // OTP ppba token -> PIN
    private volatile String lastPin;

    private static final class User {
        final List<double[]> vectors;
        final String decryptionKey;
        String ssiStatus;

        User(List<double[]> vectors, String decryptionKey) {
            this.vectors = vectors;
            this.decryptionKey = decryptionKey;
        }
    }

    private static final class PendingPin {
        final String uid, pin;
        final long deadlineMillis;

        PendingPin(String uid, String pin, long deadlineMillis) {
            this.uid = uid;
            this.pin = pin;
            this.deadlineMillis = deadlineMillis;
        }
    }

    /** An error answer: HTTP status plus the {detail, error_code} body PpbaConnectorErrorData reads. */
    private static final class Failure extends Exception {
        final int status, code;

        Failure(int status, ErrorCode code, String detail) {
            super(detail);
            this.status = status;
            this.code = code.getIntValue();
        }
    }

    private PpbaConnectorServer(int port, Properties overrides) throws IOException {
        settings.putAll(DEFAULTS);
        if (overrides != null) settings.putAll(overrides);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on the loopback interface; port 0 picks a free port. Null settings: defaults. */
    public static PpbaConnectorServer start(int port, Properties settings) throws IOException {
        PpbaConnectorServer server = new PpbaConnectorServer(port, settings);
        server.http.start();
        return server;
    }

    /** The base URL to put in PpbaConfig's serverUrl (the API's paths are absolute). */
    public String getUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The PIN issued last (also printed to stdout), or null. */
    public String lastPin() {
        return lastPin;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        Properties settings = new Properties();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--settings")) {
                try (InputStream in = new FileInputStream(args[i + 1])) {
                    settings.load(in);
                }
            } else {
                throw new IllegalArgumentException("usage: [--port N] [--settings file.properties]");
            }
        }
        PpbaConnectorServer server = start(port, settings);
        System.out.println("PPBA connector stand-in listening on " + server.getUrl());
    }

    // ---- dispatch ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange), exchange);
        } catch (Failure f) {
            status = f.status;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("detail", f.getMessage());
            error.put("error_code", f.code);
            body = error;
        } catch (RuntimeException e) {
            status = 400;
            body = Map.of("detail", "Bad request: " + e, "error_code", 0);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String path, Map<String, String> query, HttpExchange exchange) throws Failure, IOException {
        if (method.equals("GET")) {
            if (path.equals(PREFIX + "/client/check_update")) return checkUpdate(query.get("version"));
            if (path.equals(PREFIX + "/register/config")) return registerConfig(query.get("rsid"));
            if (path.equals(PREFIX + "/login/config")) return loginConfig();
            if (path.startsWith(PREFIX + "/login/check/")) return loginCheck(path.substring((PREFIX + "/login/check/").length()));
        } else if (method.equals("POST")) {
            JsonObject json = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            switch (path) {
                case PREFIX + "/register/ppba_multiple": return registerPpbaMultiple(json);
                case PREFIX + "/login/ppba": return loginPpba(json);
                case PREFIX + "/login/pin": return loginPin(json);
                case PREFIX + "/register/ssi": return registerSsi(json);
                case PREFIX + "/login/ssi": return loginSsi(json);
                case PREFIX + "/develop/unregister": return unregister(json);
                case PREFIX + "/analytic/":
                case PREFIX + "/analytic": return analytic(json);
                default: break;
            }
        }
        throw new Failure(404, ErrorCode.UNKNOWN, "No such endpoint: " + method + " " + path);
    }

    // ---- endpoints ----

    private Object checkUpdate(String version) throws Failure {
        if (version == null) throw new Failure(400, ErrorCode.UNKNOWN, "Missing version");
        return Map.of("update_needed", compareVersions(version, setting("min_version")) < 0);
    }

    private Object registerConfig(String rsid) throws Failure {
        checkRegisterSession(rsid);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("ft", Double.parseDouble(setting("ft")));
        config.put("lt", Integer.parseInt(setting("lt")));
        config.put("dfmpt", Double.parseDouble(setting("dfmpt")));
        config.put("ide", Boolean.parseBoolean(setting("ide")));
        config.put("face_photos", facePhotos());
        config.put("face_similarity_threshold", Double.parseDouble(setting("face_similarity_threshold")));
        return config;
    }

    private Object loginConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("ft", Double.parseDouble(setting("ft")));
        config.put("lt", Integer.parseInt(setting("lt")));
        config.put("otp", Boolean.parseBoolean(setting("otp")));
        config.put("otp_lifetime", Integer.parseInt(setting("otp_lifetime")));
        config.put("biometric_timeout", Integer.parseInt(setting("biometric_timeout")));
        return config;
    }

    private Object loginCheck(String uid) throws Failure {
        if (!users.containsKey(uid)) throw new Failure(404, ErrorCode.LOGIN_UNAVAILABLE_305, "User not registered");
        return Map.of();
    }

    private Object registerPpbaMultiple(JsonObject json) throws Failure {
        String rsid = string(json, "rsid"), uid = string(json, "uid"), key = string(json, "decryption_key");
        checkRegisterSession(rsid);
        if (uid == null || uid.isEmpty() || key == null || !json.has("hefvs") || !json.get("hefvs").isJsonArray()) {
            throw new Failure(400, ErrorCode.REG_FAILED_BIOMETRIC_REGISTRATION_203, "uid, hefvs and decryption_key are required");
        }
        List<double[]> vectors = new ArrayList<>();
        for (JsonElement hefv : json.getAsJsonArray("hefvs")) {
            double[] vector = decrypt(hefv.getAsString(), key);
            if (vector == null || vector.length == 0) {
                throw new Failure(400, ErrorCode.REG_FAILED_BIOMETRIC_REGISTRATION_203, "Cannot decrypt face vector with the decryption key");
            }
            vectors.add(vector);
        }
        int needed = Math.max(1, facePhotos().length);
        if (vectors.size() < needed) {
            throw new Failure(400, ErrorCode.REG_INVALID_HEFVS_NUMBER_207, "Expected " + needed + " face vectors, got " + vectors.size());
        }
        double threshold = Double.parseDouble(setting("face_similarity_threshold"));
        for (double[] vector : vectors) {
            if (cosine(vectors.get(0), vector) < threshold) {
                throw new Failure(400, ErrorCode.REG_NON_SIMILAR_HEFVS_206, "Face vectors are not similar");
            }
        }
        users.put(uid, new User(vectors, key));
        usedSessions.add(rsid);
        return Map.of("token", issueToken(uid));
    }

    private Object loginPpba(JsonObject json) throws Failure {
        String uid = string(json, "uid"), key = string(json, "decryption_key"), hefv = string(json, "hefv");
        User user = uid == null ? null : users.get(uid);
        if (user == null) throw new Failure(404, ErrorCode.LOGIN_UNAVAILABLE_305, "User not registered");
        double[] vector = key == null || hefv == null ? null : decrypt(hefv, key);
        if (vector == null || !key.equals(user.decryptionKey)) {
            throw new Failure(401, ErrorCode.LOGIN_INVALID_DECRYPTION_KEY_306, "Invalid decryption key");
        }
        String match = setting("match_threshold");
        double threshold = Double.parseDouble(match.isEmpty() ? setting("face_similarity_threshold") : match);
        double best = -1;
        for (double[] registered : user.vectors) best = Math.max(best, cosine(registered, vector));
        if (best < threshold) throw new Failure(401, ErrorCode.LOGIN_LOW_FACE_MATCHING_PERCENT_301, "Face does not match");

        if (!Boolean.parseBoolean(setting("otp"))) return Map.of("token", issueToken(uid));
        String pending = randomToken();
        String pin = String.format("%04d", random.nextInt(10000));
        pendingPins.put(pending, new PendingPin(uid, pin,
                System.currentTimeMillis() + 1000L * Integer.parseInt(setting("otp_lifetime"))));
        lastPin = pin;
        System.out.println("PIN for " + uid + ": " + pin);
        return Map.of("token", pending);
    }

    private Object loginPin(JsonObject json) throws Failure {
        String token = string(json, "ppba_token");
        PendingPin pending = token == null ? null : pendingPins.get(token);
        if (pending == null) throw new Failure(401, ErrorCode.LOGIN_INVALID_PPBA_TOKEN_302, "Invalid PPBA token");
        if (System.currentTimeMillis() > pending.deadlineMillis) {
            pendingPins.remove(token);
            throw new Failure(401, ErrorCode.LOGIN_EXPIRED_PIN_307, "PIN expired");
        }
        if (!pending.pin.equals(string(json, "pin"))) throw new Failure(401, ErrorCode.LOGIN_INVALID_PIN_304, "Invalid PIN");
        pendingPins.remove(token);
        return Map.of("token", issueToken(pending.uid));
    }

    private Object registerSsi(JsonObject json) throws Failure {
        String uid = issuedUid(string(json, "ppba_token"));
        if (uid == null) throw new Failure(401, ErrorCode.REG_INVALID_PPBA_TOKEN_201, "Invalid PPBA token");
        users.get(uid).ssiStatus = string(json, "status");
        return Map.of();
    }

    private Object loginSsi(JsonObject json) throws Failure {
        String uid = issuedUid(string(json, "ppba_token"));
        if (uid == null) throw new Failure(401, ErrorCode.LOGIN_INVALID_PPBA_TOKEN_302, "Invalid PPBA token");
        String ssiToken = string(json, "ssi_token");
        if (ssiToken == null || ssiToken.isEmpty()) throw new Failure(401, ErrorCode.LOGIN_INVALID_SSI_TOKEN_303, "Invalid SSI token");
        String sessionState = randomToken();
        String idClaims = gson.toJson(Map.of("sub", uid, "session_state", sessionState));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("access_token", issueToken(uid));
        payload.put("expires_in", Integer.parseInt(setting("ssi_expires_in")));
        payload.put("refresh_token", randomToken());
        payload.put("refresh_expires_in", Integer.parseInt(setting("ssi_refresh_expires_in")));
        payload.put("token_type", "Bearer");
        payload.put("id_token", Base64.getUrlEncoder().withoutPadding().encodeToString(idClaims.getBytes(StandardCharsets.UTF_8)));
        payload.put("session_state", sessionState);
        payload.put("scope", "openid");
        return payload;
    }

    private Object unregister(JsonObject json) throws Failure {
        String uid = string(json, "uid");
        if (uid == null) throw new Failure(400, ErrorCode.UNKNOWN, "Missing uid");
        users.remove(uid);
        tokens.values().removeIf(uid::equals);
        pendingPins.values().removeIf(p -> p.uid.equals(uid));
        return Map.of();
    }

    private Object analytic(JsonObject json) throws Failure {
        String event = string(json, "event");
        if (event == null) throw new Failure(400, ErrorCode.UNKNOWN, "Missing event");
        System.out.println("Analytic event: " + event);
        return Map.of();
    }

    // ---- helpers ----

    private void checkRegisterSession(String rsid) throws Failure {
        if (rsid == null || rsid.isEmpty()) throw new Failure(400, ErrorCode.REG_INVALID_REGISTRATION_SESSION_202, "Invalid registration session");
        if (usedSessions.contains(rsid)) throw new Failure(409, ErrorCode.REG_SESSION_ALREADY_COMPLETED_210, "Registration session already completed");
    }

    /** The uid of an issued, still valid token whose user is registered, or null. */
    private String issuedUid(String token) {
        String uid = token == null ? null : tokens.get(token);
        return uid != null && users.containsKey(uid) ? uid : null;
    }

    private String issueToken(String uid) {
        String token = randomToken();
        tokens.put(token, uid);
        return token;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String setting(String key) {
        return settings.getProperty(key, DEFAULTS.get(key)).trim();
    }

    private String[] facePhotos() {
        return Arrays.stream(setting("face_photos").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * Orders versions as ro.renriza.ppbacore.SemanticVersion does (that class needs the Android
     * framework, so it is mirrored here): major, minor, patch, then a release above any
     * pre-release, pre-releases as plain strings; build metadata ignored.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\+")[0].split("-", 2), pb = b.split("\\+")[0].split("-", 2);
        String[] na = pa[0].split("\\."), nb = pb[0].split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(Integer.parseInt(na[i]), Integer.parseInt(nb[i]));
            if (c != 0) return c;
        }
        if (pa.length == 1 || pb.length == 1) return pb.length - pa.length;
        return pa[1].compareTo(pb[1]);
    }

    private static double cosine(double[] a, double[] b) {
        if (a.length != b.length) return 0;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /**
     * Reverses the ppba-native stand-in's encryption (format in stubs/native/ppba_native.c):
     * base64(nonce[16] | tag[16] | masked doubles). Null when the key is not the vector's pair.
     */
    static double[] decrypt(String hefvBase64, String secretKeyBase64) {
        try {
            byte[] data = Base64.getDecoder().decode(hefvBase64);
            byte[] secret = Base64.getDecoder().decode(secretKeyBase64);
            if (data.length < 32 || (data.length - 32) % 8 != 0) return null;
            byte[] pub = MessageDigest.getInstance("SHA-256").digest(secret);
            byte[] nonce = Arrays.copyOfRange(data, 0, 16);
            byte[] plain = new byte[data.length - 32];
            byte[] block = null;
            for (int j = 0; j < plain.length; j++) {
                if (j % 32 == 0) {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(pub);
                    md.update(nonce);
                    block = md.digest(ByteBuffer.allocate(4).putInt(j / 32).array());
                }
                plain[j] = (byte) (data[32 + j] ^ block[j % 32]);
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(pub);
            md.update(nonce);
            byte[] tag = Arrays.copyOf(md.digest(plain), 16);
            if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(data, 16, 32))) return null;
            double[] vector = new double[plain.length / 8];
            ByteBuffer.wrap(plain).asDoubleBuffer().get(vector);
            return vector;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
