/*
 * Parses the terminal list: each element of the body's "result" array becomes a TerminalDojo, and
 * the error state comes from a "status" field in the body, not from the HTTP code.
 */
package it.brasabex.eletronicpayment.dojo.results;

import it.brasabex.eletronicpayment.dojo.models.TerminalDojo;
import it.brasabex.library.network.HttpResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DojoTerminalsResponse extends DojoResponse {

    private final ArrayList<TerminalDojo> terminals;
    private final int status;
    /**
     * Hides the base message field; getMessage is overridden to return this one.
     */
    private final String message;

    public DojoTerminalsResponse(HttpResponse response) {
        this(response.getHttpCode(), response.getJsonObject());
    }

    public DojoTerminalsResponse(int responseCode, JSONObject object) {
        super(responseCode, object);
        this.status = object.optInt("status", 200);
        JSONObject errors = object.optJSONObject("errors");
        // Taken from the first entry of errors.statuses when present, otherwise from the body's
        // title, else empty.
        if (errors != null && errors.has("statuses")) {
            this.message = errors.optJSONArray("statuses").optString(0, "");
        } else {
            this.message = object.optString("title", "");
        }

        this.terminals = new ArrayList<>();
        JSONArray terminals = object.optJSONArray("result");
        if (terminals != null) {
            for (int i = 0; i < terminals.length(); i++) {
                this.terminals.add(new TerminalDojo(terminals.optJSONObject(i)));
            }
        }

    }

    public ArrayList<TerminalDojo> getTerminals() {
        return terminals;
    }

    @Override
    public boolean haveError() {
        // A body without a status field defaults to 200, so it counts as success whatever the HTTP
        // code was.
        return status != 200;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
