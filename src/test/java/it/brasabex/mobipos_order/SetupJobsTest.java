package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.LoginActivity;
import it.brasabex.mobipos_order.database.DBHandler;
import standin.pos.PosServer;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    private PosServer server;

    @Before
    public void setUp() throws Exception {
        server = App.server();
        App.activate(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J4: the catalogue is downloaded on open and a waiter's PIN opens the rooms screen. */
    @Test
    public void loginSyncsAndOpensRooms() {
        LoginActivity login = App.login();
        assertEquals(1, server.received("SYNCDATA_MOBI_REQUEST").size());
        assertNotNull(DBHandler.getInstance(App.context()).getCameriereByPsw("1234"));
        App.typePin(login, "1234");
        assertNotNull(Screens.follow(login, GestioneSaleActivity.class));
    }

    /** LoginActivity refuses an empty password (lg2) and one that matches no waiter (lg3). */
    @Test
    public void loginRefusesEmptyAndUnknownPassword() {
        LoginActivity login = App.login();
        App.click(login, R.id.signin);
        assertTrue(Screens.dialogText().contains(login.getString(R.string.lg2)));
        App.typePin(login, "9999");
        assertTrue(Screens.dialogText().contains(login.getString(R.string.lg3)));
        assertNull(Screens.follow(login, GestioneSaleActivity.class));
    }
}
