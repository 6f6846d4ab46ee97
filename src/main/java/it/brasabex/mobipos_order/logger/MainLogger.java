/*
 * Writes application log lines to DebugLogger and appends them to main.log with a timestamp and
 * optional Cameriere and Tavolo details. The shorter overloads all pass null for the parts they
 * lack and funnel into the three-argument writeLog. writeVersion emits a header block of separate
 * entries.
 */
package it.brasabex.mobipos_order.logger;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

public class MainLogger extends Logger implements LoggerDefault {

    public static final String LOG_FILE = "main.log";

    private static MainLogger instance;

    /**
     * The first caller's context builds the shared instance, and later contexts are ignored.
     */
    public static MainLogger getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new MainLogger(context);
        }
        return instance;
    }

    protected MainLogger(@NonNull Context context) {
        super(context);
    }

    @Override
    public void writeLog(String text) {
        // This LoggerDefault entry point leaves both optional fields empty in the written line.
        writeLog(null, null, text);
    }

    public void writeLog(@Nullable Cameriere cameriere, String text) {
        writeLog(cameriere, null, text);
    }

    public void writeLog(@Nullable Tavolo tavolo, String text) {
        writeLog(null, tavolo, text);
    }

    /**
     * The line is laid out as timestamp; nominativo - id; TAV-SALA : id - idSala | text. With only
     * the text x, it becomes "timestamp; ; x" because both optional parts collapse to empty
     * strings while their separators stay.
     */
    public void writeLog(@Nullable Cameriere cameriere, @Nullable Tavolo tavolo, String text) {
        try {
            // Unlike the Dojo and Fabrick loggers, this one does not trim the text, so trailing
            // whitespace reaches both outputs.
            DebugLogger.getInstance().write(LOG_FILE, text);

            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            try {
                fw.write(DateController.internToday() + "; " + (cameriere != null ? cameriere.getNominativo() + " - " + cameriere.getId() : "") + "; " + (tavolo != null ? "TAV-SALA : " + tavolo.getId() + " - " + tavolo.getIdSala() + " | " : "") + text + "\r\n");
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().writeException(ex);
        }
    }

    /**
     * Each of the six header lines goes through writeLog on its own, so each gets its own
     * timestamp and separators. The title is centred to a width of 42.
     */
    public void writeVersion() {
        writeLog("******************************************");
        writeLog(Utils.centerString(mContext.getResources().getString(R.string.app_name) + " Versione 2.0.2.8", 42));
        writeLog("******************************************");
        writeLog("Compilata : 260917.0913");
        writeLog("Lingua : " + Locale.getDefault().getCountry());
        writeLog("Versione Android : " + Build.VERSION.RELEASE);
    }
}
