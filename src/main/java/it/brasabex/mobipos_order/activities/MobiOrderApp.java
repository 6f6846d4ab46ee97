/*
 * Holds state for the whole process. At startup it gets the DBHandler and FileManagerController
 * singletons. Two instance fields, the last POS configuration and a payment listener, are set and
 * read by other screens. The static Configurazione and ActivationObject are loaded from the
 * database on first use and then cached in static fields until resetAo clears the activation.
 */
package it.brasabex.mobipos_order.activities;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import it.brasabex.mobipos_order.controllers.FileManagerController;
import it.brasabex.mobipos_order.controllers.PosController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;

public class MobiOrderApp extends Application {
    private DBHandler dbInstace = null;
    private AbstractPosCF lastCfPos;
    private FileManagerController fileIstance;
    private PosController.PagamentoListner pagamentoListner;
    /**
     * Being static, these caches live as long as the loaded class and are shared by every caller,
     * whichever Context they pass.
     */
    private static Configurazione cf;
    private static ActivationObject ao;

    @Override
    public void onCreate() {
        super.onCreate();
        dbInstace = DBHandler.getInstance(getApplicationContext());
        fileIstance = FileManagerController.getInstance(getApplicationContext());
    }

    public FileManagerController getFileIstance() {
        return fileIstance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on a real device
        // this close is not a guaranteed shutdown step.
        if (dbInstace != null)
            dbInstace.close();
    }

    public DBHandler getDbInstace() {
        return dbInstace;
    }

    /**
     * Fills the configuration cache if it is empty. The price list itself is read from the
     * database on each call, with no caching.
     */
    public static Listino getListino(final Context context, final int listinoId) {

        if (cf == null)
            cf = DBHandler.getInstance(context).getConfiguration();

        return DBHandler.getInstance(context).getListinoBy(listinoId);
    }

    public AbstractPosCF getLastCfPos() {
        return lastCfPos;
    }

    public void setLastCfPos(AbstractPosCF lastCfPos) {
        this.lastCfPos = lastCfPos;
    }


    public PosController.PagamentoListner getPagamentoListner() {
        return pagamentoListner;
    }

    public void setPagamentoListner(PosController.PagamentoListner pagamentoListner) {
        this.pagamentoListner = pagamentoListner;
    }

    public static ActivationObject getAo(final Context context) {
        // Loads the activation once and returns the cached object afterwards. If the database
        // returns null, the next call queries it again.
        return ao == null ? (ao = DBHandler.getInstance(context).getActivationObject()) : ao;
    }

    public static Configurazione getCf(final Context context) {
        return cf == null ? (cf = DBHandler.getInstance(context).getConfiguration()) : cf;
    }

    /**
     * Clearing the cache first forces a fresh database read, so a newly saved or deleted
     * activation is seen at once.
     */
    public static ActivationObject resetAo(final Context context) {
        ao = null;
        return getAo(context);
    }


    /**
     * From API 24 the two-argument fromHtml with legacy mode is used; older devices fall back to
     * the single-argument form, which is the only one they have.
     */
    public static Spanned traduceSpannedByVersion(final String htmlText) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(htmlText);
    }

}
