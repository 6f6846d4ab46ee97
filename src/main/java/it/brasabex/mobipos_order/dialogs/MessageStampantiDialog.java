/*
 * Second step of sending a message: it shows the composed text, lets the user choose printers from
 * the list set up here (its adapter comes from BaseStpDialog), and starts PrintMessageWorker with
 * that choice. The worker reports back through iSyncResult, which turns each known result code
 * into a warning, error or success message. Only code 0 closes this dialog, through the success
 * message's callback; after an error the dialog stays open, so the user can send again.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.ISyncResult;
import it.brasabex.mobipos_order.models.ItemMessaggio;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.mobipos_order.worker.PrintMessageWorker;
import it.brasabex.utilslibrary.Utils;

public class MessageStampantiDialog extends BaseStpDialog {

    private final ItemMessaggio itemMessaggio;
    private ImageButton btnClose;
    private AppCompatButton btnPrint;
    private AppCompatTextView message;

    /**
     * A code with no case here shows nothing and leaves the dialog open.
     */
    private final ISyncResult iSyncResult = (resultCode, data) -> {
        switch (resultCode) {
            case -4:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.nt16));
                break;
            case Parameters.CDC_EXCEPTION:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreException));
                break;
            case Parameters.CDC_CONNECTION_ERROR:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreStpCon));
                break;
            case -1:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreAuthServer));
                break;
            case -6:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.erroreGenerico));
                break;
            case 0:
                MessageController.generateMessage(getMContext(), DialogType.SUCCESS, getString(R.string.d8), view -> dismiss());
                break;
            case -14:
                // This case reuses the same d7 text shown when no printer is selected.
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.nt17), getString(R.string.d7));
                break;
        }
    };

    public MessageStampantiDialog(Context ctx, ItemMessaggio itemMessaggio) {
        super(ctx, true, true);
        this.itemMessaggio = itemMessaggio;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_stampanti_messaggi);

        // Only the text part of the message is shown here; the drawing is not previewed.
        message.setText(itemMessaggio.getTextMessage());

        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.messaggiAnnulla) {
                dismiss();
            } else if (v.getId() == R.id.btnSendMessage) {
                // Connectivity is checked first. The selection is copied into itemMessaggio on
                // each attempt, so a retry sends the latest choice.
                if (Utils.checkConnectivity(getMContext())) {
                    itemMessaggio.setSelezionati(adapter.getSelected());
                    // An empty choice shows a notice and starts no worker.
                    if (itemMessaggio.getSelezionati().isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, getString(R.string.warning), getString(R.string.d7));
                        return;
                    }

                    // Each press creates a new worker, and its result arrives through iSyncResult.
                    new PrintMessageWorker(getMContext(), itemMessaggio, iSyncResult).execute();

                } else
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.checkInternet));
            }
        };

        btnClose.setOnClickListener(listener);
        btnPrint.setOnClickListener(listener);

        // recyclerView is assigned in bindView and used here, so it must be bound by the time the
        // base onCreate returns.
        recyclerView.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void bindView() {
        recyclerView = findViewById(R.id.listViewMessaggi);
        btnClose = findViewById(R.id.messaggiAnnulla);
        btnPrint = findViewById(R.id.btnSendMessage);
        message = findViewById(R.id.message);
    }
}
