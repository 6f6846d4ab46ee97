// Stand-in for the restaurant POS server, used by the tests and the start command: the restaurant (restaurant.json) and its live state.
package standin.pos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rooms, tables, accounts, order rows (server ids, children under "movimenti"), turns, deposits,
 * bookings, prints and self-order PINs. Keys are the ones the app reads (DBHandler resync*).
 */
public class Restaurant {
    /** restaurant.json: Server (discovery data, ECR), ConfPosOrder, Settings (the app's), Sync (catalogue sent by SYNCDATA). */
    public final JsonObject data, server, sync;
    /** Live tables and bookings (the Sync arrays themselves) and accounts, one per table and account number. */
    public final JsonArray tavoli, bookings, conti = new JsonArray();
    /** Order rows as stored under the server's own int "Id", children nested under "movimenti". */
    public final JsonArray rows = new JsonArray();
    /** Advanced turns {IdTavolo, NConto, NTurno} and deposits {IdVenban, descrizione, totale, id_iva}. */
    public final JsonArray turni = new JsonArray(), acconti = new JsonArray();
    /** What the server printed: {Numero, Tipo, IdTavolo, NConto, IdCameriere, Righe, ...}. */
    public final JsonArray stampe = new JsonArray();
    /** Self-order PIN per table id. */
    public final Map<Integer, String> pins = new HashMap<>();
    private int nextId = 1, nextNumero = 1;

    /** host: the server's address, put in the place of 127.0.0.1 wherever restaurant.json names this machine. */
    public Restaurant(String host) {
        try (InputStream in = Restaurant.class.getResourceAsStream("restaurant.json")) {
            data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("127.0.0.1", host)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = data.getAsJsonObject("Server");
        sync = data.getAsJsonObject("Sync");
        // "Defaults" fills the keys a row of that Sync array leaves out.
        JsonObject defaults = data.getAsJsonObject("Defaults");
        for (String k : defaults.keySet())
            for (JsonElement e : sync.getAsJsonArray(k))
                for (Map.Entry<String, JsonElement> d : defaults.getAsJsonObject(k).entrySet())
                    if (!e.getAsJsonObject().has(d.getKey())) e.getAsJsonObject().add(d.getKey(), d.getValue().deepCopy());
        tavoli = sync.getAsJsonArray("Tavoli");
        bookings = sync.getAsJsonArray("Bookings");
        // Bookings without a date are for today.
        for (JsonElement b : bookings)
            for (String k : new String[]{"from_data", "to_data"})
                if (s(b.getAsJsonObject(), k).isEmpty()) b.getAsJsonObject().addProperty(k, now().substring(0, 10));
        for (JsonElement t : tavoli) recompute(i(t.getAsJsonObject(), "IdTavolo"));
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static long l(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return 0;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static int i(JsonObject o, String k) {
        return (int) l(o, k);
    }

    static boolean b(JsonObject o, String k) {
        return l(o, k) != 0;
    }

    static double d(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean() ? 0 : e.getAsDouble();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) o.add((String) kv[k], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[k], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[k], (Boolean) v);
            else o.addProperty((String) kv[k], String.valueOf(v));
        }
        return o;
    }

    public JsonObject find(JsonArray a, String key, long v) {
        for (JsonElement e : a)
            if (l(e.getAsJsonObject(), key) == v) return e.getAsJsonObject();
        return null;
    }

    public JsonObject tavolo(int id) {
        return find(tavoli, "IdTavolo", id);
    }

    public JsonObject cameriere(int id) {
        return find(sync.getAsJsonArray("Camerieri"), "IdCameriere", id);
    }

    /** Account n of table t, created free when missing. */
    public JsonObject conto(int t, int n) {
        for (JsonObject c : conti(t))
            if (i(c, "conto") == n) return c;
        JsonObject c = obj("id_tavolo", t, "conto", n);
        free(c);
        conti.add(c);
        return c;
    }

    public List<JsonObject> conti(int t) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : conti)
            if (i(e.getAsJsonObject(), "id_tavolo") == t) out.add(e.getAsJsonObject());
        return out;
    }

    void free(JsonObject c) {
        for (String k : new String[]{"stato", "totale", "coperti", "id_booking", "id_cameriere"}) c.addProperty(k, 0);
        for (String k : new String[]{"timestamp_ultima_operazione", "timpestamp_apertura", "descrizione_conto"}) c.addProperty(k, "");
        c.addProperty("num_turni", 1);
        c.addProperty("current_turno", 1);
    }

    /** Marks the account occupied by new rows: opening time and waiter the first time. */
    void open(JsonObject c, int cam) {
        if (s(c, "timpestamp_apertura").isEmpty()) c.addProperty("timpestamp_apertura", now());
        if (i(c, "id_cameriere") == 0) c.addProperty("id_cameriere", cam);
        c.addProperty("stato", 1);
        c.addProperty("timestamp_ultima_operazione", now());
    }

    /** True when a table has rows or an account that is not free. */
    public boolean busy(int t) {
        for (JsonObject c : conti(t))
            if (i(c, "stato") != 0) return true;
        return !rows(t, 0).isEmpty();
    }

    /** Top-level rows of table t, account n (every account when n is 0). */
    public List<JsonObject> rows(int t, int n) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : rows) {
            JsonObject m = e.getAsJsonObject();
            if (i(m, "IdTavolo") == t && (n == 0 || i(m, "NConto") == n)) out.add(m);
        }
        return out;
    }

    /** The rows and all their children, depth first. */
    public static List<JsonObject> flat(Iterable<? extends JsonElement> a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject());
            if (e.getAsJsonObject().has("movimenti")) out.addAll(flat(e.getAsJsonObject().getAsJsonArray("movimenti")));
        }
        return out;
    }

    public JsonObject row(int id) {
        for (JsonObject m : flat(rows))
            if (i(m, "Id") == id) return m;
        return null;
    }

    /** Removes the row with this server id (and its children) wherever it is nested. */
    boolean removeRow(JsonArray a, int id) {
        for (Iterator<JsonElement> it = a.iterator(); it.hasNext(); ) {
            JsonObject m = it.next().getAsJsonObject();
            if (i(m, "Id") == id) {
                for (JsonObject gone : flat(List.of(m))) acconti.remove(find(acconti, "IdVenban", i(gone, "Id")));
                it.remove();
                return true;
            }
            if (m.has("movimenti") && removeRow(m.getAsJsonArray("movimenti"), id)) return true;
        }
        return false;
    }

    /** Empties account n of table t (every account when n is 0): rows, deposits, turns, state. */
    void clear(int t, int n) {
        for (JsonObject m : rows(t, n)) removeRow(rows, i(m, "Id"));
        for (Iterator<JsonElement> it = turni.iterator(); it.hasNext(); ) {
            JsonObject a = it.next().getAsJsonObject();
            if (i(a, "IdTavolo") == t && (n == 0 || i(a, "NConto") == n)) it.remove();
        }
        for (JsonObject c : conti(t))
            if (n == 0 || i(c, "conto") == n) free(c);
    }

    /** Whether a row may print now: always, unless turns go with the order (TurnoComanda) and its turn is still to come. */
    boolean turnCome(JsonObject m, int t, int n) {
        return i(sync.getAsJsonObject("Configurazione"), "TurnoComanda") == 0 || i(m, "NTurno") <= currentTurn(t, n);
    }

    /**
     * Copies a row the app sent under a new server id (ids maps the app's local id to it), with
     * its children. A row is printed now when forced, or when the request asks to print and its turn has come.
     */
    JsonObject store(JsonObject row, Map<Integer, Integer> ids, int t, int sala, int n, boolean force, boolean stampare) {
        JsonObject m = row.deepCopy();
        m.remove("movimenti");
        int id = nextId++;
        ids.put(i(row, "Id"), id);
        m.addProperty("Id", id);
        m.addProperty("IdTavolo", t);
        m.addProperty("IdSala", sala);
        if (i(m, "NConto") == 0) m.addProperty("NConto", n);
        m.addProperty("Trasmesso", 1);
        boolean printed = force || i(m, "Stampato") == 1 || (stampare && turnCome(m, t, i(m, "NConto")));
        m.addProperty("Stampato", printed ? 1 : 0);
        if (row.has("movimenti")) {
            JsonArray kids = new JsonArray();
            for (JsonElement k : row.getAsJsonArray("movimenti")) kids.add(store(k.getAsJsonObject(), ids, t, sala, i(m, "NConto"), force, stampare));
            m.add("movimenti", kids);
        }
        return m;
    }

    public int currentTurn(int t, int n) {
        int cur = 1;
        for (JsonElement e : turni) {
            JsonObject a = e.getAsJsonObject();
            if (i(a, "IdTavolo") == t && i(a, "NConto") == n) cur = Math.max(cur, i(a, "NTurno"));
        }
        return cur;
    }

    void avanza(int t, int n, int turno) {
        for (JsonElement e : turni) {
            JsonObject a = e.getAsJsonObject();
            if (i(a, "IdTavolo") == t && i(a, "NConto") == n && i(a, "NTurno") == turno) return;
        }
        turni.add(obj("IdTavolo", t, "NConto", n, "NTurno", turno));
    }

    /** Moves every row (children too) and advanced turn of table src to table dst; returns the moved rows. */
    List<JsonObject> move(int src, int dst) {
        List<JsonObject> moved = flat(rows(src, 0));
        for (JsonObject m : moved) {
            m.addProperty("IdTavolo", dst);
            m.addProperty("IdSala", i(tavolo(dst), "IdSala"));
        }
        turni.forEach(e -> {
            if (i(e.getAsJsonObject(), "IdTavolo") == src) e.getAsJsonObject().addProperty("IdTavolo", dst);
        });
        return moved;
    }

    /** Links a booking to a table (its "Tavoli" list) and the table's account to the booking. */
    void book(long idBooking, int t, int n) {
        JsonObject c = conto(t, n);
        c.addProperty("id_booking", idBooking);
        if (i(c, "stato") == 0) c.addProperty("stato", 4);
        JsonObject b = find(bookings, "_id", idBooking);
        if (b == null) return;
        for (JsonElement e : b.getAsJsonArray("Tavoli"))
            if (e.getAsInt() == t) return;
        b.getAsJsonArray("Tavoli").add(t);
    }

    /** Totals, covers and turns of the table's accounts from its rows, and the table's Stato. */
    public void recompute(int t) {
        JsonObject tav = tavolo(t);
        if (tav == null) return;
        for (int n = 1; n <= Math.max(1, i(tav, "NumeroConti")); n++) conto(t, n);
        List<JsonObject> cs = conti(t);
        int stato = 0;
        for (JsonObject c : cs) {
            double tot = 0;
            int cop = 0, nt = 1;
            for (JsonObject m : flat(rows(t, i(c, "conto")))) {
                String tipo = s(m, "Tipo");
                tot += d(m, "Totale");
                if (tipo.equals("O") || tipo.equals("SRV")) cop = Math.max(cop, (int) d(m, "Qty"));
                if (tipo.equals("MR") || tipo.equals("P") || tipo.equals("PR")) nt = Math.max(nt, i(m, "NTurno"));
            }
            c.addProperty("totale", round2(tot));
            c.addProperty("coperti", cop);
            c.addProperty("num_turni", nt);
            c.addProperty("current_turno", currentTurn(t, i(c, "conto")));
            if (i(c, "stato") != 0) stato = cs.size() == 1 ? i(c, "stato") : 1;
        }
        tav.addProperty("Stato", stato);
    }

    /** The tables as sent to the app, each with its advanced turns. */
    public JsonArray tavoliOut() {
        JsonArray out = new JsonArray();
        for (JsonElement e : tavoli) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            JsonArray at = new JsonArray();
            for (JsonElement a : turni)
                if (i(a.getAsJsonObject(), "IdTavolo") == i(t, "IdTavolo")) at.add(a);
            t.add("AvanzamentoTurno", at);
            out.add(t);
        }
        return out;
    }

    /** Price of a product in a price list, or null. */
    public Double prezzo(int idProdotto, int idListino) {
        for (JsonElement e : sync.getAsJsonArray("Prezzi")) {
            JsonObject p = e.getAsJsonObject();
            if (i(p, "IdProdotto") == idProdotto && i(p, "IdListino") == idListino) return d(p, "Importo");
        }
        return null;
    }

    /** Records a print with the next ticket number. */
    JsonObject stampa(String tipo, int t, int n, int cam, JsonArray righe) {
        JsonObject s = obj("Numero", nextNumero++, "Tipo", tipo, "IdTavolo", t, "NConto", n, "IdCameriere", cam, "Righe", righe);
        stampe.add(s);
        return s;
    }
}
