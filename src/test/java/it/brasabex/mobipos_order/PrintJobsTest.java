package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
        server = App.activatedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * J18: f14 prints the pre-bill on the chosen printer (the server records its rows, total and service); back on the rooms
     * screen the table shows stato 2.
     */
    @Test
    public void preBill() {
        seed(1, 201, 2, 1, true);
        TavoloActivity table = App.openTable(App.rooms("1234"), 1);
        App.chooseFunction(table, R.string.f14);
        Screens.clickText("Bar");
        App.click(Screens.topDialog().findViewById(R.id.close_ok));
        JsonObject req = server.received("PRINTPRECONTO_MOBI_REQUEST").get(0);
        assertEquals(1, req.get("IdTavolo").getAsInt());
        assertEquals(2, req.getAsJsonArray("stpPreconto").get(0).getAsJsonObject().get("IdStampante").getAsInt());
        JsonObject printed = server.state.stampe.get(0).getAsJsonObject();
        assertEquals("[900] 22.0 0", printed.get("Righe") + " " + printed.get("totale") + " " + printed.get("service"));
        assertTrue(Screens.dialogText().contains(table.getString(R.string.nt15)));
        Screens.clickText("OK");
        App.click(table, R.id.btGestSale);
        GestioneSaleActivity rooms = Screens.follow(table, GestioneSaleActivity.class);
        View tile = App.tile(rooms, 1);
        assertEquals(2, ((Tavolo) tile.getTag()).getStato());
        assertEquals(R.drawable.selector_tavolo_preconto,
                Shadows.shadowOf(tile.findViewById(R.id.stato).getBackground()).getCreatedFromResId());
    }

    /** J18 refused: a table with nothing on it has no pre-bill (nt3), and nothing is sent. */
    @Test
    public void preBillRefusedOnEmptyTable() {
        TavoloActivity table = App.openTable(App.rooms("1234"), 2);
        App.chooseFunction(table, R.string.f14);
        assertTrue(Screens.dialogText().contains(table.getString(R.string.nt3)));
        assertTrue(server.received("PRINTPRECONTO_MOBI_REQUEST").isEmpty());
    }

    /** J19: f13 lists the printed turns; printing turn 2 sends PRINTTURNO with Avanza false and keeps the turn. */
    @Test
    public void printTurn() {
        seed(1, 201, 1, 1, true);
        seed(1, 301, 1, 2, true);
        TavoloActivity table = App.openTable(App.rooms("1234"), 1);
        App.chooseFunction(table, R.string.f13);
        Screens.settle(500);
        Screens.clickText("TURNO 2");
        Screens.clickText(table.getString(R.string.print));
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
        TavoloActivity table = App.openTable(App.rooms("1234"), 1);
        App.chooseFunction(table, table.getString(R.string.f23) + " 2");
        JsonObject req = server.received("PRINTTURNO_MOBI_REQUEST").get(0);
        assertEquals(2, req.get("Turno").getAsInt());
        assertEquals(true, req.get("Avanza").getAsBoolean());
        assertEquals(2, server.state.currentTurn(1, 1));
        Screens.clickText("OK");
        assertNotNull(Screens.find(App.openFunctions(table), table.getString(R.string.f23) + " 3"));
    }

    /** J19 and J20 refused while a sent row is still unprinted (nt4, someMovNotransmit). */
    @Test
    public void turnsRefusedWithUnprintedRows() {
        seed(1, 201, 1, 1, true);
        seed(1, 301, 1, 2, false);
        TavoloActivity table = App.openTable(App.rooms("1234"), 1);
        App.chooseFunction(table, R.string.f13);
        Screens.settle(500);
        Screens.clickText("TURNO 1");
        Screens.clickText(table.getString(R.string.print));
        assertTrue(Screens.dialogText().contains(table.getString(R.string.nt4)));
        Screens.clickText("OK");
        App.click(Screens.topDialog().findViewById(R.id.turniAnnulla));
        App.chooseFunction(table, table.getString(R.string.f23) + " 2");
        assertTrue(Screens.dialogText().contains(table.getString(R.string.someMovNotransmit)));
        assertTrue(server.received("PRINTTURNO_MOBI_REQUEST").isEmpty());
    }

    /** J23: item 55 of the table sends a drawing to the ticked printer; the server prints it for the table. */
    @Test
    public void drawingToPrinter() {
        TavoloActivity table = App.openTable(App.rooms("1234"), 1);
        App.chooseFunction(table, R.string.f6);
        View draw = Screens.topDialog().findViewById(R.id.drawView);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 80}, {MotionEvent.ACTION_UP, 120}})
            draw.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[1], 0));
        App.click(Screens.topDialog().findViewById(R.id.btnSendMessage));
        Screens.clickText("Bar");
        App.click(Screens.topDialog().findViewById(R.id.btnSendMessage));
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
        App.chooseFunction(rooms, R.string.f6);
        App.click(Screens.topDialog().findViewById(R.id.btnSendMessage));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.insertMsgOrDraw)));
        Screens.clickText("OK");
        ((TextView) Screens.topDialog().findViewById(R.id.editText)).setText("Pronto il tavolo 3");
        App.click(Screens.topDialog().findViewById(R.id.btnSendMessage));
        App.click(Screens.topDialog().findViewById(R.id.btnSendMessage));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.d7)));
        assertTrue(server.received("PRINTMESSAGE_MOBI_REQUEST").isEmpty());
    }

    /** J31: long-pressing a stock product shows its stock: the server's less what is sold and what is still unsent. */
    @Test
    public void productStock() {
        seed(1, 401, 2, 1, true);
        TavoloActivity table = App.openTable(App.rooms("1234"), 1);
        Screens.clickText(table.getWindow().getDecorView(), "Bevande");
        View acqua = Screens.find(table.getWindow().getDecorView(), v -> v.getTag() instanceof Prodotto && ((Prodotto) v.getTag()).getId() == 401);
        App.click(acqua);
        acqua.performLongClick();
        Screens.clickText(Screens.popup(), table.getString(R.string.esistenza));
        Screens.settle(500);
        assertEquals(401, server.received("ESISTENZAPRODOTTO_MOBI_REQUEST").get(0).get("IdProduct").getAsInt());
        assertEquals("117", ((TextView) Screens.topDialog().findViewById(R.id.txtEsistenza)).getText().toString());
    }

    // ---- helpers ----

    /** A row the app has sent, in account 1, seeded on the stand-in server. */
    private void seed(int tavolo, int prodotto, double qty, int turno, boolean printed) {
        App.sentRow(server, 900 + server.state.rows.size(), tavolo, 1, prodotto, qty, turno, printed);
    }
}
