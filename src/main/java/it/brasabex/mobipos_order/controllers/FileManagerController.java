/*
 * Builds the app's folder paths under the external storage root and creates each folder when its
 * path is requested. getRootDir appends the name from the dirName resource. getLogsDir calls
 * getRootDir first because checkDirExist creates only one level, so the parent must exist before
 * the logs folder is made.
 */
package it.brasabex.mobipos_order.controllers;

import android.content.Context;
import android.os.Environment;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;

import java.io.File;

public class FileManagerController {

  public static final String SALE_DIR = "Sale";
  public static final String LOG_DIR = "logs";

  private final Context _context;
  private final String rootDir;

  private void checkDirExist(String path) {
    File file = new File(path);

    if (!file.exists()) {
      file.mkdir();
    }
  }

  private FileManagerController(Context context) {
    this._context = context;
    this.rootDir = context.getString(R.string.dirName);
  }

  public static FileManagerController getInstance(Context context) {
    MobiOrderApp app = (MobiOrderApp) context.getApplicationContext();
    // Reuses the instance held by MobiOrderApp when there is one. Otherwise it builds a fresh one
    // on every call, since nothing here stores it.
    return (app.getFileIstance() == null) ? new FileManagerController(context)
        : app.getFileIstance();
  }

  public String getNameDir() {
    return rootDir;
  }

  public String getStorageBasePath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
  }

  public String getRootDir() {
    String dir = getStorageBasePath() + getNameDir() + File.separator;

    checkDirExist(dir);

    return dir;
  }

  public String getLogsDir() {
    String dir = getRootDir() + LOG_DIR + File.separator;

    checkDirExist(dir);

    return dir;
  }


}
