package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.controllers.SoftPosController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.utilslibrary.Utils;
import standin.dojo.DojoServer;
import standin.fabrick.FabrickServer;
import standin.p17.P17Terminal;
import standin.pos.PosServer;
import standin.pos.StandIns;

/** J22: card payment inside the fiscal receipt (J21), on each terminal model the server lists. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    /** How long a payment may take to show its outcome. */
    private static final long PAYMENT_MILLIS = 20000;
    private PosServer server;
    private StandIns standIns;
    private DojoServer dojo;
    private FabrickServer fabrick;
    private P17Terminal p17;

    /**
     * The terminals and services stand in at the addresses of the shipped data; the device's terminals come from the server's
     * list (POS_CONFIGURATION), stored as ConfPosDialog stores them.
     */
    @Before
    public void setUp() throws Exception {
        server = App.activatedServer();
        standIns = App.standIns(server);
        dojo = standIns.dojo;
        fabrick = standIns.fabrick;
        p17 = standIns.p17;
        SocketConnection connection = new SocketConnection(MobiOrderApp.getAo(App.context()));
        connection.connect();
        JSONArray conf = connection.sendToServer(App.context(), MobiRequest.createHeader("POS_CONFIGURATION_MOBI_REQUEST")).getJSONArray("ConfPosOrder");
        connection.disconnect();
        ArrayList<AbstractPosCF> terminals = new ArrayList<>();
        for (int i = 0; i < conf.length(); i++)
            terminals.add(AbstractPosCF.fromJson(App.context(), conf.getJSONObject(i)));
        assertTrue(DBHandler.getInstance(App.context()).savePos(terminals));
    }

    @After
    public void tearDown() {
        server.stop();
        standIns.stop();
    }

    /** DOJO: intent, session on the terminal, status polls; the card needs a signature, which the waiter accepts. */
    @Test
    public void dojoWithSignature() {
        dojo.card = DojoServer.SIGNATURE;
        TavoloActivity tavolo = pay("Dojo");
        Screens.awaitDialogText(tavolo.getString(R.string.requestConfirmSingature), PAYMENT_MILLIS);
        Screens.clickText(tavolo.getString(R.string.confirmSignature));
        Screens.awaitDialogText(tavolo.getString(R.string.printFiscalSuccess), PAYMENT_MILLIS);
        assertTrue(dojo.received.contains("POST /payment-intents {\"amount\":{\"value\":1600,\"currencyCode\":\"EUR\"},\"reference\":\"1\"}"));
        assertTrue(dojo.received.contains("POST /terminal-sessions {\"terminalId\":\"tm-standin-1\",\"details\":{\"sale\":{\"paymentIntentId\":\"pi_1\"},\"sessionType\":\"Sale\"}}"));
        assertTrue(dojo.received.contains("PUT /terminal-sessions/ts_2/signature {\"accepted\":true}"));
        assertPaid(tavolo, "IMPORTO EUR 16,00");
        assertEquals(1L, Utils.LoadPreferences("incremental_sc", App.context(), "long", 0));
    }

    /** DOJO charges the whole bill when its total is a little under the cents in binary: 16.00 + 0.2 l of wine × 12.00 = 18.40. */
    @Test
    public void dojoChargesEveryCent() {
        App.sentRow(server, 903, 5, 1, 701, 0.2, 1, true);
        TavoloActivity tavolo = pay("Dojo");
        Screens.awaitDialogText(tavolo.getString(R.string.printFiscalSuccess), PAYMENT_MILLIS);
        assertTrue(dojo.received.toString(), dojo.received.contains("POST /payment-intents {\"amount\":{\"value\":1840,\"currencyCode\":\"EUR\"},\"reference\":\"1\"}"));
    }

    /** PROTOCOLLO_17: the payment frame to the terminal; its receipt comes back to the app. */
    @Test
    public void protocol17Payment() {
        TavoloActivity tavolo = pay("Ingenico Protocollo 17");
        Screens.awaitDialogText(tavolo.getString(R.string.printFiscalSuccess), PAYMENT_MILLIS);
        assertEquals(List.of("00000001 1600 true"), p17.payments);
        assertPaid(tavolo, "  TRANSAZIONE ESEGUITA  ");
    }

    /** BF_PAY: Fabrick token calls, the fabrickpos:// hand-off and its result in onActivityResult (100). */
    @Test
    public void bfPayHandOff() throws Exception {
        SoftPosController.getFabrickController().resetPersonification();
        TavoloActivity tavolo = pay("BF Pay");
        // The soft-POS app is started for a result; the table screen's own start is listed too, with code -1.
        assertTrue(Screens.await(() -> Shadows.shadowOf(tavolo).peekNextStartedActivityForResult() != null
                && Shadows.shadowOf(tavolo).peekNextStartedActivityForResult().requestCode != -1, 10000));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(tavolo).getNextStartedActivityForResult();
        assertEquals(SoftPosController.REQUEST_BF_PAY, started.requestCode);
        Uri uri = started.intent.getData();
        assertEquals("fabrickpos://payment", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("1600", uri.getQueryParameter("amount"));
        assertTrue(fabrick.verify(uri.getQueryParameter("jwt")));
        assertEquals(List.of("key/createAuthToken", "token/personification", "token/createJwtToken"),
                fabrick.received.stream().map(r -> r.substring("/api/routes.php/auth/".length(), r.indexOf(' '))).collect(Collectors.toList()));
        // The soft-POS app answers: card approved.
        Intent result = new Intent().putExtra("Status", "00").putExtra("Amount", 1600L).putExtra("Schema", "VISA")
                .putExtra("Stan", "000042").putExtra("MaskedPan", "************4321").putExtra("MerchantInfo", "TRATTORIA STAND-IN");
        Shadows.shadowOf(tavolo).callOnActivityResult(started.requestCode, Activity.RESULT_OK, result);
        Screens.awaitDialogText(tavolo.getString(R.string.printFiscalSuccess), PAYMENT_MILLIS);
        assertPaid(tavolo, "TRANSAZIONE APPROVATA");
        // The hand-off thread closes its progress dialog 10 s after the launch.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement s : t.getStackTrace())
                if (s.getClassName().startsWith(SoftPosController.class.getName()))
                    t.join();
    }

    /** Cards declined on two terminals, then a payment the customer cancels on the second: each is said, and the bill stays open. */
    @Test
    public void declinedAndCancelledLeaveBillOpen() {
        p17.approve = false;
        TavoloActivity tavolo = pay("Ingenico Protocollo 17");
        Screens.awaitDialogText("Errore - Transazione non eseguita", PAYMENT_MILLIS);
        assertEquals(List.of("00000001 1600 true"), p17.payments);
        dojo.card = DojoServer.DECLINE;
        payAgain(tavolo, "Dojo", tavolo.getString(R.string.dojoDeclined));
        // The declined card ended its session: the terminal takes the next payment.
        dojo.card = DojoServer.CANCEL;
        payAgain(tavolo, "Dojo", "Pagamento cancellato.");
        assertEquals(1, dojo.received.stream().filter(r -> r.matches("PUT /terminal-sessions/ts_\\d+/cancel ")).count());
        for (JsonObject r : server.received("PRINT_FISCALE_MOBI_REQUEST"))
            assertFalse(JsonParser.parseString(server.decrypt(r.get("body").getAsString())).getAsJsonObject().get("addToFiscal").getAsBoolean());
        assertEquals(0, server.received("COMPLETE_PRINT_FISCALE_MOBI_REQUEST").size());
        assertEquals(2, server.state.rows(5, 1).size());
        assertEquals(1, server.state.conto(5, 1).get("stato").getAsInt());
    }

    /** Table 5 with 2 margherita and a water (16.00), opened from the rooms; functions, receipt, card, print, terminal. */
    private TavoloActivity pay(String terminal) {
        App.sentRow(server, 901, 5, 1, 301, 2, 1, true);
        App.sentRow(server, 902, 5, 1, 401, 1, 1, true);
        Utils.SavePreference("ULTIMA_SALA", 1, App.context());
        TavoloActivity tavolo = App.openTable(App.rooms("1234"), 5);
        App.chooseFunction(tavolo, R.string.fScontrino);
        Screens.settle(500);
        Screens.clickText("Carta di credito");
        Screens.clickText(tavolo.getString(R.string.print));
        chooseTerminal(terminal);
        return tavolo;
    }

    /** Closes the outcome shown, pays again by card on the terminal and waits for the outcome it says. */
    private static void payAgain(TavoloActivity tavolo, String terminal, String outcome) {
        Screens.clickText("OK");
        Screens.clickText("Carta di credito");
        Screens.clickText(tavolo.getString(R.string.print));
        chooseTerminal(terminal);
        Screens.awaitDialogText(outcome, PAYMENT_MILLIS);
    }

    /** Clicks the terminal; the payment task then polls it, so the test waits for what the app shows, not for the task. */
    private static void chooseTerminal(String terminal) {
        Screens.clickableText(Screens.dialogView(), terminal).performClick();
    }

    /** The server got the receipt with the card payment, the ECR closed it, the server closed the bill; OK goes back to the rooms. */
    private void assertPaid(TavoloActivity tavolo, String receiptLine) {
        List<JsonObject> fiscal = server.received("PRINT_FISCALE_MOBI_REQUEST");
        JsonObject body = JsonParser.parseString(server.decrypt(fiscal.get(fiscal.size() - 1).get("body").getAsString())).getAsJsonObject();
        JsonObject pos = body.getAsJsonObject("pagamentoPosResponse");
        assertEquals("OK", pos.get("resultPaymentTransaction").getAsString());
        assertEquals(16.0, pos.get("totale").getAsDouble(), 0.001);
        assertTrue(pos.get("ricevuta").getAsString(), pos.get("ricevuta").getAsString().contains(receiptLine));
        assertEquals(16.0, body.getAsJsonObject("pagamento").get("importo").getAsDouble(), 0.001);
        assertEquals(1, server.received("COMPLETE_PRINT_FISCALE_MOBI_REQUEST").size());
        assertEquals("[2/16.0]", standIns.ecr.receipts.get(0).payments.toString());
        assertEquals(0, server.state.rows(5, 1).size());
        Screens.clickText("OK");
        assertNotNull(Screens.follow(tavolo, GestioneSaleActivity.class));
    }
}
