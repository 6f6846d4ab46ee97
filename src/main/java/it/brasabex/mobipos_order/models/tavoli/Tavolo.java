/*
 * Models a table with its room, shape, ordering, self-order mode, merge links and the list of
 * ContoTavolo accounts open on it. State and description are derived from those accounts: getStato
 * combines the account states, getDescrizione prefers the first account's description, and
 * getTempStato exposes the raw stored state. getContoSelected uses the 1-based nConto to pick an
 * account, or builds a free placeholder when nConto is past the end of the list. toJsonObject
 * writes the scalar fields but not the shape or the accounts.
 */
package it.brasabex.mobipos_order.models.tavoli;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Tavolo implements Serializable {

    /**
     * Self-order mode values compared with selfOrdeMode: 0 makes isSelfDisabled true, and 40 makes
     * canGeneratePin true.
     */
    public static final int ordineModeOnlyVis = 0;
    public static final int ordineModeConfermatoAutomaticamente = 10;
    public static final int ordineModeConfermatoCameriere = 20;
    public static final int ordineModeConfermatoCameriereAllaCassa = 30;
    public static final int ordineModeCamerierePin = 40;
    
    /**
     * State codes that getStato compares against the states returned by ContoTavolo.getStato.
     */
    public static final int TB_LIBERO = 0, TB_OCCUPATO = 1, TB_PRECONTO = 2, TB_CONTO = 3, 
            TB_PRENOTATO = 4, TB_OCCUPATO_NON_TRASMESSO = 5, TB_USCITA = 6, TB_DA_CONFERMARE = 7;
    private final String descrizione;
    private final int id, forma, idSala, selfOrdeMode, idUnitoSorgente, idUnitoDestinatario, ordinamento, slowTime;
    private int stato, nConto;
    /**
     * Held by reference, so the copy constructor makes both tables share the same account list.
     */
    protected ArrayList<ContoTavolo> conti;

    public Tavolo(int id, String descrizione, int forma, int stato, int idSala, int nConto, int idUnitoSorgente, int idUnitoDestinatario, int ordinamento, int slowTime, ArrayList<ContoTavolo> conti, int selfOrdeMode) {
        this.id = id;
        this.descrizione = descrizione;
        this.forma = forma;
        this.stato = stato;
        this.idSala = idSala;
        this.nConto = nConto;
        this.idUnitoSorgente = idUnitoSorgente;
        this.idUnitoDestinatario = idUnitoDestinatario;
        this.ordinamento = ordinamento;
        this.selfOrdeMode = selfOrdeMode;
        this.conti = conti;
        this.slowTime = slowTime;
    }

    /**
     * Copies through the getters, so the new table stores the derived state and description, not
     * the raw fields, and it shares the source's conti list.
     */
    public Tavolo(Tavolo tavolo) {
        this(tavolo.getId(), tavolo.getDescrizione(), tavolo.getForma(), tavolo.getStato(), tavolo.getIdSala(), tavolo.getnConto(), tavolo.getIdUnitoSorgente(), tavolo.getIdUnitoDestinatario(), tavolo.getOrdinamento(), tavolo.getSlowTime(), tavolo.getConti(), tavolo.getSelfOrdeMode());
    }

    /**
     * Stato and DescrizioneTavolo receive the derived values from getStato and getDescrizione.
     * JSONObject.put can throw JSONException, which the throws clause covers.
     */
    public JSONObject toJsonObject() throws Exception {
        JSONObject jsonTavolo = new JSONObject();
        jsonTavolo.put("IdTavolo", getId());
        jsonTavolo.put("DescrizioneTavolo", getDescrizione());
        jsonTavolo.put("Stato", getStato());
        jsonTavolo.put("IdSala", getIdSala());
        jsonTavolo.put("NConto", getnConto());
        jsonTavolo.put("IdUnitoSorgente", getIdUnitoSorgente());
        jsonTavolo.put("IdUnitoDestinatario", getIdUnitoDestinatario());
        jsonTavolo.put("Ordinamento", getOrdinamento());
        jsonTavolo.put("SlowTime", getSlowTime());
        jsonTavolo.put("SelfOrderMode", getSelfOrdeMode());
        return jsonTavolo;
    }

    public boolean canGeneratePin() {
        return selfOrdeMode == ordineModeCamerierePin;
    }

    public int getSelfOrdeMode() {
        return selfOrdeMode;
    }

    public boolean isSelfDisabled() {
        return selfOrdeMode == ordineModeOnlyVis;
    }

    public int getIdUnitoSorgente() {
        return idUnitoSorgente;
    }

    public int getIdUnitoDestinatario() {
        return idUnitoDestinatario;
    }

    public int getnConto() {
        return nConto;
    }

    public void setnConto(int nConto) {
        this.nConto = nConto;
    }

    public int getIdSala() {
        return idSala;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        // Uses the first account even when several exist, and falls back to the table's own
        // description when there are no accounts or the first one has an empty description.
        if (conti != null && !conti.isEmpty() && conti.get(0) != null && !conti.get(0).getDescrizione().isEmpty())
            return conti.get(0).getDescrizione();
        else
            return descrizione;
    }

    public int getForma() {
        return forma;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    public ArrayList<ContoTavolo> getConti() {
        return conti;
    }

    public int getStato() {
        // conti must not be null here. With one account, its state is the table state; with
        // several, TB_DA_CONFERMARE if any account is to be confirmed, otherwise TB_OCCUPATO if any
        // is not free, otherwise TB_LIBERO.
        if (conti.size() == 1)
            return conti.get(0).getStato();
        else {
            // Example: account states 1, 7 and 0 give TB_DA_CONFERMARE, and states 0 and 2 give
            // TB_OCCUPATO.
            for (ContoTavolo conto : conti) {
                if (conto.getStato() == TB_DA_CONFERMARE)
                    return TB_DA_CONFERMARE;
            }
            for (ContoTavolo conto : conti) {
                if (conto.getStato() != TB_LIBERO)
                    return TB_OCCUPATO;
            }
        }
        // An empty list also ends here, so a table with no accounts reports TB_LIBERO.
        return TB_LIBERO;
    }

    public ContoTavolo getContoSelected() {
        // nConto is 1-based: with three accounts, nConto 3 returns index 2 and nConto 4 gets a new
        // placeholder. The placeholder is free, with 0 covers, empty times, description "CONTO :
        // n", booking 0 and one turn, and it is never added to conti.
        if (conti != null && !conti.isEmpty() && nConto - 1 < conti.size())
            return conti.get(nConto - 1);
        else
            return new ContoTavolo(id, nConto, TB_LIBERO, 0, "", "", "CONTO : " + nConto, 0, 0, 1, 1);
    }

    public long currentBooking() {
        // For a placeholder account this gives booking 0.
        return getContoSelected().getIdBooking();
    }

    /**
     * The raw state set by the constructor or setStato; getStato does not read this field.
     */
    public int getTempStato() {
        return stato;
    }

    public int getSlowTime() {
        return slowTime;
    }
}
