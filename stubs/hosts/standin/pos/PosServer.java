// Stand-in for the restaurant POS server, used by the tests and the start command: UDP discovery and one JSON line per TCP request.
package standin.pos;

import static standin.pos.Restaurant.b;
import static standin.pos.Restaurant.d;
import static standin.pos.Restaurant.flat;
import static standin.pos.Restaurant.i;
import static standin.pos.Restaurant.l;
import static standin.pos.Restaurant.obj;
import static standin.pos.Restaurant.round2;
import static standin.pos.Restaurant.s;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's POS server on a loopback address (127.0.0.1 unless given): discovery datagrams on udpPort (0: none), and on tcpPort one
 * JSON line in and one single-line JSON answer out per connection.
 */
public class PosServer {
    public final Restaurant state;
    /** Every request line and discovery datagram received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * PRINT_FISCALE answer: an ECR address (restaurant.json's Server.IpEcr), {ipEcr, scontrino} for
     * the app to print on its Axon ECR; null, the server prints the receipt itself (fiscalResponse).
     */
    public volatile String ecrAddress;
    private final String host;
    private final int tcpPort, udpPort;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private ServerSocket tcp;
    private Thread acceptor, discoverer;
    private DatagramSocket udp;

    public PosServer(int tcpPort, int udpPort) {
        this("127.0.0.1", tcpPort, udpPort);
    }

    /** On another loopback address (127.x.y.z), so that several servers can run side by side. */
    public PosServer(String host, int tcpPort, int udpPort) {
        this.host = host;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        state = new Restaurant(host);
        ecrAddress = s(state.server, "IpEcr").isEmpty() ? null : s(state.server, "IpEcr");
    }

    /** The server and the stand-ins its restaurant names, until stopped. */
    public static void main(String[] args) throws Exception {
        PosServer server = new PosServer(2000, 8888);
        server.start();
        System.out.println("POS stand-in on 127.0.0.1: tcp 2000, udp 8888");
        System.out.println(new StandIns(server.state));
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getByName(host), tcpPort));
        acceptor = daemon(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket s = tcp.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        if (udpPort != 0) {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(InetAddress.getByName(host), udpPort));
            discoverer = daemon(this::discovery);
        }
    }

    public void stop() {
        try {
            if (tcp != null) tcp.close();
        } catch (IOException e) {
            // already closed
        }
        if (udp != null) udp.close();
        // The ports stay bound until the accept and receive in progress return: wait for them, so that the next server can bind.
        try {
            if (acceptor != null) acceptor.join(5000);
            if (discoverer != null) discoverer.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bound TCP port (useful with tcpPort 0). */
    public int port() {
        return tcp.getLocalPort();
    }

    /** The received TCP requests with this Header, parsed. */
    public List<JsonObject> received(String header) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (received) {
            for (String r : received) {
                JsonObject o = JsonParser.parseString(r).getAsJsonObject();
                if (header.equals(s(o, "Header"))) out.add(o);
            }
        }
        return out;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "pos-standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void discovery() {
        byte[] buf = new byte[16000];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                received.add(msg);
                if (!"DISCOVERY_MOBI_REQUEST".equals(s(JsonParser.parseString(msg).getAsJsonObject(), "Header"))) continue;
                JsonObject sv = state.server;
                byte[] out = gson.toJson(obj("Header", "DISCOVERY_MOBI_RESPONSE", "EndPoint", s(sv, "EndPoint"), "Body", s(sv, "Name"),
                        "AuthToken", s(sv, "AuthToken"), "havePosOrder", b(sv, "havePosOrder"))).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or not a JSON datagram
            }
        }
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            s.setSoTimeout(30000);
            String line = in.readLine();
            if (line == null) return;
            received.add(line);
            String res;
            // The answer shares the state's objects, so it is written out under the same lock.
            synchronized (this) {
                res = gson.toJson(handle(JsonParser.parseString(line).getAsJsonObject()));
            }
            OutputStream out = s.getOutputStream();
            out.write((res + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            // a bad line gets no answer, as the app then reports its generic error
        }
    }

    private static void code(JsonObject res, int code) {
        res.addProperty("Code", code);
        res.add("Errors", new JsonArray());
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private JsonObject handle(JsonObject req) {
        Restaurant r = state;
        String h = s(req, "Header");
        JsonObject res = obj("Header", h.replace("REQUEST", h.contains("FISCALE") ? "REPONSE" : "RESPONSE"));
        if (!"YOUR_MOBI_TOKEN".equals(s(req, "Token")))
            return obj("Header", "SOCKET_AUTH_FAILED", "Code", -1, "Result", -3, "ServerError", 403);
        int t = i(req, "IdTavolo"), n = Math.max(1, i(req, "NConto")), cam = i(req, "IdCameriere");
        JsonObject tav = r.tavolo(t);
        code(res, 0);
        switch (h) {
            case "SYNCDATA_MOBI_REQUEST":
                for (String k : r.sync.keySet()) res.add(k, r.sync.get(k));
                res.add("Tavoli", r.tavoliOut());
                res.add("Conti", r.conti);
                break;
            case "UPDATESALA_REQUEST":
                res.add("Sale", r.sync.get("Sale"));
                res.add("Tavoli", r.tavoliOut());
                res.add("Conti", r.conti);
                res.add("Bookings", r.bookings);
                break;
            case "UPDATETAVOLI_MOBI_REQUEST":
                res.add("Tavoli", i(req, "withTavoli") == 1 ? r.tavoliOut() : new JsonArray());
                res.add("Conti", r.conti);
                break;
            case "UPDATETAVOLO_MOBI_REQUEST": {
                if (tav == null) {
                    res.addProperty("errorMsg", "Tavolo " + t + " non trovato");
                    break;
                }
                // A joined table also gets the rows of the table it is joined to.
                JsonArray mov = new JsonArray(), acc = new JsonArray(), at = new JsonArray();
                int dest = i(tav, "IdUnitoDestinatario");
                r.rows(t, 0).forEach(mov::add);
                if (dest != 0) r.rows(dest, 0).forEach(mov::add);
                for (JsonObject m : flat(mov)) {
                    JsonObject a = r.find(r.acconti, "IdVenban", i(m, "Id"));
                    if (a != null) acc.add(a);
                }
                for (JsonElement e : r.turni)
                    if (i(e.getAsJsonObject(), "IdTavolo") == t || (dest != 0 && i(e.getAsJsonObject(), "IdTavolo") == dest)) at.add(e);
                res.add("NewMovimenti", mov);
                res.add("Acconti", acc);
                res.add("AvanzamentoTurno", at);
                break;
            }
            case "PRINTDATA_MOBI_REQUEST": {
                if (tav == null || r.cameriere(cam) == null) {
                    code(res, tav == null ? -4 : -1);
                    break;
                }
                Map<Integer, Integer> ids = new HashMap<>();
                JsonArray righe = new JsonArray();
                for (JsonElement e : arr(req, "Turni"))
                    r.avanza(i(e.getAsJsonObject(), "IdTavolo"), i(e.getAsJsonObject(), "NConto"), i(e.getAsJsonObject(), "NTurno"));
                for (JsonElement e : arr(req, "NewMovimenti")) {
                    JsonObject m = r.store(e.getAsJsonObject(), ids, t, i(req, "IdSala"), n, b(req, "ForcePrinted"), b(req, "Stampare"));
                    r.rows.add(m);
                    r.open(r.conto(t, i(m, "NConto")), cam);
                    for (JsonObject p : flat(List.of(m)))
                        if (i(p, "Stampato") == 1) righe.add(i(p, "Id"));
                }
                // Deposits name the app's local row id; they are kept under the server's.
                for (JsonElement e : arr(req, "acconti")) {
                    JsonObject a = e.getAsJsonObject();
                    Integer id = ids.get(i(a, "IdVenban"));
                    if (id != null)
                        r.acconti.add(obj("IdVenban", id, "descrizione", s(a, "Descrizione"), "totale", d(a, "Totale"), "id_iva", i(a, "IdIva")));
                }
                if (l(req, "IdBooking") != 0) r.book(l(req, "IdBooking"), t, n);
                if (righe.size() > 0) r.stampa("COMANDA", t, n, cam, righe).addProperty("Offline", i(req, "forceOfflineNumComanda"));
                r.recompute(t);
                break;
            }
            case "ONLYPRINT_MOBI_REQUEST": {
                if (tav == null) {
                    code(res, -4);
                    break;
                }
                JsonArray righe = new JsonArray();
                for (JsonObject m : flat(r.rows(t, n)))
                    if (i(m, "Stampato") == 0 && r.turnCome(m, t, n)) {
                        m.addProperty("Stampato", 1);
                        righe.add(i(m, "Id"));
                    }
                if (righe.size() > 0) r.stampa("COMANDA", t, n, cam, righe).addProperty("Offline", i(req, "forceOfflineNumComanda"));
                break;
            }
            case "UPDATE_BOOKING_MOBI_REQUEST":
                if (tav == null) code(res, -4);
                else {
                    r.book(l(req, "IdBooking"), t, n);
                    r.recompute(t);
                }
                break;
            case "ANNULLA_MOBI_REQUEST": {
                if (tav == null) {
                    code(res, -4);
                    break;
                }
                JsonArray righe = ids(flat(r.rows(t, n)));
                r.clear(t, n);
                if (i(req, "print") == 1) r.stampa("ANNULLO", t, n, cam, righe).addProperty("motivazione", s(req, "motivazione"));
                r.recompute(t);
                break;
            }
            case "ANNULLAPIETANZA_MOBI_REQUEST": {
                JsonObject m = r.row(i(req, "RemoteId"));
                if (m == null) {
                    code(res, -4);
                    break;
                }
                int mt = i(m, "IdTavolo"), mn = i(m, "NConto");
                r.removeRow(r.rows, i(m, "Id"));
                if (r.rows(mt, mn).isEmpty()) r.clear(mt, mn);
                if (i(req, "print") == 1) r.stampa("ANNULLO", mt, mn, cam, ids(List.of(m))).addProperty("motivazione", s(req, "motivazione"));
                r.recompute(mt);
                break;
            }
            case "EDITPIETANZA_MOBI_REQUEST": {
                JsonObject m = r.row(i(req, "RemoteId"));
                if (m == null) {
                    code(res, -4);
                    break;
                }
                double q = d(req, "newQty"), p = d(req, "newPrice");
                if (d(m, "Prezzo") == d(m, "PrezzoScontato")) m.addProperty("Prezzo", p);
                m.addProperty("Qty", q);
                m.addProperty("PrezzoScontato", p);
                m.addProperty("Totale", round2(q * p));
                m.addProperty("DescrizioneProdotto", s(req, "newDesc"));
                m.addProperty("NTurno", i(req, "newTurno"));
                m.addProperty("DataVar", Restaurant.now());
                if (i(req, "print") == 1) r.stampa("VARIAZIONE", i(m, "IdTavolo"), i(m, "NConto"), cam, ids(List.of(m)));
                r.recompute(i(m, "IdTavolo"));
                break;
            }
            case "RISTAMPACOMANDA_MOBI_REQUEST": {
                JsonArray righe = new JsonArray(), errors = new JsonArray();
                for (JsonObject m : flat(r.rows(t, n)))
                    if (i(m, "Stampato") == 1) righe.add(i(m, "Id"));
                if (tav == null || righe.size() == 0) {
                    code(res, -4);
                    break;
                }
                for (JsonElement e : arr(req, "idSTPComande"))
                    if (r.find(r.sync.getAsJsonArray("StpComande"), "IdStampante", e.getAsInt()) == null) errors.add("Stampante " + e.getAsInt());
                r.stampa("RISTAMPA", t, n, cam, righe).add("Stampanti", arr(req, "idSTPComande"));
                res.add("Errors", errors);
                break;
            }
            case "PRINTTURNO_MOBI_REQUEST": {
                if (tav == null) {
                    code(res, -4);
                    break;
                }
                int turno = i(req, "Turno");
                if (b(req, "Avanza")) r.avanza(t, n, turno);
                JsonArray righe = new JsonArray();
                for (JsonObject m : flat(r.rows(t, n)))
                    if (i(m, "NTurno") == turno) {
                        m.addProperty("Stampato", 1);
                        righe.add(i(m, "Id"));
                    }
                r.stampa("TURNO", t, n, cam, righe).addProperty("Turno", turno);
                r.recompute(t);
                break;
            }
            case "PRINTPRECONTO_MOBI_REQUEST":
                if (tav == null || r.rows(t, n).isEmpty()) code(res, -4);
                else {
                    // The pre-bill lists the account's rows and total as the server holds them, with the service it was sent.
                    JsonObject st = r.stampa("PRECONTO", t, n, cam, ids(flat(r.rows(t, n))));
                    st.add("Stampanti", arr(req, "stpPreconto"));
                    st.addProperty("totale", d(r.conto(t, n), "totale"));
                    st.add("service", req.get("service"));
                    r.conto(t, n).addProperty("stato", 2);
                    r.recompute(t);
                }
                break;
            case "SPOSTA_MOBI_REQUEST": {
                int src = i(req, "IdTavoloSorgente"), dst = i(req, "IdTavoloDestinazione");
                JsonObject ts = r.tavolo(src), td = r.tavolo(dst);
                if (ts == null || td == null || src == dst || r.busy(dst)) {
                    code(res, -6);
                    break;
                }
                int listino = i(r.find(r.sync.getAsJsonArray("Sale"), "IdSala", i(td, "IdSala")), "IdListino");
                for (JsonObject m : r.move(src, dst)) {
                    Double p = r.prezzo(i(m, "IdProdotto"), listino);
                    if (b(req, "updateTotali") && p != null && s(m, "Tipo").equals("P")) {
                        m.addProperty("Prezzo", p);
                        m.addProperty("PrezzoScontato", p);
                        m.addProperty("Totale", round2(p * d(m, "Qty")));
                        m.addProperty("IdListino", listino);
                    }
                }
                r.conti(dst).forEach(r.conti::remove);
                r.conti(src).forEach(c -> c.addProperty("id_tavolo", dst));
                td.addProperty("NumeroConti", i(ts, "NumeroConti"));
                ts.addProperty("NumeroConti", 1);
                if (r.pins.containsKey(src)) r.pins.put(dst, r.pins.remove(src));
                r.recompute(src);
                r.recompute(dst);
                break;
            }
            case "UNISCI_MOBI_REQUEST": {
                int src = i(req, "IdTavoloSorgente"), dst = i(req, "IdTavoloDestinazione");
                JsonObject ts = r.tavolo(src), td = r.tavolo(dst);
                if (ts == null || td == null) {
                    code(res, -6);
                    break;
                }
                if (src != dst) {
                    // The source shows the destination's accounts; its rows and open accounts move there.
                    r.move(src, dst);
                    for (JsonObject c : r.conti(src)) {
                        JsonObject cd = r.conto(dst, i(c, "conto"));
                        if (i(c, "stato") != 0 && i(cd, "stato") == 0)
                            for (String k : new String[]{"stato", "timpestamp_apertura", "id_cameriere", "id_booking"}) cd.add(k, c.get(k));
                        r.free(c);
                    }
                    ts.addProperty("IdUnitoDestinatario", dst);
                    td.addProperty("IdUnitoSorgente", src);
                    td.addProperty("NumeroConti", Math.max(i(td, "NumeroConti"), i(ts, "NumeroConti")));
                }
                if (l(req, "IdBooking") != 0) r.book(l(req, "IdBooking"), dst, 1);
                r.recompute(src);
                r.recompute(dst);
                break;
            }
            case "DIVIDI_MOBI_REQUEST": {
                int k = i(req, "NConto");
                boolean busyAbove = false;
                for (JsonObject c : r.conti(t))
                    busyAbove |= i(c, "conto") > k && (i(c, "stato") != 0 || !r.rows(t, i(c, "conto")).isEmpty());
                if (tav == null || k < 1 || busyAbove) {
                    code(res, tav == null ? -4 : -6);
                    break;
                }
                for (JsonObject c : r.conti(t))
                    if (i(c, "conto") > k) r.conti.remove(c);
                tav.addProperty("NumeroConti", k);
                r.recompute(t);
                break;
            }
            case "SVUOTA_MOBI_REQUEST": {
                int id = i(req.getAsJsonObject("Tavolo"), "IdTavolo");
                JsonObject tv = r.tavolo(id);
                if (tv == null) {
                    code(res, -4);
                    break;
                }
                r.clear(id, 0);
                for (JsonObject c : r.conti(id))
                    if (i(c, "conto") > 1) r.conti.remove(c);
                for (String k : new String[]{"IdUnitoDestinatario", "IdUnitoSorgente"}) {
                    JsonObject other = r.tavolo(i(tv, k));
                    if (other != null) {
                        other.addProperty("IdUnitoDestinatario", 0);
                        other.addProperty("IdUnitoSorgente", 0);
                    }
                    tv.addProperty(k, 0);
                }
                tv.addProperty("NumeroConti", 1);
                r.pins.remove(id);
                r.recompute(id);
                break;
            }
            case "UPDATE_DESC_TAV_REQUEST":
                if (tav == null) code(res, -4);
                else r.conto(t, 1).addProperty("descrizione_conto", s(req, "newDesc"));
                break;
            case "SELFORDER_MOBI_REQUEST":
                if (tav == null) code(res, -4);
                else res.addProperty("Pin", r.pins.computeIfAbsent(t, k -> String.format("%06d", new SecureRandom().nextInt(1000000))));
                break;
            case "CHANGE_BOOKING_REQUEST": {
                JsonObject bo = r.find(r.bookings, "_id", l(req, "IdBooking"));
                JsonObject w = r.cameriere(cam);
                int err = bo == null ? 404 : w == null || i(w, "CambiaStatoPrenotazione") != 1 ? 403 : 200;
                if (err == 200) bo.addProperty("ext_stato", i(req, "stato"));
                res.addProperty("ServerError", err);
                res.add("Bookings", r.bookings);
                break;
            }
            case "ESISTENZAPRODOTTO_MOBI_REQUEST": {
                JsonObject p = r.find(r.sync.getAsJsonArray("Prodotti"), "Id", i(req, "IdProduct"));
                if (p == null) {
                    code(res, -4);
                    break;
                }
                double sold = 0;
                for (JsonObject m : flat(r.rows))
                    if (i(m, "IdProdotto") == i(p, "Id")) sold += d(m, "Qty");
                res.add("stock", obj("pv", s(r.server, "PuntoVendita"), "codice", s(p, "Codice"), "descrizione", s(p, "Descrizione"),
                        "esistenza", d(p, "Esistenza"), "currEsistenzaScaricata", sold));
                break;
            }
            case "PRINTMESSAGE_MOBI_REQUEST":
                if (!md5(s(r.server, "AuthToken")).equalsIgnoreCase(s(req, "AuthToken"))) code(res, -1);
                else {
                    JsonObject st = r.stampa("MESSAGGIO", t, 0, cam, new JsonArray());
                    st.addProperty("Message", s(req, "Message"));
                    st.addProperty("Immagine", req.has("imageBit"));
                    st.add("Stampanti", arr(req, "StpComande"));
                }
                break;
            case "POS_CONFIGURATION_MOBI_REQUEST": {
                JsonArray conf = new JsonArray();
                for (JsonElement e : r.data.getAsJsonArray("ConfPosOrder")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    // BF Pay parameters travel encrypted with the AuthToken.
                    if (i(c, "modello") == 7) c.addProperty("jspParm", encrypt(c.get("jspParm").toString()));
                    conf.add(c);
                }
                res.add("ConfPosOrder", conf);
                break;
            }
            case "PRINT_FISCALE_MOBI_REQUEST":
                printFiscale(req, res);
                break;
            case "COMPLETE_PRINT_FISCALE_MOBI_REQUEST": {
                int ft = i(req, "idTavolo"), fn = Math.max(1, i(req, "nConto"));
                JsonObject dati = req.has("datiStampa") && req.get("datiStampa").isJsonObject() ? req.getAsJsonObject("datiStampa") : new JsonObject();
                if (r.tavolo(ft) == null || r.rows(ft, fn).isEmpty()) res.addProperty("Result", -1);
                // The ECR refused the receipt: its error goes back and the account stays open.
                else if (l(dati, "Result") != 0) res.addProperty("Result", i(dati, "Result"));
                else {
                    JsonObject st = r.stampa("SCONTRINO", ft, fn, 0, ids(flat(r.rows(ft, fn))));
                    st.addProperty("totale", d(r.conto(ft, fn), "totale"));
                    st.add("datiStampa", dati);
                    r.clear(ft, fn);
                    r.recompute(ft);
                    res.addProperty("Result", 0);
                }
                break;
            }
            default:
                code(res, -6);
        }
        return res;
    }

    /** The server ids of these rows. */
    private static JsonArray ids(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(m -> a.add(i(m, "Id")));
        return a;
    }

    /** PRINT_FISCALE: AES body in, Result out; with addToFiscal the receipt or the ECR commands. */
    private void printFiscale(JsonObject req, JsonObject res) {
        String plain = decrypt(s(req, "body"));
        if (plain == null) {
            res.addProperty("Result", -3);
            return;
        }
        JsonObject body = JsonParser.parseString(plain).getAsJsonObject();
        int t = i(body, "idTavolo"), n = Math.max(1, i(body, "nConto"));
        List<JsonObject> righe = flat(state.rows(t, n));
        if (state.tavolo(t) == null || righe.isEmpty()) {
            res.addProperty("Result", -1);
            return;
        }
        res.addProperty("Result", 0);
        if (!b(body, "addToFiscal")) return;
        double totale = d(state.conto(t, n), "totale");
        JsonObject out = new JsonObject();
        if (ecrAddress == null) {
            int numero = 1;
            for (JsonElement e : state.stampe)
                if (s(e.getAsJsonObject(), "Tipo").equals("FISCALE")) numero++;
            out.add("fiscalResponse", obj("Result", 0, "message", "", "numeroOperazione", numero, "zReport", 1,
                    "matricola", s(state.server, "Matricola"), "totale", totale));
        } else {
            // Axon ECR commands: "?/" status check, a sale line per priced row, the payment, and
            // "q/6/" whose reply carries zReport, operation number and matricola.
            JsonArray sc = new JsonArray();
            sc.add("?/");
            for (JsonObject m : righe)
                if (d(m, "Totale") != 0)
                    sc.add("3/S/" + s(m, "DescrizioneProdottoEcr").replace("/", "-") + "/" + d(m, "Qty") + "/"
                            + round2(d(m, "Totale") / Math.max(d(m, "Qty"), 0.001)) + "/" + i(m, "IdIva") + "/");
            JsonObject pag = body.has("pagamento") ? body.getAsJsonObject("pagamento") : null;
            sc.add("5/" + (pag == null ? 1 : i(pag, "codiceEcr")) + "/" + totale + "/");
            sc.add("q/6/");
            out.addProperty("ipEcr", ecrAddress);
            out.add("scontrino", sc);
        }
        state.stampa("FISCALE", t, n, i(body, "idCassiereAssociato"), ids(righe)).add("body", body);
        state.conto(t, n).addProperty("stato", 3);
        state.recompute(t);
        res.addProperty("body", encrypt(gson.toJson(out)));
    }

    private SecretKeySpec key() {
        return new SecretKeySpec(s(state.server, "AuthToken").substring(0, 32).getBytes(StandardCharsets.US_ASCII), "AES");
    }

    /** As the app's CipherController: "v1:" + b64(IV) + ":" + b64(ciphertext + 128-bit tag). */
    public String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            return "v1:" + Base64.getEncoder().encodeToString(c.getIV()) + ":"
                    + Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null for anything that is not a "v1:" payload made with this server's AuthToken. */
    public String decrypt(String payload) {
        try {
            String[] p = payload.split(":");
            if (p.length != 3 || !p[0].equals("v1")) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.getDecoder().decode(p[1])));
            return new String(c.doFinal(Base64.getDecoder().decode(p[2])), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
