package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.utilslibrary.Utils;
import standin.pos.PosServer;

/** Rooms screen table operations (J24-J30, J32, the rooms pre-bill of J18) against the stand-in POS server. */
@RunWith(RobolectricTestRunner.class)
public class TableOperationsTest {
    private PosServer server;
    private GestioneSaleActivity rooms;

    @Before
    public void setUp() throws Exception {
        // No discovery here: without a UDP socket no closing one can still hold port 8888 at the next start.
        server = new PosServer(App.HOST, 2000, 0);
        server.start();
        App.activate(server);
        // The rooms screen opens on the Sala interna, as when the waiter last chose it (J7).
        Utils.SavePreference("ULTIMA_SALA", 1, App.context());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J24: f2, tap the table, confirm; the waiter must give a motivation (an empty one is refused). */
    @Test
    public void emptyTableWithMotivation() {
        server.state.cameriere(1).addProperty("richiedi_motivazione", "00100");
        occupy(2, 1, 1, 1);
        rooms = App.rooms("1234");
        App.chooseFunction(rooms, R.string.f2);
        App.click(App.tile(rooms, 2));
        Screens.clickAnywhere(rooms, rooms.getString(R.string.yes));
        Screens.clickAnywhere(rooms, R.id.btConfirmMot);
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.insertErrMotivazione)));
        Screens.clickAnywhere(rooms, R.id.btnDialog);
        ((EditText) Screens.findAnywhere(rooms, R.id.edtMotivazione)).setText("Cliente andato via");
        Screens.clickAnywhere(rooms, R.id.btConfirmMot);
        JsonObject req = server.received("SVUOTA_MOBI_REQUEST").get(0);
        assertEquals(2, req.getAsJsonObject("Tavolo").get("IdTavolo").getAsInt());
        assertEquals("Cliente andato via", req.get("motivazione").getAsString());
        assertTrue(server.state.rows(2, 0).isEmpty());
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs26)));
        assertEquals(0, DBHandler.getInstance(rooms).getTavoloById(2).getStato());
    }

    /** J25: long-press a free table, "f3", two more accounts, apply: the server splits it in three. */
    @Test
    public void splitTable() {
        rooms = App.rooms("1234");
        longPress(4);
        Screens.clickAnywhere(rooms, rooms.getString(R.string.f3));
        Screens.clickAnywhere(rooms, R.id.btPlus);
        Screens.clickAnywhere(rooms, R.id.btPlus);
        Screens.clickAnywhere(rooms, R.id.editSeleziona);
        assertEquals(3, server.received("DIVIDI_MOBI_REQUEST").get(0).get("NConto").getAsInt());
        assertEquals(3, server.state.tavolo(4).get("NumeroConti").getAsInt());
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs26)));
        assertEquals(3, DBHandler.getInstance(rooms).getTavoloById(4).getnConto());
    }

    /** J26: f4, the occupied table, then a free one in the other room; the prices are recalculated on the new price list. */
    @Test
    public void moveTableToOtherRoom() {
        occupy(1, 1, 1, 1);
        rooms = App.rooms("1234");
        longPress(1); // the app now holds table 1's rows
        Screens.popupWindow().dismiss();
        App.chooseFunction(rooms, R.string.f4);
        App.click(App.tile(rooms, 1));
        Screens.clickAnywhere(rooms, "Terrazza");
        App.click(App.tile(rooms, 11));
        Screens.clickAnywhere(rooms, rooms.getString(R.string.yes));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.reloadPriceByListinoDest)));
        Screens.clickAnywhere(rooms, rooms.getString(R.string.yes));
        JsonObject req = server.received("SPOSTA_MOBI_REQUEST").get(0);
        assertEquals(1, req.get("IdTavoloSorgente").getAsInt());
        assertEquals(11, req.get("IdTavoloDestinazione").getAsInt());
        assertTrue(req.get("updateTotali").getAsBoolean());
        assertEquals(10.0, server.state.rows(11, 1).get(0).get("Totale").getAsDouble(), 0.001);
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs26)));
    }

    /** J26: a destination whose order still has a course to print is an occupied one: the move asks again, and cancelling sends nothing. */
    @Test
    public void moveOntoOccupiedTableAsksAgain() {
        occupy(1, 1, 1, 1);
        occupy(2, 1, 2, 0);
        rooms = App.rooms("1234");
        longPress(2); // the app now holds table 2's rows
        Screens.popupWindow().dismiss();
        App.chooseFunction(rooms, R.string.f4);
        App.click(App.tile(rooms, 1));
        App.click(App.tile(rooms, 2));
        Screens.clickAnywhere(rooms, rooms.getString(R.string.yes));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.tavoloMoveConfirm, "Tavolo 1", "Tavolo 2")));
        Screens.clickAnywhere(rooms, rooms.getString(R.string.cancel));
        assertTrue(server.received("SPOSTA_MOBI_REQUEST").isEmpty());
    }

    /** J27: f5, the first table, then the second: the server joins them and the first shows the second's order. */
    @Test
    public void joinTables() {
        occupy(1, 1, 1, 1);
        rooms = App.rooms("1234");
        App.chooseFunction(rooms, R.string.f5);
        App.click(App.tile(rooms, 1));
        App.click(App.tile(rooms, 2));
        JsonObject req = server.received("UNISCI_MOBI_REQUEST").get(0);
        assertEquals(1, req.get("IdTavoloSorgente").getAsInt());
        assertEquals(2, req.get("IdTavoloDestinazione").getAsInt());
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs26)));
        assertEquals(2, DBHandler.getInstance(rooms).getTavoloById(1).getIdUnitoDestinatario());
    }

    /** J28: long-press, "f10": an empty name is refused, a typed one is sent and then titles the table. */
    @Test
    public void temporaryTableName() {
        rooms = App.rooms("1234");
        longPress(5);
        Screens.clickAnywhere(rooms, rooms.getString(R.string.f10));
        Screens.clickAnywhere(rooms, R.id.btConfermaEdit);
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.insertDescription)));
        assertTrue(server.received("UPDATE_DESC_TAV_REQUEST").isEmpty());
        Screens.clickAnywhere(rooms, R.id.btnDialog);
        longPress(5);
        Screens.clickAnywhere(rooms, rooms.getString(R.string.f10));
        ((EditText) ((ViewGroup) Screens.findAnywhere(rooms, R.id.llViewAdded)).getChildAt(0)).setText("Compleanno Anna");
        Screens.clickAnywhere(rooms, R.id.btConfermaEdit);
        assertEquals("Compleanno Anna", server.received("UPDATE_DESC_TAV_REQUEST").get(0).get("newDesc").getAsString());
        Screens.clickAnywhere(rooms, R.id.btnDialog);
        assertTrue(Screens.text(App.tile(rooms, 5)).contains("Compleanno Anna"));
    }

    /** J29: long-press a self-order table, "f24": the server's PIN is shown. */
    @Test
    public void selfOrderPin() {
        server.state.tavolo(6).addProperty("SelfOrderMode", 40);
        rooms = App.rooms("1234");
        longPress(6);
        Screens.clickAnywhere(rooms, rooms.getString(R.string.f24));
        assertEquals(6, server.received("SELFORDER_MOBI_REQUEST").get(0).get("IdTavolo").getAsInt());
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.pinGenerate, server.state.pins.get(6))));
    }

    /** J18 from the rooms screen: long-press a table with two accounts, "f14", account 1: its pre-bill is printed. */
    @Test
    public void preBillOfChosenAccount() {
        server.state.tavolo(2).addProperty("NumeroConti", 2);
        occupy(2, 1, 1, 1);
        occupy(2, 2, 1, 1);
        rooms = App.rooms("1234");
        longPress(2);
        Screens.clickAnywhere(rooms, rooms.getString(R.string.f14));
        App.click(Screens.findAnywhere(rooms, R.id.tableLayoutConti).findViewWithTag(1));
        Screens.clickAnywhere(rooms, R.id.close_ok);
        JsonObject req = server.received("PRINTPRECONTO_MOBI_REQUEST").get(0);
        assertEquals(1, req.get("NConto").getAsInt());
        assertEquals(2, server.state.conto(2, 1).get("stato").getAsInt());
        assertEquals(1, server.state.conto(2, 2).get("stato").getAsInt());
    }

    /** J30: the booking list: its note, a new status, then assign and open its table. */
    @Test
    public void bookings() {
        JsonObject rossi = server.state.bookings.get(0).getAsJsonObject().deepCopy();
        rossi.addProperty("_id", 2);
        rossi.addProperty("prenotazione", "Famiglia Rossi");
        server.state.bookings.add(rossi);
        rooms = App.rooms("1234");
        menu(R.id.action_booking);
        // A booking picked after the search changed the list is selected, whatever row was selected before.
        Screens.clickAnywhere(rooms, "Famiglia Verdi");
        ((TextView) Screens.findAnywhere(rooms, R.id.mySearch)).setText("Rossi");
        Screens.settle(300);
        Screens.clickAnywhere(rooms, "Famiglia Rossi");
        assertEquals(View.VISIBLE, Screens.findAnywhere(rooms, R.id.llAction).getVisibility());
        // A search that matches no booking hides the list.
        ((TextView) Screens.findAnywhere(rooms, R.id.mySearch)).setText("zzz");
        assertEquals(View.GONE, Screens.findAnywhere(rooms, R.id.lista).getVisibility());
        ((TextView) Screens.findAnywhere(rooms, R.id.mySearch)).setText("");
        Screens.clickAnywhere(rooms, "Famiglia Verdi");
        Screens.clickAnywhere(rooms, R.id.btNoteBook);
        assertTrue(Screens.dialogText().contains("VICINO ALLA FINESTRA"));
        Screens.clickAnywhere(rooms, R.id.btOk);
        Screens.clickAnywhere(rooms, R.id.btChangeStato);
        ((Spinner) ((ViewGroup) Screens.findAnywhere(rooms, R.id.llViewAdded)).getChildAt(0)).setSelection(2);
        Screens.clickAnywhere(rooms, R.id.btConfermaEdit);
        assertEquals(6, server.received("CHANGE_BOOKING_REQUEST").get(0).get("stato").getAsInt());
        assertEquals(6, server.state.bookings.get(0).getAsJsonObject().get("ext_stato").getAsInt());
        Screens.clickAnywhere(rooms, "Famiglia Verdi");
        Screens.clickAnywhere(rooms, R.id.btGestisci);
        assertEquals(1, server.received("UPDATETAVOLI_MOBI_REQUEST").size());
        assertEquals(1, server.state.conto(3, 1).get("id_booking").getAsInt());
        assertEquals(TavoloActivity.class.getName(), Shadows.shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
    }

    /** J32: f8: nothing ticked is refused (d12); ticking the messages and confirming deletes them. */
    @Test
    public void clearCustomData() {
        rooms = App.rooms("1234");
        DBHandler.getInstance(rooms).newMessaggio("Tavolo 3 allergico alle noci");
        App.chooseFunction(rooms, R.string.f8);
        Screens.clickAnywhere(rooms, R.id.seleziona);
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.d12)));
        Screens.clickAnywhere(rooms, R.id.btnDialog);
        Screens.clickAnywhere(rooms, R.id.chkMessaggi);
        Screens.clickAnywhere(rooms, R.id.seleziona);
        Screens.clickAnywhere(rooms, rooms.getString(R.string.yesContinue));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.d15)));
        assertTrue(DBHandler.getInstance(rooms).getAllMessages().isEmpty());
    }

    /** Table t gets an order row (2 Bruschetta) in account n (turn, printed 0/1), as PRINTDATA would have stored it. */
    private void occupy(int t, int n, int turno, int stampato) {
        App.sentRow(server, 900 + server.state.rows.size(), t, n, 101, 2, turno, stampato == 1);
    }

    private void menu(int id) {
        Toolbar toolbar = rooms.findViewById(R.id.toolbar);
        rooms.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        Screens.settle(500);
    }

    private void longPress(int id) {
        App.tile(rooms, id).performLongClick();
        Screens.settle(800);
    }
}
