/*
 * Holds the configuration of one order printer: its id, description, template id, IP address,
 * point of sale, report type, text size and beep flag. Every value is final except isChecked,
 * which always starts false and is changed only through setChecked, so it can track selection
 * without altering the configuration. toJsonObject writes the configuration under fixed JSON key
 * names.
 */
package it.brasabex.mobipos_order.models;

import org.json.JSONException;
import org.json.JSONObject;

public class StpComanda {
    public static final int ID_PRECONTO = -10;
    private final int idStpComanda, idModelloComanda, idPuntoCassa, reportType, textSize;
    private final String descrizioneStpComanda, ipAddress;
    private final boolean beep;
    private boolean isChecked;

    public StpComanda(String descrizioneStpComanda, int idModelloComanda, String ipAddress, int idPuntoCassa, int reportType, int textSize, int beep) {
        // Passes 0 as the printer id.
        this(0, descrizioneStpComanda, idModelloComanda, ipAddress, idPuntoCassa, reportType, textSize, beep);
    }

    public StpComanda(int idStpComanda, String descrizioneStpComanda, int idModelloComanda, String ipAddress, int idPuntoCassa, int reportType, int textSize, int beep) {
        this.idStpComanda = idStpComanda;
        this.descrizioneStpComanda = descrizioneStpComanda;
        this.idModelloComanda = idModelloComanda;
        this.ipAddress = ipAddress;
        this.idPuntoCassa = idPuntoCassa;
        this.reportType = reportType;
        this.textSize = textSize;
        this.isChecked = false;
        // Beep is on only when the stored integer is exactly 1.
        this.beep = beep == 1;
    }

    /**
     * Key spellings such as "IdStampante" and "Descrizione" form the exchanged format, so renaming
     * a key breaks whoever reads it. isChecked is not included.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("IdStampante", getIdStpComanda());
        json.put("Descrizione", getDescrizioneStpComanda());
        json.put("IdModelloComanda", getIdModelloComanda());
        json.put("IpAddress", getIpAddress());
        json.put("IdPuntoCassa", getIdPuntoCassa());
        json.put("ReportType", getReportType());
        json.put("TextSize", getTextSize());
        json.put("Beep", getBeep());
        return json;
    }

    public boolean getBeep() {
        return beep;
    }

    public int getTextSize() {
        return textSize;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }

    public int getIdStpComanda() {
        return idStpComanda;
    }

    public String getDescrizioneStpComanda() {
        return descrizioneStpComanda;
    }

    public int getIdModelloComanda() {
        return idModelloComanda;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }

    public int getReportType() {
        return reportType;
    }
}
