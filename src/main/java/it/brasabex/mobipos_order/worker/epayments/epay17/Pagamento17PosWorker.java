package it.brasabex.mobipos_order.worker.epayments.epay17;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.protocol17.PagamentoElettronic17;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;
import it.brasabex.eletronicpayment.protocol17.models.EletronicResponse;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.PosController;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.configuration.pos.EPay17;
import it.brasabex.mobipos_order.utils.DebugLogger;

import java.util.Locale;

/**
 * Runs a card payment on the protocol 17 terminal configured in EPay17 and reports the outcome
 * to the listener. The progress dialog passed by PosController is dismissed when it ends.
 */
public class Pagamento17PosWorker extends AsyncTask<Void, Void, EletronicResponse> {

    private final Context mContext;
    private final EPay17 ePay17;
    private final CustomProgressDialog pd;
    private final double importo;
    private final PosController.PagamentoListner pagamentoListner;

    public Pagamento17PosWorker(Context mContext, EPay17 ePay17, CustomProgressDialog pd, double importo, PosController.PagamentoListner pagamentoListner) {
        this.mContext = mContext;
        this.ePay17 = ePay17;
        this.pd = pd;
        this.importo = importo;
        this.pagamentoListner = pagamentoListner;
    }

    /**
     * The amount goes to the terminal with a comma and two decimals, e.g. 12.5 as "12,50". The
     * terminal prints its receipt only when the configuration asks for copies.
     */
    @Override
    protected EletronicResponse doInBackground(Void... voids) {
        MainLogger.getInstance(mContext).writeLog("AVVIATO PAGAMENTO PROTOCOLLO 17 - IMPORTO : " + importo);
        try {
            PagamentoElettronic17 pagamentoElettronic17 = new PagamentoElettronic17(ePay17, MainLogger.getInstance(mContext));
            return pagamentoElettronic17.pagamento(String.format(Locale.ITALY, "%.2f", importo), ePay17.stampaRicevuta());
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("PAGAMENTO PROTOCOLLO 17 - ERROR - " + e.getMessage());
            return null;
        }
    }

    /**
     * A failed payment is reported with the readable text of its error code; the terminal's own
     * reply is only logged.
     */
    @Override
    protected void onPostExecute(EletronicResponse response) {
        if (this.pd != null)
            this.pd.dismiss();

        if (response == null) {
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), "", false, false);
            return;
        }

        MainLogger.getInstance(mContext).writeLog("PAGAMENTO PROTOCOLLO 17 - ESITO : " + response.getErrorCode() + " - " + response.getResultTxt());

        if (response.getTranctionStatus() == TranctionStatus.COMPLETE) {
            pagamentoListner.CompletePagamento(importo, new PaymentPosResult("OK", response.getResultTxt(), response.getResultString(), ePay17.getCopie(), importo));
        } else {
            pagamentoListner.ErrorPagamento(response.getErrorMessage(), "", false, false);
        }
    }
}
