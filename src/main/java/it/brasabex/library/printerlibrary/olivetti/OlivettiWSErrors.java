/*
 * Holds local status codes and maps the numeric error codes returned by an Olivetti fiscal printer
 * web service to Italian messages for display. getErrorMessage is a pure lookup with no state, and
 * any code it does not list gets a generic message asking the user to check the connection. The
 * constants serve both as results that callers can compare against and as some of the switch
 * cases.
 */
package it.brasabex.library.printerlibrary.olivetti;

public class OlivettiWSErrors {

    /**
     * OK and SUCCESS have no case in getErrorMessage, so passing either returns the default
     * generic error text.
     */
    public final static int OK=0;
    /**
     * Shares its message with device code 1017, and both ask the user to replace the roll.
     */
    public final static int PAPER_END=1998;
    public final static int CONNECTION_ERROR=9997;
    /**
     * INACTIVE_PERIOD and GENERIC_ERROR also have no case, so they fall through to the default
     * message.
     */
    public final static int INACTIVE_PERIOD=9995;
    public final static int COVER_OPENED=9996;
    public final static int GENERIC_ERROR=9999;
    /**
     * The 99xx constants sit outside the ranges of the listed device codes, so they cannot collide
     * with them in the switch.
     */
    public static final int EXCEPTION=9998;
    public final static int SUCCESS=1000;



    /**
     * Returns a message for every int, never null. Codes that are not listed, including negative
     * ones, go to default.
     */
    public static String getErrorMessage(int code){
        switch(code){
            // 500–504 cover XML parsing, missing report files and bad command tags.
            case 500:
                return "Impossibile trovare la descrizione associata al codice di errore richiesto";
            case 501:
                return "Errore nell'inizializzazione del parser XML";
            case 502:
                return "File di rapporto non presente sul CRF. Assicurarsi di vare eseguito il rapporto stesso";
            case 503:
                return "Errore nel xml di comando. L'elenco riporta un comando non corretto o non gestito";
            case 504:
                return "Il tag xml riporta un valore costante non corretto";
            // 1001–1007 cover the register connection, unsupported commands, wrong values, paper
            // jam and an open cover.
            case 1001:
                return "Registratore di cassa non connesso o connessione persa durante l'eleborazione";
            case 1002:
                return "Comando non gestito dal registratore di cassa";
            case 1003:
                return "Valori per il comando non corretti";
            case 1004:
                return "Errore di blocco carta rotolo scontrino";
            case 1005:
                return "Comando non compatibile";
            case 1006:
                return "Sportello del registratore di cassa aperto";
            case 1007:
                return "Fine carta o jam su rotolo scontrino";
            // Both codes return the same text. This case is placed before the 1010 group but is
            // ordered by value anywhere in a switch.
            case 1017:
            case PAPER_END:
                return "Fine carta. Sostituire il rotolo, la stampa completer\u00e0 in automatico.";


            // 1010–1016 report near-end or missing receipt and journal rolls, alone or combined.
            case 1010:
                return "Il rotolo dello scontrino e\u2019 prossimo alla fine";
            case 1011:
                return "Manca il rotolo scontrino!";
            case 1012:
                return "Il rotolo del giornale e\u2019 prossimo alla fine";
            case 1013:
                return "Manca il rotolo del giornale. Sostituire il rotolo, la stampa completer\u00e0 in automatico.";
            case 1014:
                return "Il rotolo scontrino e del giornale sono prossimi alla fine";
            case 1015:
                return "Rotolo scontrino prossimo alla fine. Manca il rotolo giornale. Sostituire il rotolo, la stampa completer\u00e0 in automatico.";
            case 1016:
                return "Manca il rotolo dello scontrino. Il rotolo giornale e\u2019prossimo alla fine. Sostituire il rotolo, la stampa completer\u00e0 in automatico.";

            // 1008 and 1030–1098 cover fiscal memory, register state, transmission, database and
            // service-required conditions.
            case 1008:
                return "Errore di natura generica";
            case 1030:
                return "Memoria fiscale esaurita";
            case 1031:
                return "Chiamate allo stack oltre il limite supportato";
            case 1032:
                return "L'operazione richiesta ha portato in overflow il registro interno";
            case 1033:
                return "Operazione di sconto non valida";
            case 1035:
                return "Il totale dello scontrino e\u2019minore di zero";
            case 1038:
                return "La data e\u2019 minore dell 'ultima fiscalizzazione";
            case 1039:
                return "Eseguire rapporto chiusura fiscale!";
            case 1040:
                return "Modulo fiscale in stato di rapporto fiscale aperto";
            case 1041:
                return "Modulo fiscale in stato di Monitor";
            case 1042:
                return "Scontrino fiscale aperto";
            case 1043:
                return "Scontrino non fiscale aperto";
            case 1044:
                return "Modulo fiscale in attesa di pagamento";
            case 1045:
                return "Modulo fiscale in attesa di chiusura scontrino";
            case 1046:
                return "Appendice scontrino aperta";
            case 1050:
                return "Errore fisico di trasmissione dati";
            case 1051:
                return "Errore fisico di ricezione dati";
            case 1052:
                return "Errore stato segnali del modem";
            case 1053:
                return "Errore database non formattato";
            case 1054:
                return "Errore elemento gi\u00e0 presente";
            case 1055:
                return "Errore elemento non esistente";
            case 1056:
                return "Errore database pieno";
            case 1082:
                return "L'ECR e\u2019 in attesa di restart. E' richiesto l'intervento dell'assistenza tecnica";
            case 1085:
                return "La memoria fiscale EPROM dell'ECR e\u2019 danneggiata. E' richiesto l'intervento dell'assistenza tecnica";
            case 1095:
                return "L'ECR e\u2019 in attesa dell'invio dell'identificativo di integrazione";
            case 1098:
                return "Anomalia carta. Sostituire il rotolo, la stampa completer\u00e0 in automatico.";
            // 5000–5025 come from the web service layer: the request method, headers, memory,
            // files, sockets, a busy device and database operations.
            case 5000:
                return "Metodo non riconosciuto!";
            case 5001:
                return "Richiesta di servizio non supportata!";
            case 5002:
                return "Content-Type non valido!";
            case 5003:
                return "Content-Length non valido!";
            case 5004:
                return "Impossibile allocare memoria";
            case 5005:
                return "Impossibile l'eggere l'ip address del client";
            case 5006:
                return "Errore nel richiamo del comando. E' stato specificato un comando non valido oppure i parametri" +
                        " associati al comando non sono corretti";
            case 5007:
                return "Errore di time out verso l'applicazione Server. Impossibile inviare i dati verso il Server";
            case 5008:
                return "Errore nella firma digitale del file XML";
            case 5009:
                return "Errore, il file specificato non esiste. Verificare il nome oppure il percorso del file indicato";
            case 5010:
                return "Errore nell'apertura del file di sessione";
            case 5011:
                return "Errore nell'apertura del socket di comunicazione con ECR";
            case 5015:
                return "Errore di trasmissione";
            case 5016:
                return "Errore di ricezione";
            case 5017:
                return "Non e' possibile accedere alla periferica perche' in uso da un altro client";
            case 5018:
                return "Impossibile eseguire l'operazione perche\u2019 vi e' uno scontrino aperto";
            case 5019:
                return "Impossibile eseguire l'operazione perche\u2019 non sono stati eseguiti i rrapporti";
            case 5020:
                return "Aggiornamento dei database fallito.Uno o piu ' database non e' correttamente compilato";
            case 5021:
                return "Creazione del database fallita.Il CRF non e ' in condizione di supportare la richiesta";
            case 5022:
                return "Impossibile eseguire l'operazione. Non vi e' alcun database disponibile per quella data";
            case 5023:
                return "Creazione dell 'archivio dei rapporti fallito. Non vi sono rapporti disponibili";
            case 5024:
                return "Lettura dei dati di maintenance fallita.Non vi sono dati disponibili";
            case 5025:
                return "La data sul modulo fiscale e\u2019 stata impostata ma non e\u2019 stato possibile modificare la data di sistema";
            // 8008 is a refused command and 8029 a rejected tax or lottery code.
            case 8008:
                return "Comando non consentito.";
            case 8029:
                return "Codice Fiscale/Lotteria errato";
            // Local constants used as cases, so the messages for 9996–9998 come from here.
            case COVER_OPENED:
                return "Coperchio aperto";
            case CONNECTION_ERROR:
                return "Verificare la connessione con la stampante fiscale e riprovare.";
            case EXCEPTION:
                return "Si \u00e8 verificata una eccezione. Riprovare.";
            // 1999 sits between the device ranges and the 99xx local constants.
            case 1999:
                return "Errore chiave in assetto locale";

            // Also reached by OK (0), SUCCESS (1000), INACTIVE_PERIOD (9995) and GENERIC_ERROR
            // (9999).
            default:
                return "Si \u00e8 verificato un errore. Verificare la connessione con la stampante fiscale e riprovare.";
        }
    }
}
