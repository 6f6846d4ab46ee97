/*
 * Holds the configuration of one dining room: its id, price list, point of sale, display switches
 * and how covers are handled. Integer flags arrive from the caller and become booleans only when
 * equal to 1. The shorter constructors fill the remaining parameters with 0 and delegate down to
 * the full one, where all assignment happens. Every field is final except typeCoperto, and no
 * setter changes it after construction.
 */
package it.brasabex.mobipos_order.models;

import java.io.Serializable;

public class Sala implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized rooms readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 8511278751527676520L;
    private final int id, idListino, idPuntoVendita;
    private final String descrizione;
    private final boolean visSalaTurni, visSalaConti, visSalaTimerApertura, visSalaCoperti, visSalaUltimaOperazione, visSalaTotale, servizioAutomatico;
    private TypeCoperto typeCoperto;

    public Sala(String descrizione, int idListino, int visSalaCoperti) {
        // The zeros turn every other display flag off and pass autoGenerateSeat 0, which maps to
        // MANUALE.
        this(0, descrizione, idListino, 0, visSalaCoperti, 0, 0, 0, 0, 0, 0);
    }

    public Sala(int id, String descrizione, int idListino, int autoGenerateSeat, int visSalaCoperti, int visSalaTotale, int visSalaUltimaOperazione, int visSalaTimerApertura, int visSalaConti, int visSalaTurni, int servizioAutomatico) {
        // Fills idPuntoVendita with 0 before delegating. Here autoGenerateSeat sits in fourth
        // position, while in the full constructor it comes fifth.
        this(id, descrizione, idListino, 0, autoGenerateSeat, visSalaCoperti, visSalaTotale, visSalaUltimaOperazione, visSalaTimerApertura, visSalaConti, visSalaTurni, servizioAutomatico);
    }

    public Sala(int id, String descrizione, int idListino, int idPuntoVendita, int autoGenerateSeat, int visSalaCoperti, int visSalaTotale, int visSalaUltimaOperazione, int visSalaTimerApertura, int visSalaConti, int visSalaTurni, int servizioAutomatico) {
        this.id = id;
        this.descrizione = descrizione;
        this.idListino = idListino;
        this.idPuntoVendita = idPuntoVendita;
        // The stored integer is used as an ordinal: 0 MANUALE, 1 OBBLIGATORIO, 2 OPZIONALE. Any
        // other value throws ArrayIndexOutOfBoundsException, and reordering the enum changes what
        // stored values mean.
        this.typeCoperto = TypeCoperto.values()[autoGenerateSeat];
        this.visSalaConti = visSalaConti == 1;
        this.visSalaCoperti = visSalaCoperti == 1;
        this.visSalaTimerApertura = visSalaTimerApertura == 1;
        this.visSalaTotale = visSalaTotale == 1;
        this.visSalaTurni = visSalaTurni == 1;
        this.visSalaUltimaOperazione = visSalaUltimaOperazione == 1;
        this.servizioAutomatico = servizioAutomatico == 1;
    }

    public boolean isServizioAutomatico() {
        return servizioAutomatico;
    }

    public boolean isVisSalaCoperti() {
        return visSalaCoperti;
    }

    public boolean isVisSalaTotale() {
        return visSalaTotale;
    }

    public boolean isVisSalaUltimaOperazione() {
        return visSalaUltimaOperazione;
    }

    public boolean isVisSalaTimerApertura() {
        return visSalaTimerApertura;
    }

    public boolean isVisSalaConti() {
        return visSalaConti;
    }

    public boolean isVisSalaTurni() {
        return visSalaTurni;
    }

    public TypeCoperto getTypeCoperto() {
        return typeCoperto;
    }

    public int getIdPuntoVendita() {
        return idPuntoVendita;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getIdListino() {
        return idListino;
    }

    public enum TypeCoperto {
        MANUALE, OBBLIGATORIO, OPZIONALE;
    }
}
