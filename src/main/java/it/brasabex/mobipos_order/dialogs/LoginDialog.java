/*
 * Runs a keypad login. Digit buttons append their tag text to the password field, backspace drops
 * the last character, and the login button looks up the trimmed password through
 * DBHandler.getCameriereByPsw. A match writes the user's name and id to the log and closes the
 * dialog. An empty field or no match shows a warning and clears the field, so entry starts over.
 * getCameriere returns null unless a login succeeded, which is also the case after the close
 * button.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MOrderController;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.Cameriere;

public class LoginDialog extends BasicDialog
{
    private ImageButton btnClose, btnBackspace, btnLogin;
    private AppCompatButton buttonEight, buttonFive, buttonFour, buttonNine,
            buttonOne, buttonSeven, buttonSix, buttonThree, buttonTwo, buttonZero;
    private AppCompatTextView labelPassword;
    private AppCompatEditText edPassword;
    private final DBHandler dbHandler;
    private Cameriere cameriere;

    public LoginDialog(Context context)
    {
        super(context);
        // Obtained once here and reused for every login attempt.
        dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.dialog_login);
        // Keeps the soft keyboard hidden when the dialog opens, because input comes from the
        // on-screen digit buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A build setting reported by MOrderController hides the password label.
        if(MOrderController.isCompileForWycash())
            labelPassword.setVisibility(View.GONE);

        View.OnClickListener handlerClick = v ->
        {
            if (v.getId() == R.id.signin)
            {
                doLogin();
            }
            else if (v.getId() == R.id.buttonBackspace)
            {
                // The length test uses the trimmed text but the cut uses the raw text. "123"
                // becomes "12", while a single character or a field of only spaces is cleared.
                int length = edPassword.getText().toString().trim().length();
                if (length > 1)
                    edPassword.setText(edPassword.getText().toString().substring(0, edPassword.getText().toString().length() - 1));
                else
                    edPassword.setText("");

                // The trimmed length never exceeds the text length, so this setSelection position
                // stays in range.
                edPassword.setSelection(edPassword.getText().toString().trim().length());
            }
            else if (v.getId() == R.id.p_close)
                dismiss();
            else
                handlerButton(v);
        };

        btnClose.setOnClickListener(handlerClick);
        btnBackspace.setOnClickListener(handlerClick);
        btnLogin.setOnClickListener(handlerClick);
        buttonZero.setOnClickListener(handlerClick);
        buttonNine.setOnClickListener(handlerClick);
        buttonEight.setOnClickListener(handlerClick);
        buttonSeven.setOnClickListener(handlerClick);
        buttonSix.setOnClickListener(handlerClick);
        buttonFive.setOnClickListener(handlerClick);
        buttonFour.setOnClickListener(handlerClick);
        buttonThree.setOnClickListener(handlerClick);
        buttonTwo.setOnClickListener(handlerClick);
        buttonOne.setOnClickListener(handlerClick);
    }

    @Override
    protected void bindView()
    {
        btnClose = findViewById(R.id.p_close);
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
        labelPassword = findViewById(R.id.labelPassword);
        btnBackspace = findViewById(R.id.buttonBackspace);
    }

    private void handlerButton(View v)
    {
        // The entered character comes from the view's tag, not its id; a tag that is not a String
        // would fail this cast.
        String n = (String) v.getTag();
        edPassword.append(n);
        edPassword.setSelection(edPassword.getText().toString().trim().length());
    }

    /**
     * Esegue il login dell'utente inserito
     */
    private void doLogin()
    {
        if (edPassword.getText().toString().trim().isEmpty())
        {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.warning, R.string.lg2);
            edPassword.setText("");
            return;
        }

        // A failed lookup also resets cameriere to null, so an earlier successful value cannot
        // survive a later wrong password.
        cameriere = dbHandler.getCameriereByPsw(edPassword.getText().toString().trim());
        if (cameriere != null)
        {
            MainLogger.getInstance(getMContext()).writeLog("Utente Loggato : " + cameriere.getNominativo() + " Identificativo : " + cameriere.getId());
            dismiss();
        }
        else
        {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.warning, R.string.lg2);
            edPassword.setText("");
        }
    }

    public Cameriere getCameriere()
    {
        return cameriere;
    }
}
