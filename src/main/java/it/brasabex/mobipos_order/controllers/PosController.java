/*
 * Runs a card payment for a table in two stages. First a CheckRemotePrintTavoloWorker checks the
 * table. Its result code then either sends one error callback to the PagamentoListner or starts
 * the payment on the terminal model set in the AbstractPosCF. Before a payment starts, the pos is
 * stored on MobiOrderApp, and for BF_PAY the listener is stored there too, because that flow ends
 * in an activity result rather than in a worker callback.
 */
package it.brasabex.mobipos_order.controllers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.models.configuration.pos.BfFBPayCf;
import it.brasabex.mobipos_order.models.configuration.pos.DojoCF;
import it.brasabex.mobipos_order.models.configuration.pos.EPay17;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.worker.CheckRemotePrintTavoloWorker;
import it.brasabex.mobipos_order.worker.epayments.dojo.PagamentoDojoWorker;
import it.brasabex.mobipos_order.worker.epayments.epay17.Pagamento17PosWorker;

public class PosController {


    public static void launchPaymentPos(Context context,
                                        AbstractPosCF pos,
                                        CustomProgressDialog dialog,
                                        Tavolo t,
                                        int copie,
                                        double total,
                                        PagamentoListner listner) {
        // Result codes map as follows: -1 means the bill is locked, -20 means the receipt could
        // not be saved, -3 is a server authorisation error, -555 is a fiscal printer error, 0
        // proceeds, and any other value gives a generic error. Each ends in exactly one listener
        // call.
        CheckRemotePrintTavoloWorker chkStampa = new CheckRemotePrintTavoloWorker(context, dialog, t, copie, (result, val) -> {
            switch (result) {
                case -1:
                    listner.CantCompleteOperation(context.getString(R.string.contoIsLocked));
                    break;

                case -20:
                    listner.CantCompleteOperation(context.getString(R.string.errorOnSaveReceipt));
                    break;

                case -3:
                    listner.ErrorPagamento(dialog.getString(R.string.erroreAuthServer), "", false, false);
                    break;

                case 0:
                    //Nessun errore
                    ((MobiOrderApp) context.getApplicationContext()).setLastCfPos(pos);
                    // Only code 0 gets here. The pos was just saved on the application because
                    // SoftPosController.completeOperationBFPay later reads its copy count from
                    // there. The worker's second value, val, is passed on as the progress dialog.
                    startPaymentPos(context, pos, total, val, listner);
                    break;

                case -555:
                    listner.ErrorPagamento(context.getString(R.string.cantPrintWithfiscalPrinter), "", false, false);
                    break;

                default:
                    String tmp = context.getString(R.string.erroreGenerico);
                    listner.CantCompleteOperation(tmp);
            }
        });
        // execute() uses AsyncTask's default serial executor, while the payment workers below run
        // on THREAD_POOL_EXECUTOR.
        chkStampa.execute();
    }

    /**
     * Picks the flow by pos.getModello() and casts pos to the matching configuration class, so the
     * model and the concrete type must agree or the cast throws.
     */
    private static void startPaymentPos(Context context, AbstractPosCF pos, double total, CustomProgressDialog dialog, PagamentoListner listner) {
        dialog.setMessage(R.string.pagamentoElettronicsLoading);
        switch (pos.getModello()) {
            // BF_PAY hands off to an external app, so the listener is kept on the application for
            // the result handler to find. The copy count is always passed as 1 here.
            case BF_PAY:
                ((MobiOrderApp) context.getApplicationContext()).setPagamentoListner(listner);
                SoftPosController.startIntentForBFFabrickPay(context, (BfFBPayCf) pos, dialog, total, 1);
                break;
            case PROTOCOLLO_17:
                Pagamento17PosWorker p17w = new Pagamento17PosWorker(context, (EPay17) pos, dialog, total, listner);
                p17w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case DOJO:
                PagamentoDojoWorker wrkDojo = new PagamentoDojoWorker(context, (DojoCF) pos, total, dialog, listner);
                wrkDojo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // Any other model closes the dialog, if there is one, and reports a cancellation
            // instead of an error.
            default:
                if (dialog != null)
                    dialog.dismiss();
                listner.CancelPagamento();
        }
    }


    /**
     * Callbacks for the outcome of a payment. Each path in this class and in
     * SoftPosController.completeOperation calls one of them per outcome.
     */
    public interface PagamentoListner {
        void CompletePagamento(double importoSaldato, PaymentPosResult result);

        void ErrorPagamento(String txtErr, String ricevuta, boolean printFirst, boolean prnErrorRicevuta);

        void ErroreCheckFiscal(String txtErr);

        void CantCompleteOperation(String txtErr);

        void CancelPagamento();
    }
}
