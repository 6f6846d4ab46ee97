/*
 * Holds a snapshot of one account on a table: ids, state, covers, timestamps as strings,
 * description, total, turn counters and a booking id. The booking id is the only field that can
 * change after construction. getLongTimeUltOp converts the last-operation timestamp to epoch
 * milliseconds using DateController's international pattern and returns 0 when the string is null,
 * empty or unparsable. The fixed serialVersionUID keeps serialized instances compatible while the
 * field layout stays the same.
 */
package it.brasabex.mobipos_order.models.tavoli;

import it.brasabex.utilslibrary.DateController;

import java.io.Serializable;
import java.text.ParseException;

public class ContoTavolo implements Serializable {

    private static final long serialVersionUID = -1382769876171631325L;

    private final int idTavolo, conto, stato, coperti, numTurni,
            currentTurno;
    private final String timeUltOp, timeApertura, descrizione;
    private final double totale;
    private long idBooking;

    public ContoTavolo(int idTavolo, int conto, int stato, int coperti, String timeUltOp, String timeApertura, String descrizione, double totale, long idBooking, int numTurni, int currentTurno) {
        this.idTavolo = idTavolo;
        this.conto = conto;
        this.stato = stato;
        this.coperti = coperti;
        this.timeUltOp = timeUltOp;
        this.timeApertura = timeApertura;
        this.descrizione = descrizione;
        this.totale = totale;
        this.idBooking = idBooking;
        this.numTurni = numTurni;
        this.currentTurno = currentTurno;
    }

    /**
     * Returns a boxed Long that is never null; 0 stands for no usable time.
     */
    public Long getLongTimeUltOp() {
        long dataUltOp = 0;
        try {
            if (timeUltOp != null && !timeUltOp.isEmpty())
                dataUltOp = DateController.getInternationalPattern().parse(timeUltOp).getTime();
        } catch (ParseException e) {
            // A parse failure gives 0, the same result as a blank string, so callers cannot tell
            // the two cases apart.
            dataUltOp = 0;
        }
        return dataUltOp;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getConto() {
        return conto;
    }

    public int getStato() {
        return stato;
    }

    public int getCoperti() {
        return coperti;
    }

    public String getTimeUltOp() {
        return timeUltOp;
    }

    public String getTimeApertura() {
        return timeApertura;
    }

    public double getTotale() {
        return totale;
    }

    public void setBookingId(long idBooking) {
        this.idBooking = idBooking;
    }

    public long getIdBooking() {
        return idBooking;
    }

    public int getCurrentTurno() {
        return currentTurno;
    }

    public int getNumTurni() {
        return numTurni;
    }
}
