/*
 * Wraps a polled terminal session: its status feeds the checks a caller uses to pick the next
 * step. When the status is Captured it also renders the body's receipt as printable text. Only
 * non-empty Text lines are kept, full ISO timestamps among them are reformatted, and each line is
 * laid out in 32 columns by its alignment.
 */
package it.brasabex.eletronicpayment.dojo.results;

import it.brasabex.eletronicpayment.dojo.protocol.TerminalSessionStatus;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DojoRetrieveResponse extends DojoResponse {

    /**
     * Matches only a whole ISO-8601 timestamp: date, T, hh:mm:ss, optional fractional seconds,
     * then Z or a ±hh:mm offset; any text around it prevents a match.
     */
    private static final Pattern ISO_DATE_PATTERN = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2})$"
    );

    private final String createdAt, expiredAt, ricevuta, status;

    /**
     * Error path: every field is empty, so each status check returns false.
     */
    public DojoRetrieveResponse(int responseCode, String error) {
        super(responseCode, error);
        this.createdAt = "";
        this.expiredAt = "";
        this.ricevuta = "";
        this.status = "";
    }

    public DojoRetrieveResponse(int responseCode, JSONObject jsonObject) {
        super(responseCode, jsonObject);
        this.status = jsonObject.optString("status");
        this.createdAt = jsonObject.optString("createdAt");
        this.expiredAt = jsonObject.optString("expiredAt");
        // status must be assigned before this line because isSuccess reads it; any status other
        // than Captured leaves the receipt empty.
        this.ricevuta = isSuccess() ? createRicevuta(jsonObject) : "";
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpiredAt() {
        return expiredAt;
    }

    public String getStatus() {
        return status;
    }

    public String getRicevuta() {
        return ricevuta;
    }

    public boolean isCancelRequested() {
        return status.equals(TerminalSessionStatus.CANCELREQUESTED.getDescrizione());
    }

    public boolean isSignatureVerificationRequired() {
        return status.equals(TerminalSessionStatus.SIGNATUREVERIFICATIONREQUIRED.getDescrizione());
    }

    public boolean isSignatureVerificationAccepted() {
        return status.equals(TerminalSessionStatus.SIGNATUREVERIFICATIONACCEPTED.getDescrizione());
    }

    public boolean isSignatureVerificationRejected() {
        return status.equals(TerminalSessionStatus.SIGNATUREVERIFICATIONREJECTED.getDescrizione());
    }

    public boolean isExpired() {
        return status.equals(TerminalSessionStatus.EXPIRED.getDescrizione());
    }

    public boolean isCancelled() {
        return status.equals(TerminalSessionStatus.CANCELED.getDescrizione());
    }

    public boolean isDeclined() {
        return status.equals(TerminalSessionStatus.DECLINED.getDescrizione());
    }

    public boolean isSuccess() {
        return status.equals(TerminalSessionStatus.CAPTURED.getDescrizione());
    }

    public boolean isSessionInitiated() {
        return status.equals(TerminalSessionStatus.INITIATED.getDescrizione());
    }

    /**
     * A null value returns false and never reaches the matcher.
     */
    public static boolean isDate(String value) {
        return value != null && ISO_DATE_PATTERN.matcher(value).matches();
    }

    /**
     * The output format comes from DateController.getInternationalPattern.
     */
    public static String formatDate(String value) {
        return formatDate(value, DateController.getInternationalPattern());
    }

    /**
     * Returns the input unchanged when it is not a full ISO timestamp or does not parse, so
     * ordinary receipt text passes through.
     */
    public static String formatDate(String value, SimpleDateFormat sdfOUT) {
        if (!isDate(value)) {
            return value;
        }
        try {
            return sdfOUT.format(DateController.parseIsoDate(value));
        } catch (ParseException ex) {
            return value;
        }
    }

    private static int countRow(int sizeMax, int sizePerent) {
        return Math.max(sizeMax - sizePerent, 1);
    }

    /**
     * Returns an empty string when receipt or its lines array is missing or empty. Each element of
     * lines is read as an object; lines whose lineType is not Text (ignoring case), or that lack a
     * text object or value, are skipped, and each kept line ends with a newline.
     */
    private static String createRicevuta(JSONObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        JSONObject receipt = jsonObject.optJSONObject("receipt");
        if (receipt == null) {
            return builder.toString();
        }

        JSONArray receiptArray = receipt.optJSONArray("lines");
        if (receiptArray == null || receiptArray.length() == 0) {
            return builder.toString();
        }

        for (int i = 0; i < receiptArray.length(); i++) {
            JSONObject obj = receiptArray.optJSONObject(i);
            if (!obj.optString("lineType", "").equalsIgnoreCase("Text")) {
                continue;
            }
            if (!obj.has("text") || obj.optJSONObject("text") == null) {
                continue;
            }

            JSONObject objText = obj.optJSONObject("text");
            String rowValue = objText.optString("value", "");
            if (rowValue.isEmpty()) {
                continue;
            }

            String formattedValue = formatDate(rowValue);
            // A missing align means left; AlignCenter and AlignEnd are padded to 32 columns
            // through Utils, and unknown values are appended as left-aligned.
            switch (objText.optString("align", "AlignLeft")) {
                case "AlignCenter":
                    builder.append(Utils.centerString(formattedValue, 32));
                    builder.append("\n");
                    break;
                case "AlignEnd":
                    builder.append(Utils.rightString(formattedValue, 32));
                    builder.append("\n");
                    break;
                case "AlignLeft":
                default:
                    builder.append(formattedValue);
                    builder.append("\n");
                    break;
            }
        }

        return builder.toString();
    }

    @Override
    public boolean haveError() {
        // Never reports an error; the outcome must be read from status checks such as isDeclined
        // or isExpired.
        return false;
    }
}
