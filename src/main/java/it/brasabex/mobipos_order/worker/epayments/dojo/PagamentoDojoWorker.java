/*
 * Runs a Dojo card payment as an async task on top of StartDojoPaymentWorker and turns the result
 * into calls on a PosController.PagamentoListner. The constructor takes the stored
 * SH_INCREMENTAL_SC counter plus one as the payment's sequence number. onPostExecute writes that
 * value back as soon as the task ends, whatever the outcome. Each worker gets its own
 * signature-check callback, which shows a confirm dialog and reports the operator's choice through
 * VerificationSignatureWorker. onPostExecute also closes the caller's progress dialog before
 * choosing which listener method to call.
 */
package it.brasabex.mobipos_order.worker.epayments.dojo;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.dojo.models.IVerificationSignature;
import it.brasabex.eletronicpayment.dojo.results.DojoErrorResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoRetrieveResponse;
import it.brasabex.eletronicpayment.dojo.results.DojoSignatureSessionResponse;
import it.brasabex.eletronicpayment.dojo.workers.StartDojoPaymentWorker;
import it.brasabex.eletronicpayment.dojo.workers.VerificationSignatureWorker;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.controllers.PosController;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.logger.DojoLogger;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.configuration.pos.DojoCF;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

public class PagamentoDojoWorker extends StartDojoPaymentWorker {

    private final Context mContext;
    private final DojoCF dojoCF;
    private final long progress;
    private final CustomProgressDialog pd;
    private final PosController.PagamentoListner pagamentoListner;

    /**
     * Builds the callback the base worker uses for signature sessions. The dialog is kept as a
     * field of the anonymous class so dismissConfirm can close the same instance later.
     */
    private static IVerificationSignature getVerifySignatureInterface(Context mContext, DojoCF dojoCF) {
        return new IVerificationSignature() {
            private ConfirmDialog confirmDialog;

            @Override
            public void ShowConfirmSignature(String signatureUrl) {
                confirmDialog = new ConfirmDialog(mContext, R.string.warning, R.string.requestConfirmSingature);
                // Both buttons start a VerificationSignatureWorker for the same signatureUrl and
                // differ only in the final flag: true when the operator accepts the signature,
                // false when they decline it. Each runs on the thread pool executor, so it does
                // not wait behind tasks queued on the default serial executor.
                confirmDialog.setPositiveButton(R.string.confirmSignature, v -> new VerificationSignatureWorker(dojoCF, DojoLogger.getInstance(mContext), signatureUrl, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                confirmDialog.setNegativeButton(R.string.declineSignature, v -> new VerificationSignatureWorker(dojoCF, DojoLogger.getInstance(mContext), signatureUrl, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
                confirmDialog.show();
            }

            @Override
            public void dismissConfirm() {
                // Guards against a dismiss request that arrives before ShowConfirmSignature has
                // created the dialog.
                if (confirmDialog != null)
                    confirmDialog.dismiss();
            }
        };
    }

    public PagamentoDojoWorker(Context mContext, DojoCF dojoCF, double importo, CustomProgressDialog pd, PosController.PagamentoListner pagamentoListner) {
        // The counter is read here for super and again for progress. With no write between the two
        // reads, both get the same number: a stored 41 gives 42 to each.
        super(dojoCF, MainLogger.getInstance(mContext), importo, (long) Utils.LoadPreferences(Parameters.SH_INCREMENTAL_SC, mContext, "long", 0) + 1, getVerifySignatureInterface(mContext, dojoCF));
        this.mContext = mContext;
        this.dojoCF = dojoCF;
        this.pd = pd;
        this.progress = (long) Utils.LoadPreferences(Parameters.SH_INCREMENTAL_SC, mContext, "long", 0) + 1;
        this.pagamentoListner = pagamentoListner;
    }

    @Override
    protected DojoResponse doInBackground(Void... voids) {
        MainLogger.getInstance(mContext).writeLog("AVVIATO PAGAMENTO DOJO ");
        return super.doInBackground(voids);
    }

    @Override
    protected void onPostExecute(DojoResponse response) {
        super.onPostExecute(response);
        // The incremented counter is saved before any result check. A failed, cancelled or null
        // response therefore still uses up the number, and the next payment starts one higher.
        Utils.SavePreference(Parameters.SH_INCREMENTAL_SC, progress, mContext);

        if (this.pd != null)
            this.pd.dismiss();

        // A missing response is reported with the generic read-error text and blank second
        // argument.
        if (response == null) {
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), "", false, false);
            return;
        }

        if (response instanceof DojoErrorResponse && response.haveError()) {
            // An HTTP 500 shows the generic read-error text instead of the server's message. Any
            // other code passes response.getMessage() straight to the listener.
            if (response.getHttpCode() == 500)
                pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), "", false, false);
            else
                pagamentoListner.ErrorPagamento(response.getMessage(), "", false, false);
            return;
        }

        if (response instanceof DojoSignatureSessionResponse && response.haveError()) {
            // A signature session failure is the only branch that passes true as the third
            // listener argument.
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.dojoSignatureError), "", true, false);
            return;
        }

        // Flags are checked in a fixed order: expired, cancelled, declined, success, and the first
        // one set decides the outcome. If none is set, or the response matches no branch above, no
        // listener method is called at all.
        if (response instanceof DojoRetrieveResponse) {
            DojoRetrieveResponse res = (DojoRetrieveResponse) response;
            if (res.isExpired()) {
                pagamentoListner.ErrorPagamento(mContext.getString(R.string.dojoExpired), "", false, false);
                return;
            }

            if (res.isCancelled()) {
                pagamentoListner.CancelPagamento();
                return;
            }

            if (res.isDeclined()) {
                pagamentoListner.ErrorPagamento(mContext.getString(R.string.dojoDeclined), "", false, false);
                return;
            }

            // amount is inherited from the base worker. The receipt from the response and the copy
            // count from dojoCF go into the PaymentPosResult.
            if (res.isSuccess())
                pagamentoListner.CompletePagamento(amount, new PaymentPosResult("OK", "OK", res.getRicevuta(), dojoCF.getCopie(), amount));
        }
    }
}
