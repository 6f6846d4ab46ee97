// Stand-in for the Dojo payment API (api.dojo.tech) and one of its card terminals, as the app's DojoProtocol calls them.
package standin.dojo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import standin.HttpStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dojo's REST API on a loopback address, with one terminal: payment intents, terminal sessions (sale),
 * their status, the signature check and cancel. Every call needs "Authorization: Basic key" and a
 * "version"; all but the intent also a "software-house-id". A session is InitiateRequested, then
 * Initiated on the next status read, then the card presented does what {@link #card} says.
 */
public class DojoServer extends HttpStandIn {
    /**
     * Card outcomes: approved, declined (both end the session), a signature to check (until the signature call), the customer
     * cancels (until the cancel call).
     */
    public static final String APPROVE = "Captured", DECLINE = "Declined", SIGNATURE = "SignatureVerificationRequired", CANCEL = "CancelRequested";
    /** What the next card presented at the terminal does. */
    public volatile String card = APPROVE;
    /** Every call received: "METHOD uri body". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final String apiKey, terminalId, tid;
    private final Map<String, JsonObject> intents = new HashMap<>(), sessions = new HashMap<>();
    private String terminalStatus = "Available";
    private int next = 1;

    public DojoServer(String apiKey, String terminalId, String tid) {
        this.apiKey = apiKey;
        this.terminalId = terminalId;
        this.tid = tid;
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(method + " " + ex.getRequestURI() + " " + body);
        JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Headers h = ex.getRequestHeaders();
        String[] p = path.split("/");
        JsonObject s = p.length > 2 && p[1].equals("terminal-sessions") ? sessions.get(p[2]) : null;
        JsonObject out;
        if (!("Basic " + apiKey).equals(h.getFirst("Authorization")) || h.getFirst("version") == null)
            out = error(401, "Unauthorized");
        else if (!path.equals("/payment-intents") && h.getFirst("software-house-id") == null)
            out = error(400, "software-house-id missing");
        else if (method.equals("POST") && path.equals("/payment-intents"))
            out = createIntent(in);
        else if (method.equals("POST") && path.equals("/terminal-sessions"))
            out = createSession(in);
        else if (s == null)
            out = error(404, "Not found");
        else if (method.equals("GET") && p.length == 3)
            out = poll(s);
        else if (method.equals("PUT") && p.length == 4 && p[3].equals("signature") && status(s).equals(SIGNATURE)) {
            boolean accepted = in.has("accepted") && in.get("accepted").getAsBoolean();
            out = s.deepCopy();
            out.addProperty("status", accepted ? "SignatureVerificationAccepted" : "SignatureVerificationRejected");
            // An accepted signature completes the payment; a rejected one ends the session there.
            if (accepted) capture(s);
            else end(s, "SignatureVerificationRejected");
        } else if (method.equals("PUT") && p.length == 4 && p[3].equals("cancel") && !finished(s)) {
            end(s, "Canceled");
            out = s.deepCopy();
        } else
            out = error(409, "Not allowed in status " + status(s));
        reply(ex, out.has("title") ? out.get("status").getAsInt() : 200, out);
    }

    private JsonObject createIntent(JsonObject in) {
        JsonObject amount = in.has("amount") ? in.getAsJsonObject("amount") : null;
        if (amount == null || !amount.has("value") || amount.get("value").getAsLong() <= 0 || !amount.has("currencyCode"))
            return error(400, "amount required");
        JsonObject pi = new JsonObject();
        pi.addProperty("id", "pi_" + next++);
        pi.addProperty("status", "Created");
        pi.add("amount", amount);
        pi.addProperty("reference", in.has("reference") ? in.get("reference").getAsString() : "");
        pi.addProperty("createdAt", now(0));
        pi.addProperty("expireAt", now(3600));
        intents.put(pi.get("id").getAsString(), pi);
        return pi;
    }

    private JsonObject createSession(JsonObject in) {
        JsonObject details = in.has("details") ? in.getAsJsonObject("details") : new JsonObject();
        JsonObject sale = details.has("sale") ? details.getAsJsonObject("sale") : new JsonObject();
        JsonObject pi = sale.has("paymentIntentId") ? intents.get(sale.get("paymentIntentId").getAsString()) : null;
        if (!terminalId.equals(in.has("terminalId") ? in.get("terminalId").getAsString() : "") || !details.has("sessionType")
                || !details.get("sessionType").getAsString().equals("Sale"))
            return error(400, "terminalId and a Sale session required");
        if (pi == null || !status(pi).equals("Created"))
            return error(404, "Payment intent not found or not payable");
        if (!terminalStatus.equals("Available"))
            return error(409, "Terminal busy");
        terminalStatus = "Busy";
        JsonObject s = new JsonObject();
        s.addProperty("id", "ts_" + next++);
        s.addProperty("terminalId", terminalId);
        s.addProperty("paymentIntentId", pi.get("id").getAsString());
        s.addProperty("status", "InitiateRequested");
        s.addProperty("createdAt", now(0));
        s.addProperty("expiredAt", now(300));
        sessions.put(s.get("id").getAsString(), s);
        return s;
    }

    /** One status read: the terminal moves the session on by one step. */
    private JsonObject poll(JsonObject s) {
        if (status(s).equals("InitiateRequested"))
            s.addProperty("status", "Initiated");
        else if (status(s).equals("Initiated")) {
            if (card.equals(APPROVE)) capture(s);
            else if (card.equals(SIGNATURE) || card.equals(CANCEL)) s.addProperty("status", card);
            // Declined (or any other final outcome): the session ends there and frees the terminal, as a cancelled one does.
            else end(s, card);
        }
        return s.deepCopy();
    }

    /** The payment is taken: the intent is captured and the terminal prints its receipt lines. */
    private void capture(JsonObject s) {
        JsonObject pi = intents.get(s.get("paymentIntentId").getAsString());
        pi.addProperty("status", "Captured");
        long cents = pi.getAsJsonObject("amount").get("value").getAsLong();
        JsonArray lines = new JsonArray();
        lines.add(line("DOJO STAND-IN", "AlignCenter"));
        lines.add(line("VENDITA", "AlignCenter"));
        lines.add(line("TID " + tid, "AlignLeft"));
        lines.add(line(now(0), "AlignLeft"));
        lines.add(line("IMPORTO EUR " + String.format(Locale.ITALY, "%.2f", cents / 100.0), "AlignEnd"));
        lines.add(line("RIF. " + pi.get("reference").getAsString(), "AlignLeft"));
        lines.add(line("TRANSAZIONE APPROVATA", "AlignCenter"));
        JsonObject receipt = new JsonObject();
        receipt.add("lines", lines);
        s.add("receipt", receipt);
        end(s, "Captured");
    }

    private void end(JsonObject s, String status) {
        s.addProperty("status", status);
        terminalStatus = "Available";
    }

    private static boolean finished(JsonObject s) {
        return !status(s).equals("InitiateRequested") && !status(s).equals("Initiated") && !status(s).equals(CANCEL)
                && !status(s).equals(SIGNATURE);
    }

    private static String status(JsonObject o) {
        return o.get("status").getAsString();
    }

    private static JsonObject line(String value, String align) {
        JsonObject text = new JsonObject(), l = new JsonObject();
        text.addProperty("value", value);
        text.addProperty("align", align);
        l.addProperty("lineType", "Text");
        l.add("text", text);
        return l;
    }

    private static JsonObject error(int status, String title) {
        JsonObject e = new JsonObject();
        e.addProperty("status", status);
        e.addProperty("title", title);
        return e;
    }

    private static String now(long plusSeconds) {
        return Instant.now().plusSeconds(plusSeconds).truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
