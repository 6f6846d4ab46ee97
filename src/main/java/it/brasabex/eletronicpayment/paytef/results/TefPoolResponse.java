/*
 * Parses one polling reply from the payment terminal into a state, an approval flag, a result
 * message and, for an approved finished transaction, a receipt text 32 columns wide. The JSON
 * constructor reads "info" for the state and "result" for the approval flag and message. It builds
 * the receipt with createRicevuta only when the state is finished and the payment is approved. The
 * message-only constructor gives an unapproved response in state none with an empty receipt, and
 * haveError and isCanceled read these values after construction.
 */
package it.brasabex.eletronicpayment.paytef.results;

import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

public class TefPoolResponse extends PayTefResponse {

    private final PollingState state;
    private final boolean approved;
    private final String ricevuta;

    /**
     * Used when no JSON reply is available: the state is none, so isFinished and haveError are
     * both false.
     */
    public TefPoolResponse(int code, String message) {
        super(code, message);
        state = PollingState.none;
        approved =false;
        ricevuta = "";
    }

    public TefPoolResponse(int code, JSONObject jsonObject) {
        super(code, jsonObject);
        JSONObject infoOjb = jsonObject.optJSONObject("info");

        boolean local_approved = false;
        if (infoOjb != null) {
            // The status string must equal a constant name exactly, case included, or valueOf
            // throws IllegalArgumentException; only a missing field falls back to none.
            state = PollingState.valueOf(infoOjb.optString("transactionStatus", "none"));
        } else {
            state = PollingState.none;
        }

        JSONObject resultObj = jsonObject.optJSONObject("result");

        if (resultObj != null) {
            approved = resultObj.optBoolean("approved", false);
            // Replaces the message set by the superclass with resultText, so isCanceled inspects
            // the result text; without a result object the message becomes empty.
            this.message = resultObj.optString("resultText", "");
            local_approved = approved;
        } else {
            approved = false;
            this.message = "";
        }

        String scontrino = "";

        // local_approved can be true only when the result object exists, and createRicevuta relies
        // on this because it reads result fields without a null check.
        if (state == PollingState.finished && local_approved) {
            scontrino = createRicevuta(jsonObject);
        }

        this.ricevuta = scontrino;
    }

    @Override
    public boolean haveError() {
        if (isFinished()) {
            return !approved;
        }
        return false;
    }

    public enum PollingState {
        starting, waitingForUser, waitingConfirmation, processing, dcc, signature, cancelling, finished, none;
    }

    public boolean isCanceled() {
        // True when the message contains "Code = 2" anywhere; for JSON replies that message is the
        // result's resultText.
        return this.message.contains("Code = 2");
    }

    public PollingState getState() {
        return state;
    }

    public boolean isFinished() {
        return state == PollingState.finished;
    }

    public String getRicevuta() {
        return ricevuta;
    }

    private static String createRicevuta(JSONObject jsonObject) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");

        JSONObject cardObj = jsonObject.optJSONObject("cardInformation");
        JSONObject infoObj = jsonObject.optJSONObject("info");
        JSONObject resultObj = jsonObject.optJSONObject("result");

        // Receipt width in characters: each labelled line is its label plus a right-aligned field
        // of row minus the label length, so together they fill 32 columns.
        final int row = 32;

        //header
        String header = resultObj.optString("commerceText", "");

        if (!header.isEmpty()) {
            // Long commerce text is cut into 32-character pieces, and each piece is centered and
            // followed by a blank line; blank pieces are skipped.
            String[] splitHeader = Utils.SplitStringIntoArrayFixedLength(header, row);
            for (String head_row : splitHeader) {
                if (head_row != null && !head_row.trim().isEmpty()) {
                    sb.append(Utils.centerString(head_row, row)).append("\n\n");
                }
            }
        }

        //application label
        String signature = "";
        if (cardObj != null) {
            signature = cardObj.optString("emvApplicationLabel", "");
        }
        if (!signature.isEmpty()) {
            sb.append(Utils.centerString(signature, 32)).append("\n\n");
        }
        sb.append("\n\n");

        //commerceCode
        String commerceCode = resultObj.optString("commerceCode", "");
        if (!commerceCode.isEmpty()) {
            // With row 32 and the 8-character label "Comerc. ", the format becomes "Comerc. %24s",
            // which right-aligns the code in the remaining 24 columns.
            sb.append(String.format("Comerc. %" + countRow(row, 8) + "s", commerceCode)).append("\n");
        }

        //timestamp
        JSONObject timestamp = resultObj.optJSONObject("timestamp");
        if (timestamp != null) {
            final String format = "Datos %s       Ahora %s";
            // The year keeps characters 2 and 3, so a four-digit year prints as two digits, and a
            // year shorter than four characters makes substring throw. A missing day, month, hour
            // or minute prints as an empty string.
            String train_date = timestamp.optString("day") + "-" + timestamp.optString("month") + "-" + timestamp.optString("year", "2025").substring(2, 4);
            String train_now = timestamp.optString("hour") + ":" + timestamp.optString("minute");

            sb.append(Utils.centerString(String.format(format, train_date, train_now), row)).append("\n");
        }

        //authorisationMode
        String authorisationMode = resultObj.optString("authorisationMode", "");
        if (!authorisationMode.isEmpty()) {
            sb.append(String.format("Modo %" + countRow(row, 5) + "s", authorisationMode)).append("\n");
        }

        //carta
        if (cardObj != null) {
            String hiddenCardNumber = cardObj.optString("hiddenCardNumber", "");
            if (!hiddenCardNumber.isEmpty()) {
                sb.append(String.format("PAN %" + countRow(row, 4) + "s", hiddenCardNumber)).append("\n");
            }
        }

        //totale (amount in cents)
        if (infoObj != null) {
            // requestedAmount is in cents, so 1250 becomes 12.5 before formatting; a missing
            // amount gives 0.0.
            double tot = infoObj.optLong("requestedAmount", 0) / 100.0d;
            sb.append(String.format("TOTAL %" + countRow(row, 6) + "s", Utils.decimalFormat(tot))).append("\n");
        }

        //status transaction
        String transaction = resultObj.optString("resultText", "");
        if (!transaction.isEmpty()) {
            // Only the text after the first '-' of resultText is printed; text without one is
            // printed whole.
            String[] transactionParts = transaction.split("-");
            sb.append(Utils.centerString(transactionParts.length > 1 ? transactionParts[1] : transaction, row)).append("\n\n");
        }

        return sb.toString();
    }

    private static int countRow(int row, int offset) {
        // Keeps the field width at least 1, so a label as long as the row or longer still yields a
        // positive format width.
        return Math.max(row - offset, 1);
    }
}
