package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos_order.dialogs.ChooseInvio;
import it.brasabex.mobipos_order.gui.ButtonCattegory;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import standin.pos.PosServer;

/** J14-J17 on the table screen against the stand-in server: row actions, sending the order, reprint, cancel. */
@RunWith(RobolectricTestRunner.class)
public class OrderSendingTest {
    private PosServer server;
    private TavoloActivity t;

    @Before
    public void setUp() throws Exception {
        server = App.activatedServer();
        // A snackbar of an earlier test in this JVM never timed out (each test starts with an empty
        // main looper) and would hold back this test's snackbars: start without one.
        Field current = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        current.setAccessible(true);
        current.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * J15: "send" stores the rows with their nesting, unprinted; the reopened table shows them from
     * the server and then offers only printing them (ONLYPRINT); "send and print" adds and prints a new row.
     */
    @Test
    public void sendThenPrintThenSendAndPrint() {
        waiter("stampa_comanda", "0");
        openTable(12);
        add("Menu", 501);
        add("Primi", 202);
        send(R.id.buttonInvio);
        List<String> sent = List.of("Menu pranzo", "  Acqua naturale", "  Spaghetti alla carbonara", "Lasagna");
        assertEquals(sent, serverRows(12));
        assertFalse(server.received("PRINTDATA_MOBI_REQUEST").get(0).get("Stampare").getAsBoolean());
        assertEquals(0, server.state.stampe.size());
        reopen();
        assertEquals(sent, shown());
        send(R.id.buttonStampa);
        assertEquals(1, server.received("ONLYPRINT_MOBI_REQUEST").size());
        assertEquals(4, printed(0).size());
        reopen();
        add("Bevande", 403);
        send(R.id.buttonStampa);
        assertTrue(server.received("PRINTDATA_MOBI_REQUEST").get(1).get("Stampare").getAsBoolean());
        sent = List.of("Menu pranzo", "  Acqua naturale", "  Spaghetti alla carbonara", "Lasagna", "Birra media");
        assertEquals(sent, serverRows(12));
        assertEquals(server.state.rows(12, 1).get(2).get("Id"), printed(1).get(0));
        reopen();
        assertEquals(sent, shown());
    }

    /** J15: a send-only waiter with only sent, unprinted rows has nothing to choose: the send dialog closes at once. */
    @Test
    public void sendOnlyWaiterWithNothingToSend() {
        openTable(12);
        add("Primi", 202);
        send(R.id.buttonInvio);
        reopen();
        App.click(((Toolbar) t.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_trasmit).getActionView());
        assertNull(Screens.dialog(ChooseInvio.class));
        assertEquals(1, server.received("PRINTDATA_MOBI_REQUEST").size());
        assertEquals(0, server.received("ONLYPRINT_MOBI_REQUEST").size());
    }

    /**
     * J14 on rows not yet sent: quantity (+ button, swipe), comments, variants, turn, then one row
     * sent alone; on that sent row: edit (a quantity of 0 refused) with EDITPIETANZA, delete with ANNULLAPIETANZA.
     */
    @Test
    public void rowActions() {
        waiter("ModificaProdotto", "15");
        openTable(12);
        add("Primi", 202);
        add("Antipasti", 101);
        row("Lasagna");
        Screens.popupWindow().dismiss();
        App.click(t, R.id.btPiu);
        swipe("Bruschetta");
        row("Lasagna");
        Screens.clickAnywhere(t, t.getString(R.string.commento));
        Screens.clickAnywhere(t, "Ben cotto");
        Screens.clickAnywhere(t, R.id.btnPersonalizzato);
        ((EditText) Screens.findAnywhere(t, R.id.editDescrizioneCommento)).setText("senza sale");
        Screens.clickAnywhere(t, R.id.cSeleziona);
        Screens.clickAnywhere(t, R.id.btnInserisci);
        Screens.clickAnywhere(t, t.getString(R.string.yes));
        row("Lasagna");
        Screens.clickAnywhere(t, t.getString(R.string.variante));
        View variant = (View) Screens.findAnywhere(t, "1x Senza glutine").getParent();
        App.click(variant.findViewById(R.id.btPositive));
        App.click(variant.findViewById(R.id.btEditQta));
        Screens.clickAnywhere(t, R.id.btPlus);
        Screens.clickAnywhere(t, R.id.editSeleziona);
        Screens.clickAnywhere(t, R.id.btnInserisci);
        Screens.clickAnywhere(t, t.getString(R.string.yes));
        row("Lasagna");
        Screens.clickAnywhere(t, t.getString(R.string.moveTurno));
        Screens.clickAnywhere(t, R.id.increase);
        Screens.clickAnywhere(t, R.id.apply);
        assertEquals(0, server.received("PRINTDATA_MOBI_REQUEST").size());
        row("Lasagna");
        Screens.clickAnywhere(t, t.getString(R.string.transmit));
        Screens.clickAnywhere(t, t.getString(R.string.yes));
        assertTrue(server.received("PRINTDATA_MOBI_REQUEST").get(0).get("ForcePrinted").getAsBoolean());
        List<String> lasagna = List.of("Lasagna", "  Ben cotto", "  SENZA SALE", "  + Senza glutine", "  + Senza glutine");
        assertEquals(lasagna, serverRows(12));
        JsonObject sent = server.state.rows(12, 1).get(0);
        assertEquals(2, sent.get("NTurno").getAsInt());
        reopen();
        assertEquals("Bruschetta", shown().get(0));
        assertEquals(lasagna, shown().subList(1, 6));
        assertEquals(2, adapter().getItem(0).getQty(), 0);
        assertFalse(adapter().getItem(0).getTrasmesso());
        row("Lasagna");
        Screens.clickAnywhere(t, t.getString(R.string.edit));
        ((EditText) Screens.findAnywhere(t, R.id.txtPeso)).setText("0");
        Screens.clickAnywhere(t, R.id.seleziona);
        assertNotNull(Screens.findAnywhere(t, t.getString(R.string.d11)));
        Screens.clickAnywhere(t, R.id.btnDialog);
        assertEquals(0, server.received("EDITPIETANZA_MOBI_REQUEST").size());
        ((EditText) Screens.findAnywhere(t, R.id.txtPeso)).setText("3");
        Screens.clickAnywhere(t, R.id.seleziona);
        Screens.clickAnywhere(t, t.getString(R.string.yesUpdate));
        assertEquals(sent.get("Id"), server.received("EDITPIETANZA_MOBI_REQUEST").get(0).get("RemoteId"));
        assertEquals(3, sent.get("Qty").getAsInt());
        assertNotNull(Screens.findAnywhere(t, t.getString(R.string.editMovimento)));
        Screens.clickAnywhere(t, R.id.btnDialog);
        row("LASAGNA");
        Screens.clickAnywhere(t, t.getString(R.string.delete));
        Screens.clickAnywhere(t, t.getString(R.string.yesDelete));
        assertNotNull(Screens.findAnywhere(t, t.getString(R.string.movDeletedSucces)));
        assertEquals(sent.get("Id"), server.received("ANNULLAPIETANZA_MOBI_REQUEST").get(0).get("RemoteId"));
        assertEquals(List.of(), serverRows(12));
        assertEquals(List.of("Bruschetta"), shown());
    }

    /**
     * J14 on a sent row of 2: + then cancel leaves it at 2; - with "update without printing"
     * (StampaAnnulloComanda 1, on request) sends 1.
     */
    @Test
    public void sentRowQuantity() {
        waiter("StampaAnnulloComanda", "1");
        App.sentRow(server, 900, 12, 1, 202, 2, 1, false);
        openTable(12);
        row("Lasagna");
        Screens.popupWindow().dismiss();
        App.click(t, R.id.btPiu);
        Screens.clickAnywhere(t, t.getString(R.string.cancel));
        assertEquals(2, adapter().getItem(0).getQty(), 0);
        App.click(t, R.id.btMeno);
        Screens.clickAnywhere(t, t.getString(R.string.yesUpdateTransmit));
        assertEquals(1, server.state.rows(12, 1).get(0).get("Qty").getAsInt());
    }

    /** J16: reprint the order on the ticked printer; with no printer ticked it is refused and nothing is sent. */
    @Test
    public void reprintOrder() {
        order(12, 202);
        openTable(12);
        App.chooseFunction(t, R.string.reprintComanda);
        Screens.clickAnywhere(t, R.id.close_ok);
        assertNotNull(Screens.findAnywhere(t, t.getString(R.string.noPrinterSelected)));
        assertEquals(0, server.received("RISTAMPACOMANDA_MOBI_REQUEST").size());
        Screens.clickAnywhere(t, R.id.btnDialog);
        App.chooseFunction(t, R.string.reprintComanda);
        Screens.clickAnywhere(t, "Cucina");
        Screens.clickAnywhere(t, R.id.close_ok);
        assertEquals("[1]", server.received("RISTAMPACOMANDA_MOBI_REQUEST").get(0).get("idSTPComande").toString());
        assertNotNull(Screens.findAnywhere(t, t.getString(R.string.rePrintCompleted)));
        assertEquals("RISTAMPA", server.state.stampe.get(0).getAsJsonObject().get("Tipo").getAsString());
        assertEquals("[901]", printed(0).toString());
    }

    /** J17: cancel the whole order; an empty reason is refused, then the server clears the account and the table reopens empty. */
    @Test
    public void cancelOrder() {
        waiter("richiedi_motivazione", "'01000'");
        order(12, 202);
        order(12, 101);
        openTable(12);
        App.chooseFunction(t, R.string.f12);
        Screens.clickAnywhere(t, t.getString(R.string.yesCancel));
        Screens.clickAnywhere(t, R.id.btConfirmMot);
        assertNotNull(Screens.findAnywhere(t, t.getString(R.string.insertErrMotivazione)));
        Screens.clickAnywhere(t, R.id.btnDialog);
        assertEquals(0, server.received("ANNULLA_MOBI_REQUEST").size());
        ((EditText) Screens.findAnywhere(t, R.id.edtMotivazione)).setText("Cliente andato via");
        Screens.clickAnywhere(t, R.id.btConfirmMot);
        JsonObject req = server.received("ANNULLA_MOBI_REQUEST").get(0);
        assertEquals("Cliente andato via", req.get("motivazione").getAsString());
        assertEquals(1, req.get("print").getAsInt());
        assertEquals("ANNULLO", server.state.stampe.get(0).getAsJsonObject().get("Tipo").getAsString());
        assertEquals(List.of(), serverRows(12));
        reopen();
        assertEquals(List.of(), shown());
    }

    /** Sets a key of waiter 1 (PIN 1234) on the server, to a JSON value, before the app downloads it. */
    private void waiter(String key, String json) {
        server.state.cameriere(1).add(key, JsonParser.parseString(json));
    }

    /** The table already has this product sent and printed (account 1, turn 1), as PRINTDATA stores it. */
    private void order(int idTavolo, int idProdotto) {
        App.sentRow(server, 901 + server.state.rows.size(), idTavolo, 1, idProdotto, 1, 1, true);
    }

    /** The server's rows of a table, children indented. */
    private List<String> serverRows(int idTavolo) {
        List<String> out = new ArrayList<>();
        server.state.rows(idTavolo, 0).forEach(m -> rows(m, "", out));
        return out;
    }

    private static void rows(JsonObject m, String indent, List<String> out) {
        out.add(indent + m.get("DescrizioneProdotto").getAsString());
        if (m.has("movimenti")) m.getAsJsonArray("movimenti").forEach(c -> rows(c.getAsJsonObject(), indent + "  ", out));
    }

    /** Server ids of the rows on the server's k-th print. */
    private JsonArray printed(int k) {
        return server.state.stampe.get(k).getAsJsonObject().getAsJsonArray("Righe");
    }

    /** Logs in with PIN 1234, goes to the Terrazza room (no covers asked) and taps the table. */
    private void openTable(int idTavolo) {
        GestioneSaleActivity rooms = App.rooms("1234");
        App.openRoom(rooms, 2);
        t = App.openTable(rooms, idTavolo);
    }

    /** Closes the result message, which reopens the table screen. */
    private void reopen() {
        Screens.clickAnywhere(t, R.id.btnDialog);
        t = Screens.follow(t, TavoloActivity.class);
        Screens.settle(300);
    }

    /** Taps the category button, then the product button. */
    private void add(String category, int idProdotto) {
        App.click(Screens.findAnywhere(t, v -> v instanceof ButtonCattegory && Screens.text(v).trim().equals(category)));
        App.click(Screens.findAnywhere(t, v -> v.getTag() instanceof Prodotto && ((Prodotto) v.getTag()).getId() == idProdotto));
    }

    /** Toolbar send icon, then the ChooseInvio button. */
    private void send(int button) {
        App.click(((Toolbar) t.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_trasmit).getActionView());
        Screens.clickAnywhere(t, button);
    }

    /** The rows the table's list shows, children (rows with a riferimento) indented. */
    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (MovimentoRisto m : adapter().getItems()) out.add((m.getRiferimento() != 0 ? "  " : "") + m.getDescrizioneProdotto());
        return out;
    }

    private RowRistoCustomAdapter adapter() {
        return (RowRistoCustomAdapter) ((RecyclerView) t.findViewById(R.id.listview1)).getAdapter();
    }

    /** The list item showing this description, scrolled into view. */
    private View item(String description) {
        RecyclerView rv = t.findViewById(R.id.listview1);
        int pos = adapter().findItemPos(m -> m.getDescrizioneProdotto().equals(description));
        rv.scrollToPosition(pos);
        Screens.settle(0);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps the list row, which opens its row actions. */
    private void row(String description) {
        App.click(item(description).findViewById(R.id.row));
    }

    /** Swipes the list row toward the end (a quantity more). */
    private void swipe(String description) {
        View item = item(description), rv = (View) item.getParent();
        float y = item.getTop() + item.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int k = 1; k <= 10; k++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + k * 10, MotionEvent.ACTION_MOVE, 5 + k * rv.getWidth() / 10f, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 110, MotionEvent.ACTION_UP, rv.getWidth(), y, 0));
        Screens.settle(500);
    }
}
