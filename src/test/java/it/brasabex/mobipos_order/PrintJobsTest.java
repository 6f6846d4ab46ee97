package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import standin.pos.PosServer;

/** J18 pre-bill, J19 print a turn, J20 advance the turn, J23 message to printers, J31 product stock. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
    private PosServer server;

    @Before
    public void setUp() throws Exception {
        server = App.server();
        App.activate(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J18: f14 prints the pre-bill on the chosen printer; back on the rooms screen the table shows stato 2. */
    @Test
    public void preBill() {
        seed(1, 201, 2, 1, true);
        TavoloActivity table = table(App.rooms("1234"), 1);
        menu(table, table.getString(R.string.f14));
        press("Bar");
        App.click(top().findViewById(R.id.close_ok));
        JsonObject req = server.received("PRINTPRECONTO_MOBI_REQUEST").get(0);
        assertEquals(1, req.get("IdTavolo").getAsInt());
        assertEquals(2, req.getAsJsonArray("stpPreconto").get(0).getAsJsonObject().get("IdStampante").getAsInt());
        assertTrue(Screens.dialogText().contains(table.getString(R.string.nt15)));
        press("OK");
        App.click(table, R.id.btGestSale);
        GestioneSaleActivity rooms = Screens.follow(table, GestioneSaleActivity.class);
        View tile = tile(rooms, 1);
        assertEquals(2, ((Tavolo) tile.getTag()).getStato());
        assertEquals(R.drawable.selector_tavolo_preconto,
                Shadows.shadowOf(tile.findViewById(R.id.stato).getBackground()).getCreatedFromResId());
    }

    /** J18 refused: a table with nothing on it has no pre-bill (nt3), and nothing is sent. */
    @Test
    public void preBillRefusedOnEmptyTable() {
        TavoloActivity table = table(App.rooms("1234"), 2);
        menu(table, table.getString(R.string.f14));
        assertTrue(Screens.dialogText().contains(table.getString(R.string.nt3)));
        assertTrue(server.received("PRINTPRECONTO_MOBI_REQUEST").isEmpty());
    }

    /** J19: f13 lists the printed turns; printing turn 2 sends PRINTTURNO with Avanza false and keeps the turn. */
    @Test
    public void printTurn() {
        seed(1, 201, 1, 1, true);
        seed(1, 301, 1, 2, true);
        TavoloActivity table = table(App.rooms("1234"), 1);
        menu(table, table.getString(R.string.f13));
        Screens.settle(500);
        press("TURNO 2");
        press(table.getString(R.string.print));
        JsonObject req = server.received("PRINTTURNO_MOBI_REQUEST").get(0);
        assertEquals(2, req.get("Turno").getAsInt());
        assertEquals(false, req.get("Avanza").getAsBoolean());
        assertEquals(1, server.state.currentTurn(1, 1));
        assertTrue(Screens.dialogText().contains(table.getString(R.string.d19)));
    }

    /** J20: f23 advances to turn 2; the server records it and the item then offers turn 3. */
    @Test
    public void advanceTurn() {
        seed(1, 201, 1, 1, true);
        seed(1, 301, 1, 2, true);
        seed(1, 402, 1, 3, true);
        TavoloActivity table = table(App.rooms("1234"), 1);
        menu(table, table.getString(R.string.f23) + " 2");
        JsonObject req = server.received("PRINTTURNO_MOBI_REQUEST").get(0);
        assertEquals(2, req.get("Turno").getAsInt());
        assertEquals(true, req.get("Avanza").getAsBoolean());
        assertEquals(2, server.state.currentTurn(1, 1));
        press("OK");
        assertNotNull(find(popup(table), table.getString(R.string.f23) + " 3"));
    }

    /** J19 and J20 refused while a sent row is still unprinted (nt4, someMovNotransmit). */
    @Test
    public void turnsRefusedWithUnprintedRows() {
        seed(1, 201, 1, 1, true);
        seed(1, 301, 1, 2, false);
        TavoloActivity table = table(App.rooms("1234"), 1);
        menu(table, table.getString(R.string.f13));
        Screens.settle(500);
        press("TURNO 1");
        press(table.getString(R.string.print));
        assertTrue(Screens.dialogText().contains(table.getString(R.string.nt4)));
        press("OK");
        App.click(top().findViewById(R.id.turniAnnulla));
        menu(table, table.getString(R.string.f23) + " 2");
        assertTrue(Screens.dialogText().contains(table.getString(R.string.someMovNotransmit)));
        assertTrue(server.received("PRINTTURNO_MOBI_REQUEST").isEmpty());
    }

    /** J23: item 55 of the table sends a drawing to the ticked printer; the server prints it for the table. */
    @Test
    public void drawingToPrinter() {
        TavoloActivity table = table(App.rooms("1234"), 1);
        menu(table, table.getString(R.string.f6));
        View draw = top().findViewById(R.id.drawView);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_UP, 120}})
            draw.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        App.click(top().findViewById(R.id.btnSendMessage));
        press("Bar");
        App.click(top().findViewById(R.id.btnSendMessage));
        JsonObject req = server.received("PRINTMESSAGE_MOBI_REQUEST").get(0);
        assertEquals(1, req.get("IdTavolo").getAsInt());
        assertTrue(req.get("imageBit").getAsString().length() > 100);
        assertEquals(2, req.getAsJsonArray("StpComande").get(0).getAsJsonObject().get("IdStampante").getAsInt());
        JsonObject printed = server.state.stampe.get(0).getAsJsonObject();
        assertEquals("MESSAGGIO", printed.get("Tipo").getAsString());
        assertTrue(printed.get("Immagine").getAsBoolean());
        assertTrue(Screens.dialogText().contains(table.getString(R.string.d8)));
    }

    /** J23 refused from the rooms item f6: neither text nor drawing (insertMsgOrDraw), then no printer ticked (d7). */
    @Test
    public void messageRefusedWithoutContentOrPrinter() {
        GestioneSaleActivity rooms = App.rooms("1234");
        menu(rooms, rooms.getString(R.string.f6));
        App.click(top().findViewById(R.id.btnSendMessage));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.insertMsgOrDraw)));
        press("OK");
        ((TextView) top().findViewById(R.id.editText)).setText("Pronto il tavolo 3");
        App.click(top().findViewById(R.id.btnSendMessage));
        App.click(top().findViewById(R.id.btnSendMessage));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.d7)));
        assertTrue(server.received("PRINTMESSAGE_MOBI_REQUEST").isEmpty());
    }

    /** J31: long-pressing a stock product shows its stock: the server's less what is sold and what is still unsent. */
    @Test
    public void productStock() {
        seed(1, 401, 2, 1, true);
        TavoloActivity table = table(App.rooms("1234"), 1);
        press(table.getWindow().getDecorView(), "Bevande");
        View acqua = find(table.getWindow().getDecorView(), v -> v.getTag() instanceof Prodotto && ((Prodotto) v.getTag()).getId() == 401);
        App.click(acqua);
        acqua.performLongClick();
        press(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), table.getString(R.string.esistenza));
        Screens.settle(500);
        assertEquals(401, server.received("ESISTENZAPRODOTTO_MOBI_REQUEST").get(0).get("IdProduct").getAsInt());
        assertEquals("117", ((TextView) top().findViewById(R.id.txtEsistenza)).getText().toString());
    }

    // ---- helpers ----

    /** A row the app has sent, seeded on the stand-in server (UPDATETAVOLO brings it in when the table opens). */
    private void seed(int tavolo, int prodotto, double qty, int turno, boolean printed) {
        JsonObject p = server.state.find(server.state.sync.getAsJsonArray("Prodotti"), "Id", prodotto);
        int sala = server.state.tavolo(tavolo).get("IdSala").getAsInt();
        double prezzo = server.state.prezzo(prodotto, sala);
        JsonObject m = new JsonObject();
        String[] s = {"Tipo", "P", "DescrizioneProdotto", p.get("Descrizione").getAsString(), "DescrizioneProdottoEcr",
                p.get("DescrizioneScontrino").getAsString(), "Taglia", "", "Barcode", "", "Fidelity", "", "DataIns", "2024-01-01 12:00:00",
                "DataVar", "2024-01-01 12:00:00"};
        for (int k = 0; k < s.length; k += 2) m.addProperty(s[k], s[k + 1]);
        Object[] n = {"Id", 900 + server.state.rows.size(), "IdProdotto", prodotto, "IdIva", 1, "IdColore", 0, "Sconto", 0, "Qty", qty,
                "Prezzo", prezzo, "PrezzoScontato", prezzo, "Totale", prezzo * qty, "IdListino", sala, "IdCassiere", 1, "Stampato", printed ? 1 : 0,
                "InConto", 0, "NConto", 1, "IdTavolo", tavolo, "IdSala", sala, "NTurno", turno, "Trasmesso", 1};
        for (int k = 0; k < n.length; k += 2) m.addProperty((String) n[k], (Number) n[k + 1]);
        server.state.rows.add(m);
        JsonObject conto = server.state.conto(tavolo, 1);
        conto.addProperty("stato", 1);
        conto.addProperty("id_cameriere", 1);
        server.state.recompute(tavolo);
    }

    /** Taps the table's tile on the rooms screen and opens its TavoloActivity. */
    private static TavoloActivity table(GestioneSaleActivity rooms, int id) {
        App.click(tile(rooms, id));
        TavoloActivity t = Screens.follow(rooms, TavoloActivity.class);
        Screens.settle(1500);
        return t;
    }

    /** The table's tile, once the rooms screen has loaded it. */
    private static View tile(GestioneSaleActivity rooms, int id) {
        ViewGroup grid = rooms.findViewById(R.id.gridTavoli);
        for (int tries = 0; tries < 50; tries++, Screens.settle(100))
            for (int i = 0; i < grid.getChildCount(); i++)
                if (grid.getChildAt(i).getTag() instanceof Tavolo && ((Tavolo) grid.getChildAt(i).getTag()).getId() == id)
                    return grid.getChildAt(i);
        throw new AssertionError("no tile for table " + id);
    }

    /** Opens the toolbar's functions QuickAction and clicks the item with this label. */
    private static void menu(Activity a, String label) {
        press(popup(a), label);
    }

    /** Opens the toolbar's functions QuickAction; its content view. */
    private static View popup(Activity a) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_funzioni, 0);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The dialog shown last that is still showing. */
    private static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Clicks the clickable view that holds this text under root. */
    private static void press(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view with text " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        App.click(v);
    }

    private static void press(String text) {
        press(top().getWindow().getDecorView(), text);
    }

    private static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }
}
