/*
 * Models one booking. The constructor fixes all booking details, starts the internal state at
 * APERTE_INCORSO and derives the external state from a raw value and the source. The arrival flag
 * is the only thing that can change, and getNoShow compares it against the parsed end date and
 * time. getArrayStatoByCurrentStato picks a string-array resource by source and state.
 * getUpdateStatoByVal turns an index into a state number using the same split by source: an
 * ordinal for MOBIPOS and an external value for PLATEFORM.
 */
package it.brasabex.mobipos_order.models;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.evalue.SorgeteBooking;
import it.brasabex.mobipos_order.evalue.StatoBooking;
import it.brasabex.mobipos_order.evalue.StatoExtBooking;
import it.brasabex.utilslibrary.DateController;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class BookingOnline {

    private final long id, idCliente;
    private final int coperti;
    private final String oraInizio, oraFine, dataInizio, dataFine, note, cellulare, color, prenotazione;
    private final double acconto;
    private final SorgeteBooking sorgente;
    private final ArrayList<Long> idTavoli;
    /**
     * Set to APERTE_INCORSO in the constructor and never changed by this class, since there is no
     * setter.
     */
    private final StatoBooking stato;
    private final StatoExtBooking statoExt;
    /**
     * Only mutable field. It is false until setArrived is called, and getNoShow reads it.
     */
    private boolean isArrived;

    public BookingOnline(long id, long idCliente, int coperti, String oraInizio, String oraFine, String dataInizio, String dataFine, String note, String cellulare,
                         String color, SorgeteBooking sorgente, ArrayList<Long> idTavoli, String prenotazione, double acconto, int statoExtVal) {
        this.id = id;
        this.idCliente = idCliente;
        this.coperti = coperti;
        this.oraInizio = oraInizio;
        this.oraFine = oraFine;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.note = note;
        this.cellulare = cellulare;
        this.color = color;
        this.sorgente = sorgente;
        this.idTavoli = idTavoli;
        this.prenotazione = prenotazione;
        this.acconto = acconto;
        stato = StatoBooking.APERTE_INCORSO;
        // Resolved by StatoExtBooking.getStato from both the raw integer and the source, not from
        // the integer alone.
        this.statoExt = StatoExtBooking.getStato(statoExtVal, sorgente);
    }

    public long getId() {
        return id;
    }

    public long getIdCliente() {
        return idCliente;
    }

    public int getCoperti() {
        return coperti;
    }

    public String getOraInizio() {
        return oraInizio;
    }

    public String getOraFine() {
        return oraFine;
    }

    public String getDataInizio() {
        return dataInizio;
    }

    public String getDataFine() {
        return dataFine;
    }

    public String getNote() {
        return note;
    }

    public String getCellulare() {
        return cellulare;
    }

    public String getColor() {
        return color;
    }

    public SorgeteBooking getSorgente() {
        return sorgente;
    }

    /**
     * Returns the stored list itself, the same reference passed to the constructor, so a caller
     * that changes it changes this booking.
     */
    public ArrayList<Long> getIdTavoli() {
        return idTavoli;
    }

    /**
     * Copies the table ids into a new JSONArray in list order. An empty list gives an empty array.
     */
    public JSONArray getIdTavoliJs() {
        final JSONArray array = new JSONArray();
        for (Long l : idTavoli)
            array.put(l);
        return array;
    }

    public String getPrenotazione() {
        return prenotazione;
    }

    public double getAcconto() {
        return acconto;
    }

    public boolean isArrived() {
        return isArrived;
    }

    /**
     * Joins end date and end time with one space and parses them with DateController's pattern.
     * Text that does not match throws ParseException.
     */
    public Date getDateEnd() throws ParseException {
        return DateController.getInternationalPatterNoSec().parse(getDataFine() + " " + getOraFine());
    }

    /**
     * True only when the given date is strictly after the end and the guest is not marked arrived.
     * For example, with an end of 20:30, a time of 20:31 and no arrival gives true, while exactly
     * 20:30 gives false because after is strict.
     */
    public boolean getNoShow(Date date) throws ParseException {
        return date.after(getDateEnd()) && !isArrived;
    }

    public void setArrived(boolean isArrived) {
        this.isArrived = isArrived;
    }

    public StatoBooking getStato() {
        return stato;
    }

    /**
     * MOBIPOS in the open state and PLATEFORM each have their own array. Any other combination
     * falls through to the open-state array.
     */
    public int getArrayStatoByCurrentStato() {
        switch (sorgente) {
            case MOBIPOS:
                switch (stato) {
                    case APERTE_INCORSO:
                        return R.array.spnTipoCambiaStatoBookingAperte;
                }
                break;
            case PLATEFORM:
                return R.array.spnTipoCambiaStatoBookingPlatform;
        }
        return R.array.spnTipoCambiaStatoBookingAperte;
    }

    public int getUpdateStatoByVal(int val) {
        switch (sorgente) {
            case MOBIPOS:
                StatoBooking booking = StatoBooking.APERTE_INCORSO;
                switch (getStato()) {
                    case APERTE_INCORSO:
                        // Skips the first two StatoBooking constants, so val 0 picks the third. A
                        // val past the last constant throws ArrayIndexOutOfBoundsException.
                        booking = StatoBooking.values()[val + 2];
                        break;
                    default:
                        switch (val) {
                            case 0:
                                booking = StatoBooking.APERTE_INCORSO;
                                break;
                            case 1:
                                booking = StatoBooking.NO_SHOW;
                                break;
                            case 2:
                                booking = StatoBooking.ANNULLATE;
                                break;
                        }
                }
                // The result is a StatoBooking ordinal, so its meaning depends on the enum's
                // declaration order.
                return booking.ordinal();
            case PLATEFORM:
                // Positions 0 to 4 map in order to the external values. Any other val leaves the
                // switch and ends at the final return 0.
                switch (val) {
                    case 0:
                        return StatoExtBooking.CONFERMATO.getVal();
                    case 1:
                        return StatoExtBooking.RIGETTATO.getVal();
                    case 2:
                        return StatoExtBooking.ARRIVATO.getVal();
                    case 3:
                        return StatoExtBooking.NO_ARRIVATO.getVal();
                    case 4:
                        return StatoExtBooking.ELIMINATO.getVal();
                }
        }
        // Reached for an unmatched PLATEFORM position or for any source not listed above.
        return 0;
    }

    public StatoExtBooking getStatoExt() {
        return statoExt;
    }
}
