/*
 * Drives the BF_PAY soft-POS payment. startIntentForBFFabrickPay signs a JWT on the configuration,
 * builds the payment URI and opens it with an ACTION_VIEW intent under REQUEST_BF_PAY. When the
 * result comes back, completeOperationBFPay turns the Intent into a BFPayResponse. It passes that
 * on with the listener and copy count stored earlier on MobiOrderApp. completeOperation then turns
 * any IResultSoftPos into one listener callback: cancel, error or complete. Those two application
 * values must therefore be set before the result arrives.
 */
package it.brasabex.mobipos_order.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import it.brasabex.eletronicpayment.fabrick.FabrickController;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.epayments.bfpay.BFPayResponse;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.interfaces.IResultSoftPos;
import it.brasabex.mobipos_order.models.configuration.pos.BfFBPayCf;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.MessageException;
import it.brasabex.utilslibrary.Utils;

/**
 * Classe di controllo che gestisce le chiamate intent per i vari flussi delle carte soft pos
 */
public class SoftPosController {
    /**
     * Costante richiesta per il comando dell'intent
     */
    public static final int REQUEST_BF_PAY = 100;

    /**
     * Restituisce l'istanza del FabrickController
     */
    public static FabrickController getFabrickController() {
        return FabrickController.getInstance(false, DebugLogger.getInstance());
    }

    /**
     * Builds a text dump of the intent's extras, one "key->(value) -" per key. For example, a
     * single extra code=5 gives "code->(5) -". A null intent gives null, and an intent without
     * extras gives an empty string.
     */
    public static String showErrorMessage(Intent data) {
        String retVal = null;
        if (data != null) {
            StringBuilder bld = new StringBuilder();
            if (data.getExtras() != null) {
                for (String key : data.getExtras().keySet()) {
                    bld.append(key).append("->(").append(data.getExtras().get(key)).append(") -");
                }
            }
            retVal = bld.toString();
        }
        return retVal;
    }

    /**
     * Procedura che crea il Json Web Token necessario per scatenare l'intent di pagamento
     */
    public static void fabrickCreateAndCheckJwt(BfFBPayCf data) throws Exception {
        // Any failure is rewrapped as a MessageException of type ERROR. The caller then shows it
        // as an error dialog instead of the install-app warning.
        try {
            data.setJwt(data.createJwt());
        } catch (Exception ex) {
            throw new MessageException(ex.getMessage(), DialogType.ERROR);
        }
    }

    /**
     * parte l'intent di BF_Pay e chiude il dialog
     */
    public static void startIntentForBFFabrickPay(Context activity, BfFBPayCf data, CustomProgressDialog dialog, double total, int copie) {
        // The FABRICK_END_POINT setting points the token calls at another host; unset keeps the default.
        getFabrickController().setEndPoint((String) Utils.LoadPreferences("FABRICK_END_POINT", activity, "string", null));
        // The JWT and URI are built on a background thread. Anything touching the UI afterwards is
        // posted back to the main looper through a Handler.
        new Thread(() -> {
            try {
                fabrickCreateAndCheckJwt(data);
                String uriString = data.getUri(total, copie);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                intent.setFlags(0);
                ((Activity) activity).startActivityForResult(intent, REQUEST_BF_PAY);

                try {
                    // The dialog is closed ten seconds after launch, whatever the external app
                    // does. If the sleep is interrupted, the exception is logged and the dialog
                    // stays open.
                    Thread.sleep(10000);
                    Handler h = new Handler(activity.getMainLooper());
                    h.post(dialog::dismiss);
                } catch (InterruptedException e) {
                    DebugLogger.getInstance().writeException(e);
                }
            } catch (MessageException ex) {
                Handler h = new Handler(activity.getMainLooper());
                h.post(() -> {
                    MessageController.generateMessage(activity, ex.getDialogType(), ex.getMessage());
                    dialog.dismiss();
                });
            } catch (Exception e) {
                Handler h = new Handler(activity.getMainLooper());
                h.post(() -> {
                    MessageController.generateMessage(activity, DialogType.WARNING, "Si prega di installare app buffetti!");
                    dialog.dismiss();
                });
            }
        }).start();

    }

    /**
     * Expects MobiOrderApp to already hold the listener and the last pos set by PosController. If
     * parsing the intent fails, it reports an error with an empty receipt and both print flags
     * false.
     */
    public static void completeOperationBFPay(Intent intent, MobiOrderApp ma) {
        try {
            DebugLogger.getInstance().write("Registe bfpay INTET", intent.toString());
            BFPayResponse data = BFPayResponse.catchResponseBy(intent);
            completeOperation(data, ma.getPagamentoListner(), ma.getLastCfPos().getCopie());
        } catch (Exception ex) {
            ma.getPagamentoListner().ErrorPagamento("Si è verificato un errore durante il pagamento : " + ex.getMessage(), "", false, false);
        }
    }

    /**
     * Cancel is checked before error, so a result that is both cancelled and failed is reported as
     * a cancellation. On error, the receipt is passed with prnErrorRicevuta true. On success, the
     * amount reported is the one the terminal returned, not the requested total.
     */
    public static void completeOperation(IResultSoftPos d, PosController.PagamentoListner pgListner, int copie) {
        try {
            if (d.isCancel()) //cancell pagamneto
                pgListner.CancelPagamento();
            else if (d.haveError()) {//Errore Pagamento
                pgListner.ErrorPagamento("Si è verificato un errore durante il pagamento : " + d.messageToShow(), d.getRicevuta(), false, true);
            } else {//Pagamento Andato a Buon fine
                PaymentPosResult res = new PaymentPosResult("OK", "", d.getRicevuta(), copie, d.getAmount());
                pgListner.CompletePagamento(d.getAmount(), res);
            }
        } catch (Exception ex) {
            // An exception thrown inside a listener callback also lands here, so a
            // CompletePagamento that throws is followed by an ErrorPagamento.
            pgListner.ErrorPagamento("Si è verificato un errore durante il pagamento : " + ex.getMessage(), "", false, false);
        }
    }
}
