/*
 * Shows the stock level of one Prodotto. onCreate puts the product description in the title, wires
 * the close button and starts a CheckEsistenzaProductWorker with ICompleteOp as its callback. On
 * success the callback fills the stock text. On error it shows an error message whose button also
 * closes this dialog.
 */
package it.brasabex.mobipos_order.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.IOperationStock;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.ProductStock;
import it.brasabex.mobipos_order.worker.operationtavolo.CheckEsistenzaProductWorker;

import org.apache.commons.lang3.StringUtils;

public class EsistenzaDialog extends BasicDialog
{
    private final Prodotto prodotto;
    private AppCompatTextView title, txtEsistenza;
    private ImageButton annulla;

    public EsistenzaDialog(Context context, Prodotto prodotto)
    {
        super(context);
        this.prodotto = prodotto;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.dialog_esistenza);
        title.setText(prodotto.getDescrizione());

        annulla.setOnClickListener(v -> dismiss());
        // ICompleteOp is an instance field initialized during construction, so it is already set
        // when passed here even though it is declared below.
        new CheckEsistenzaProductWorker(getMContext(), prodotto, ICompleteOp).execute();
    }

    private final IOperationStock ICompleteOp = new IOperationStock()
    {
        @Override
        public void SuccessOperation(ProductStock output)
        {
            // Prefers the total stock string and falls back to getEsistenzaStr when the total is
            // null or empty, since StringUtils.isNotEmpty rejects both.
            txtEsistenza.setText(StringUtils.isNotEmpty(output.getEsistenzaTotStr())?output.getEsistenzaTotStr():output.getEsistenzaStr());
        }

        @Override
        public void ErrorOperation(int errorCode)
        {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.esistenzaNotFound), v -> dismiss());
        }
    };

    @Override
    protected void bindView()
    {
        annulla = findViewById(R.id.annulla);
        title = findViewById(R.id.esiTitle);
        txtEsistenza = findViewById(R.id.txtEsistenza);
    }
}
