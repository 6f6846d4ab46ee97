/*
 * Drives the rooms screen under Robolectric against a local server that setUp starts already
 * activated and tearDown stops, so each test starts from a fresh server. Each test may change the
 * server's state, either before opening the screen or afterwards followed by a refresh. It then
 * acts through the App and Screens helpers and checks what the server received, the local
 * DBHandler rows, saved preferences, started intents and the colours of the table tiles. The
 * private helpers read tiles by their position in gridTavoli and answer the code prompt that
 * guards the server change and the app update.
 */
package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import it.brasabex.mobipos_order.activities.ConfigurationActivity;
import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.SelectContiDialog;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;
import standin.pos.PosServer;

/** The rooms screen (GestioneSaleActivity): its functions popup, refresh, rooms and tables. */
@RunWith(RobolectricTestRunner.class)
public class RoomsScreenTest {
    /**
     * Set by setUp and used by every test, both to seed state and to count the requests the server
     * received.
     */
    private PosServer server;

    @Before
    public void setUp() throws Exception {
        server = App.activatedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types into the code field of the dialog opened last and confirms. */
    private static void typeCode(String code) {
        // getLatestDialog is the dialog created last, so this must run right after the function
        // that opens the code prompt; the code field is taken to be the first child of
        // llViewAdded.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.llViewAdded)).getChildAt(0)).setText(code);
        // Confirming runs the app's code check; each caller checks what follows a right or a wrong
        // code.
        App.click(d.findViewById(R.id.btConfermaEdit));
    }

    private static String dailyCode() {
        // Builds "50" followed by the two-digit day of the month and the four-digit year from the
        // device clock, so the code always has eight digits and starts with 50.
        return "50" + new SimpleDateFormat("ddyyyy").format(new Date());
    }

    /** The i-th tile of the room shown. */
    private static View tileAt(Activity rooms, int i) {
        // The index is zero-based: the tests read tile 1 as table 2, tile 3 as table 4 and tile 4
        // as table 5 of the room shown.
        return ((ViewGroup) rooms.findViewById(R.id.gridTavoli)).getChildAt(i);
    }

    /** The colour a table tile shows for its state. */
    private static int stateColour(View tile) {
        // getCurrent picks the layer for the tile's current state. The cast works only for a
        // GradientDrawable, which is why the tile that is to be confirmed is read below as a
        // ColorDrawable instead.
        return ((GradientDrawable) tile.findViewById(R.id.stato).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    /** J5: "f9" downloads the whole catalogue again, after a confirmation. */
    @Test
    public void downloadAllData() {
        GestioneSaleActivity rooms = App.rooms("1234");
        // deepCopy keeps the new waiter separate: changing the id on waiter 1's own object would
        // change waiter 1 in the sync data.
        JsonObject waiter = server.state.cameriere(1).deepCopy();
        waiter.addProperty("IdCameriere", 9);
        waiter.addProperty("Password", "9090");
        server.state.sync.getAsJsonArray("Camerieri").add(waiter);
        // Precondition: no local waiter has this password before the download.
        assertNull(DBHandler.getInstance(App.context()).getCameriereByPsw("9090"));
        App.chooseFunction(rooms, R.string.f9);
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs9)));
        Screens.confirm();
        Screens.settle(1500);
        // One SYNCDATA request is already there before f9, so each f9 adds exactly one: 2 here, 3
        // after the second download.
        assertEquals(2, server.received("SYNCDATA_MOBI_REQUEST").size());
        assertNotNull(DBHandler.getInstance(App.context()).getCameriereByPsw("9090"));
        // After the download the first room again shows its six tiles.
        assertEquals(6, ((ViewGroup) rooms.findViewById(R.id.gridTavoli)).getChildCount());
        // A waiter without a password fails that part of the download: the stored waiters stay.
        JsonObject broken = server.state.cameriere(1).deepCopy();
        broken.addProperty("IdCameriere", 10);
        // The copy loses its Password, which makes it the failing entry.
        broken.remove("Password");
        JsonArray camerieri = new JsonArray();
        camerieri.add(broken);
        // The broken waiter is placed first, ahead of all the existing ones, and the new array
        // replaces Camerieri in the sync data.
        camerieri.addAll(server.state.sync.getAsJsonArray("Camerieri"));
        server.state.sync.add("Camerieri", camerieri);
        App.chooseFunction(rooms, R.string.f9);
        Screens.confirm();
        Screens.settle(1500);
        assertEquals(3, server.received("SYNCDATA_MOBI_REQUEST").size());
        assertNotNull(DBHandler.getInstance(App.context()).getCameriereByPsw("9090"));
    }

    /** J6: the refresh action asks UPDATESALA and redraws a table the server now has occupied. */
    @Test
    public void refreshShowsTableState() {
        GestioneSaleActivity rooms = App.rooms("1234");
        // After changing an account, recompute runs on its table before the screen refreshes, so
        // the table's state follows its accounts.
        server.state.conto(2, 1).addProperty("stato", 1);
        server.state.recompute(2);
        // A split table with one account occupied and one to be confirmed shows it to be confirmed.
        server.state.tavolo(4).addProperty("NumeroConti", 2);
        server.state.conto(4, 1).addProperty("stato", 1);
        server.state.conto(4, 2).addProperty("stato", 7);
        server.state.recompute(4);
        // The click goes to the refresh item's action view, which is what the toolbar shows.
        App.click(((Toolbar) rooms.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_update_sala).getActionView());
        Screens.settle(1000);
        // One UPDATESALA request comes from opening the screen, so the refresh makes it two.
        assertEquals(2, server.received("UPDATESALA_REQUEST").size());
        assertEquals(1, DBHandler.getInstance(App.context()).getTavoloById(2).getStato());
        // Tile 1 is table 2, now occupied, while tile 0 (table 1) was left unchanged and stays
        // free.
        assertEquals(ContextCompat.getColor(rooms, R.color.tavoccupato), stateColour(tileAt(rooms, 1)));
        assertEquals(ContextCompat.getColor(rooms, R.color.tavlibero), stateColour(tileAt(rooms, 0)));
        // Table 4 has one account occupied and one to be confirmed, and its background is a plain
        // ColorDrawable.
        assertEquals(ContextCompat.getColor(rooms, R.color.tavconfermare), ((ColorDrawable) tileAt(rooms, 3).findViewById(R.id.stato).getBackground()).getColor());
    }

    /** J7: a room button shows that room's tables, and the room is kept for the next login. */
    @Test
    public void switchRoom() {
        GestioneSaleActivity rooms = App.rooms("1234");
        ViewGroup sale = rooms.findViewById(R.id.saleLayout);
        // Child 1 is the second room button; as with the refresh, it adds a second UPDATESALA
        // request.
        App.click(sale.getChildAt(1));
        Screens.settle(1000);
        assertEquals(2, server.received("UPDATESALA_REQUEST").size());
        assertEquals("Terrazza", ((Toolbar) rooms.findViewById(R.id.toolbar)).getTitle());
        assertTrue(sale.getChildAt(1).isSelected());
        assertEquals("Terrazza 1", ((TextView) tileAt(rooms, 0).findViewById(R.id.title)).getText().toString());
        // ULTIMA_SALA holds 2 for the second room, and the fresh login on the next line opens in
        // it.
        assertEquals(2, Utils.LoadPreferences("ULTIMA_SALA", rooms, "int", 0));
        assertEquals("Terrazza", ((Toolbar) App.rooms("1234").findViewById(R.id.toolbar)).getTitle());
    }

    /** J8: a waiter with passwordAlTavolo opens account 2 of a split table after the PIN. */
    @Test
    public void openTableAccount() {
        // With two accounts, tapping table 4 opens SelectContiDialog instead of opening the table
        // at once.
        server.state.tavolo(4).addProperty("NumeroConti", 2);
        server.state.recompute(4);
        GestioneSaleActivity rooms = App.rooms("5678");
        App.click(tileAt(rooms, 3));
        Screens.settle(800);
        Dialog conti = Screens.dialog(SelectContiDialog.class);
        // Child 1 of tableLayoutConti is account 2, which the NConto assertion below expects.
        App.click(((ViewGroup) conti.findViewById(R.id.tableLayoutConti)).getChildAt(1));
        Dialog login = ShadowDialog.getLatestDialog();
        // The keypad digits 5, 6, 7 and 8 type the same PIN that logged this waiter in.
        for (int id : new int[]{R.id.buttonFive, R.id.buttonSix, R.id.buttonSeven, R.id.buttonEight})
            login.findViewById(id).performClick();
        App.click(login.findViewById(R.id.signin));
        TavoloActivity table = Screens.follow(rooms, TavoloActivity.class);
        Screens.settle(1500);
        JsonObject req = server.received("UPDATETAVOLO_MOBI_REQUEST").get(0);
        assertEquals(4, req.get("IdTavolo").getAsInt());
        assertEquals(2, req.get("NConto").getAsInt());
        assertEquals("Sala interna / Tavolo 4 C : 2", ((Toolbar) table.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Laura Bianchi", ((TextView) table.findViewById(R.id.txtCameriere)).getText().toString());
    }

    /** J8: a restricted waiter may not open a table another waiter serves (gs12). */
    @Test
    public void openTableOfAnotherWaiterRefused() {
        // Account 1 of table 5 is made occupied by waiter 1, who is not the waiter logged in with
        // 5678.
        JsonObject conto = server.state.conto(5, 1);
        conto.addProperty("stato", 1);
        conto.addProperty("id_cameriere", 1);
        server.state.recompute(5);
        GestioneSaleActivity rooms = App.rooms("5678");
        App.click(tileAt(rooms, 4));
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs12)));
        // The refusal starts no activity and sends no UPDATETAVOLO request.
        assertNull(Shadows.shadowOf(rooms).getNextStartedActivity());
        assertTrue(server.received("UPDATETAVOLO_MOBI_REQUEST").isEmpty());
    }

    /** J33: "f7" with the daily code opens the server search; the chosen server is stored without the licence call. */
    @Test
    public void changeServer() {
        GestioneSaleActivity rooms = App.rooms("1234");
        // The discovery address and an old activation are stored first, so the endpoint check
        // below shows that the choice replaced them.
        Utils.SavePreference("DISCOVERY_ADDRESS", App.HOST, App.context());
        DBHandler.getInstance(App.context()).newActivationObject(new ActivationObject(App.HOST, "old-token", "old-endpoint"));
        App.chooseFunction(rooms, R.string.f7);
        typeCode(dailyCode());
        // A right code closes the rooms screen and starts ConfigurationActivity with FROM_GS set.
        assertTrue(rooms.isFinishing());
        ConfigurationActivity conf = Screens.follow(rooms, ConfigurationActivity.class);
        assertTrue(conf.getIntent().getBooleanExtra("FROM_GS", false));
        // The server search runs for a long time, so this waits at least 11 s of real time.
        Screens.settle(11000);
        RecyclerView list = conf.findViewById(R.id.listView);
        // RecyclerView creates its rows only during layout, so without measure and layout
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        App.click(list.getChildAt(0));
        Screens.confirm();
        Screens.settle(1000);
        ActivationObject ao = DBHandler.getInstance(App.context()).getActivationObject();
        assertEquals("standin-pv01", ao.getEndPoint());
        // Exactly one POS_CONFIGURATION request reaches the server after the choice.
        assertEquals(1, server.received("POS_CONFIGURATION_MOBI_REQUEST").size());
    }

    /** J33: a wrong code is refused (gs4) and the rooms screen stays. */
    @Test
    public void changeServerWrongCodeRefused() {
        GestioneSaleActivity rooms = App.rooms("1234");
        App.chooseFunction(rooms, R.string.f7);
        // The daily code has eight digits starting with 50, so 1234 can never match it.
        typeCode("1234");
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs4)));
        assertFalse(rooms.isFinishing());
        assertNull(Shadows.shadowOf(rooms).getNextStartedActivity());
    }

    /** J34: "updateApp" with the daily code opens the app's download address. */
    @Test
    public void updateApp() {
        GestioneSaleActivity rooms = App.rooms("1234");
        App.chooseFunction(rooms, R.string.updateApp);
        typeCode(dailyCode());
        Intent view = Shadows.shadowOf(rooms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(rooms.getString(R.string.apkdownload), view.getDataString());
    }

    /** J34: a wrong code is refused (gs4) and nothing is opened. */
    @Test
    public void updateAppWrongCodeRefused() {
        GestioneSaleActivity rooms = App.rooms("1234");
        App.chooseFunction(rooms, R.string.updateApp);
        typeCode("0");
        assertTrue(Screens.dialogText().contains(rooms.getString(R.string.gs4)));
        assertNull(Shadows.shadowOf(rooms).getNextStartedActivity());
    }

    /** J35: info and legends, and on the table screen the turn bar, btChangeVis and btShow. */
    @Test
    public void infoLegendsAndTableBars() {
        // Saving room 2 before login makes the screen open in that room, and table 11 is then
        // opened from it.
        Utils.SavePreference("ULTIMA_SALA", 2, App.context());
        GestioneSaleActivity rooms = App.rooms("1234");
        App.chooseFunction(rooms, R.string.infoApp);
        assertTrue(Screens.dialogText().contains(App.HOST));
        ShadowDialog.getLatestDialog().dismiss();
        App.chooseFunction(rooms, R.string.legendaTavoli);
        String legend = Screens.dialogText();
        assertTrue(legend.startsWith(rooms.getString(R.string.legendStatusTavoli)));
        for (String s : rooms.getResources().getStringArray(R.array.spnStatusTavoli))
            assertTrue(legend.contains(s));
        // The legend lists the table states but not the entry that shows all of them.
        assertFalse(legend.contains(rooms.getString(R.string.everyone)));
        ShadowDialog.getLatestDialog().dismiss();

        TavoloActivity table = App.openTable(rooms, 11);
        ViewGroup turni = table.findViewById(R.id.llTurno);
        // The turn bar has six buttons; only the first is both active and enabled.
        assertEquals(6, turni.getChildCount());
        assertTrue(turni.getChildAt(0).isActivated() && turni.getChildAt(0).isEnabled());
        assertFalse(turni.getChildAt(1).isEnabled());
        App.chooseFunction(table, R.string.legendRow);
        assertTrue(Screens.dialogText().contains(table.getResources().getStringArray(R.array.legendaStatiRighe)[2]));
        ShadowDialog.getLatestDialog().dismiss();
        String categories = Screens.text(table.findViewById(R.id.linearCategory));
        assertTrue(categories.startsWith("Antipasti\n"));
        App.click(table, R.id.btChangeVis);
        // btChangeVis saves view mode 1, in which the product grid shows the same category names
        // as the category bar.
        assertEquals(1, Utils.LoadPreferences("visualizzazione_prodotti", table, "int", 0));
        assertEquals(categories, Screens.text(table.findViewById(R.id.gridProduct)));
        App.click(table, R.id.btShow);
        // btShow hides the product scroll area and shows llnascondi in its place.
        assertEquals(View.GONE, table.findViewById(R.id.scroolProducts).getVisibility());
        assertEquals(View.VISIBLE, table.findViewById(R.id.llnascondi).getVisibility());
    }
}
