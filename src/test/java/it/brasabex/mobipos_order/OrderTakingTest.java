/*
 * Robolectric tests that drive the table order screen through its dialogs and then check two
 * things: the rows written to tb_movimenti_risto and the text of the on-screen order list. setUp
 * clears a static field of MobiOrderApp and keeps a server, which tearDown stops. Most tests reach
 * the table screen through open(), which stores it in tav. The booking test instead follows the
 * rooms screen into TavoloActivity. rows() returns a table's stored rows as "tipo description qty
 * total" strings in ascending _id, so the expected lists are in insertion order.
 */
package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.activities.TavoloActivity;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.BookingListDialog;
import it.brasabex.mobipos_order.dialogs.CommentiDialog;
import it.brasabex.mobipos_order.dialogs.CopertiDialog;
import it.brasabex.mobipos_order.dialogs.InsertEditProdDialog;
import it.brasabex.mobipos_order.dialogs.PriceListiniScalareDialog;
import it.brasabex.mobipos_order.dialogs.ProductLiberoDialog;
import it.brasabex.mobipos_order.dialogs.SearchProductsDialog;
import it.brasabex.mobipos_order.dialogs.extra.VariantiDialog;
import it.brasabex.mobipos_order.dialogs.menu.MenuComposizioneDialog;
import it.brasabex.mobipos_order.dialogs.menu.MenuComposizioneExtraDialog;
import it.brasabex.mobipos_order.dialogs.menu.MenuMixDialog;
import standin.pos.PosServer;

/** Order taking on the table screen (J9 to J13): the rows the screen shows and tb_movimenti_risto holds. */
@RunWith(RobolectricTestRunner.class)
public class OrderTakingTest {
    /**
     * Kept so tearDown can stop it and so the booking test can read the requests it received and
     * its state.
     */
    private PosServer server;
    /**
     * The table screen under test; shown() reads from it, so open() or Screens.follow must set it
     * before shown() is called.
     */
    private TavoloActivity tav;

    @Before
    public void setUp() throws Exception {
        // Reads MobiOrderApp's static field "cf" by reflection so a value left in it does not
        // carry into this test.
        Field cf = MobiOrderApp.class.getDeclaredField("cf");
        cf.setAccessible(true);
        // For a static field the first argument (the instance) is ignored; the second sets the
        // field to null.
        cf.set(null, null);
        server = App.activatedServer();
    }

    @After
    public void tearDown() {
        // Runs in @After, so the server is stopped even when a test fails.
        server.stop();
    }

    /** J9: the covers asked on load (keypad 3) and changed through item "f11" (keypad 4). */
    @Test
    public void coversOnLoadAndFromFunctions() {
        // With skipCovers false, the covers dialog stays open for the keypad.
        open("1234", 1, 1, false);
        key(Screens.dialog(CopertiDialog.class), "3");
        App.click(Screens.dialog(CopertiDialog.class).findViewById(R.id.editSeleziona));
        // Three covers give total 6.0, so each is priced 2.0; the four covers below give 4 × 2.0 =
        // 8.0 in the same single row, not a second one.
        assertEquals(List.of("O Cover charge 3.0 6.0"), rows(1));
        assertTrue(shown().contains("Cover charge"));
        App.chooseFunction(tav, R.string.f11);
        key(Screens.dialog(CopertiDialog.class), "4");
        App.click(Screens.dialog(CopertiDialog.class).findViewById(R.id.editSeleziona));
        assertEquals(List.of("O Cover charge 4.0 8.0"), rows(1));
        // The covers label must match the numCoperti resource formatted with 4.
        assertEquals(tav.getString(R.string.numCoperti, 4), ((TextView) tav.findViewById(R.id.copertiTavolo)).getText().toString());
    }

    /** J9: zero covers are refused (secureDeleteRow) and nothing is stored. */
    @Test
    public void zeroCoversRefused() {
        open("1234", 1, 1, false);
        Dialog covers = Screens.dialog(CopertiDialog.class);
        // The keypad's C key is pressed and nothing else is typed before confirming.
        key(covers, "C");
        App.click(covers.findViewById(R.id.editSeleziona));
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.secureDeleteRow)));
        // After the refusal the covers dialog must still be showing.
        assertTrue(covers.isShowing());
        // An empty list proves no cover row was written for table 1.
        assertEquals(List.of(), rows(1));
    }

    /** J10: a booked table offers the booking's deposit on load; it becomes an "AC" row, sent as acconti. */
    @Test
    public void bookingDepositOnLoad() {
        // The booking is reached from the rooms screen's toolbar action, not through open().
        GestioneSaleActivity rooms = App.rooms("1234");
        toolbar(rooms).performIdentifierAction(R.id.action_booking, 0);
        Screens.settle(800);
        Screens.clickText(Screens.dialog(BookingListDialog.class).getWindow().getDecorView(), "Famiglia Verdi");
        App.click(Screens.dialog(BookingListDialog.class).findViewById(R.id.btGestisci));
        Screens.settle(1000);
        // The TavoloActivity started from the rooms screen is followed and becomes tav.
        tav = Screens.follow(rooms, TavoloActivity.class);
        Screens.settle(1500);
        // No key is pressed, yet the row below holds 4 covers, so the count is not typed in this
        // test.
        App.click(Screens.dialog(CopertiDialog.class).findViewById(R.id.editSeleziona));
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.insertAccontoSubTitle)));
        Screens.clickText(tav.getString(R.string.yesInsert));
        // The booked table is table 3; the deposit is stored as an "AC" row with qty 1.0 and a
        // negative total of -35.5.
        assertEquals(List.of("O Cover charge 4.0 8.0", "AC ACCONTO 1.0 -35.5"), rows(3));
        // On screen the deposit shows with two decimals, -35.50.
        assertTrue(shown().contains("ACCONTO\n-35.50"));
        // The transmit item is pressed through its action view.
        toolbar(tav).findItem(R.id.action_trasmit).getActionView().performClick();
        App.click(Screens.dialogView().findViewById(R.id.buttonInvio));
        Screens.settle(1000);
        // The first PRINTDATA_MOBI_REQUEST payload the server received.
        JsonObject sent = server.received("PRINTDATA_MOBI_REQUEST").get(0);
        assertEquals(1, sent.get("IdBooking").getAsInt());
        // The request carries the deposit under "Totale", while the server state below holds it
        // under lower-case "totale".
        assertEquals(-35.5, sent.getAsJsonArray("acconti").get(0).getAsJsonObject().get("Totale").getAsDouble(), 0.001);
        assertEquals(-35.5, server.state.acconti.get(0).getAsJsonObject().get("totale").getAsDouble(), 0.001);
    }

    /** J11: categories (strip, history, grid mode, btBack); list product with variants, weighed, free price. */
    @Test
    public void addProductsFromCategories() {
        // PIN 4321, room 1, table 2, with the covers dialog dismissed.
        open("4321", 1, 2, true);
        Screens.clickText(tav.findViewById(R.id.linearCategory), "Primi");
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Spaghetti alla carbonara");
        Screens.settle(500);
        // Taps btPositive inside the "Extra formaggio" item of the variants dialog.
        tapIn(Screens.dialog(VariantiDialog.class).getWindow().getDecorView(), "Extra formaggio", R.id.btPositive);
        App.click(Screens.dialog(VariantiDialog.class).findViewById(R.id.btnInserisci));
        Screens.clickText(tav.findViewById(R.id.linearCategory), "Cantina");
        // "Vini" is a level inside the Cantina grid before the product itself.
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Vini");
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Vino sfuso");
        ((TextView) Screens.dialog(InsertEditProdDialog.class).findViewById(R.id.txtPeso)).setText("0.500");
        App.click(Screens.dialog(InsertEditProdDialog.class).findViewById(R.id.seleziona));
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Bottiglia a scelta");
        Dialog libero = Screens.dialog(ProductLiberoDialog.class);
        // The 5 is typed, then importoCancel is pressed. The confirm that follows must show
        // insertImporto, and only 1 and 8 then give the 18.0 row.
        key(libero, "5");
        App.click(libero.findViewById(R.id.importoCancel));
        App.click(libero.findViewById(R.id.importoConferma));
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.insertImporto)));
        key(libero, "1");
        key(libero, "8");
        App.click(libero.findViewById(R.id.importoConferma));
        // Jumping back through the category history shows Cantina's grid again, holding only
        // "Vini".
        Screens.clickText(tav.findViewById(R.id.categoryHistory), "Cantina");
        assertEquals("Vini\n", Screens.text(tav.findViewById(R.id.gridProduct)));
        // After btChangeVis the grid lists categories, so "Antipasti" is tapped inside the grid.
        App.click(tav, R.id.btChangeVis);
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Antipasti");
        assertEquals("Bruschetta\nTagliere misto\n", Screens.text(tav.findViewById(R.id.gridProduct)));
        // btBack returns the grid to the category list, which starts "Antipasti", "Primi".
        App.click(tav, R.id.btBack);
        assertTrue(Screens.text(tav.findViewById(R.id.gridProduct)).startsWith("Antipasti\nPrimi\n"));
        // The variant is stored as its own "V" row, qty 1.0 and total 1.5, right after its
        // product.
        assertEquals(List.of("P Spaghetti alla carbonara 1.0 11.0", "V + Extra formaggio 1.0 1.5", "P Vino sfuso 0.5 6.0",
                "P Bottiglia a scelta 1.0 18.0"), rows(2));
        // A weighed row shows its weight with three decimals before the description.
        assertTrue(shown().contains("0.500 x \nVino sfuso\n6.00"));
    }

    /** J11 on a tiered list: qty 0 and an empty description refused; the tier picked prices the row. */
    @Test
    public void tieredListRefusesZeroQtyAndEmptyDescription() {
        // PIN 4321, room 3, table 21, whose products use tiered prices.
        open("4321", 3, 21, false);
        Screens.clickText(tav.findViewById(R.id.linearCategory), "Bevande");
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Birra media");
        Dialog insert = Screens.dialog(InsertEditProdDialog.class);
        TextView qty = insert.findViewById(R.id.txtPeso), desc = insert.findViewById(R.id.txtDescrizione);
        // A qty of 0 must be refused with the d11 message.
        qty.setText("0");
        App.click(insert.findViewById(R.id.seleziona));
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.d11)));
        // An empty description must be refused with insertDescription; table 21 must still have no
        // rows afterwards.
        desc.setText("");
        App.click(insert.findViewById(R.id.seleziona));
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.insertDescription)));
        assertEquals(List.of(), rows(21));
        desc.setText("Birra media");
        qty.setText("12");
        // With qty 12, the price field first shows 4.00.
        assertEquals("4.00", ((TextView) insert.findViewById(R.id.txtPrezzo)).getText().toString());
        App.click(insert.findViewById(R.id.txtPrezzoInfo));
        // The tier is chosen by its text, the price followed by a space and the currency symbol
        // from DigitUtils.
        Screens.clickText(Screens.dialog(PriceListiniScalareDialog.class).findViewById(R.id.listiniScalare), "5.00 " + DigitUtils.currencySymbol());
        App.click(Screens.dialog(PriceListiniScalareDialog.class).findViewById(R.id.listiniSeleziona));
        assertEquals("5.00", ((TextView) insert.findViewById(R.id.txtPrezzo)).getText().toString());
        App.click(insert.findViewById(R.id.seleziona));
        // The chosen tier prices the row: 12 × 5.00 = 60.0.
        assertEquals(List.of("P Birra media 12.0 60.0"), rows(21));
        assertTrue(shown().contains("Birra media\n60.00"));
    }

    /** J12: action_ricerca finds products by name; an out-of-stock one is refused, a found one is inserted. */
    @Test
    public void searchProduct() {
        // PIN 1234, room 1, table 4.
        open("1234", 1, 4, true);
        toolbar(tav).findItem(R.id.action_ricerca).getActionView().performClick();
        Screens.settle(500);
        Dialog search = Screens.dialog(SearchProductsDialog.class);
        ((TextView) search.findViewById(R.id.searchText)).setText("passito");
        App.click(search.findViewById(R.id.search));
        Screens.clickText(search.findViewById(R.id.list), "Passito");
        // Choosing Passito must show productNotAvaible; table 4 gets no row from it.
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.productNotAvaible)));
        ((TextView) search.findViewById(R.id.searchText)).setText("carbo");
        App.click(search.findViewById(R.id.search));
        Screens.clickText(search.findViewById(R.id.list), "Spaghetti alla carbonara");
        // A found product is inserted only after the yesInsert confirmation.
        Screens.clickText(tav.getString(R.string.yesInsert));
        assertEquals(List.of("P Spaghetti alla carbonara 1.0 11.0"), rows(4));
        assertTrue(shown().contains("Spaghetti alla carbonara"));
        // A product sold by weight, found by search, asks for its weight.
        toolbar(tav).findItem(R.id.action_ricerca).getActionView().performClick();
        Screens.settle(500);
        search = Screens.dialog(SearchProductsDialog.class);
        ((TextView) search.findViewById(R.id.searchText)).setText("sfuso");
        App.click(search.findViewById(R.id.search));
        Screens.clickText(search.findViewById(R.id.list), "Vino sfuso");
        Screens.clickText(tav.getString(R.string.yesInsert));
        ((TextView) Screens.dialog(InsertEditProdDialog.class).findViewById(R.id.txtPeso)).setText("0.500");
        App.click(Screens.dialog(InsertEditProdDialog.class).findViewById(R.id.seleziona));
        // The search path for a weighed product gives the same row as the category path: 0.500
        // gives qty 0.5 and total 6.0.
        assertEquals(List.of("P Spaghetti alla carbonara 1.0 11.0", "P Vino sfuso 0.5 6.0"), rows(4));
    }

    /** J13: a composed menu refuses picks over a section's max and saves under its min; an extra is added. */
    @Test
    public void composedMenuChecksSectionLimits() throws Exception {
        // Table 5, covers skipped.
        open("1234", 1, 5, true);
        Screens.clickText(tav.findViewById(R.id.linearCategory), "Menu");
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Menu degustazione");
        Screens.settle(500);
        // The composition dialog is a fragment found by its tag, so its window's decor view is the
        // root for all later lookups.
        View root = ((MenuComposizioneDialog) tav.getSupportFragmentManager().findFragmentByTag("dialog_composizione_menu"))
                .getDialog().getWindow().getDecorView();
        Screens.clickText(root.findViewById(R.id.continerSezione), "Bruschetta");
        Screens.clickText(root.findViewById(R.id.continerSezione), "Tagliere misto");
        // A second starter in a section whose max is 1 must give maxProductMenu for "Antipasto"
        // and 1.
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.maxProductMenu, "Antipasto", 1)));
        App.click(root.findViewById(R.id.btSave));
        // Saving with 0 of a minimum of 1 in "Primo" shows msgMinProduct, trimmed before the
        // search; no rows are stored yet.
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.msgMinProduct, "Primo", 0, 1).trim()));
        assertEquals(List.of(), rows(5));
        // Switches the section shown in continerSezione by tapping its name in the section strip.
        Screens.clickText(root.findViewById(R.id.scrollSezione), "Primo");
        Screens.clickText(root.findViewById(R.id.continerSezione), "Lasagna");
        // A long click on the "Primo" section label opens the extras dialog.
        Screens.find(root.findViewById(R.id.scrollSezione), v -> v instanceof TextView && "Primo".contentEquals(((TextView) v).getText()))
                .performLongClick();
        Screens.settle(300);
        // The extras search filters on each change of its text, with no key events (soft keyboard).
        TextView search = Screens.dialog(MenuComposizioneExtraDialog.class).findViewById(R.id.mysearch);
        // Setting the text alone must filter: "zzz" leaves the adapter with 0 items, and the empty
        // string restores the list.
        search.setText("zzz");
        assertEquals(0, ((RecyclerView) Screens.dialog(MenuComposizioneExtraDialog.class).findViewById(R.id.listaExtra)).getAdapter().getItemCount());
        search.setText("");
        Screens.clickText(Screens.dialog(MenuComposizioneExtraDialog.class).findViewById(R.id.listaExtra), "Coca cola");
        App.click(Screens.dialog(MenuComposizioneExtraDialog.class).findViewById(R.id.apply));
        // The chosen extra appears in the composition with its price, 2.00.
        assertTrue(Screens.text(root).contains("Coca cola\nExtra\n2.00"));
        App.click(root.findViewById(R.id.btSave));
        // The menu row "ME" carries the price 25.0 and its parts "MR" carry 0.0; the extra keeps
        // its 2.0. It is stored as "Coca Cola", unlike the "Coca cola" text tapped in the list.
        assertEquals(List.of("ME Menu degustazione 1.0 25.0", "MR Bruschetta 1.0 0.0", "MR Lasagna 1.0 0.0", "MR Coca Cola 1.0 2.0"),
                rows(5));
        // On screen, menu parts are prefixed with "*".
        assertTrue(shown().contains("*Coca Cola\n2.00"));
        // Recreated while a menu is being composed (as on rotation), the table screen opens again without it.
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Menu degustazione");
        Screens.settle(500);
        Bundle state = new Bundle();
        // onSaveInstanceState is protected on Activity, so it is called by reflection to fill the
        // Bundle.
        Method save = Activity.class.getDeclaredMethod("onSaveInstanceState", Bundle.class);
        save.setAccessible(true);
        save.invoke(tav, state);
        // A new TavoloActivity is built with the same intent and restored from the saved Bundle.
        TavoloActivity again = Robolectric.buildActivity(TavoloActivity.class, tav.getIntent()).setup(state).get();
        Screens.settle(500);
        // No composition dialog fragment may survive the recreation.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog_composizione_menu"));
    }

    /** J13: exploded menu and mix of two halves (incomplete refused; unmatched comment search hides the list). */
    @Test
    public void explodedAndMixMenus() {
        // Table 6, covers skipped.
        open("1234", 1, 6, true);
        Screens.clickText(tav.findViewById(R.id.linearCategory), "Menu");
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Menu pranzo");
        // "Menu pranzo" opens no dialog: a single tap stores the menu row and its two parts at
        // 0.0.
        assertEquals(List.of("ME Menu pranzo 1.0 15.0", "MR Acqua naturale 1.0 0.0", "MR Spaghetti alla carbonara 1.0 0.0"), rows(6));
        Screens.clickText(tav.findViewById(R.id.gridProduct), "Pizza metà e metà");
        Screens.settle(500);
        Dialog mix = Screens.dialog(MenuMixDialog.class);
        // rg1Mezzo is clicked before the first half is picked.
        App.click(mix.findViewById(R.id.rg1Mezzo));
        Screens.clickText(mix.findViewById(R.id.gridProdMenu), "Margherita");
        Screens.clickText(mix.findViewById(R.id.listaMenu), "Pizza margherita");
        // The "commento" item of the popup menu opens the comments dialog.
        Screens.clickText(Screens.popup(), tav.getString(R.string.commento));
        Screens.settle(300);
        ((TextView) Screens.dialog(CommentiDialog.class).findViewById(R.id.mySearch)).setText("zzz");
        // A search that matches no comment hides the list with GONE.
        assertEquals(View.GONE, Screens.dialog(CommentiDialog.class).findViewById(R.id.lista).getVisibility());
        App.click(Screens.dialog(CommentiDialog.class).findViewById(R.id.commentiAnnulla));
        App.click(mix.findViewById(R.id.seleziona));
        // With only one half chosen, seleziona must be refused with completeinsertProduct.
        assertTrue(Screens.dialogText().contains(tav.getString(R.string.completeinsertProduct)));
        Screens.clickText(mix.findViewById(R.id.gridProdMenu), "Diavola");
        App.click(mix.findViewById(R.id.seleziona));
        // Each half is stored as an "MR" row with qty 0.5 and its own total, 3.5 and 4.25, under
        // the "ME" row at 8.0.
        assertEquals(List.of("ME Menu pranzo 1.0 15.0", "MR Acqua naturale 1.0 0.0", "MR Spaghetti alla carbonara 1.0 0.0",
                "ME Pizza metà e metà 1.0 8.0", "MR Pizza margherita 0.5 3.5", "MR Pizza diavola 0.5 4.25"), rows(6));
        assertTrue(shown().contains("*Spaghetti alla carbonara") && shown().contains("Pizza metà e metà"));
    }

    /** Logs in, taps the room and the table, waits for the table screen and maybe skips the covers. */
    private void open(String pin, int idSala, int idTavolo, boolean skipCovers) {
        GestioneSaleActivity rooms = App.rooms(pin);
        // Room 1 needs no openRoom call; any other room is opened first.
        if (idSala != 1)
            App.openRoom(rooms, idSala);
        tav = App.openTable(rooms, idTavolo);
        // When skipCovers is true, editAnnulla on the covers dialog dismisses it; otherwise it
        // stays open for the test.
        if (skipCovers)
            App.click(Screens.dialog(CopertiDialog.class).findViewById(R.id.editAnnulla));
    }

    /** The table's rows in tb_movimenti_risto: "tipo description qty total". */
    private static List<String> rows(int idTavolo) {
        List<String> out = new ArrayList<>();
        // qty and totale are read with getDouble, so they print as "1.0" or "-35.5". ORDER BY _id
        // keeps insertion order, and a table with no rows gives an empty list.
        try (Cursor c = DBHandler.getInstance(App.context()).getReadableDatabase().rawQuery("SELECT tipo, desc_prodotto, qty, totale"
                + " FROM tb_movimenti_risto WHERE id_tavolo = ? ORDER BY _id", new String[]{String.valueOf(idTavolo)})) {
            while (c.moveToNext())
                out.add(c.getString(0) + " " + c.getString(1) + " " + c.getDouble(2) + " " + c.getDouble(3));
        }
        return out;
    }

    /** The text of the order rows on screen. */
    private String shown() {
        // Tests search this text for substrings whose parts are separated by "\n".
        return Screens.text(tav.findViewById(R.id.listview1));
    }

    /** The toolbar menu of the activity. */
    private static Menu toolbar(Activity a) {
        // The menu comes from the Toolbar with id toolbar; its items' action views are clicked
        // directly.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Presses a key of the dialog's CalculatorView. */
    private static void key(Dialog d, String text) {
        // Keys are pressed by their label text inside calculatorView.
        Screens.clickText(d.findViewById(R.id.calculatorView), text);
    }

    /** Taps the view with this id inside the item whose text ends with the given one. */
    private static void tapIn(View root, String text, int id) {
        // Matches the first shown TextView whose text ends with the given text, so anything before
        // the name is ignored.
        View v = Screens.find(root, x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().endsWith(text));
        // Fails with the searched text as its message when no match is found.
        assertNotNull(text, v);
        // Climbs the parents until one contains the id; such an ancestor must exist, since the
        // loop has no other exit.
        while (v.findViewById(id) == null)
            v = (View) v.getParent();
        App.click(v.findViewById(id));
    }
}
