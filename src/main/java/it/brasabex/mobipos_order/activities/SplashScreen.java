/*
 * Controls app startup in a fixed order. It checks the runtime permissions for the device's SDK
 * level and asks for any that are missing. On Android 11 and later it then asks for all-files
 * access. Next it refuses to go on if the device is rooted. Otherwise it logs the version and runs
 * VerifyActivationWorker, which reloads the stored activation and checks it against a remote
 * service. The HTTP code that comes back decides the next step: delete the activation and close,
 * open configuration, or open login.
 */
package it.brasabex.mobipos_order.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.DeviceSecurityDetect;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SplashScreen extends AbstractActivity {

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult to tell the two
     * permission flows apart.
     */
    private static final int MYPERMISSION = 78;
    private static final int MYPERMISSIONMANAGE = 2296;

    private static final String[] permissionLOWER30 = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] permissionLOWER31 = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] permissionLOWER33 = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
    };

    private static final String[] permissionLOWER37 = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
    };

    /**
     * The local network permission is written as a raw string, not a Manifest constant, and is
     * requested only on SDK 37 and above.
     */
    private static final String[] permissionOverR37 = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            "android.permission.ACCESS_LOCAL_NETWORK"
    };

    private TextView txtSplash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.splash_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestPermission();

        if (MOrderController.isCompileForWycash())
            txtSplash.setVisibility(View.GONE);
    }

    @Override
    protected void bindView() {
        txtSplash = findViewById(R.id.txtSplash);
    }

    private void requestPermission() {
        // Picks the set by SDK level: below 30 the storage permissions are included, 30 uses the
        // same list, and 31 to 36 drop them; for example SDK 33 is not below TIRAMISU but is below
        // 37, so permissionLOWER37 is chosen.
        String[] pp = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? permissionLOWER30 : (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? permissionLOWER31 : (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? permissionLOWER33 : (Build.VERSION.SDK_INT < 37 ? permissionLOWER37 : permissionOverR37)));

        boolean hasAllPermession = true;

        // Stops at the first permission not granted, and then the whole set is requested, not just
        // the missing ones.
        for (String p : pp) {
            int ris = ContextCompat.checkSelfPermission(this, p);

            if (ris != PackageManager.PERMISSION_GRANTED) {
                hasAllPermession = false;
                break;
            }
        }

        if (!hasAllPermession)
            ActivityCompat.requestPermissions(this, pp, MYPERMISSION);
        else {
            // A true result means the all-files settings screen was opened, so handler runs later
            // from onActivityResult instead of now.
            if (!addPermissionMemory11()) {
                handler();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the all-files settings screen continues to handler without checking
        // whether access was granted.
        switch (requestCode) {
            case MYPERMISSIONMANAGE:
                handler();
                break;
        }
    }

    /**
     * handler is the single gate after permissions: a rooted device only gets an error dialog and
     * startup stops there.
     */
    private void handler() {
        if (new DeviceSecurityDetect().isDeviceRooted()) {
            MessageController.generateMessage(SplashScreen.this, DialogType.ERROR, R.string.deviceIsRoot);
        } else {
            MainLogger.getInstance(SplashScreen.this).writeVersion();
            new VerifyActivationWorker(this).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // allOk starts false, so an unknown request code closes the activity. With empty result
        // arrays the loop does not run and allOk stays true.
        boolean allOk = false;

        switch (requestCode) {
            case MYPERMISSION:
                allOk = true;
                try {
                    // Any denied permission or any exception while reading the arrays sets allOk
                    // to false, and the splash closes instead of going on.
                    for (int i = 0; i < permissions.length; i++) {
                        DebugLogger.getInstance().write("PERMISSION", "P " + permissions[i] + " ? " + grantResults[i]);

                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            allOk = false;
                    }
                } catch (Exception e) {
                    allOk = false;
                    DebugLogger.getInstance().writeException(e);
                }
                break;
        }

        if (allOk) {
            if (!addPermissionMemory11()) {
                handler();
            }
        } else
            finish();

    }

    /**
     * Returns false below Android 11 or when all-files access is already granted, so the caller
     * continues at once. It returns true only after starting a settings screen.
     */
    private boolean addPermissionMemory11() {

        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasPermission = Environment.isExternalStorageManager();
        } else return false;

        if (!hasPermission) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                // The URI takes the form "package:" followed by the app's package name, so the
                // settings screen opens on this app's own entry.
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, MYPERMISSIONMANAGE);
            } catch (Exception e) {
                // If the app-specific screen cannot be started, the general all-files access list
                // is opened under the same request code.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, MYPERMISSIONMANAGE);
            }
        }

        return !hasPermission;
    }

    /**
     * Runs the activation check off the main thread and maps every outcome to an HTTP-style code
     * for onPostExecute.
     */
    private class VerifyActivationWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;

        public VerifyActivationWorker(Context context) {
            super();
            this.mContext = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Waits 800 ms before any work, so the splash stays visible at least that long.
                Thread.sleep(800L);

                // resetAo forces a database read, so the check always uses the currently stored
                // activation.
                ActivationObject activation = MobiOrderApp.resetAo(mContext);

                if (activation == null) {
                    // 410 equals HTTP_GONE, so a missing local activation takes the same path as
                    // that server reply and opens ConfigurationActivity.
                    return 410;
                }

                // Without internet, and likewise on a null response or any exception, the code is
                // 500, which falls into the default branch and opens login.
                if (Utils.internetAvailability()) {

                    JSONObject post = new JSONObject();

                    post.put("authcode", activation.getAuthToken());
                    post.put("device_id", Utils.getDeviceId(mContext));
                    post.put("old_device_id", Utils.getOldDeviceId(mContext));
                    post.put("latest_cameriere", Utils.LoadPreferences("LATEST_CAMERIERE", mContext, "string"));
                    post.put("app_version", "2.0.2.8");
                    post.put("build_app_version", "260917.0913");
                    post.put("android_version", Build.VERSION.RELEASE);

                    // The JSON body carries the stored auth token, the current and old device ids,
                    // the last saved waiter, the app and build versions and the Android release.
                    HttpResponse risposta = HttpRequestMaker.getInstance(DebugLogger.getInstance()).makeJPostRequest("https://admin.vendor.example/api/web-service.php/presa-comanda/activation/check", post, null);

                    if (risposta != null)
                        return risposta.getHttpCode();
                    else return HttpURLConnection.HTTP_INTERNAL_ERROR;
                } else
                    return HttpURLConnection.HTTP_INTERNAL_ERROR;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
            }
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        @Override
        protected void onPostExecute(Integer code) {
            try {
                // A 404 opens a dialog, and only its Ok button deletes the stored activation and
                // closes the splash. Until then the splash stays open.
                if (code == 404) {
                    // DEVICE NON TROVATO NEL DATABASE WEB, ELIMINARE QUI L'AUTHCODE IN DB
                    ConfirmDialog cd = new ConfirmDialog(mContext);
                    cd.setTitle(getResources().getString(R.string.warning));
                    cd.setSubtitle(getResources().getString(R.string.sp1));
                    cd.setIcon(R.drawable.ic_dialog_error);
                    cd.setPositiveButton("Ok", v -> {
                        //cancella
                        DBHandler.getInstance(mContext).deleteActivation();
                        finish();
                    });
                    cd.show();
                } else if (code == HttpURLConnection.HTTP_GONE) {
                    // ATTIVAZIONE INESISTENTE
                    startActivity(new Intent(mContext, ConfigurationActivity.class));
                } else {
                    // ALTRI CASI
                    startActivity(new Intent(mContext, LoginActivity.class));
                    // The configuration branch does not finish, so the splash stays on the back
                    // stack beneath ConfigurationActivity; only this default branch and the 404
                    // confirmation close it.
                    finish();
                }
            } catch (Exception e) {
                // Errors while showing the dialog or starting an activity are only logged, which
                // leaves the splash open with no next screen.
                DebugLogger.getInstance().writeException(e);
            }
        }
    }

}
