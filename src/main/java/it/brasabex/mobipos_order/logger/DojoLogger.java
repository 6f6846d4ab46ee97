/*
 * Logs trimmed text twice: once through DebugLogger under the dojo.log name, and once appended
 * with a timestamp to dojo.log in the logs directory. One shared instance is created on first
 * request.
 */
package it.brasabex.mobipos_order.logger;

import android.content.Context;

import androidx.annotation.NonNull;

import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class DojoLogger extends Logger implements LoggerDefault {

    public static final String LOG_FILE = "dojo.log";

    /**
     * This field is protected, so subclasses and classes in the same package can reach the cached
     * instance.
     */
    protected static DojoLogger instance;

    public static DojoLogger getInstance(@NonNull Context context) {
        if (instance == null) instance = new DojoLogger(context);
        return instance;
    }

    protected DojoLogger(Context context) {
        super(context);
    }

    @Override
    public void writeLog(String text) {
        try {
            // A null text makes trim() throw here. The catch below logs that exception, so nothing
            // is written to either target.
            DebugLogger.getInstance().write(LOG_FILE, text.trim());

            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            try {
                // The same trimmed text is appended as timestamp;text and CRLF, the layout
                // DatabaseLogger uses.
                fw.write(DateController.internToday() + ";" + text.trim() + "\r\n");
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().writeException(ex);
        }
    }
}
