/*
 * Asks the server over a socket to handle the fiscal print for one bill (nConto) of a table,
 * sending an encrypted body, then reports an integer result code to an IPaymentResult callback on
 * the UI thread. When addToFiscal is set, a zero Result leads to decrypting the reply and taking
 * either the server's fiscalResponse or a local print on the ECR through AxonPrinter. That outcome
 * goes back in a second COMPLETE request on a fresh connection. Without addToFiscal the first
 * reply's Result is returned as is. The progress dialog is shown here but handed to the callback
 * rather than dismissed.
 */
package it.brasabex.mobipos_order.worker;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.CipherController;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.interfaces.IPaymentResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.formepagamento.FormaPagamentoAbstract;
import it.brasabex.mobipos_order.models.tavoli.Tavolo;
import it.brasabex.mobipos_order.printer.axon.AxonPrinter;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;

import org.json.JSONObject;

public class CheckRemotePrintTavoloWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private CustomProgressDialog pd;
    private final Tavolo tavolo;
    private final int nConto;
    private final Cameriere cameriere;
    private final FormaPagamentoAbstract pagamento;
    private final IPaymentResult result;
    private final String email;
    private final PaymentPosResult pagamentoPosResponse;
    private final boolean addToFiscal;

    /**
     * Payment path: addToFiscal is true, so the request carries cashier, payment and POS data
     * where given, and the two-step print flow runs.
     */
    public CheckRemotePrintTavoloWorker(Context mContext, CustomProgressDialog pd, Tavolo tavolo, int nConto, String email, Cameriere cameriere, FormaPagamentoAbstract pagamento, PaymentPosResult pagamentoPosResponse, IPaymentResult result) {
        this.mContext = mContext;
        this.tavolo = tavolo;
        this.nConto = nConto;
        this.cameriere = cameriere;
        this.pagamento = pagamento;
        this.email = email;
        this.pagamentoPosResponse = pagamentoPosResponse;
        this.result = result;
        this.addToFiscal = true;
        this.pd = pd;
    }

    /**
     * Status-check path: addToFiscal is false, the payment fields are null and email is empty, so
     * only the first request is sent and its Result returned.
     */
    public CheckRemotePrintTavoloWorker(Context mContext, CustomProgressDialog pd, Tavolo tavolo, int nConto, IPaymentResult result) {
        this.mContext = mContext;
        this.tavolo = tavolo;
        this.nConto = nConto;
        this.result = result;
        this.addToFiscal = false;
        this.cameriere = null;
        this.email = "";
        this.pagamento = null;
        this.pagamentoPosResponse = null;
        this.pd = pd;
    }

    @Override
    protected void onPreExecute() {
        // A dialog passed in by the caller is reused; one is created only when it is null.
        if (pd == null) {
            pd = new CustomProgressDialog(mContext);
        }
        pd.setTitle(R.string.wait);
        pd.setMessage(addToFiscal ? R.string.printFiscalLoading : R.string.checkStatoTavoloLoading);
        // Skips show() when the reused dialog is already on screen.
        if(!pd.isShowing())
            pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        SocketConnection socketConnection = null;
        try {
            // With no network this returns CDC_CONNECTION_ERROR without opening a socket.
            if (Utils.checkConnectivity(mContext)) {
                var ao = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(ao);
                socketConnection.connect();

                JSONObject jRequest = MobiRequest.createHeader("PRINT_FISCALE_MOBI_REQUEST");
                var body = new JSONObject();
                body.put("idTavolo", tavolo.getId());
                body.put("idSala", tavolo.getIdSala());
                body.put("nConto", nConto);
                body.put("emailScDigitale", email);
                // Optional fields are put only when non-null, so the server sees them as absent
                // rather than null.
                if (cameriere != null)
                    body.put("idCassiereAssociato", cameriere.getId());
                if (pagamentoPosResponse != null)
                    body.put("pagamentoPosResponse", pagamentoPosResponse.toJson());
                if (pagamento != null) {
                    if (pagamentoPosResponse != null) {
                        // Overwrites the amount on the caller's payment object with the POS
                        // response total before it is serialized.
                        pagamento.setImporto(pagamentoPosResponse.getTotale());
                    }
                    body.put("pagamento", pagamento.toJson());
                }
                body.put("addToFiscal", addToFiscal);
                // Only the body is encrypted with ao; the header built by createHeader stays
                // plain.
                jRequest.put("body", CipherController.encryptGCM(body.toString(), ao));

                var response = socketConnection.sendToServer(mContext, jRequest);

                // The connection is closed as soon as the reply arrives; the finally block may
                // call disconnect again on the same object.
                socketConnection.disconnect();


                if (response != null) {
                    if(addToFiscal) {
                        int ret = response.getInt("Result");
                        // A non-zero Result skips the print and completion steps, and that same
                        // Result is returned below, e.g. 3 gives 3.
                        if (ret == 0) {
                            var json = new JSONObject(CipherController.decryptGCM(response.getString("body"), ao));
                            JSONObject printResponse;
                            // Without a fiscal response from the server, print locally on the ECR
                            if(!json.has("fiscalResponse")) {
                                printResponse = AxonPrinter.stampaByRowOfCommand(json.getString("ipEcr"), mContext, json.getJSONArray("scontrino"));
                            }
                            else {
                                printResponse = json.getJSONObject("fiscalResponse");
                                // A fiscalResponse without a Result key counts as -55002; any
                                // non-zero value is returned at once and the completion request is
                                // not sent.
                                if(printResponse.optInt("Result", -55002) != 0)
                                    return printResponse.optInt("Result", -55002);
                            }
                            // These fields go on the request object itself, not in an encrypted
                            // body as in the first request; datiStampa carries the local or server
                            // print result.
                            var jRequestPrint = MobiRequest.createHeader("COMPLETE_PRINT_FISCALE_MOBI_REQUEST");
                            // Reassigning socketConnection lets the finally block close this
                            // second connection too.
                            socketConnection = new SocketConnection(ao);
                            socketConnection.connect();
                            jRequestPrint.put("idTavolo", tavolo.getId());
                            jRequestPrint.put("idSala", tavolo.getIdSala());
                            jRequestPrint.put("nConto", nConto);
                            jRequestPrint.put("datiStampa", printResponse);

                            response = socketConnection.sendToServer(mContext, jRequestPrint);

                            socketConnection.disconnect();
                        }
                        // response is the completion reply here, or the first reply when its
                        // Result was non-zero; null means the second send got no answer.
                        if (response != null) {
                            return response.getInt("Result");
                        } else {
                            return Parameters.CDC_CONNECTION_ERROR;
                        }
                    }
                    else {
                        // For a status check the first reply's Result is the outcome.
                        return response.getInt("Result");
                    }
                } else {
                    return Parameters.CDC_CONNECTION_ERROR;
                }
            } else {
                return Parameters.CDC_CONNECTION_ERROR;
            }
        } catch (IOException e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage());
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage());
            return Parameters.CDC_EXCEPTION;
        } finally {
            if (socketConnection != null) {
                socketConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        // The callback receives the still-open dialog and is left to close it.
        this.result.CompleteOperazione(code, pd);
    }
}
