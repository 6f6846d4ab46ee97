/*
 * Holds the result of one exchange with the printer: a status code and message kept by the parent
 * ReplyPacketData, plus a flag, a counter and an untyped payload that callers fill in. A reply
 * counts as successful only when its status is 0. Any other status is turned into Italian user
 * text by the static getErrors table, which getErrorMessage calls with the current status.
 * Negative codes are declared here as constants, while positive codes are matched in getErrors as
 * raw numbers. isInactivePeriod tests the same three codes that getErrors groups under the
 * inactive-period message, so the two must change together.
 */
package it.brasabex.library.printerlibrary.axon;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;

/**
 * Storage of status and message and getStatus come from the parent; this subclass adds three
 * mutable fields and overrides how status is read as success and as message text.
 */
public class AxonMicrelecReplyPacketData extends ReplyPacketData {

    /**
     * Set by the three-argument constructor or later through setG100; the two-argument constructor
     * leaves it at Java's default of false.
     */
    private boolean isG100;
    /**
     * Starts at 0 in both constructors (explicitly in one, by field default in the other) and
     * changes only through setNumChiusura.
     */
    private int numChiusura;
    /**
     * Untyped slot for any extra result a caller attaches; it stays null until setCustomData runs,
     * so readers must check for null and cast.
     */
    private Object customData;

    /**
     * The only status isSuccess accepts; 0 has no case in getErrors, so calling getErrorMessage on
     * a successful reply returns the generic fallback text.
     */
    public final static int SUCCESS = 0x0;

    /**
     * Status for a return whose total is negative. getErrors matches the literal -5500555, not
     * this constant, so a change here needs the same change in that case label.
     */
    public final static int CANT_REFOUND = -5500555;

    //XML70
    public static final int ERR_XML70_NR_MULTIPLE_SERVICES = -5500100;

    /**
     * Negative values here are local codes kept apart from the positive codes the printer reports;
     * EXCEPTION and CONNECTION_ERROR both get the connection-check text, as does
     * ERR_PRINTER_OFFLINE.
     */
    public final static int EXCEPTION = -55002;
    public final static int CONNECTION_ERROR = -55003;
    public final static int ERR_DEVICE_BUSY = -55004;
    public final static int ERR_FATAL_ERROR = -55005;
    public final static int ERR_PRINTER_PAPER_END = -55006;
    public final static int ERR_BATTERY_WARNING = -55007;
    public final static int ERR_PRINTER_OFFLINE = -55008;
    public final static int ERR_FISCAL_FILE_FULL = -55009;
    /**
     * The values from here on have six digits after the minus sign, while those above have five;
     * each one must equal its literal label in getErrors, for example -550010 selects the
     * open-door message.
     */
    public final static int ERR_PRINTER_TIMEOUT = -550010;   // Sportello fiscale aperto
    public final static int ERR_PRINTER_CUTTER_ERROR = -550011; // Error on cutting (carta bloccata)
    public final static int ERR_EJ_REPORT_IS_OPEN = -550012;    // Documento servizio (Report EJ) aperto
    public final static int ERR_CASHOUT_IS_OPEN = -550013;      // Prelievo cassa aperto
    public final static int ERR_CASHIN_IS_OPEN = -550014;       // Versamento/Fondo cassa aperto
    public final static int ERR_TRANSACTION_IN_PAYMENT = -550015;   // error Transaction is in payment state
    public final static int ERR_TRANSACTION_IS_OPEN = -550016;      // Transaction still open
    public final static int ERR_DAY_IS_OPEN = -550017;          // Giornata fiscale aperta
    public final static int ERR_DRAWER_IS_OPEN = -550018;       // Open cash drawer
    public final static int ERR_PAPER_END_KEEP_SALE_OPEN = -550019;    // Mancanza carta fiscale o sportello aperto
    /**
     * Shares its message with printer codes 120 and 167 and is one of the three values
     * isInactivePeriod accepts.
     */
    public final static int ERR_INACTIVE_PERIOD = -550020;  // Periodo Inattivo
    public final static int NOT_FOUND = -550021;  // Nessun movimento da stampare

    /**
     * Both constructors pass a fixed 0 as the parent's third argument; only the status and message
     * come from the caller.
     */
    public AxonMicrelecReplyPacketData(int status, String message,boolean isG100) {
        super(status, message, 0);
        this.isG100 = isG100;
        this.numChiusura = 0;
    }

    /**
     * Leaves isG100 false and numChiusura 0 through field defaults, so the result matches the
     * other constructor called with false.
     */
    public AxonMicrelecReplyPacketData(int status, String message) {
        super(status, message, 0);
    }

    public boolean isG100() {
        return isG100;
    }

    public void setG100(boolean g100) {
        isG100 = g100;
    }

    public int getNumChiusura() {
        return numChiusura;
    }

    public void setNumChiusura(int numChiusura) {
        this.numChiusura = numChiusura;
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    @Override
    public String getErrorMessage() {
        return getErrors(getStatus());
    }

    @Override
    public boolean isSuccess() {
        return getStatus() == SUCCESS;
    }

    /**
     * Maps any status code to an Italian message and never returns null, because every branch,
     * including default, assigns ret. Several codes share one text, and any code without a case,
     * such as 0, 129 or 176, gets the generic retry message.
     */
    public static String getErrors(int error){
        String ret;

        switch (error){
            // Labels are literal numbers, not the class constants, so the compiler will not catch
            // a constant whose value drifts away from its case.
            case -5500100:
                ret = "Pagamento NON RISCOSSO SERVIZI abilitato sulla stampante fiscale. E’ possibile utilizzare una sola aliquota iva per le vendite di tipo SERVIZI";
                break;
            case -5500555:
                ret = "Non puoi effettuare un reso con totale negativo!";
                break;
            // The local -550020 and printer codes 120 and 167 all produce the inactive-period
            // text; isInactivePeriod checks exactly this set.
            case -550020:
            case 120:
            case 167:
                ret = "La stampante si trova nello stato Periodo Inattivo.\nE' necessario effettuare una chiusura fiscale per trasmettere PERIODO INATTIVO.";
                break;
            case -550021:
                ret = "Nessun movimento da stampare";
                break;
            case -550019:
                ret = "Carta esaurita o sportello aperto. Riprovare.";
                break;
            case -550018:
                ret = "Il cassetto porta monete è aperto.";
                break;
            case -550017:
                ret = "Sulla stampante è presente una giornata fiscale aperta.";
                break;
            case -550016:
                ret = "Sulla stampante è presente uno scontrino aperto.";
                break;
            case -550015:
                ret = "Sulla stampante è presente uno scontrino aperto nella fase di pagamento.";
                break;
            case -550014:
                ret = "Sulla stampante è presente un versamento/fondo cassa aperto.";
                break;
            case -550013:
                ret = "Sulla stampante è presente un prelievo cassa aperto.";
                break;
            case -550012:
                ret = "La stampante è impegnata nella stampa del giornale di fondo.";
                break;
            case -550011:
                ret = "Sportello aperto o carta bloccata. Riprovare.";
                break;
            case -550010:
                ret = "Sportello stampante fiscale aperto.OP Chiudere lo sportello e riprovare.";
                break;
            case -55009:
                ret = "La stampante non risponde ai comandi poichè il giornale di fondo è esaurito.";
                break;
            case -55008:
                ret = "Verificare la connessione con la stampante fiscale e riprovare.";
                break;
            case -55007:
                ret = "La stampante fiscale non risponde ai comandi. Spegnere e riaccendere il dispositivo e riprovare.";
                break;
            case -55006:
                ret = "Carta esaurita. Riprovare.";
                break;
            case -55005:
                ret = "Errore Hardware Stampante Fiscale. Spegnere e riaccendere la stampante e riprovare.";
                break;
            case -55004:
                ret = "Stampante fiscale occupata. Attendere il completamento delle operazioni e riprovare";
                break;
            // EXCEPTION and CONNECTION_ERROR fall through to one text, which is the same string
            // returned for -55008 above.
            case -55003:
            case -55002:
                ret = "Verificare la connessione con la stampante fiscale e riprovare.";
                break;
            // From here the labels are positive, printer-reported codes; codes 1 to 3 and 6 carry
            // detailed formatting messages.
            case 1:
                ret = "Errore nella formattazione dei comandi fiscali: il protocollo si aspetta più " +
                        "campi.";
                break;
            case 2:
                ret = "Errore nella formattazione dei comandi fiscali: Il protocollo ha rilevato un " +
                        "campo più lungo delle specifiche.";
                break;
            case 3:
                ret = "Errore nella formattazione dei comandi fiscali: Il protocollo ha rilevato un " +
                        "campo più corto delle specifiche.";
                break;
            // Codes 4 and 5 share the plain formatting text, without the detail that codes 1 to 3
            // and 6 add.
            case 4:
            case 5:
                ret = "Errore nella formattazione dei comandi fiscali";
                break;
            case 6:
                ret = "Errore nella formattazione dei comandi fiscali: sono presenti comandi non " +
                        "supportati";
                break;
            case 7:
                ret = "PLU inesistente";
                break;
            case 8:
                ret = "Codice DPT inesistente";
                break;
            case 9:
                ret = "Codice Iva errato";
                break;
            case 10:
                ret = "Indice Operatore inesistente";
                break;
            case 11:
                ret = "Password Operatore non valida";
                break;
            case 12:
                ret = "Il codice del metodo di pagamento è inesistente";
                break;
            // Codes 13 and 14 fall through to one shared text, as 30 and 31 do further down.
            case 13:
            case 14:
                ret = "Il record fiscale richiesto non è valido";
                break;
            case 15:
                ret = "Errore nel tipo di stampa";
                break;
            case 16:
                ret = "Giornata aperta. Effettuare una chiusura fiscale";
                break;
            case 17:
                ret = "Disconnettere il jumper";
                break;
            case 18:
                ret = "Data / ora errati";
                break;
            case 19:
                ret = "Impossibile effettuare la vendita";
                break;
            case 20:
                ret = "Esiste già uno scontrino aperto sulla stampante fiscale. Chiudere la transazione e riprovare.";
                break;
            case 21:
                ret = "Stampa scontrino in fase di pagamento. Chiudere la transazione e riprovare.";
                break;
            case 22:
                ret = "Prelievo / Versamento in corso. Attendere e riprovare.";
                break;
            case 23:
                ret = "Aliquota iva errata nei comandi inviati alla stampante fiscale";
                break;
            case 24:
                ret = "Importo errato nei comandi inviati alla stampante fiscale";
                break;
            case 25:
                ret = "La comunicazione online della stampante fiscale è impostata su ON";
                break;
            case 26:
                ret = "La stampante fiscale è occupata. Riprovare.";
                break;
            case 27:
                ret = "Operazioni di vendita non valide";
                break;
            case 28:
                ret = "Tipo di sconto / maggiorazione errato";
                break;
            case 29:
                ret = "Non è possibile programmare altre intestazioni fiscali";
                break;
            case 30:
            case 31:
                ret = "Una stampa utente è aperta. Riprovare.";
                break;
            case 32:
                ret = "La memoria fiscale non ha ulteriori transazioni";
                break;
            case 33:
                ret = "Indice di sconto / maggiorazione errato";
                break;
            case 34:
                ret = "Non puoi programmare altri PLU";
                break;
            case 35:
                ret = "Errore nel formato dati BMP";
                break;
            case 36:
                ret = "L'indice BMP non esiste";
                break;
            case 37:
                ret = "L'indice della categoria non esiste";
                break;
            case 38:
                ret = "Errore nell'indice Printer ID";
                break;
            // Same text as code 15, so these two printer codes cannot be told apart from the
            // message alone.
            case 39:
                ret = "Errore nel tipo di stampa";
                break;
            case 40:
                ret = "Errore nell'indice della Unit ID";
                break;
            case 41:
                ret = "Non è possibile effettuare ulteriori vendite";
                break;
            case 42:
                ret = "La tastiera risulta disconnessa dalla stampante fiscale";
                break;
            case 43:
                ret = "Errore nella batteria tampone";
                break;
            case 44:
                ret = "Carta esaurita";
                break;
            case 45:
                ret = "Errore nel taglio carta";
                break;
            case 46:
                ret = "La stampante fiscale risulta disconnessa. Verificare il collegamento e riprovare.";
                break;
            case 47:
                ret = "Stampante fiscale surriscaldata. Spegnere e riaccendere.";
                break;
            case 48:
                ret = "La memoria fiscale risulta essere disconnessa.";
                break;
            case 49:
                ret = "Fatal Error. Spegnere la stampante fiscale e riprovare.";
                break;
            case 50:
                ret = "I Jumpers sono impostati su ON";
                break;
            case 51:
                ret = "Sportello aperto";
                break;
            case 52:
                ret = "Non è possibile programmare altre Aliquote Iva";
                break;
            case 53:
                ret = "Non sono disponibili altre linee";
                break;
            case 54:
                ret = "La stampante fiscale è nello stato MENU. Premere CL e riprovare.";
                break;
            case 55:
                ret = "No Ticket Discount";
                break;
            case 56:
                ret = "Operazione non supportata. Spegnere la stampante fiscale e riprovare.";
                break;
            case 57:
                ret = "Accesso non consentito per l'operatore corrente";
                break;
            case 58:
                ret = "Baud Rate errata";
                break;
            case 59:
                ret = "PLU non attivo";
                break;
            case 60:
                ret = "Memoria fiscale piena. Richiedere assistenza tecnica.";
                break;
            case 61:
                ret = "Il numero di comandi inviati al dispositivo telematico supera il range massimo consentito.";
                break;
            case 62:
                ret = "Metodo di pagamento non attivo";
                break;
            case 63:
                ret = "DPT non attivo";
                break;
            case 64:
                ret = "Impossibile aprire il cassetto fiscale. Riprovare.";
                break;
            case 65:
                ret = "Non è presente nessuno scontrino fiscale aperto. Riprovare.";
                break;
            case 66:
                ret = "Errore nei report SD. Riprovare.";
                break;
            case 67:
                ret = "Il valore dello sconto / maggiorazione supera il range massimo consentito. Riprovare.";
                break;
            case 68:
                ret = "Il valore dello sconto / maggiorazione è zero. Riprovare.";
                break;
            case 69:
                ret = "La descrizione nei comandi inviati alla stampante fiscale è vuota. Riprovare.";
                break;
            case 70:
                ret = "Codice Chiave errato. Riprovare.";
                break;
            case 71:
                ret = "Indice Cliente errato. Riprovare.";
                break;
            case 72:
                ret = "Codice Cliente errato. Riprovare.";
                break;
            case 73:
                ret = "Omaggio oltre il range consentito. Riprovare.";
                break;
            case 74:
                ret = "Indice della promozione errato. Riprovare.";
                break;
            case 75:
                ret = "Sono presenti comandi fiscali con la parola TOTALE.";
                break;
            case 76:
                ret = "Barcode errato";
                break;
            case 77:
                ret = "Il resto non è consentito per questo tipo di pagamento";
                break;
            case 78:
                ret = "Inserire il valore in euro del pagamento. Riprovare.";
                break;
            case 79:
                ret = "Linea di intestazione già presente. Riprovare.";
                break;
            case 80:
                ret = "Messaggio in errore.";
                break;
            case 81:
                ret = "SD non trovata. Contattare l'assistenza tecnica.";
                break;
            case 82:
                ret = "Non sono presenti ulteriori dati da leggere dalla SD";
                break;
            case 83:
                ret = "Impostare il limite per leggere i dati dalla SD";
                break;
            case 84:
                ret = "Impossibile Aprire Documento di Annullamento";
                break;
            case 85:
                ret = "Impossibile Aprire Documento di Reso Merce";
                break;
            case 86:
                ret = "Connessione ad Internet non disponibile o Server A.E. non disponibile";
                break;
            case 87:
                ret = "La chiave privata non esiste";
                break;
            case 88:
                ret = "Errore nella generazione del CSR";
                break;
            case 89:
                ret = "Stampante Fiscale disattivata";
                break;
            case 90:
                ret = "CER Expired";
                break;
            case 91:
                ret = "Training Mode attivo";
                break;
            case 92:
                ret = "Report EJ aperto. Riprovare.";
                break;
            case 93:
                ret = "Report memoria fiscale aperto. Riprovare.";
                break;
            case 94:
                ret = "Scontrino aperto manualmente dal tastierino numerico sulla stampante fiscale. Riprovare.";
                break;
            case 95:
                ret = "Trasferimento EJ";
                break;
            case 96:
                ret = "Impossibile trasferire il valore del pagamento. Riprovare.";
                break;
            case 97:
                ret = "Display LCD non collegato. Riprovare.";
                break;
            case 98:
                ret = "Scheda SD disconnessa. Reinserirla e riprovare.";
                break;
            case 99:
                ret = "Errore nella batteria tampone. Contattare l'assistenza tecnica.";
                break;
            case 100:
                ret = "Nessuno scontrino fiscale presente.";
                break;
            case 101:
                ret = "Eseguo comando FTP";
                break;
            case 102:
                ret = "Tipo pagamento Credito";
                break;
            case 103:
                ret = "Indice Omaggio errato. Riprovare.";
                break;
            case 104:
                ret = "Non sono presenti clienti. Riprovare.";
                break;
            case 105:
                ret = "Cliente in black list. Riprovare.";
                break;
            case 106:
                ret = "E' necessario selezionare un cliente.";
                break;
            case 107:
                ret = "Credito non consentito per il cliente selezionato.";
                break;
            case 108:
                ret = "Il limite credito del cliente è stato superato.";
                break;
            case 109:
                ret = "Numero Fattura errato";
                break;
            case 110:
                ret = "Raggiunta la numerazione massima per le fatture";
                break;
            case 111:
                ret = "Procedura batch per l'aggiornamento cliente in atto";
                break;
            case 112:
                ret = "Raggiunto il limite giornaliero vendite";
                break;
            case 113:
                ret = "Testo FATTURA errato";
                break;
            case 114:
                ret = "Ethernet non attiva";
                break;
            case 115:
                ret = "Dispositivo in modalità Trasferimento";
                break;
            case 116:
                ret = "Operazione di Annullamento Vendita non permessa. Documento di riferimento già annullato o superato il valore di vendita";
                break;
            case 117:
                ret = "Operazione di Reso Merce non permessa. Documento di riferimento già reso o superato il valore di vendita";
                break;
            case 118:
                ret = "Operazione non possibile, dispositivo Non Censito o Non Attivato";
                break;
            case 119:
                ret = "Certificato scaduto";
                break;
            // No case 120 sits here because 120 belongs to the inactive-period group above, which
            // is why the labels jump from 119 to 121.
            case 121:
                ret = "Codice errato per abilitare la funzionalita' RT";
                break;
            case 122:
                ret = "Serial Number errato";
                break;
            case 123:
                ret = "Scontrino gia' in Reso Merce o gia' Annullato";
                break;
            case 124:
                ret = "Scontrino non presente per Reso Merce o Annullo";
                break;
            case 125:
                ret = "Il totale Reso Merce supera il max consentito";
                break;
            case 126:
                ret = "Reso Merce/Annullamento importo errato";
                break;
            // 127 is not listed after 126; it is grouped with 174 further down and shares that
            // text.
            case 128:
                ret = "Data non valida scontrino richiesto (num. Z o num. Scontrino o Data)";
                break;
            case 150:
                ret = "Errore Numero di Indice del Bonus";
                break;
            // Codes 151 to 162 repeat the texts of 104 to 115 one for one, and 165, 166 and 168 to
            // 173 repeat 118, 119 and 121 to 126; 150, 163 and 164 have texts of their own.
            case 151:
                ret = "Non sono presenti clienti. Riprovare.";
                break;
            case 152:
                ret = "Cliente in black list. Riprovare.";
                break;
            case 153:
                ret = "E' necessario selezionare un cliente.";
                break;
            case 154:
                ret = "Credito non consentito per il cliente selezionato.";
                break;
            case 155:
                ret = "Il limite credito del cliente è stato superato.";
                break;
            case 156:
                ret = "Numero Fattura errato";
                break;
            case 157:
                ret = "Raggiunta la numerazione massima per le fatture";
                break;
            case 158:
                ret = "Procedura batch per l'aggiornamento cliente in atto";
                break;
            case 159:
                ret = "Raggiunto il limite giornaliero vendite";
                break;
            case 160:
                ret = "Testo FATTURA errato";
                break;
            case 161:
                ret = "Ethernet non attiva";
                break;
            case 162:
                ret = "Dispositivo in modalità Trasferimento";
                break;
            case 163:
                ret = "Impossibile aprire Annullamento";
                break;
            case 164:
                ret = "Impossibile aprire Reso Merce";
                break;
            case 165:
                ret = "Operazione non possibile, dispositivo Non Censito o Non Attivato";
                break;
            case 166:
                ret = "Certificato scaduto";
                break;
            // Numbering skips 167 here because it returns the inactive-period message with 120 and
            // -550020.
            case 168:
                ret = "Codice errato per abilitare la funzionalita' RT";
                break;
            case 169:
                ret = "Serial Number errato";
                break;
            case 170:
                ret = "Scontrino gia' in Reso Merce o gia' Annullato";
                break;
            case 171:
                ret = "Scontrino non presente per Reso Merce o Annullo";
                break;
            case 172:
                ret = "Il totale Reso Merce supera il max consentito";
                break;
            case 173:
                ret = "Reso Merce/Annullamento importo errato";
                break;
            // Joining 127 with 174 gives both the DFGE index text; a search near 126 and 128 will
            // not find this label.
            case 127:
            case 174:
                ret = "File Indice DFGE non accessibile per Reso Merce o Annullo";
                break;
            case 175:
                ret = "Data non valida. Reso Merce / Annullamento non consentito.";
                break;
            // Reached by every unlisted code, including SUCCESS, so ret is always assigned before
            // the return.
            default:
                ret = "Si è verificato un errore. Riprovare.";
        }

        return ret;
    }

    /**
     * True only for 120, 167 and -550020, the codes getErrors maps to the inactive-period message;
     * for example, 167 gives true and 168 gives false.
     */
    public static boolean isInactivePeriod(int err) {
        return (err == 120 ||
                err == 167 ||
                err == -550020 /* Local error */);
    }
}
