/*
 * Launches the app's SplashScreen under Robolectric through start(), which SetupJobsTest and
 * StartApp call, and checks the schema that DBHandler creates. start() grants the network and
 * wake-lock permissions and registers an external storage directory before it builds the activity,
 * so the activity's first lifecycle calls already see them. The database test reads the table
 * names from sqlite_master and checks them against named tables and an expected count.
 */
package it.brasabex.mobipos_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import it.brasabex.mobipos_order.activities.SplashScreen;
import it.brasabex.mobipos_order.database.DBHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the app as a user who has granted its permissions and all-files access. */
    static SplashScreen start() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        // Registered before the activity is built, so the app finds an external storage directory
        // as soon as it starts.
        ShadowEnvironment.addExternalDir("sdcard");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Screens.settle(0);
        return splash;
    }

    /** The database is created through DBHandler with every table DBHelper declares. */
    @Test
    public void databaseHasEveryTable() {
        SQLiteDatabase db = DBHandler.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Set<String> tables = new HashSet<>();
        // sqlite_master also lists indexes, views and triggers, so the type filter keeps only
        // tables.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext())
                tables.add(c.getString(0));
        }
        // The named tables are checked first so that a failure message prints every table that was
        // found.
        for (String t : new String[]{"tb_movimenti_risto", "tb_motivazioni", "tb_conf_pos"})
            assertTrue(t + " in " + tables, tables.contains(t));
        // android_metadata comes from the platform and sqlite_sequence from SQLite itself, the
        // latter only when a table uses AUTOINCREMENT, so each is subtracted only when present: 40
        // names that include both give 38.
        assertEquals(38, tables.size() - (tables.contains("android_metadata") ? 1 : 0) - (tables.contains("sqlite_sequence") ? 1 : 0));
    }
}
