package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.database.DBHandler;
import standin.ecr.AxonEcr;
import standin.pos.PosServer;
import standin.pos.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FiscalReceiptTest {
    private PosServer server;
    private StandIns standIns;
    private AxonEcr ecr;

    /** The ECR stands in where the shipped data's server sends the app (its port fixed in AxonMicrelecProtocol.init). */
    @Before
    public void setUp() throws Exception {
        server = App.activatedServer();
        standIns = App.standIns(server);
        ecr = standIns.ecr;
    }

    @After
    public void tearDown() {
        server.stop();
        standIns.stop();
    }

    /** J21, the server's own fiscal result (a server with no ECR): a secondary payment form, an e-mail; the bill is closed and the table freed. */
    @Test
    public void serverPrintsReceipt() {
        server.ecrAddress = null;
        seat(2, 201, 2, 401, 1);
        TavoloActivity tavolo = openReceiptDialog(2);
        ((TextView) Screens.dialogView().findViewById(R.id.emailScDigitale)).setText("cliente@example.com");
        Screens.clickText("Buoni pasto");
        Screens.clickText("Ticket Restaurant");
        Screens.clickText(tavolo.getString(R.string.print));
        assertTrue(Screens.dialogText().contains(tavolo.getString(R.string.printFiscalSuccess)));
        JsonObject body = JsonParser.parseString(server.decrypt(server.received("PRINT_FISCALE_MOBI_REQUEST").get(0).get("body").getAsString())).getAsJsonObject();
        assertEquals("cliente@example.com", body.get("emailScDigitale").getAsString());
        assertEquals(4, body.getAsJsonObject("pagamento").get("codiceEcr").getAsInt());
        JsonObject dati = server.received("COMPLETE_PRINT_FISCALE_MOBI_REQUEST").get(0).getAsJsonObject("datiStampa");
        assertEquals("99STANDIN01", dati.get("matricola").getAsString());
        assertEquals(0, ecr.received.size());
        assertTableFreed(tavolo, 2);
    }

    /** J21 on the Axon ECR: the server sends {ipEcr, scontrino}, the app prints there and completes with the ECR's numbers. */
    @Test
    public void ecrPrintsReceipt() {
        seat(3, 201, 2, 401, 1);
        TavoloActivity tavolo = openReceiptDialog(3);
        Screens.clickText(tavolo.getString(R.string.contanti));
        Screens.clickText(tavolo.getString(R.string.print));
        assertTrue(Screens.dialogText().contains(tavolo.getString(R.string.printFiscalSuccess)));
        assertEquals(List.of("a/", "?/", "3/S/CARBONARA/2.0/11.0/1/", "3/S/ACQUA/1.0/2.0/2/", "5/1/24.0/", "q/6/"), ecr.received);
        AxonEcr.Receipt receipt = ecr.receipts.get(0);
        assertEquals(24.0, receipt.totale, 0.001);
        JsonObject dati = server.received("COMPLETE_PRINT_FISCALE_MOBI_REQUEST").get(0).getAsJsonObject("datiStampa");
        assertEquals(0, dati.get("Result").getAsInt());
        assertEquals(receipt.numero, dati.get("numeroOperazione").getAsInt());
        assertEquals(receipt.zReport, dati.get("zReport").getAsInt());
        assertEquals(ecr.serial, dati.get("matricola").getAsString());
        assertTableFreed(tavolo, 3);
    }

    /** The built-in card form is booked on the ECR as a card payment (2), not as credit (4). */
    @Test
    public void ecrBooksBuiltInCardForm() {
        seat(5, 301, 1);
        TavoloActivity tavolo = openReceiptDialog(5);
        Screens.clickText(tavolo.getString(R.string.carte));
        Screens.clickText(tavolo.getString(R.string.print));
        assertTrue(Screens.dialogText().contains(tavolo.getString(R.string.printFiscalSuccess)));
        assertTrue(ecr.received.contains("5/2/7.0/"));
    }

    /** An e-mail that is not one is refused before anything is sent. */
    @Test
    public void refusesInvalidEmail() {
        seat(2, 301, 1);
        TavoloActivity tavolo = openReceiptDialog(2);
        ((TextView) Screens.dialogView().findViewById(R.id.emailScDigitale)).setText("cliente@");
        Screens.clickText(tavolo.getString(R.string.contanti));
        Screens.clickText(tavolo.getString(R.string.print));
        assertTrue(Screens.dialogText().contains(tavolo.getString(R.string.emailNotValid)));
        assertEquals(0, server.received("PRINT_FISCALE_MOBI_REQUEST").size());
        assertEquals(1, server.state.rows(2, 1).size());
    }

    /** The ECR out of paper: its error is shown, the bill stays open; once it has paper, Retry prints one receipt. */
    @Test
    public void ecrRefusesThenRetry() {
        ecr.paperEnd = true;
        seat(4, 302, 1);
        TavoloActivity tavolo = openReceiptDialog(4);
        Screens.clickText(tavolo.getString(R.string.contanti));
        Screens.clickText(tavolo.getString(R.string.print));
        assertEquals(AxonEcr.PAPER_END, server.received("COMPLETE_PRINT_FISCALE_MOBI_REQUEST").get(0).getAsJsonObject("datiStampa").get("Result").getAsInt());
        assertTrue(Screens.dialogText().contains(AxonMicrelecReplyPacketData.getErrors(AxonEcr.PAPER_END)));
        assertEquals(List.of("a/", "?/"), ecr.received);
        assertEquals(1, server.state.rows(4, 1).size());
        ecr.paperEnd = false;
        Screens.clickText(tavolo.getString(R.string.retry));
        assertTrue(Screens.dialogText().contains(tavolo.getString(R.string.printFiscalSuccess)));
        assertEquals(1, ecr.receipts.size());
        assertEquals(List.of("DIAVOLA/1.0/8.5/1"), ecr.receipts.get(0).rows);
        assertTableFreed(tavolo, 4);
    }

    /** The server closed the account; OK goes back to the rooms screen, where the table is free. */
    private void assertTableFreed(TavoloActivity tavolo, int t) {
        assertEquals(0, server.state.rows(t, 1).size());
        assertEquals(0, server.state.conto(t, 1).get("stato").getAsInt());
        Screens.clickText("OK");
        GestioneSaleActivity rooms = Screens.follow(tavolo, GestioneSaleActivity.class);
        assertNotNull(rooms);
        Screens.settle(500);
        assertEquals("Tavolo " + t, Screens.text(App.tile(rooms, t)).trim());
        assertEquals(0, DBHandler.getInstance(App.context()).getTavoloById(t).getStato());
    }

    /** Rows already ordered and printed on the server for table t of the first room: product id, qty pairs. */
    private void seat(int t, int... prodQty) {
        for (int k = 0; k < prodQty.length; k += 2)
            App.sentRow(server, 1000 + k, t, 1, prodQty[k], prodQty[k + 1], 1, true);
    }

    /** Logs in, opens table t of the Sala interna (its tile shows the bill) and picks "Scontrino fiscale" in its functions. */
    private TavoloActivity openReceiptDialog(int t) {
        GestioneSaleActivity rooms = App.rooms("1234");
        App.openRoom(rooms, 1);
        assertTrue(Screens.text(App.tile(rooms, t)).contains(" €"));
        TavoloActivity tavolo = App.openTable(rooms, t);
        App.chooseFunction(tavolo, R.string.fScontrino);
        Screens.settle(500);
        return tavolo;
    }
}
