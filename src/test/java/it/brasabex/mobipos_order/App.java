package it.brasabex.mobipos_order;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.LoginActivity;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.ActivationObject;
import standin.pos.PosServer;

/**
 * The app behind its licence check, against the stand-in POS server: the server runs on the
 * loopback address given by -Dstandin.host (127.0.0.1 by default) and the activation row is stored
 * as ConfigurationActivity does when it comes from the rooms screen (FROM_GS).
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

    /** Stores the activation for this server, as the FROM_GS path does. */
    public static void activate(PosServer server) {
        DBHandler.getInstance(context()).newActivationObject(new ActivationObject(HOST,
                server.state.server.get("AuthToken").getAsString(), server.state.server.get("EndPoint").getAsString()));
        MobiOrderApp.resetAo(context());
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
}
