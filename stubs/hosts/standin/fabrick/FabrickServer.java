// Stand-in for Fabrick's payment auth service (payments.sara-hub.cloud), the token calls the app's FabrickController makes.
package standin.fabrick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import standin.HttpStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fabrick's auth routes under /api/routes.php/auth/ for one merchant (API key and auth code):
 * key/createAuthToken (X-Api-Key, {authCode}) -> {authToken}; token/personification (AuthToken) ->
 * {personification: {token, expireAt}}; token/createJwtToken (AuthToken, {personificationToken}) -> {jwt}.
 * Every call needs a fresh 16-character X-Nonce and an X-Timestamp. The JWTs are HS256-signed with
 * this service's own secret, so the soft-POS side can check them with {@link #verify}.
 */
public class FabrickServer extends HttpStandIn {
    private static final String BASE = "/api/routes.php/auth/";
    /** Every call received: "path body". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final String apiKey, authCode;
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Set<String> nonces = new HashSet<>(), authTokens = new HashSet<>();
    /** Personification token -> expiry in epoch ms. */
    private final Map<String, Long> personifications = new HashMap<>();

    public FabrickServer(String apiKey, String authCode) {
        this.apiKey = apiKey;
        this.authCode = authCode;
    }

    /** True for a JWT this service signed whose expiry is still to come. */
    public boolean verify(String jwt) {
        String[] part = jwt == null ? new String[0] : jwt.split("\\.");
        if (part.length != 3 || !part[2].equals(sign(part[0] + "." + part[1])))
            return false;
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis();
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(path + " " + body);
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Headers h = ex.getRequestHeaders();
        String nonce = h.getFirst("X-Nonce"), token = h.getFirst("AuthToken");
        JsonObject out = new JsonObject();
        int code = 200;
        if (!ex.getRequestMethod().equals("POST") || nonce == null || nonce.length() != 16 || !nonces.add(nonce) || h.getFirst("X-Timestamp") == null) {
            code = 400;
            out.addProperty("message", "Bad request, nonce or timestamp");
        } else if (path.equals(BASE + "key/createAuthToken")) {
            if (apiKey.equals(h.getFirst("X-Api-Key")) && in.has("authCode") && authCode.equals(in.get("authCode").getAsString())) {
                String authToken = UUID.randomUUID().toString();
                authTokens.add(authToken);
                out.addProperty("authToken", authToken);
            } else {
                code = 401;
                out.addProperty("message", "Invalid API key or auth code");
            }
        } else if (!authTokens.contains(token)) {
            code = 401;
            out.addProperty("message", "Invalid AuthToken");
        } else if (path.equals(BASE + "token/personification")) {
            String p = UUID.randomUUID().toString();
            long exp = System.currentTimeMillis() + 3600_000L;
            personifications.put(p, exp);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject pers = new JsonObject();
            pers.addProperty("token", p);
            pers.addProperty("expireAt", utc.format(new Date(exp)));
            out.add("personification", pers);
        } else if (path.equals(BASE + "token/createJwtToken")) {
            Long exp = in.has("personificationToken") ? personifications.get(in.get("personificationToken").getAsString()) : null;
            if (exp == null || exp < System.currentTimeMillis()) {
                code = 401;
                out.addProperty("message", "Personification not valid");
            } else {
                JsonObject claims = new JsonObject();
                claims.addProperty("sub", apiKey);
                claims.addProperty("exp", System.currentTimeMillis() / 1000 + 600);
                String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(claims.toString());
                out.addProperty("jwt", unsigned + "." + sign(unsigned));
            }
        } else {
            code = 404;
            out.addProperty("message", "Not found");
        }
        reply(ex, code, out);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
