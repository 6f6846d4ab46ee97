package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos_order.gui.ButtonCattegory;
import it.brasabex.mobipos_order.gui.SaleButton;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import standin.pos.PosServer;

/** J14-J17 on the table screen against the stand-in server: row actions, sending the order, reprint, cancel. */
@RunWith(RobolectricTestRunner.class)
public class OrderSendingTest {
    private PosServer server;
    /** The screen the waiter is on: the rooms, then the table. */
    private Activity screen;
    private TavoloActivity t;

    @Before
    public void setUp() throws Exception {
        server = App.server();
        App.activate(server);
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
        popup().dismiss();
        App.click(t, R.id.btPiu);
        swipe("Bruschetta");
        row("Lasagna");
        tap(t.getString(R.string.commento));
        tap("Ben cotto");
        tap(R.id.btnPersonalizzato);
        ((EditText) view(R.id.editDescrizioneCommento)).setText("senza sale");
        tap(R.id.cSeleziona);
        tap(R.id.btnInserisci);
        tap(t.getString(R.string.yes));
        row("Lasagna");
        tap(t.getString(R.string.variante));
        View variant = (View) shows("1x Senza glutine").getParent();
        App.click(variant.findViewById(R.id.btPositive));
        App.click(variant.findViewById(R.id.btEditQta));
        tap(R.id.btPlus);
        tap(R.id.editSeleziona);
        tap(R.id.btnInserisci);
        tap(t.getString(R.string.yes));
        row("Lasagna");
        tap(t.getString(R.string.moveTurno));
        tap(R.id.increase);
        tap(R.id.apply);
        assertEquals(0, server.received("PRINTDATA_MOBI_REQUEST").size());
        row("Lasagna");
        tap(t.getString(R.string.transmit));
        tap(t.getString(R.string.yes));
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
        tap(t.getString(R.string.edit));
        ((EditText) view(R.id.txtPeso)).setText("0");
        tap(R.id.seleziona);
        shows(t.getString(R.string.d11));
        tap(R.id.btnDialog);
        assertEquals(0, server.received("EDITPIETANZA_MOBI_REQUEST").size());
        ((EditText) view(R.id.txtPeso)).setText("3");
        tap(R.id.seleziona);
        tap(t.getString(R.string.yesUpdate));
        assertEquals(sent.get("Id"), server.received("EDITPIETANZA_MOBI_REQUEST").get(0).get("RemoteId"));
        assertEquals(3, sent.get("Qty").getAsInt());
        shows(t.getString(R.string.editMovimento));
        tap(R.id.btnDialog);
        row("LASAGNA");
        tap(t.getString(R.string.delete));
        tap(t.getString(R.string.yesDelete));
        shows(t.getString(R.string.movDeletedSucces));
        assertEquals(sent.get("Id"), server.received("ANNULLAPIETANZA_MOBI_REQUEST").get(0).get("RemoteId"));
        assertEquals(List.of(), serverRows(12));
        assertEquals(List.of("Bruschetta"), shown());
    }

    /** J16: reprint the order on the ticked printer; with no printer ticked it is refused and nothing is sent. */
    @Test
    public void reprintOrder() {
        order(12, 202, "Lasagna", 11.5);
        openTable(12);
        functions(R.string.reprintComanda);
        tap(R.id.close_ok);
        shows(t.getString(R.string.noPrinterSelected));
        assertEquals(0, server.received("RISTAMPACOMANDA_MOBI_REQUEST").size());
        tap(R.id.btnDialog);
        functions(R.string.reprintComanda);
        tap("Cucina");
        tap(R.id.close_ok);
        assertEquals("[1]", server.received("RISTAMPACOMANDA_MOBI_REQUEST").get(0).get("idSTPComande").toString());
        shows(t.getString(R.string.rePrintCompleted));
        assertEquals("RISTAMPA", server.state.stampe.get(0).getAsJsonObject().get("Tipo").getAsString());
        assertEquals("[901]", printed(0).toString());
    }

    /** J17: cancel the whole order; an empty reason is refused, then the server clears the account and the table reopens empty. */
    @Test
    public void cancelOrder() {
        waiter("richiedi_motivazione", "'01000'");
        order(12, 202, "Lasagna", 11.5);
        order(12, 101, "Bruschetta", 5.0);
        openTable(12);
        functions(R.string.f12);
        tap(t.getString(R.string.yesCancel));
        tap(R.id.btConfirmMot);
        shows(t.getString(R.string.insertErrMotivazione));
        tap(R.id.btnDialog);
        assertEquals(0, server.received("ANNULLA_MOBI_REQUEST").size());
        ((EditText) view(R.id.edtMotivazione)).setText("Cliente andato via");
        tap(R.id.btConfirmMot);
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
    private void order(int idTavolo, int idProdotto, String descrizione, double prezzo) {
        int sala = server.state.tavolo(idTavolo).get("IdSala").getAsInt();
        server.state.rows.add(JsonParser.parseString(String.format(Locale.ROOT, "{Id:%d,Tipo:'P',IdProdotto:%d,DescrizioneProdotto:'%s',"
                + "DescrizioneProdottoEcr:'%3$s',IdIva:1,IdColore:0,Taglia:'',Barcode:'',Sconto:0,Qty:1,Prezzo:%4$s,PrezzoScontato:%4$s,"
                + "Totale:%4$s,IdListino:%5$d,DataIns:'2024-01-01 12:00:00',DataVar:'2024-01-01 12:00:00',IdCassiere:1,Stampato:1,InConto:0,"
                + "Fidelity:0,NConto:1,IdTavolo:%6$d,IdSala:%5$d,NTurno:1,Trasmesso:1}", 901 + server.state.rows.size(), idProdotto,
                descrizione, prezzo, sala, idTavolo)));
        server.state.conto(idTavolo, 1).addProperty("stato", 1);
        server.state.conto(idTavolo, 1).addProperty("id_cameriere", 1);
        server.state.recompute(idTavolo);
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
        screen = rooms;
        App.click(find(v -> v instanceof SaleButton && ((Sala) v.getTag()).getId() == 2));
        App.click(find(v -> v.getTag() instanceof Tavolo && ((Tavolo) v.getTag()).getId() == idTavolo));
        screen = t = Screens.follow(rooms, TavoloActivity.class);
        Screens.settle(300);
    }

    /** Closes the result message, which reopens the table screen. */
    private void reopen() {
        tap(R.id.btnDialog);
        screen = t = Screens.follow(t, TavoloActivity.class);
        Screens.settle(300);
    }

    /** Taps the category button, then the product button. */
    private void add(String category, int idProdotto) {
        App.click(find(v -> v instanceof ButtonCattegory && Screens.text(v).trim().equals(category)));
        App.click(find(v -> v.getTag() instanceof Prodotto && ((Prodotto) v.getTag()).getId() == idProdotto));
    }

    /** Opens the functions popup (toolbar action_funzioni) and taps its item. */
    private void functions(int item) {
        t.onOptionsItemSelected(((Toolbar) t.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_funzioni));
        tap(t.getString(item));
    }

    /** Toolbar send icon, then the ChooseInvio button. */
    private void send(int button) {
        App.click(((Toolbar) t.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_trasmit).getActionView());
        tap(button);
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

    private static PopupWindow popup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View view(int id) {
        return find(v -> v.getId() == id);
    }

    private void tap(int id) {
        App.click(view(id));
    }

    /** Taps what shows this text (or the nearest parent that takes the tap). */
    private void tap(String text) {
        View v = shows(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        App.click(v);
    }

    /** Fails unless the screen, a dialog or the popup shows this text (a snackbar's too). */
    private View shows(String text) {
        return find(v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view matching p in the open popup, the showing dialogs (newest first) or the screen, once the app shows one. */
    private View find(Predicate<View> p) {
        return await(() -> {
            PopupWindow w = popup();
            View f = w != null && w.isShowing() ? find(w.getContentView(), p) : null;
            List<Dialog> ds = ShadowDialog.getShownDialogs();
            for (int k = ds.size() - 1; f == null && k >= 0; k--)
                if (ds.get(k).isShowing()) f = find(ds.get(k).getWindow().getDecorView(), p);
            return f != null ? f : find(screen.getWindow().getDecorView(), p);
        });
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** The first non-null value, letting the app work between tries (a screen may still be loading). */
    private static <T> T await(Supplier<T> s) {
        T v = s.get();
        for (int k = 0; v == null && k < 50; k++) {
            Screens.settle(100);
            v = s.get();
        }
        if (v == null) throw new AssertionError("not shown");
        return v;
    }
}
