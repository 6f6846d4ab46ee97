package it.brasabex.library.network;

import org.json.JSONObject;

/**
 * Result of one HTTP call: the status code, the JSON body when the call was a JSON one, the raw
 * body text and a message.
 */
public class HttpResponse {

    private final int httpCode;
    private final JSONObject jsonObject;
    private final String response;
    private final String message;

    /**
     * A JSON answer. The object may be null when the body could not be read or parsed; the body
     * text and the message are then null too.
     */
    public HttpResponse(int httpCode, JSONObject jsonObject) {
        this.httpCode = httpCode;
        this.jsonObject = jsonObject;
        this.response = jsonObject != null ? jsonObject.toString() : null;
        this.message = this.response;
    }

    /**
     * A failure without a body, such as a local exception. The JSON object is empty, never null,
     * and the body text is the message.
     */
    public HttpResponse(int httpCode, String message) {
        this(httpCode, message, message);
    }

    /**
     * A plain-text answer (for example XML): body is the raw text, message a short status text.
     * The JSON object is empty, never null.
     */
    public HttpResponse(int httpCode, String response, String message) {
        this.httpCode = httpCode;
        this.jsonObject = new JSONObject();
        this.response = response;
        this.message = message;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
