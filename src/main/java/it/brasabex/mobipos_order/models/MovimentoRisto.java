/*
 * Holds one order line that extends the sale-line fields of RigaVenditaAbstract with idTavolo,
 * idSala, inConto, nConto, nTurno, idColore, fidelity and remoteId. Both constructors forward the
 * common values to the superclass and store the rest, turning int flags into booleans.
 * toJsonObject writes the line to a flat JSONObject, and TurnoComparator orders lines by nTurno.
 * Only nTurno, the checked mark and descComanda can change after construction.
 */
package it.brasabex.mobipos_order.models;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class MovimentoRisto extends RigaVenditaAbstract {

    private final int inConto;
    private final int idTavolo;
    private final int idSala;
    private final String fidelity;
    private final int nConto;
    /**
     * Derived from an int argument where only 1 gives true, so 0, 2 or -1 all give false.
     */
    private final boolean trasmesso;
    private final int idColore;
    private final long remoteId;
    /**
     * Mutable so the turn can be reassigned through setnTurno; TurnoComparator sorts on it.
     */
    private int nTurno;
    /**
     * In-memory mark only; toJsonObject does not write it.
     */
    private boolean isChecked;
    private String descComanda;

    /**
     * Takes idColore before idIva and no cassiere id; its mnConto parameter becomes inConto.
     */
    public MovimentoRisto(long id, int idProdotto, int idColore, int idIva, int idListino,
                          int stampato, long dataIns, int mnConto, int idTavolo, int idSala, String barcode, String descrizioneProdotto,
                          String tipo, String descrizioneComanda, String riferimento, String descrizioneProdottoEcr, double qty,
                          double prezzo, double prezzoScontato, double totale, double sconto, String frazMix, String dataVar,
                          String fidelity, int nConto, int nTurno, int trasmesso, long idSezione, int extraMenu, long remoteId) {
        // The literal "", 0 and 0L arguments are the same for every line built here, and extraMenu
        // becomes true only when it equals 1.
        super(descrizioneProdotto, tipo, qty, prezzo, prezzoScontato, totale, sconto, id, 0L, idProdotto, idIva, idListino, barcode,
                descrizioneProdottoEcr, frazMix, dataVar, dataIns, "", 0, "", 0, 0L, idSezione, (extraMenu==1), stampato, riferimento);
        this.idColore = idColore;
        this.inConto = mnConto;
        this.idTavolo = idTavolo;
        this.idSala = idSala;
        this.remoteId = remoteId;
        this.fidelity = fidelity;
        this.nConto = nConto;
        this.nTurno = nTurno;
        this.trasmesso = trasmesso == 1;
        this.descComanda = descrizioneComanda;
    }

    /**
     * Takes idIva before idColore and an explicit idCassiere; since all these ids are plain ints,
     * swapped arguments still compile, so callers must follow this exact order.
     */
    public MovimentoRisto(long id, int idProdotto, int idIva, int idColore, int idListino, int idCassiere,
                          int stampato, long dataIns, int inConto, int idTavolo, int idSala, String barcode, String descrizioneProdotto,
                          String tipo, String descrizioneComanda, String riferimento, String descrizioneProdottoEcr, double qty,
                          double prezzo, double prezzoScontato, double totale, double sconto, String frazMix, String dataVar,
                          String fidelity, int nConto, int nTurno, int trasmesso, long idSezione, int extraMenu, long remoteId) {
        super(descrizioneProdotto, tipo, qty, prezzo, prezzoScontato, totale, sconto, idProdotto, id, idIva, idListino, idCassiere, barcode,
                descrizioneProdottoEcr, frazMix, dataVar, dataIns, "", 0, "", 0, 0L, idSezione, (extraMenu==1), stampato, riferimento);
        this.idColore = idColore;
        this.inConto = inConto;
        this.idTavolo = idTavolo;
        this.remoteId = remoteId;
        this.idSala = idSala;
        this.fidelity = fidelity;
        this.nConto = nConto;
        this.nTurno = nTurno;
        this.trasmesso = trasmesso == 1;
        this.descComanda = descrizioneComanda;
    }

    public boolean getTrasmesso(){
        return this.trasmesso;
    }

    public int getnTurno() {
        return nTurno;
    }

    public void setnTurno(int nTurno) {
        this.nTurno = nTurno;
    }

    public int getnConto() {
        return nConto;
    }

    public String getFidelity() {
        return fidelity;
    }

    public int getIdColore() {
        return idColore;
    }

    public int getInConto() {
        return inConto;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public int getIdSala() {
        return idSala;
    }

    /**
     * Reads the inherited frazioneMix field directly; toJsonObject publishes it under the key
     * Taglia.
     */
    @Override
    public String getFrazioneMix() {
        return frazioneMix;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDescComanda(String descComanda){
        this.descComanda = descComanda;
    }

    public String getDescComanda(){
        return this.descComanda;
    }

    /**
     * Builds a new JSONObject on each call. Stampato and ExtraMenu become 1 or 0, the cassiere id
     * is written twice, as IdCassiere and IdCameriere, and the checked mark is left out. A
     * JSONException from put reaches the caller.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", getId());
        json.put("IdProdotto", getIdProdotto());
        json.put("IdIva", getIdIva());
        json.put("IdColore", getIdColore());
        json.put("IdListino", getIdListino());
        json.put("IdCassiere", getIdCassiere());
        json.put("Stampato", getStampato() ? 1 : 0);
        json.put("Riferimento", getRiferimento());
        json.put("InConto", getInConto());
        json.put("IdTavolo", getIdTavolo());
        json.put("IdSala", getIdSala());
        json.put("Tipo", getTipo());
        json.put("DescrizioneProdotto", getDescrizioneProdotto());
        json.put("DescrizioneProdottoEcr", getDescrizioneProdottoEcr());
        json.put("Taglia", getFrazioneMix());
        json.put("Barcode", getBarcode());
        json.put("Sconto", getSconto());
        json.put("Qty", getQty());
        json.put("Prezzo", getPrezzo());
        json.put("PrezzoScontato", getPrezzoScontato());
        json.put("Totale", getTotale());
        json.put("DataIns", getDataIns());
        json.put("DataVar", getDataVar());
        json.put("Fidelity", getFidelity());
        json.put("NConto", getnConto());
        json.put("NTurno", getnTurno());
        // Always 1 here, whatever getTrasmesso returns.
        json.put("Trasmesso", 1);
        json.put("IdSezione", getIdSezioneMenu());
        json.put("ExtraMenu", isExtraMenu() ? 1 : 0);
        json.put("IdCameriere", getIdCassiere());
        json.put("DescComanda", getDescComanda());
        return json;
    }

    /**
     * Sorts ascending by nTurno: turns 2 and 5 give 2 - 5 = -3, so the turn-2 line comes first;
     * equal turns give 0.
     */
    public static class TurnoComparator implements Comparator<MovimentoRisto>{
        @Override
        public int compare(MovimentoRisto movimentoRisto, MovimentoRisto t1) {
            // Correct only while the difference of the two turn numbers fits in an int.
            return movimentoRisto.getnTurno() - t1.getnTurno();
        }
    }
}
