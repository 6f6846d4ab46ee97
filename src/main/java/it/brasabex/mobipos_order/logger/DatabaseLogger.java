/*
 * Appends timestamped lines to database.log in the logs directory, through one shared, lazily
 * created instance.
 */
package it.brasabex.mobipos_order.logger;

import android.content.Context;

import androidx.annotation.NonNull;

import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class DatabaseLogger extends Logger {
    public static final String LOG_FILE = "database.log";

    private static DatabaseLogger instance;

    /**
     * The context passed on the first call builds the instance, and contexts passed on later calls
     * are ignored.
     */
    public static DatabaseLogger getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new DatabaseLogger(context);
        }
        return instance;
    }

    protected DatabaseLogger(Context context) {
        super(context);
    }

    public void writeLog(String text) {
        try {
            // checkFile runs before every write, so the file is created, migrated or reset as
            // needed, then reopened in append mode.
            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            try {
                // Each entry is written as timestamp;text followed by CRLF.
                fw.write(DateController.internToday() + ";" + text + "\r\n");
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().writeException(ex);
        }
    }
}
