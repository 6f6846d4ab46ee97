/*
 * Runs the numeric PIN login screen. Digit buttons append their tag to the password field,
 * backspace removes the last character, and sign-in looks up a Cameriere by that password through
 * DBHandler. On a match it stores the id and name as a preference, passes the Cameriere to
 * GestioneSaleActivity and closes itself. While the screen opens it also starts a SyncDataWorker
 * in the background and shows a toast only when the sync ends with one of three error codes.
 */
package it.brasabex.mobipos_order.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.worker.SyncDataWorker;
import it.brasabex.utilslibrary.Utils;

public class LoginActivity extends AbstractActivity {

    private AppCompatTextView labelPassword;
    private AppCompatEditText edPassword;
    private ImageButton btnLogin;

    private AppCompatButton buttonOne;
    private AppCompatButton buttonTwo;
    private AppCompatButton buttonThree;
    private AppCompatButton buttonFour;
    private AppCompatButton buttonFive;
    private AppCompatButton buttonSix;
    private AppCompatButton buttonSeven;
    private AppCompatButton buttonEight;
    private AppCompatButton buttonNine;
    private AppCompatButton buttonZero;

    private ImageButton btnBackspace;
    private AppCompatTextView txtVers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.login_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // One listener serves every button: the sign-in and backspace ids are handled here, and
        // any other view it is attached to is treated as a digit key.
        View.OnClickListener val = view -> {
            if (view.getId() == R.id.signin) {
                doLogin();
            } else if (view.getId() == R.id.buttonBackspace) {
                // If the trimmed text has more than one character, the last character is cut, so
                // "123" becomes "12"; a single character, or blank text, leaves an empty field.
                edPassword.setText(edPassword.getText().toString().trim().length() > 1 ? edPassword.getText().toString().substring(0, edPassword.getText().toString().length() - 1) : "");
                // Moves the cursor back to the end, because setText resets the selection.
                edPassword.setSelection(edPassword.getText().toString().trim().length());
            } else handlerButton(view);
        };

        // These calls rely on bindView having filled the view fields during super.onCreate, since
        // the fields are assigned nowhere else.
        btnBackspace.setOnClickListener(val);
        btnLogin.setOnClickListener(val);

        buttonZero.setOnClickListener(val);
        buttonNine.setOnClickListener(val);
        buttonEight.setOnClickListener(val);
        buttonSeven.setOnClickListener(val);
        buttonSix.setOnClickListener(val);
        buttonFive.setOnClickListener(val);
        buttonFour.setOnClickListener(val);
        buttonThree.setOnClickListener(val);
        buttonTwo.setOnClickListener(val);
        buttonOne.setOnClickListener(val);

        String version = "2.0.2.8";
        // The versName resource formats the version and build strings into the label shown on the
        // login screen.
        txtVers.setText(getString(R.string.versName, version, "260917.0913"));

        // The sync starts on every creation of this screen, before any login, so it runs whether
        // or not a user signs in.
        launchSyncData();
    }

    @Override
    protected void bindView() {
        labelPassword = findViewById(R.id.labelPassword);
        edPassword = findViewById(R.id.password);
        btnLogin = findViewById(R.id.signin);
        buttonOne = findViewById(R.id.buttonOne);
        buttonTwo = findViewById(R.id.buttonTwo);
        buttonThree = findViewById(R.id.buttonThree);
        buttonFour = findViewById(R.id.buttonFour);
        buttonFive = findViewById(R.id.buttonFive);
        buttonSix = findViewById(R.id.buttonSix);
        buttonSeven = findViewById(R.id.buttonSeven);
        buttonEight = findViewById(R.id.buttonEight);
        buttonNine = findViewById(R.id.buttonNine);
        buttonZero = findViewById(R.id.buttonZero);
        btnBackspace = findViewById(R.id.buttonBackspace);

        txtVers = findViewById(R.id.txtVers);
    }

    /**
     * The callback gets the worker's result code and its progress dialog. It closes the dialog
     * first and then checks the code.
     */
    private void launchSyncData() {
        new SyncDataWorker(this, (code, dialog) -> {
            try {
                // A failure while dismissing is only logged, so the result check below still runs.
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
            }

            //Verifica esito OK o ERRORE
            if (code == -6 || code == Parameters.CDC_CONNECTION_ERROR || code == Parameters.CDC_EXCEPTION) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.erroreConCassa), Toast.LENGTH_SHORT).show();
            }

        }).execute();

    }


    /**
     * Blank input and unknown passwords become MessageExceptions, which are shown as warning
     * dialogs. Any other exception is not caught here and leaves the method.
     */
    private void doLogin() {
        try {
            if (edPassword.getText().toString().trim().isEmpty()) {
                throw new MessageException(getResources().getString(R.string.lg2), DialogType.WARNING);
            }

            DBHandler db = DBHandler.getInstance(LoginActivity.this);
            // The same trimmed text that passed the blank check is the lookup key, so spaces
            // around the digits are ignored.
            Cameriere cassiere = db.getCameriereByPsw(edPassword.getText().toString().trim());

            if (cassiere == null) {
                throw new MessageException(getResources().getString(R.string.lg3), DialogType.WARNING);
            }

            // Saved as "id - name", so a Cameriere with id 3 and name Rossi gives "3 - Rossi".
            Utils.SavePreference(Parameters.LATEST_CAMERIERE, cassiere.getId() + " - " + cassiere.getNominativo(), LoginActivity.this);

            Intent loginIntent = new Intent(LoginActivity.this, GestioneSaleActivity.class);
            // putExtra only accepts this object because Cameriere is Serializable or Parcelable,
            // and the next screen reads it back under the SRZ_OBJ_CASSIERE key.
            loginIntent.putExtra(Parameters.SRZ_OBJ_CASSIERE, cassiere);
            startActivity(loginIntent);
            // Closing the login screen removes it from the back stack, so Back from the next
            // screen does not return here.
            finish();
        } catch (MessageException me) {
            MessageController.generateMessage(LoginActivity.this, me.getDialogType(), me.getMessage());
        } finally {
            // Runs on success, on a failed login and when an unchecked exception escapes, so a
            // typed password never stays in the field.
            edPassword.setText("");
        }
    }

    /**
     * Each digit button must carry a String tag, because the cast fails for any other type. The
     * tag is added after the trimmed current text, so tapping 5 after "12" gives "125".
     */
    private void handlerButton(View view) {
        String n = (String) view.getTag();
        edPassword.setText(String.format("%s%s", edPassword.getText().toString().trim(), n));
        edPassword.setSelection(edPassword.getText().toString().trim().length());
    }
}
