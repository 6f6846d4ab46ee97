/*
 * Holds a waiter's id, name, password and permission set, built once from integer columns and
 * read-only afterwards. The full constructor turns most integer flags into booleans, keeps two
 * integers raw for later decoding, and maps one integer to TypePermComanda by position.
 * Row-editing rights form a bitmask tested through the nested EditRowConf. Whether an operation
 * needs a motivation is decided by OpMotivazioneType using the stored string. The active rooms are
 * JSON array text, joined on demand. The class implements Serializable, so any field added must be
 * serializable too.
 */
package it.brasabex.mobipos_order.models;

import it.brasabex.mobipos_order.evalue.OpMotivazioneType;
import it.brasabex.mobipos_order.evalue.RichiestaOpType;
import it.brasabex.utilslibrary.Utils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class Cameriere implements Serializable {

    public static final String MOTIVATION_BASE = "00000";
    private final int id;
    private final String nominativo, password;
    /**
     * Each flag is fixed at construction and there are no setters, so a permission change needs a
     * new instance.
     */
    private final boolean gestioneAltriTavoli, annulloComanda, stampaPreconto, svuotaTavoli, dividiTavolo, spostaTavoli, unisciTavoli, gestioneMessaggi,
            eliminaRigo, ristampaComanda, stampaTurni, passwordAlTavolo, messaggiPersonalizzati, gestioneVarianti, variantiPersonalizzate, gestioneCommenti,
            commentiPersonalizzati, gestioneTurni, saltaCoperto, avanzaTurni, consultaPrenotazione, cambiaStatoPrenotazione, assegnaPrenotazione,
            modRigaTrasmessa, addVarianteZero, visSalaConti, visSalaCoperti, visSalaTimerApertura, visSalaTotale, visSalaTurni,
            visSalaUltimaOperazione, showAutoVaianti, checkEsistenza, gestPinSelfOrder, stampaFiscale, useCfPos;
    /**
     * Both stay integers: modificaRigo is a bitmask of EditRowConf values, and
     * opStampaAnnullaComanda is decoded by RichiestaOpType when asked.
     */
    private final int modificaRigo, opStampaAnnullaComanda;
    /**
     * opRequestMotivation is handed to OpMotivazioneType.needMotivation. saleActive is JSON array
     * text that may be null, which checkSaleActive tests.
     */
    private final String opRequestMotivation, saleActive;
    private final TypePermComanda stampaComanda;

    /**
     * Convenience form that passes id 0 to the full constructor and forwards every other argument
     * unchanged, in the same order.
     */
    public Cameriere(String nominativo, int gestioneAltriTavoli, int annulloComanda, String password, int stampaPreconto, int svuotaTavoli, int dividiTavolo, int spostaTavoli, int unisciTavoli, int gestioneMessaggi,
                     int modificaRigo, int eliminaRigo, int ristampaComanda, int stampaTurni, int passwordAlTavolo, int messaggiPersonalizzati, int gestioneVarianti, int variantiPersonalizzate,
                     int gestioneCommenti, int commentiPersonalizzati, int gestioneTurni, int saltaCoperto, int avanzaTurni, int consultaPrenotazione, int cambiaStatoPrenotazione,
                     int assegnaPrenotazione, int opStampaAnnullaComanda, int modRigaTrasmessa, int addVarianteZero, int visSalaCoperti, int visSalaTotale, int visSalaUltimaOperazione,
                     int visSalaTimerApertura, int visSalaConti, int visSalaTurni, String opRequestMotivation, String saleActive, int showAutoVaianti, int checkEsistenza, int stampaComanda,
                     int gestPinSelfOrder, int stampaFiscale, int useCfPos) {
        this(0, nominativo, gestioneAltriTavoli, annulloComanda, password, stampaPreconto, svuotaTavoli, dividiTavolo,
                spostaTavoli, unisciTavoli, gestioneMessaggi, modificaRigo, eliminaRigo, ristampaComanda, stampaTurni, passwordAlTavolo,
                messaggiPersonalizzati, gestioneVarianti, variantiPersonalizzate, gestioneCommenti, commentiPersonalizzati, gestioneTurni,
                saltaCoperto, avanzaTurni, consultaPrenotazione, cambiaStatoPrenotazione, assegnaPrenotazione, opStampaAnnullaComanda,
                modRigaTrasmessa, addVarianteZero, visSalaCoperti,
                visSalaTotale, visSalaUltimaOperazione, visSalaTimerApertura, visSalaConti, visSalaTurni,
                opRequestMotivation, saleActive, showAutoVaianti, checkEsistenza, stampaComanda, gestPinSelfOrder, stampaFiscale, useCfPos);
    }

    /**
     * Most integer flags become true only when exactly 1, so values such as 2 or -1 read as false.
     * The exceptions are noted on their lines.
     */
    public Cameriere(int id, String nominativo, int gestioneAltriTavoli, int annulloComanda, String password, int stampaPreconto, int svuotaTavoli, int dividiTavolo, int spostaTavoli, int unisciTavoli, int gestioneMessaggi,
                     int modificaRigo, int eliminaRigo, int ristampaComanda, int stampaTurni, int passwordAlTavolo, int messaggiPersonalizzati, int gestioneVarianti, int variantiPersonalizzate,
                     int gestioneCommenti, int commentiPersonalizzati, int gestioneTurni, int saltaCoperto, int avanzaTurni, int consultaPrenotazione, int cambiaStatoPrenotazione,
                     int assegnaPrenotazione, int opStampaAnnullaComanda, int modRigaTrasmessa, int addVarianteZero, int visSalaCoperti, int visSalaTotale, int visSalaUltimaOperazione,
                     int visSalaTimerApertura, int visSalaConti, int visSalaTurni, String opRequestMotivation, String saleActive, int showAutoVaianti, int checkEsistenza, int stampaComanda,
                     int gestPinSelfOrder, int stampaFiscale, int useCfPos) {
        this.id = id;
        this.nominativo = nominativo;
        // Unlike the other flags, this one is true for any non-zero value, so 2 or -1 grant it.
        this.gestioneAltriTavoli = gestioneAltriTavoli != 0;
        this.annulloComanda = annulloComanda == 1;
        this.password = password;
        this.stampaPreconto = stampaPreconto == 1;
        this.svuotaTavoli = svuotaTavoli == 1;
        this.dividiTavolo = dividiTavolo == 1;
        this.spostaTavoli = spostaTavoli == 1;
        this.unisciTavoli = unisciTavoli == 1;
        this.gestioneMessaggi = gestioneMessaggi == 1;
        // Kept as an int because getModificaRigo and haveConfEdit read it as a bitmask rather than
        // a single flag.
        this.modificaRigo = modificaRigo;
        this.eliminaRigo = eliminaRigo == 1;
        this.ristampaComanda = ristampaComanda == 1;
        this.stampaTurni = stampaTurni == 1;
        this.passwordAlTavolo = passwordAlTavolo == 1;
        this.messaggiPersonalizzati = messaggiPersonalizzati == 1;
        this.gestioneVarianti = gestioneVarianti == 1;
        this.variantiPersonalizzate = variantiPersonalizzate == 1;
        this.gestioneCommenti = gestioneCommenti == 1;
        this.commentiPersonalizzati = commentiPersonalizzati == 1;
        this.gestioneTurni = gestioneTurni == 1;
        this.saltaCoperto = saltaCoperto == 1;
        this.avanzaTurni = avanzaTurni == 1;
        this.consultaPrenotazione = consultaPrenotazione == 1;
        this.cambiaStatoPrenotazione = cambiaStatoPrenotazione == 1;
        this.assegnaPrenotazione = assegnaPrenotazione == 1;
        // Kept raw. getOpAnnullaComanda decodes it on each call and getOperazioneAnnulloComandaInt
        // returns it as is.
        this.opStampaAnnullaComanda = opStampaAnnullaComanda;
        this.modRigaTrasmessa = modRigaTrasmessa == 1;
        this.addVarianteZero = addVarianteZero == 1;
        this.visSalaConti = visSalaConti == 1;
        this.visSalaCoperti = visSalaCoperti == 1;
        this.visSalaTimerApertura = visSalaTimerApertura == 1;
        this.visSalaTotale = visSalaTotale == 1;
        this.visSalaTurni = visSalaTurni == 1;
        this.visSalaUltimaOperazione = visSalaUltimaOperazione == 1;
        this.opRequestMotivation = opRequestMotivation;
        this.showAutoVaianti = showAutoVaianti == 1;
        this.checkEsistenza = checkEsistenza == 1;
        this.gestPinSelfOrder = gestPinSelfOrder == 1;
        // Stored as given, including null, which checkSaleActive later detects.
        this.saleActive = saleActive;
        // Picks a constant by position: 0 ENTRAMBI, 1 INVIA, 2 INVIA_STAMPA. Any other value
        // throws ArrayIndexOutOfBoundsException during construction.
        this.stampaComanda = TypePermComanda.values()[stampaComanda];
        this.stampaFiscale = stampaFiscale == 1;
        this.useCfPos = useCfPos == 1;
    }

    public boolean isGestPinSelfOrder() {
        return gestPinSelfOrder;
    }

    public boolean getCheckEsistenza() {
        return checkEsistenza;
    }

    public boolean isShowAutoVaianti() {
        return showAutoVaianti;
    }

    public int getId() {
        return id;
    }

    public String getNominativo() {
        return nominativo;
    }

    public String getPassword() {
        return password;
    }

    public boolean getGestioneAltriTavoli() {
        return gestioneAltriTavoli;
    }

    public boolean getAnnulloComanda() {
        return annulloComanda;
    }

    public boolean getStampaPreconto() {
        return stampaPreconto;
    }

    public boolean getSvuotaTavoli() {
        return svuotaTavoli;
    }

    public boolean getDividiTavolo() {
        return dividiTavolo;
    }

    public boolean getSpostaTavoli() {
        return spostaTavoli;
    }

    public boolean getUnisciTavoli() {
        return unisciTavoli;
    }

    public boolean getGestioneMessaggi() {
        return gestioneMessaggi;
    }

    /**
     * True when the mask holds any positive value. For example, 6 (QUANTITA plus PREZZO) gives
     * true and 0 gives false.
     */
    public boolean getModificaRigo() {
        return modificaRigo > 0;
    }

    public boolean getEliminaRigo() {
        return eliminaRigo;
    }

    public boolean getRistampaComanda() {
        return ristampaComanda;
    }

    public boolean getStampaTurni() {
        return stampaTurni;
    }

    public boolean getPasswordAlTavolo() {
        return passwordAlTavolo;
    }

    public boolean getMessaggiPersonalizzati() {
        return messaggiPersonalizzati;
    }

    public boolean getGestioneVarianti() {
        return gestioneVarianti;
    }

    public boolean getVariantiPersonalizzate() {
        return variantiPersonalizzate;
    }

    public boolean getGestioneCommenti() {
        return gestioneCommenti;
    }

    public boolean getCommentiPersonalizzati() {
        return commentiPersonalizzati;
    }

    public boolean getGestioneTurni() {
        return gestioneTurni;
    }

    public boolean getSaltaCoperto() {
        return saltaCoperto;
    }

    public boolean getAvanzaTurni() {
        return avanzaTurni;
    }

    public boolean getConsultaPrenotazione() {
        return consultaPrenotazione;
    }

    public boolean getCambiaStatoPrenotazione() {
        return cambiaStatoPrenotazione;
    }

    public boolean getAssegnaPrenotazione() {
        return assegnaPrenotazione;
    }

    public int getOperazioneAnnulloComandaInt() {
        return opStampaAnnullaComanda;
    }

    /**
     * Converts the stored integer with RichiestaOpType.fromValue each time instead of caching the
     * result.
     */
    public RichiestaOpType getOpAnnullaComanda() {
        return RichiestaOpType.fromValue(opStampaAnnullaComanda);
    }

    public boolean getModRigaTrasmessa() {
        return modRigaTrasmessa;
    }

    public boolean isVisSalaTurni() {
        return visSalaTurni;
    }

    public boolean isVisSalaConti() {
        return visSalaConti;
    }

    public boolean isVisSalaTimerApertura() {
        return visSalaTimerApertura;
    }

    public boolean isVisSalaUltimaOperazione() {
        return visSalaUltimaOperazione;
    }

    public boolean isVisSalaTotale() {
        return visSalaTotale;
    }

    public boolean isVisSalaCoperti() {
        return visSalaCoperti;
    }

    public boolean isAddVarianteZero() {
        return addVarianteZero;
    }

    /**
     * The decision lives in OpMotivazioneType. This class only supplies its stored motivation
     * string.
     */
    public boolean needMotivation(OpMotivazioneType type) {
        return type.needMotivation(opRequestMotivation);
    }

    /**
     * Parses saleActive as a JSON array and joins its items through Utils.JSONArrayToJoinString.
     * Text that is not a JSON array makes the JSONArray constructor throw JSONException.
     * checkSaleActive tells whether there is any text at all.
     */
    public String querySale() throws JSONException {
        return Utils.JSONArrayToJoinString(new JSONArray(saleActive));
    }

    /**
     * Tests only for null, so an empty or malformed string still counts as present.
     */
    public boolean checkSaleActive() {
        return saleActive != null;
    }

    public TypePermComanda getStampaComanda() {
        return stampaComanda;
    }

    public boolean isUsePosCf() {
        return useCfPos;
    }

    public boolean getStampaFiscale() {
        return stampaFiscale;
    }

    /**
     * Checks one bit of modificaRigo. For example, mask 6 grants QUANTITA (2) and PREZZO (4) but
     * not DESCRZIONE (1) or TURNO (8).
     */
    public boolean haveConfEdit(EditRowConf conf) {
        return EditRowConf.haveConf(modificaRigo, conf);
    }

    /**
     * The constructor selects a constant by its position, so reordering these changes how stored
     * values are read.
     */
    public enum TypePermComanda {
        ENTRAMBI, INVIA, INVIA_STAMPA
    }

    /**
     * Bit values meant to be combined into the modificaRigo mask. Each is a distinct power of two
     * except NESSUNO, which is zero.
     */
    public enum EditRowConf {
        NESSUNO(0),
        DESCRZIONE(1),
        QUANTITA(2),
        PREZZO(4),
        TURNO(8);

        final int val;

        EditRowConf(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Bitwise AND with the constant's value. For NESSUNO the result is always false because
         * its value is zero.
         */
        public static boolean haveConf(int value, EditRowConf conf) {
            return (value & conf.getVal()) != 0;
        }
    }
}
