/*
 * Holds one terminal entry from the terminals list reply, built from its JSON object, with the
 * update time also parsed into a Date on demand.
 */
package it.brasabex.eletronicpayment.dojo.models;

import it.brasabex.utilslibrary.DateController;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class TerminalDojo {

    private final String id;
    private final String tId;
    private final String status;
    private final String updateted;

    public TerminalDojo(JSONObject json) {
        // The JSON must hold a "properties" object; any missing id, tid, status or updatedAt
        // becomes an empty string.
        this(json.optString("id", ""), json.optJSONObject("properties").optString("tid", ""), json.optString("status"), json.optString("updatedAt"));
    }

    public TerminalDojo(String id, String tId, String status, String updateted) {
        this.id = id;
        this.tId = tId;
        this.status = status;
        this.updateted = updateted;
    }

    public String getId() {
        return id;
    }

    public String getTId() {
        return tId;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdateted() {
        return updateted;
    }

    /**
     * Yields null instead of throwing when the stored text does not parse as an ISO date.
     */
    public Date getUpdatedDate() {
        try {
            return DateController.parseIsoDate(updateted);
        } catch (ParseException ex) {
            return null;
        }
    }

}
