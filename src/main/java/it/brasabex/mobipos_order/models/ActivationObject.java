/*
 * Immutable holder for three strings (a server address, an authentication token and an endpoint).
 * The constructor sets them once and the getters return them unchanged, with no checks and no
 * combining.
 */
package it.brasabex.mobipos_order.models;

public class ActivationObject {
    private final String serverAddress, authToken, endPoint;

    public ActivationObject(final String serverAddress, final String authToken, final String endPoint) {
        this.serverAddress = serverAddress;
        this.authToken = authToken;
        this.endPoint = endPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getAuthToken() {
        return authToken;
    }
}
