/*
 * Wraps the reply to a session cancel request: status, timestamps, and the notification type from
 * a nested notificationEvents object.
 */
package it.brasabex.eletronicpayment.dojo.results;

import it.brasabex.eletronicpayment.dojo.protocol.TerminalSessionStatus;

import org.json.JSONObject;

public class DojoCancelSessionResponse extends DojoResponse {

    private final String createdAt, expiredAt, status, notificationType;

    /**
     * Error path: all fields are empty, so haveError reports false for this instance.
     */
    public DojoCancelSessionResponse(int responseCode, String error) {
        super(responseCode, error);
        this.createdAt = "";
        this.expiredAt = "";
        this.status = "";
        this.notificationType = "";
    }

    public DojoCancelSessionResponse(int responseCode, JSONObject jsonObject) {
        super(responseCode, jsonObject);
        // If notificationEvents is absent or not an object, notificationType stays empty.
        JSONObject notification = jsonObject.optJSONObject("notificationEvents");
        this.status = jsonObject.optString("status");
        this.createdAt = jsonObject.optString("createdAt");
        this.expiredAt = jsonObject.optString("expiredAt");
        if (notification != null) {
            this.notificationType = notification.optString("notificationType");
        } else {
            this.notificationType = "";
        }
    }

    @Override
    public boolean haveError() {
        // Only a Declined status counts as an error; CancelRequested, any other status and an
        // empty one do not.
        return status.equals(TerminalSessionStatus.DECLINED.getDescrizione());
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

    public String getNotificationType() {
        return notificationType;
    }
}
