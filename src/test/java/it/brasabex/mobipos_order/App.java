package it.brasabex.mobipos_order;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.LoginActivity;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.gui.SaleButton;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Sala;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.printer.axon.AxonMicrelecProtocol;
import it.brasabex.utilslibrary.Utils;
import standin.pos.PosServer;
import standin.pos.Restaurant;
import standin.pos.StandIns;

/**
 * The app behind its licence check, against the stand-in POS server: the server runs on the
 * loopback address given by -Dstandin.host (127.0.0.1 by default), and so do the stand-ins its
 * restaurant names; the activation row is stored as ConfigurationActivity does when it comes from
 * the rooms screen (FROM_GS).
 */
public final class App {
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");

    private App() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server (stop it in the test's @After). */
    public static PosServer server() throws Exception {
        PosServer server = new PosServer(HOST, 2000, 8888);
        server.start();
        return server;
    }

    /**
     * Starts the card-terminal, ECR and payment-service stand-ins at the addresses the server's restaurant
     * gives and stores its Settings in the app's settings, as the start does (stop them in the test's @After).
     */
    public static StandIns standIns(PosServer server) throws Exception {
        StandIns standIns = new StandIns(server.state);
        for (Map.Entry<String, JsonElement> e : server.state.data.getAsJsonObject("Settings").entrySet())
            Utils.SavePreference(e.getKey(), e.getValue().getAsString(), context());
        // The app keeps its ECR connection in a static; one of an earlier test in this JVM led to a stand-in since stopped.
        AxonMicrelecProtocol.destroyIstance();
        return standIns;
    }

    /** Stores the activation for this server, as the FROM_GS path does. */
    public static void activate(PosServer server) {
        DBHandler.getInstance(context()).newActivationObject(new ActivationObject(HOST,
                server.state.server.get("AuthToken").getAsString(), server.state.server.get("EndPoint").getAsString()));
        MobiOrderApp.resetAo(context());
    }

    /**
     * A row the app has sent, as PRINTDATA stores it on the stand-in server under this server id: qty of the product at its
     * price in the table's room, in account n and the turn given, the account opened by waiter 1 (PIN 1234). UPDATETAVOLO
     * brings it in when the table opens.
     */
    public static void sentRow(PosServer server, int id, int t, int n, int idProdotto, double qty, int turno, boolean printed) {
        Restaurant r = server.state;
        synchronized (server) {
            JsonObject p = r.find(r.sync.getAsJsonArray("Prodotti"), "Id", idProdotto);
            int sala = r.tavolo(t).get("IdSala").getAsInt();
            int listino = r.find(r.sync.getAsJsonArray("Sale"), "IdSala", sala).get("IdListino").getAsInt();
            double prezzo = r.prezzo(idProdotto, listino);
            r.rows.add(JsonParser.parseString(String.format(Locale.ROOT, "{Id:%d,Tipo:'P',IdProdotto:%d,DescrizioneProdotto:'%s',"
                    + "DescrizioneProdottoEcr:'%s',IdIva:%d,IdColore:0,Taglia:'',Barcode:'',Sconto:0,Qty:%s,Prezzo:%s,PrezzoScontato:%7$s,"
                    + "Totale:%s,IdListino:%d,DataIns:'%s',DataVar:'%10$s',IdCassiere:1,Stampato:%d,InConto:0,Fidelity:0,NConto:%d,"
                    + "IdTavolo:%d,IdSala:%d,NTurno:%d,Trasmesso:1}", id, idProdotto, p.get("Descrizione").getAsString(),
                    p.get("DescrizioneScontrino").getAsString(), p.get("IdIva").getAsInt(), qty, prezzo, prezzo * qty, listino,
                    Restaurant.now(), printed ? 1 : 0, n, t, sala, turno)));
            r.conto(t, n).addProperty("stato", 1);
            r.conto(t, n).addProperty("id_cameriere", 1);
            r.recompute(t);
        }
    }

    /** Starts the stand-in server and stores the activation for it (stop it in the test's @After). */
    public static PosServer activatedServer() throws Exception {
        PosServer server = server();
        activate(server);
        return server;
    }

    /** Opens LoginActivity and waits for its catalogue download (SYNCDATA). */
    public static LoginActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.settle(0);
        return login;
    }

    /** Types the PIN on the keypad and presses sign-in. */
    public static void typePin(LoginActivity login, String pin) {
        for (char c : pin.toCharArray())
            login.findViewById(new int[]{R.id.buttonZero, R.id.buttonOne, R.id.buttonTwo, R.id.buttonThree, R.id.buttonFour,
                    R.id.buttonFive, R.id.buttonSix, R.id.buttonSeven, R.id.buttonEight, R.id.buttonNine}[c - '0']).performClick();
        login.findViewById(R.id.signin).performClick();
        Screens.settle(0);
    }

    /** Logs in with the PIN and opens the rooms screen. */
    public static GestioneSaleActivity rooms(String pin) {
        LoginActivity login = login();
        typePin(login, pin);
        GestioneSaleActivity rooms = Screens.follow(login, GestioneSaleActivity.class);
        Screens.settle(0);
        return rooms;
    }

    /** Clicks a view and lets the app answer. */
    public static void click(View v) {
        v.performClick();
        Screens.settle(0);
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** Taps the room's button on the rooms screen. */
    public static void openRoom(GestioneSaleActivity rooms, int idSala) {
        click(Screens.findAnywhere(rooms, v -> v instanceof SaleButton && ((Sala) v.getTag()).getId() == idSala));
    }

    /** The table's tile on the rooms screen, once the (re)loading rooms show it (at most 10 s). */
    public static View tile(GestioneSaleActivity rooms, int idTavolo) {
        View tile = Screens.awaitView(() -> Screens.find(rooms.findViewById(R.id.gridTavoli),
                v -> v.getTag() instanceof Tavolo && ((Tavolo) v.getTag()).getId() == idTavolo), 10000);
        assertNotNull("no tile for table " + idTavolo, tile);
        return tile;
    }

    /** Taps the table's tile on the rooms screen and waits for the table screen it opens. */
    public static TavoloActivity openTable(GestioneSaleActivity rooms, int idTavolo) {
        click(tile(rooms, idTavolo));
        TavoloActivity table = Screens.follow(rooms, TavoloActivity.class);
        assertNotNull("table " + idTavolo + " not opened", table);
        Screens.settle(1500);
        return table;
    }

    /** Opens the toolbar's functions popup (QuickAction, action_funzioni); its content view. */
    public static View openFunctions(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_funzioni, 0);
        return Screens.popup();
    }

    /** Opens the toolbar's functions popup and clicks its item with this label. */
    public static void chooseFunction(Activity screen, String label) {
        Screens.clickText(openFunctions(screen), label);
    }

    public static void chooseFunction(Activity screen, int title) {
        chooseFunction(screen, screen.getString(title));
    }
}
