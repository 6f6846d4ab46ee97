/*
 * Supplies the settings DojoProtocol reads for each request: base URL, API version and software
 * house id have fixed defaults, while implementations supply credentials and terminal data.
 */
package it.brasabex.eletronicpayment.dojo.models;

public interface DojoConfiguration {

    String END_POINT = "https://api.dojo.tech";
    String VERSION = "2026-02-27";
    String SOFTWARE_HOUSE_ID = "YOUR_SOFTWARE_HOUSE_ID";

    default String getEndPoint() {
        return END_POINT;
    }

    default String getVersion() {
        return VERSION;
    }

    default String getSoftwareHouseId() {
        return SOFTWARE_HOUSE_ID;
    }

    String getApiKey();

    String getResellerId();

    String getTerminalId();

    String getTerminalStatus();
}
