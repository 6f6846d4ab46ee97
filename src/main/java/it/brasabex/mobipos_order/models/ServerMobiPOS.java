/*
 * Describes a reachable server: host name, address, auth token, endpoint and whether it has a POS
 * configuration. hostName may pack two names as "pv|pc", which getPvName and getPcName split.
 */
package it.brasabex.mobipos_order.models;

public class ServerMobiPOS {
    private final String hostName, hostAddress, authToken, endPoint;
    private final boolean haveConfPos;

    public ServerMobiPOS(String hostName, String hostAddress, String authToken, String endPoint, boolean haveConfPos) {
        this.hostName = hostName;
        this.hostAddress = hostAddress;
        this.authToken = authToken;
        this.endPoint = endPoint;
        this.haveConfPos = haveConfPos;
    }

    public boolean isHaveConfPos() {
        return haveConfPos;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * For "Shop|PC1" this returns "PC1". Without a "|", or for "Shop|" (split drops the trailing
     * empty piece), it returns the whole hostName. Extra parts after the second are ignored. A
     * null hostName throws.
     */
    public String getPcName() {
        String[] name;
        if (hostName.contains("|"))
            name = hostName.split("\\|");
        else
            name = new String[]{hostName};
        if (name.length > 1)
            return name[1];
        return hostName;
    }

    /**
     * For "Shop|PC1" this returns "Shop". "|PC1" gives an empty string, and a name with no usable
     * split returns hostName unchanged.
     */
    public String getPvName() {
        String[] name;
        if (hostName.contains("|"))
            name = hostName.split("\\|");
        else
            name = new String[]{hostName};
        if (name.length > 1)
            return name[0];
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }
}
