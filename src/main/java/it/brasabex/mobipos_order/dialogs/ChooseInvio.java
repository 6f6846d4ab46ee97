/*
 * Lets a waiter choose how an order goes out: send, send and print, print only, or nothing. The
 * choice is kept as a TransferType and read through getTipo after dismissal. Which buttons show,
 * and their labels, depend on the waiter's print permission, whether anything is left to transmit,
 * whether transmitted items are still unprinted, and the last turn number. If both action buttons
 * end up hidden, the dialog closes as soon as it is shown and the result stays NOTHING.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.TransferType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.configuration.Configurazione;

public class ChooseInvio extends BasicDialog {
    private TransferType tipoInvio;
    private ImageButton btnAnnulla;
    private AppCompatButton btnInvio,btnStampa;
    private final boolean someTrasmitt,onlyStampa;
    private final int lastTurno;
    private final Cameriere cameriere;
    private final Configurazione configuration;
    
    public ChooseInvio(Context mContext, Cameriere cameriere, boolean transmittedNotPrinted, int lastTurno, boolean someTrasmitt) {
        super(mContext);
        this.someTrasmitt = someTrasmitt;
        this.cameriere = cameriere;
        // A waiter whose permission is INVIA always gets turn 0, whatever turn was passed in.
        this.lastTurno = cameriere.getStampaComanda().equals(Cameriere.TypePermComanda.INVIA)?0:lastTurno;
        this.configuration = MobiOrderApp.getCf(mContext);
        // Print-only mode applies when items were transmitted but not printed and nothing new is
        // waiting to be transmitted.
        this.onlyStampa = transmittedNotPrinted && !someTrasmitt;
        // The default result, kept when the user cancels or the dialog closes itself.
        this.tipoInvio = TransferType.NOTHING;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.dialog_choose_invio);
        View.OnClickListener listener =   v -> {
            if(v.getId()==R.id.buttonInvio){
                tipoInvio = TransferType.INVIA;
            }else if(v.getId() == R.id.buttonStampa){
                // In print-only mode this button only prints. Otherwise it sends and prints.
                tipoInvio = onlyStampa? TransferType.STAMPA:TransferType.INVIAESTAMPA;
            }else if(v.getId() == R.id.btnAnnulla){
                tipoInvio = TransferType.NOTHING;
            }
            dismiss();
        };

        btnInvio.setOnClickListener(listener);
        btnStampa.setOnClickListener(listener);
        btnAnnulla.setOnClickListener(listener);

        // A negative turn leaves the layout's label. Turn 0 shows the configured description, and
        // for example turn 3 shows the turno text followed by " 3".
        if(lastTurno>=0){
            String t = lastTurno == 0 ? configuration.getDescTurno0() : getString(R.string.turno) + " " + lastTurno;
            btnStampa.setText(getString(R.string.sendPrintTurno, t).trim());
        }

        if(onlyStampa){
            // Replaces the label set above. The turn text uses " : " before the number, and a
            // negative turn leaves only the print text.
            btnStampa.setText(String.format("%s %s",getString(R.string.print),lastTurno >= 0 ? lastTurno == 0 ? configuration.getDescTurno0() : getString(R.string.turno)+ " : "+ lastTurno : "").trim());
            btnInvio.setVisibility(View.GONE);
        }

        // The permission check runs after the label checks, so INVIA hides printing and
        // INVIA_STAMPA hides plain send, whatever was set above.
        switch (cameriere.getStampaComanda()){
            case INVIA:
                btnStampa.setVisibility(View.GONE);
                break;
            case INVIA_STAMPA:
                btnInvio.setVisibility(View.GONE);
                break;
            default:break;
        }

        if(!someTrasmitt){
            btnInvio.setVisibility(View.GONE);
        }

        // Without turn-based ordering, the send button is relabelled as send without printing.
        if(!configuration.isTurnoComanda()){
            btnInvio.setText(R.string.sendAndNotPrint);
        }

        if(btnInvio.getVisibility()==View.GONE && btnStampa.getVisibility()==View.GONE){
            // The listener fires after show, so the dialog closes at once with tipoInvio still
            // NOTHING.
            setOnShowListener(d -> dismiss());
        }
    }

    @Override
    protected void bindView() {
        btnInvio = findViewById(R.id.buttonInvio);
        btnStampa = findViewById(R.id.buttonStampa);
        btnAnnulla = findViewById(R.id.btnAnnulla);
    }

    public TransferType getTipo() {
        return tipoInvio;
    }
}
