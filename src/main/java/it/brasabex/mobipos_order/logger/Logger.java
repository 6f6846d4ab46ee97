/*
 * Base class for the file loggers. It keeps the context and a FileManagerController, and before
 * each append it prepares the target file, moving a legacy copy or truncating an oversized log.
 */
package it.brasabex.mobipos_order.logger;

import android.content.Context;

import it.brasabex.mobipos_order.controllers.FileManagerController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.IOException;

public abstract class Logger {

    protected final Context mContext;
    protected final FileManagerController fileManagerController;

    protected Logger(Context context) {
        mContext = context;
        fileManagerController = FileManagerController.getInstance(mContext);
    }

    protected String basePath() {
        return fileManagerController.getLogsDir();
    }

    /**
     * The name is appended directly to the directory string, so that string needs a trailing
     * separator for the file to land inside it.
     */
    protected File checkFile(String logFile) throws IOException {
        final File ret = new File(basePath() + logFile);
        if (!ret.exists()) {
            final File old = new File(fileManagerController.getRootDir() + logFile);
            // The new file is created before the copy, so it exists even when no legacy file is
            // found in the root directory.
            ret.createNewFile();
            if (old.exists()) {
                Utils.copyFile(old, ret);
                old.delete();
            }
        } else if (ret.length() > (2048 * 1024 * 100)) {
            ret.delete();
            ret.createNewFile();
        }
        return ret;
    }
}
