/*
 * Represents one product offered inside a menu section, with two candidate prices, a quantity, a
 * turn number and the MovimentoRisto records attached to it. getPrezzo returns the extra price
 * when the hasExtra flag is set and the surcharge otherwise. The copy constructor takes product,
 * section, prices, flag and quantity from a source entry but assigns a new turn number. Callers
 * set the printed, transmitted and checked flags and the row id after construction.
 */
package it.brasabex.mobipos_order.models.menu;

import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;

import java.util.ArrayList;

public class SezioneProdotto {

    public static final int TIPO_SOVRAPREZZO = 0;
    public static final int TIPO_EXTRA = 1;

    private final int qtaMinVendita, qtaMulty;
    /**
     * Created empty by the constructor and grown only through addMovimento and addAllMovimenti;
     * getMovimentiAssociati returns this live list.
     */
    private final ArrayList<MovimentoRisto> movimentiAssociati;
    private Prodotto prodotto;
    private double sovraprezzo, extra, qty;
    private long idSezione;
    private SezioneMenu sezione;
    private boolean stampato, trasmesso, hasExtra, checked;

    private int nTurno;

    private long idVenbanRow;

    public SezioneProdotto(Prodotto prodotto, SezioneMenu sezione, double sovraprezzo, double extra, int qtaMinVendita, int qtaMulty, boolean extraBase, double qty, int nTurno) {
        this.prodotto = prodotto;
        this.sovraprezzo = sovraprezzo;
        this.sezione = sezione;
        // The section id is copied once here, so a later setSezione leaves idSezione unchanged,
        // and a null section gives 0.
        this.idSezione = sezione != null ? sezione.getId() : 0;
        this.extra = extra;
        this.qty = qty;
        this.stampato = false;
        // extraBase seeds hasExtra, which decides whether getPrezzo returns extra or sovraprezzo.
        this.hasExtra = extraBase;
        this.movimentiAssociati = new ArrayList<>();
        this.qtaMinVendita = qtaMinVendita;
        this.nTurno = nTurno;
        this.qtaMulty = qtaMulty;
    }

    public SezioneProdotto(Prodotto prodotto, SezioneMenu sezione, double sovraprezzo, double extra, int qtaMinVendita, int qtaMulty, int nTurno) {
        // Defaults hasExtra to false, so getPrezzo returns sovraprezzo, and sets quantity to 1.
        this(prodotto, sezione, sovraprezzo, extra, qtaMinVendita, qtaMulty, false, 1d, nTurno);
    }

    /**
     * Only nTurno comes from the argument. stampato, trasmesso, checked, idVenbanRow and the
     * movement list start fresh instead of being copied from the source.
     */
    public SezioneProdotto(SezioneProdotto prodottoSorgente, int nTurno) {
        this(prodottoSorgente.getProdotto(),
                prodottoSorgente.getSezione(),
                prodottoSorgente.getSovraprezzo(),
                prodottoSorgente.getExtra(),
                prodottoSorgente.getQtaMinVendita(),
                prodottoSorgente.getQtaMulty(),
                prodottoSorgente.hasExtra(),
                prodottoSorgente.getQty(),
                nTurno);
    }

    public double getSovraprezzo() {
        return sovraprezzo;
    }

    public double getExtra() {
        return extra;
    }

    public Prodotto getProdotto() {
        return prodotto;
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    public void setHasExtra(boolean hasExtra) {
        this.hasExtra = hasExtra;
    }

    public long getIdSezione() {
        return idSezione;
    }

    public long getIdVenbanRow() {
        return idVenbanRow;
    }

    public void setIdVenbanRow(long idVenbanRow) {
        this.idVenbanRow = idVenbanRow;
    }

    public SezioneMenu getSezione() {
        return sezione;
    }

    public void setSezione(SezioneMenu sezione) {
        this.sezione = sezione;
    }

    /**
     * Example: sovraprezzo 1.5 and extra 3.0 with hasExtra true give 3.0, and with hasExtra false
     * give 1.5; the two prices are never added together.
     */
    public double getPrezzo() {
        if (hasExtra)
            return extra;
        else
            return sovraprezzo;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getQty() {
        return qty;
    }

    public boolean isStampato() {
        return stampato;
    }

    public void setStampato(boolean stampato) {
        this.stampato = stampato;
    }

    public boolean isTrasmesso() {
        return trasmesso;
    }

    public void setTrasmesso(boolean trasmesso) {
        this.trasmesso = trasmesso;
    }

    public ArrayList<MovimentoRisto> getMovimentiAssociati() {
        return movimentiAssociati;
    }

    public void addAllMovimenti(ArrayList<MovimentoRisto> movimenti) {
        // Appends after the movements already held; a null argument makes ArrayList.addAll throw
        // NullPointerException.
        movimentiAssociati.addAll(movimenti);
    }

    public void addMovimento(MovimentoRisto movimento) {
        movimentiAssociati.add(movimento);
    }

    public int getQtaMinVendita() {
        return qtaMinVendita;
    }

    public int getQtaMulty() {
        return qtaMulty;
    }

    public int getnTurno() {
        return nTurno;
    }

    public void setnTurno(int nTurno) {
        this.nTurno = nTurno;
    }
}
