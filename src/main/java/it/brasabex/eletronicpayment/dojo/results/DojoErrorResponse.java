/*
 * Represents a failed call, so haveError is always true.
 */
package it.brasabex.eletronicpayment.dojo.results;

import org.json.JSONObject;

public class DojoErrorResponse extends DojoResponse {

    private final String code;

    /**
     * The error text becomes the message and code stays empty.
     */
    public DojoErrorResponse(int responseCode, String error) {
        super(responseCode, error);
        this.code = "";
    }

    /**
     * Reads errors.status into code and errors.detail into message, replacing the base message;
     * without an errors object both become empty strings.
     */
    public DojoErrorResponse(int responseCode, JSONObject jsonObject) {
        super(responseCode, jsonObject);
        JSONObject errorJS = jsonObject.optJSONObject("errors");
        if (errorJS != null) {
            code = errorJS.optString("status", "");
            message = errorJS.optString("detail", "");
        } else {
            code = "";
            message = "";
        }
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean haveError() {
        return true;
    }

}
