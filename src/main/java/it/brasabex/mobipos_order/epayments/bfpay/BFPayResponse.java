/*
 * Turns the result Intent of a BFPay payment into a response object, judges it as success, error
 * or cancellation, and converts it to a PaymentPosResult. catchResponseBy reads the status, error
 * code, message, schema and amount extras with defaults. It builds the receipt text from the same
 * Intent through createRicevuta. messageToShow and toElettronicPagamentoPosResponse both test
 * cancellation and error, but in opposite order.
 */
package it.brasabex.mobipos_order.epayments.bfpay;

import android.content.Intent;

import it.brasabex.mobipos_order.epayments.PaymentPosResult;
import it.brasabex.mobipos_order.interfaces.IResultSoftPos;
import it.brasabex.utilslibrary.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BFPayResponse implements IResultSoftPos {

    private final String status;
    private final String message;
    private final String errorCode;
    private final String schema;
    private final double amount;
    private final String ricevuta;

    public BFPayResponse(String status, String message, String errorCode, String schema, String ricevuta, double amount) {
        this.status = status;
        this.message = message;
        this.errorCode = errorCode;
        this.schema = schema;
        this.ricevuta = ricevuta;
        this.amount = amount;
    }

    @Override
    public String getRicevuta() {
        return ricevuta;
    }

    @Override
    public boolean haveError() {
        // Success requires both an error code that Utils.zeroIfNullOrEmptyToIntWClear turns into
        // 200 and a status it turns into 0; any other combination counts as an error.
        return Utils.zeroIfNullOrEmptyToIntWClear(errorCode) != 200 || Utils.zeroIfNullOrEmptyToIntWClear(status) != 0;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public String messageToShow() {
        String msg;

        // Cancellation is tested before errors, so a cancelled payment always gets the
        // cancellation text.
        if (isCancel()) {
            msg = "Pagamento annullato!\n";
        } else if (this.haveError()) {
            switch (errorCode) {
                case "OPERATION_CANCELLED":
                    msg = "Operazione cancellata dall'utente";
                    break;
                case "JWT_AUTH_FAILED":
                    msg = "Autenticazione JWT fallita per token scaduto o non valido";
                    break;
                case "INIT_CREDENTIAL_FAILED":
                    msg = "Autenticazione con successo ma initCredentials in errore";
                    break;
                case "LOGIN_FAILED":
                    msg = "Codice di fallback, login fallito";
                    break;
                default:
                    // Codes without their own case fall back to a generic text followed by the
                    // message taken from the Intent.
                    msg = "Si è verificato un errore!\n" + message;
            }
        } else {
            msg = "Pagamento completato\n";
        }

        return msg;
    }

    @Override
    public boolean isCancel() {
        // Matches by substring, so any code containing OPERATION_CANCELLED or USER_CANCELLED
        // counts as a cancellation; a null code never does.
        return errorCode != null && (errorCode.contains("OPERATION_CANCELLED") || errorCode.contains("USER_CANCELLED"));
    }

    public static BFPayResponse catchResponseBy(Intent data) {
        if (data == null) return null;

        // Missing extras get defaults: status -200, error code 200, and an empty message and
        // schema.
        String status = data.hasExtra("Status") ? data.getStringExtra("Status") : "-200";

        String message = data.hasExtra("ErrorMessage") ? data.getStringExtra("ErrorMessage") : "";

        String errorCode = data.hasExtra("ErrorCode") ? data.getStringExtra("ErrorCode") : "200";

        // The response field comes from the lowercase schema extra, while the receipt reads the
        // capitalised Schema extra.
        String schema = data.hasExtra("schema") ? data.getStringExtra("schema") : "";

        // The amount arrives as a long in cents and is turned into currency units, so 1250 becomes
        // 12.5.
        double amount = data.hasExtra("Amount") ? data.getLongExtra("Amount", 0L) : 0L;
        amount /= 100.0;

        // getStringExtra returns null when an extra exists with a non-String type, so such an
        // extra for message, error code or schema yields no response at all.
        if (message == null || errorCode == null || schema == null) return null;

        return new BFPayResponse(status, message, errorCode, schema, createRicevuta(data), amount);
    }

    public PaymentPosResult toElettronicPagamentoPosResponse() {
        // Error takes priority here: the result field is the error code when haveError holds,
        // otherwise cancel or success; the receipt is left empty with zero copies, so
        // printRicevuta on the result is false.
        return new PaymentPosResult(haveError() ? errorCode : isCancel() ? "cancel" : "success", message, "", 0, amount);
    }

    /**
     * Builds a receipt 30 characters wide from whichever extras are present, skipping each line
     * whose extra is absent, and returns an empty string for a null Intent.
     */
    public static String createRicevuta(Intent data) {
        if (data == null) return "";
        StringBuilder ricevutaString = new StringBuilder();
        if (data.hasExtra("MerchantInfo")) {
            ricevutaString.append("\n");
            // Merchant info is split with Utils.splitRowBySizeAndWord at size 30, and each
            // resulting row is centred in 30 columns.
            for (String riga : Utils.splitRowBySizeAndWord(data.getStringExtra("MerchantInfo"), 30)) {
                ricevutaString.append(Utils.centerString(riga, 30));
                ricevutaString.append("\n");
            }
        }

        if (data.hasExtra("Schema")) {
            ricevutaString.append("\n");
            ricevutaString.append(Utils.centerString(data.getStringExtra("Schema"), 30));
            ricevutaString.append("\n");
        }

        if (data.hasExtra("Timestamp")) {
            long time = data.getLongExtra("Timestamp", 0L);
            // A timestamp of 0 or less prints no date line; other values are read as milliseconds
            // and formatted in the Italian locale.
            if (time > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("'Data' dd-MM-yy  'Ora' HH:mm", Locale.ITALIAN);
                String sDate = dateFormat.format(new Date(time));
                ricevutaString.append(Utils.centerString(sDate, 30));
                ricevutaString.append("\n");
            }
        }

        // Label and right-aligned value fill 30 columns, since "Stan " is 5 characters and %25s
        // pads to 25; the same sum holds for the lines below, and longer values are not cut.
        if (data.hasExtra("Stan"))
            ricevutaString.append(String.format("Stan %25s\n", data.getStringExtra("Stan")));

        if (data.hasExtra("AID"))
            ricevutaString.append(String.format("AUT. %25s\n", data.getStringExtra("AID")));

        if (data.hasExtra("Status"))
            ricevutaString.append(String.format("AUTH.RESP.CODE %15s\n", data.getStringExtra("Status")));

        if (data.hasExtra("MaskedPan"))
            ricevutaString.append(String.format("PAN %26s\n", data.getStringExtra("MaskedPan")));

        if (data.hasExtra("CvmType"))
            ricevutaString.append(String.format("CVM %26s\n", data.getStringExtra("CvmType")));

        if (data.hasExtra("Amount")) {
            double amount = data.getLongExtra("Amount", 0L);
            amount /= 100.0;
            ricevutaString.append(String.format("\nIMPORTO EURO %17s\n", Utils.decimalFormat(amount)));
        }

        // Only a Status of exactly "00" prints the approved line; a missing Status or any other
        // value prints the non-approved line.
        if (data.hasExtra("Status") && "00".equals(data.getStringExtra("Status"))) {
            ricevutaString.append(Utils.centerString("TRANSAZIONE APPROVATA", 30));
            ricevutaString.append("\n");
        } else {
            ricevutaString.append(Utils.centerString("TRANSAZIONE NON APPROVATA", 30));
            ricevutaString.append("\n");
        }

        return ricevutaString.toString();
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getSchema() {
        return schema;
    }

    @Override
    public double getAmount() {
        return amount;
    }
}
