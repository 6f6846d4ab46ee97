package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.brasabex.mobipos_order.activities.ConfigurationActivity;
import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.LoginActivity;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.activities.SplashScreen;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.configuration.ConfPosDialog;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.utilslibrary.Utils;
import standin.pos.PosServer;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    /** How long the app may take here: the discovery alone waits for the app's 10 s receive timeout. */
    private static final long DISCOVERY_MILLIS = 30000;
    private PosServer server;

    @Before
    public void setUp() throws Exception {
        server = App.server();
        MobiOrderApp.resetAo(App.context());
        // The app's discovery asks the stand-in's address instead of the broadcast address.
        Utils.SavePreference("DISCOVERY_ADDRESS", App.HOST, App.context());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J4: the catalogue is downloaded on open and a waiter's PIN opens the rooms screen. */
    @Test
    public void loginSyncsAndOpensRooms() {
        App.activate(server);
        LoginActivity login = App.login();
        assertEquals(1, server.received("SYNCDATA_MOBI_REQUEST").size());
        assertNotNull(DBHandler.getInstance(App.context()).getCameriereByPsw("1234"));
        App.typePin(login, "1234");
        assertNotNull(Screens.follow(login, GestioneSaleActivity.class));
    }

    /** LoginActivity refuses an empty password (lg2) and one that matches no waiter (lg3). */
    @Test
    public void loginRefusesEmptyAndUnknownPassword() {
        App.activate(server);
        LoginActivity login = App.login();
        App.click(login, R.id.signin);
        assertTrue(Screens.dialogText().contains(login.getString(R.string.lg2)));
        App.typePin(login, "9999");
        assertTrue(Screens.dialogText().contains(login.getString(R.string.lg3)));
        assertNull(Screens.follow(login, GestioneSaleActivity.class));
    }

    /**
     * J1: with no activation, SplashScreen opens ConfigurationActivity: discovery lists the stand-in and the refresh action searches again
     * (each search ends on the app's own 10 s receive timeout); choosing the server asks the
     * licence service, which cannot be reached: the code's error shows and no activation is stored.
     */
    @Test
    public void discoveryListsServerAndActivationNeedsLicence() {
        ConfigurationActivity conf = Screens.follow(StartTest.start(), ConfigurationActivity.class);
        RecyclerView list = conf.findViewById(R.id.listView);
        assertTrue(Screens.await(() -> list.getChildCount() == 1, DISCOVERY_MILLIS));
        assertEquals("CASSA 1 (" + App.HOST + ")", Screens.text(list.getChildAt(0)).trim());
        RecyclerView.Adapter<?> first = list.getAdapter();
        // The refresh item's action view (config_menu action_refresh) in the action bar.
        App.click((View) conf.findViewById(R.id.icon).getParent());
        assertEquals(2, server.received("DISCOVERY_MOBI_REQUEST").size());
        assertTrue(Screens.await(() -> list.getAdapter() != first && list.getChildCount() == 1, DISCOVERY_MILLIS));
        choose(list);
        Screens.awaitDialogText(conf.getString(R.string.erroreException), DISCOVERY_MILLIS);
        assertNull(DBHandler.getInstance(App.context()).getActivationObject());
        assertNull(Screens.follow(conf, SplashScreen.class));
    }

    /**
     * J2: from the rooms screen (FROM_GS) the device moves to the stand-in, which flags havePosOrder:
     * its terminals are listed, the ones ticked are saved and the app starts over at the splash screen.
     */
    @Test
    public void posTerminalsChosenAfterServerAreSaved() {
        // The device is still activated on its previous server, which has another AuthToken.
        DBHandler.getInstance(App.context()).newActivationObject(new ActivationObject("previous-server", "0123456789abcdef0123456789abcdef", "previous-pv"));
        MobiOrderApp.resetAo(App.context());
        ConfigurationActivity conf = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent(App.context(), ConfigurationActivity.class).putExtra("FROM_GS", true)).setup().get();
        RecyclerView list = conf.findViewById(R.id.listView);
        assertTrue(Screens.await(() -> list.getChildCount() == 1, DISCOVERY_MILLIS));
        choose(list);
        assertTrue(Screens.await(() -> ShadowDialog.getLatestDialog() instanceof ConfPosDialog, DISCOVERY_MILLIS));
        assertEquals(1, server.received("POS_CONFIGURATION_MOBI_REQUEST").size());
        String shown = Screens.dialogText();
        assertTrue(shown, shown.contains("Dojo - Dojo") && shown.contains("Softpos Buffetti - BF Pay"));
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView pos = d.findViewById(R.id.listpos);
        pos.getChildAt(0).findViewById(R.id.rowPos).performClick();
        pos.getChildAt(2).findViewById(R.id.rowPos).performClick();
        App.click(d.findViewById(R.id.close));
        List<String> saved = new ArrayList<>();
        for (AbstractPosCF p : DBHandler.getInstance(App.context()).getCfPos())
            saved.add(p.getId() + " " + p.getDescrizione() + " " + p.getConf().optString("api_key"));
        assertEquals("[1 Dojo , 3 BF Pay standin-bf-key]", saved.toString());
        assertEquals(App.HOST, DBHandler.getInstance(App.context()).getActivationObject().getServerAddress());
        assertNotNull(Screens.follow(conf, SplashScreen.class));
    }

    /** J3: with an activation stored, the unreachable licence check is "any other answer": LoginActivity. */
    @Test
    public void splashWithActivationOpensLogin() {
        App.activate(server);
        SplashScreen splash = StartTest.start();
        assertTrue(Screens.await(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null, DISCOVERY_MILLIS));
        assertNotNull(Screens.follow(splash, LoginActivity.class));
        assertNotNull(DBHandler.getInstance(App.context()).getActivationObject());
    }

    /** Taps the first server and confirms it in the dialog that asks. */
    private static void choose(RecyclerView list) {
        App.click(list.getChildAt(0));
        assertTrue(Screens.dialogText().contains("CASSA 1"));
        Screens.confirm();
    }
}
