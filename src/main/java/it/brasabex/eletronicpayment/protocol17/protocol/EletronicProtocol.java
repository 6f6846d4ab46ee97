package it.brasabex.eletronicpayment.protocol17.protocol;

import it.brasabex.eletronicpayment.protocol17.models.IConfiguration17;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EletronicProtocol {

    private final int TIMEOUT_PAGAMENTO = 120000; // 120 SEC
    private final int TIMEOUT_STATO = 40000; // 40 SEC

    private Socket mysocket = null;
    private OutputStream nos = null;
    private InputStream nis = null;

    private final String IPterm;
    private final Integer Portaterm;

    private String IDterm;
    private String IDcas;

    private String ComandoTra;
    private boolean ScontrinoS;

    private String ImportoTra;
    private String ImportoCash;
    private String StanTra;
    private char LRC;
    private char CodiceComando;

    private String RispoDev;

    private Integer StatoDev;
    private StringBuilder ScontrinoDev;

    private final LoggerDefault loggerDefault;

    public EletronicProtocol(IConfiguration17 configuration17, LoggerDefault loggerDefault) {
        this.IPterm = configuration17.getIPdev();
        this.Portaterm = configuration17.getPortadev();
        FormattaID(configuration17.getIDdev(), configuration17.getIDcassa());
        LRC = '\0';
        CodiceComando = '\0';
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        StatoDev = 0;
        this.loggerDefault = loggerDefault;
    }

    public Integer getStatoDev() {
        return StatoDev;
    }

    public void initStatoDev() {
        this.StatoDev = 1;
    }

    public String getRispoDev() {
        return RispoDev;
    }

    public String getScontrinoDev() {
        return ScontrinoDev.toString();
    }

    public void Pagamento(String ImportoTraxx, boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = ScontrinoSTraxx;
        CalcolaImporto(ImportoTraxx);

        StringBuilder zero = new StringBuilder();
        for (int i = 0; i < 128; i++) {
            zero.append(" ");
        }

        ComandoTra = "\u0002" + IDterm + "0P" + IDcas + "00000" + ImportoTra
                + zero.toString() + "00000000\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'P';
        StartTransazione(TIMEOUT_PAGAMENTO);
    }

    public void PagamentoEsteso(String ImportoTraxx, boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = ScontrinoSTraxx;
        CalcolaImporto(ImportoTraxx);

        StringBuilder zero = new StringBuilder();
        for (int i = 0; i < 128; i++) {
            zero.append(" ");
        }

        ComandoTra = "\u0002" + IDterm + "0X" + IDcas + "00000" + ImportoTra
                + zero.toString() + "00000000\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'X';
        StartTransazione(TIMEOUT_PAGAMENTO);
    }

    public void PagamentoCashback(String ImportoTraxx, String ImportoCash, boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = ScontrinoSTraxx;
        CalcolaImporto(ImportoTraxx);
        CalcolaCashback(ImportoCash);
        ComandoTra = "\u0002" + IDterm + "0M" + IDcas + "00000" + ImportoTra
                + '0' + this.ImportoCash + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'M';
        StartTransazione(TIMEOUT_PAGAMENTO);
    }

    public void Storno(String StanTraxx, String TipoStorno, boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        String TipoStornoTraxx = TipoStorno;
        if (TipoStornoTraxx.equals("1") && ScontrinoSTraxx) {
            ScontrinoS = true;
            TipoStornoTraxx = "2";
        } else {
            ScontrinoS = ScontrinoSTraxx;
        }
        StanTra = "000000";
        if (!StanTraxx.isEmpty()) {
            StanTra = "000000".substring(StanTraxx.length()) + StanTraxx;
        }
        ComandoTra = "\u0002" + IDterm + "0S" + IDcas + StanTra + "0"
                + TipoStornoTraxx + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'S';
        StartTransazione(TIMEOUT_PAGAMENTO);
    }

    public void Accredito(String ImportoTraxx, boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = ScontrinoSTraxx;
        CalcolaImporto(ImportoTraxx);
        ComandoTra = "\u0002" + IDterm + "0A" + IDcas + "00000" + ImportoTra
                + "00000000\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'A';
        StartTransazione(TIMEOUT_PAGAMENTO);
    }

    public void Stato() {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = false;
        ComandoTra = "\u0002" + IDterm + "0s\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 's';
        StartTransazione(TIMEOUT_STATO);
    }

    public void Verifica() {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = false;
        ComandoTra = "\u0002" + IDterm + "0H" + IDcas
                + "000000000000000000000\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'H';
        StartTransazione(TIMEOUT_STATO);
    }

    public void Totali(boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = ScontrinoSTraxx;
        ComandoTra = "\u0002" + IDterm + "0T" + IDcas + "00000000\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'T';
        StartTransazione(TIMEOUT_STATO);
    }

    public void Chiusura(boolean ScontrinoSTraxx) {
        RispoDev = "";
        ScontrinoDev = new StringBuilder();
        ScontrinoS = ScontrinoSTraxx;
        ComandoTra = "\u0002" + IDterm + "0C" + IDcas
                + "000000000000000000000\u0003";
        CalcolaLRC(ComandoTra);
        ComandoTra = ComandoTra + LRC;
        CodiceComando = 'C';
        StartTransazione(TIMEOUT_STATO);
    }

    private void FormattaID(String IDtermTraxx, String IDcasTraxx) {
        if (!IDtermTraxx.isEmpty()) {
            IDterm = "00000000".substring(IDtermTraxx.length()) + IDtermTraxx;
        } else {
            IDterm = "00000000";
        }
        if (!IDcasTraxx.isEmpty()) {
            IDcas = "00000000".substring(IDcasTraxx.length()) + IDcasTraxx;
        } else {
            IDcas = "00000000";
        }
    }

    private void CalcolaImporto(String ImportoTraxx) {
        String ImportoTraxxx = ImportoTraxx;
        int IndiceComma = ImportoTraxxx.indexOf(",");
        if (IndiceComma == -1) {
            ImportoTraxxx = ImportoTraxxx + "00";
        } else if (IndiceComma == (ImportoTraxxx.length() - 1)) {
            ImportoTraxxx = ImportoTraxxx.substring(0, IndiceComma) + "00";
        } else if (IndiceComma == (ImportoTraxxx.length() - 2)) {
            ImportoTraxxx = ImportoTraxxx.substring(0, IndiceComma)
                    + ImportoTraxxx.substring(IndiceComma + 1) + "0";
        } else if (IndiceComma == (ImportoTraxxx.length() - 3)) {
            ImportoTraxxx = ImportoTraxxx.substring(0, IndiceComma)
                    + ImportoTraxxx.substring(IndiceComma + 1);
        }
        ImportoTra = "00000000".substring(ImportoTraxxx.length()) + ImportoTraxxx;
    }

    private void CalcolaCashback(String ImportoCashTraxx) {
        String ImportoCashTraxxx = ImportoCashTraxx;
        int IndiceComma = ImportoCashTraxxx.indexOf(",");
        if (IndiceComma == -1) {
            ImportoCashTraxxx = ImportoCashTraxxx + "00";
        } else if (IndiceComma == (ImportoCashTraxxx.length() - 1)) {
            ImportoCashTraxxx = ImportoCashTraxxx.substring(0, IndiceComma)
                    + "00";
        } else if (IndiceComma == (ImportoCashTraxxx.length() - 2)) {
            ImportoCashTraxxx = ImportoCashTraxxx.substring(0, IndiceComma)
                    + ImportoCashTraxxx.substring(IndiceComma + 1) + "0";
        } else if (IndiceComma == (ImportoCashTraxxx.length() - 3)) {
            ImportoCashTraxxx = ImportoCashTraxxx.substring(0, IndiceComma)
                    + ImportoCashTraxxx.substring(IndiceComma + 1);
        }
        ImportoCash = "00000000".substring(ImportoCashTraxxx.length())
                + ImportoCashTraxxx;
    }

    private int leggiByte() throws IOException {
        int letto = nis.read();
        if (letto == -1) {
            throw new EOFException("Connessione chiusa dal terminale");
        }
        return letto;
    }

    private void CalcolaLRC(String ComandoTraxx) {
        LRC = 0x7F;
        for (int i = 0; i < ComandoTraxx.length(); i++) {
            LRC = (char) (LRC ^ ComandoTraxx.charAt(i));
        }
    }

    private void StartTransazione(int Timeout) {

        boolean Connesso = true;
        boolean resp;
        boolean read;
        int count = 0;
        int errore = 1;
        // Codice errore in caso di eccezione di I/O: 3 prima dell'invio del comando, 4 dopo
        int erroreIO = 3;
        int letto;
        char val;
        char OpEsito;
        StringBuilder RispoDevx = new StringBuilder();
        String adesivo;
        String cartatipo;
        String mercesedenominazione;
        // ACK seguito da ETX e dal relativo LRC
        String ACK = "\u0006\u0003z";

        InetSocketAddress socketAddr = new InetSocketAddress(IPterm, Portaterm);
        mysocket = new Socket();

        try {
            while (count < 5) {
                try {
                    mysocket.connect(socketAddr, 2000);
                } catch (IOException ce) {
                    loggerDefault.writeLog("P17 -> StartTransazione -> Open Connection Exception -> " + ce.getMessage());
                    mysocket = new Socket();
                    count++;
                    errore = 7;
                    Connesso = false;
                    continue;
                }
                Connesso = true;
                errore = 1;
                mysocket.setSoTimeout(Timeout);
                if (mysocket.isConnected()) {
                    nos = mysocket.getOutputStream();
                    nis = mysocket.getInputStream();
                    break;
                }
                count++;
                errore = 7;
                Connesso = false;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            loggerDefault.writeLog("P17 -> StartTransazione -> Open Connection Exception -> " + ioe.getMessage());
            errore = 7;
            Connesso = false;
        }
        // Invia Set Scontrino
        if (Connesso && ScontrinoS) {
            String SetScontrino = "\u0002" + IDterm + "0E1\u0003";
            CalcolaLRC(SetScontrino);
            SetScontrino = SetScontrino + LRC;
            try {
                nos.write(SetScontrino.getBytes());
                resp = true;
                while (resp) {
                    letto = leggiByte();
                    if (letto != -1) {
                        val = (char) letto;
                        if (val == '\u0003') {
                            nis.read();
                            if (RispoDevx.length() > 0 && RispoDevx.charAt(0) == '\u0006') {
                                resp = false;
                            } else if (RispoDevx.length() > 0 && RispoDevx.charAt(0) == '\u0015') {
                                errore = 5;
                                resp = false;
                                Connesso = false;
                            }
                        } else {
                            RispoDevx.append(val);
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> Get Receipt Exception -> " + ioe.getMessage());
            }
            //Fine Invia Set Scontrino
        }

        if (Connesso) {
            //Invia Comando
            try {
                RispoDevx = new StringBuilder();
                nos.write(ComandoTra.getBytes());
                erroreIO = 4;
                loggerDefault.writeLog("SO_TIMEOUT = " + mysocket.getSoTimeout() + " TIMEOUT_COM = " + Timeout);
                resp = true;
                while (resp) {
                    letto = leggiByte();
                    if (letto != -1) {
                        val = (char) letto;
                        if (val == '\u0003') {
                            nis.read();
                            if (RispoDevx.length() > 0 && RispoDevx.charAt(0) == '\u0006') {
                                resp = false;
                            } else if (RispoDevx.length() > 0 && RispoDevx.charAt(0) == '\u0015') {
                                errore = 5;
                                resp = false;
                                Connesso = false;
                            }
                        } else {
                            RispoDevx.append(val);
                        }
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> IO Exception -> " + ioe.getMessage());
                errore = erroreIO;
                Connesso = false;
            }
            // Fine Invia Comando
        }
        if (Connesso) {
            try {
                RispoDevx = new StringBuilder();
                read = true;
                while (read) {
                    letto = leggiByte();
                    val = (char) letto;
                    if (val == '\u0003') {
                        // Risposta del dispositivo
                        nis.read();
                        if (!RispoDevx.toString().isEmpty()) {
                            RispoDevx = new StringBuilder(RispoDevx.toString().substring(1));
                            char OpEsitoDev = RispoDevx.charAt(9);
                            cartatipo = "";
                            switch (OpEsitoDev) {
                                case 'E':
                                    switch (CodiceComando) {
                                        case 'P':
                                        case 'M': {
                                            OpEsito = RispoDevx.charAt(47);
                                            if (OpEsito == '1') {
                                                cartatipo = "Carta Bancomat";
                                            } else if (OpEsito == '2') {
                                                cartatipo = "Carta di Credito";
                                            } else if (OpEsito == '3') {
                                                cartatipo = "Altra Carta";
                                            }
                                            adesivo = RispoDevx.substring(48, 59);
                                            mercesedenominazione = RispoDevx.substring(59, 65);
                                            String Mercese = RispoDevx.substring(65, 71);
                                            String OpTipiDev = RispoDevx.substring(10, 12);
                                            if (OpTipiDev.equals("00")) {
                                                String PAN = RispoDevx.substring(12, 31);
                                                String TipoTra = RispoDevx.substring(31, 34);
                                                switch (TipoTra) {
                                                    case "CLI":
                                                        TipoTra = "Cless CHIP";
                                                        break;
                                                    case "CLS":
                                                        TipoTra = "Cless Magstripe";
                                                        break;
                                                    case "ICC":
                                                        TipoTra = "Carta CHIP";
                                                        break;
                                                    case "MAG":
                                                        TipoTra = "Carta banda magnetica";
                                                        break;
                                                    case "MAN":
                                                        TipoTra = "Manuale";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                String Esito = RispoDevx.substring(34, 40);
                                                String Data = RispoDevx.substring(40, 47);
                                                String Ora = Data.substring(Data.length() - 4);
                                                Ora = Ora.substring(0, 2) + ":" + Ora.substring(2, 4);
                                                Data = Data.substring(0, Data.length() - 4);
                                                Data = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                                                        + Data;
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyD");
                                                Date date;
                                                date = sdf.parse(Data);
                                                sdf = new SimpleDateFormat("dd/MM/yyyy");
                                                Data = sdf.format(date);
                                                RispoDev = "ESITO: ok|DATA: " + Data + "|ORA: " + Ora + "|PAN: " + PAN + "|TIPO TRANSAZIONE: "
                                                        + TipoTra + "|TIPO CARTA: " + cartatipo + "|ID ACQUIRER: " + adesivo
                                                        + "|STAN: " + mercesedenominazione + "|NUMERO OPERAZIONE: " + Mercese
                                                        + "|CODICE AUTORIZZAZIONE: " + Esito + "|";
                                            } else {
                                                String PAN;
                                                if (OpTipiDev.equals("05")) {
                                                    PAN = "CARTA NON PRESENTE";
                                                } else if (OpTipiDev.equals("09")) {
                                                    PAN = "TAG da GT non previsto";
                                                } else {
                                                    PAN = RispoDevx.substring(12, 36);
                                                }
                                                RispoDev = "ESITO: Errore - " + PAN + "|TIPO CARTA: " + cartatipo
                                                        + "|ID ACQUIRER: " + adesivo + "|STAN: " + mercesedenominazione
                                                        + "|NUMERO OPERAZIONE: " + Mercese + "|";
                                                errore = 9;
                                            }
                                            break;
                                        }
                                        case 'X': {
                                            OpEsito = RispoDevx.charAt(47);
                                            if (OpEsito == '1') {
                                                cartatipo = "Carta Bancomat";
                                            } else if (OpEsito == '2') {
                                                cartatipo = "Carta di Credito";
                                            } else if (OpEsito == '3') {
                                                cartatipo = "Altra Carta";
                                            }
                                            adesivo = RispoDevx.substring(48, 59);
                                            mercesedenominazione = RispoDevx.substring(59, 65);
                                            String Mercese = RispoDevx.substring(65, 71);
                                            String azioneril = RispoDevx.substring(71, 74);
                                            String OpTipiDev = RispoDevx.substring(10, 12);
                                            if (OpTipiDev.equals("00")) {
                                                String PAN = RispoDevx.substring(12, 31);
                                                String TipoTra = RispoDevx.substring(31, 34);
                                                switch (TipoTra) {
                                                    case "CLI":
                                                        TipoTra = "Cless CHIP";
                                                        break;
                                                    case "CLS":
                                                        TipoTra = "Cless Magstripe";
                                                        break;
                                                    case "ICC":
                                                        TipoTra = "Carta CHIP";
                                                        break;
                                                    case "MAG":
                                                        TipoTra = "Carta banda magnetica";
                                                        break;
                                                    case "MAN":
                                                        TipoTra = "Manuale";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                String Esito = RispoDevx.substring(34, 40);
                                                String Data = RispoDevx.substring(40, 47);
                                                String Ora = Data.substring(Data.length() - 4);
                                                Ora = Ora.substring(0, 2) + ":" + Ora.substring(2, 4);
                                                Data = Data.substring(0, Data.length() - 4);
                                                Data = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                                                        + Data;
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyD");
                                                Date date;
                                                date = sdf.parse(Data);
                                                sdf = new SimpleDateFormat("dd/MM/yyyy");
                                                Data = sdf.format(date);
                                                RispoDev = "ESITO: ok|DATA: " + Data + "|ORA: " + Ora + "|PAN: " + PAN + "|TIPO TRANSAZIONE: "
                                                        + TipoTra + "|TIPO CARTA: " + cartatipo + "|ID ACQUIRER: " + adesivo
                                                        + "|STAN: " + mercesedenominazione + "|NUMERO OPERAZIONE: " + Mercese
                                                        + "|CODICE AUTORIZZAZIONE: " + Esito + "|ACTION CODE: " + azioneril + "|";
                                            } else {
                                                String PAN;
                                                if (OpTipiDev.equals("05")) {
                                                    PAN = "CARTA NON PRESENTE";
                                                } else if (OpTipiDev.equals("09")) {
                                                    PAN = "TAG da GT non previsto";
                                                } else {
                                                    PAN = RispoDevx.substring(12, 36);
                                                }
                                                RispoDev = "ESITO: Errore - " + PAN + "|TIPO CARTA: " + cartatipo
                                                        + "|ID ACQUIRER: " + adesivo + "|STAN: "
                                                        + mercesedenominazione + "|NUMERO OPERAZIONE: " + Mercese + "|ACTION CODE: " + azioneril + "|";
                                                if (PAN.contains("ANNULLATA")) {
                                                    errore = 10;
                                                } else if (PAN.contains("NEGATA") || PAN.contains("RIFIUTATA")) {
                                                    errore = 11;
                                                } else {
                                                    errore = 9;
                                                }
                                            }
                                            break;
                                        }
                                        case 'H': {
                                            OpEsito = RispoDevx.charAt(47);
                                            if (OpEsito == '1') {
                                                cartatipo = "Carta Bancomat";
                                            } else if (OpEsito == '2') {
                                                cartatipo = "Carta di Credito";
                                            } else if (OpEsito == '3') {
                                                cartatipo = "Altra Carta";
                                            }
                                            adesivo = RispoDevx.substring(48, 59);
                                            mercesedenominazione = RispoDevx.substring(59, 65);
                                            String Mercese = RispoDevx.substring(65, 71);
                                            String OpTipiDev = RispoDevx.substring(10, 12);
                                            if (OpTipiDev.equals("00")) {
                                                String PAN = RispoDevx.substring(12, 31);
                                                String TipoTra = RispoDevx.substring(31, 34);
                                                switch (TipoTra) {
                                                    case "CLI":
                                                        TipoTra = "Cless CHIP";
                                                        break;
                                                    case "CLS":
                                                        TipoTra = "Cless Magstripe";
                                                        break;
                                                    case "ICC":
                                                        TipoTra = "Carta CHIP";
                                                        break;
                                                    case "MAG":
                                                        TipoTra = "Carta banda magnetica";
                                                        break;
                                                    case "MAN":
                                                        TipoTra = "Manuale";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                String Esito = RispoDevx.substring(34, 40);
                                                String Data = RispoDevx.substring(40, 47);
                                                String Ora = Data.substring(Data.length() - 4);
                                                Ora = Ora.substring(0, 2) + ":" + Ora.substring(2, 4);
                                                Data = Data.substring(0, Data.length() - 4);
                                                Data = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                                                        + Data;
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyD");
                                                Date date;
                                                date = sdf.parse(Data);
                                                sdf = new SimpleDateFormat("dd/MM/yyyy");
                                                Data = sdf.format(date);
                                                RispoDev = "ESITO: ok|DATA: " + Data + "|ORA: " + Ora + "|PAN: " + PAN + "|TIPO TRANSAZIONE: "
                                                        + TipoTra + "|TIPO CARTA: " + cartatipo + "|ID ACQUIRER: " + adesivo
                                                        + "|STAN: " + mercesedenominazione + "|NUMERO OPERAZIONE: " + Mercese
                                                        + "|CODICE AUTORIZZAZIONE: " + Esito + "|";
                                            } else {
                                                String PAN;
                                                if (OpTipiDev.equals("09")) {
                                                    PAN = "TAG da GT non previsto";
                                                } else {
                                                    PAN = RispoDevx.substring(12, 36);
                                                }
                                                RispoDev = "ESITO: Errore - " + PAN + "|TIPO CARTA: " + cartatipo
                                                        + "|ID ACQUIRER: " + adesivo + "|STAN: " + mercesedenominazione
                                                        + "|NUMERO OPERAZIONE: " + Mercese + "|";
                                                errore = 9;
                                            }
                                            break;
                                        }
                                        case 'S': {
                                            OpEsito = RispoDevx.charAt(47);
                                            if (OpEsito == '1') {
                                                cartatipo = "Carta Bancomat";
                                            } else if (OpEsito == '2') {
                                                cartatipo = "Carta di Credito";
                                            } else if (OpEsito == '3') {
                                                cartatipo = "Altra Carta";
                                            }
                                            adesivo = RispoDevx.substring(48, 59);
                                            mercesedenominazione = RispoDevx.substring(59, 65);
                                            String Mercese = RispoDevx.substring(65, 71);
                                            String azioneril = RispoDevx.substring(71, 74);
                                            String OpTipiDev = RispoDevx.substring(10, 12);
                                            if (OpTipiDev.equals("00")) {
                                                String PAN = RispoDevx.substring(12, 31);
                                                String TipoTra = RispoDevx.substring(31, 34);
                                                switch (TipoTra) {
                                                    case "CLI":
                                                        TipoTra = "Cless CHIP";
                                                        break;
                                                    case "CLS":
                                                        TipoTra = "Cless Magstripe";
                                                        break;
                                                    case "ICC":
                                                        TipoTra = "Carta CHIP";
                                                        break;
                                                    case "MAG":
                                                        TipoTra = "Carta banda magnetica";
                                                        break;
                                                    case "MAN":
                                                        TipoTra = "Manuale";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                String Data = RispoDevx.substring(40, 47);
                                                String Ora = Data.substring(Data.length() - 4);
                                                Ora = Ora.substring(0, 2) + ":" + Ora.substring(2, 4);
                                                Data = Data.substring(0, Data.length() - 4);
                                                Data = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                                                        + Data;
                                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyD");
                                                Date date;
                                                date = sdf.parse(Data);
                                                sdf = new SimpleDateFormat("dd/MM/yyyy");
                                                Data = sdf.format(date);
                                                RispoDev = "ESITO: ok|DATA: " + Data + "|ORA: " + Ora + "|PAN: " + PAN + "|TIPO TRANSAZIONE: "
                                                        + TipoTra + "|TIPO CARTA: " + cartatipo + "|ID ACQUIRER: "
                                                        + adesivo + "|STAN: " + mercesedenominazione
                                                        + "|NUMERO OPERAZIONE: " + Mercese + "|ACTION CODE: " + azioneril + "|";
                                            } else {
                                                String PAN;
                                                if (OpTipiDev.equals("09")) {
                                                    PAN = "TAG da GT non previsto";
                                                } else {
                                                    PAN = RispoDevx.substring(12, 36);
                                                }
                                                RispoDev = "ESITO: Errore - " + PAN + "|TIPO CARTA: " + cartatipo
                                                        + "|ID ACQUIRER: " + adesivo + "|STAN: "
                                                        + mercesedenominazione + "|NUMERO OPERAZIONE: " + Mercese + "|ACTION CODE: " + azioneril + "|";
                                                errore = 9;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                case 's':
                                    if (CodiceComando == 's') {
                                        String data = RispoDevx.substring(20, 22) + "/" + RispoDevx.substring(22, 24) + "/20" + RispoDevx.substring(24, 26);
                                        String ora = RispoDevx.substring(26, 28) + ":" + RispoDevx.substring(28, 30);
                                        String stato = "";
                                        switch (RispoDevx.charAt(30)) {
                                            case '0':
                                                stato = "Terminale non configurato";
                                                break;
                                            case '1':
                                                stato = "Terminale configurato / NO DLL";
                                                break;
                                            case '2':
                                                stato = "Terminale operativo (dopo DLL)";
                                                break;
                                            case '3':
                                                stato = "Terminale disallineato (eseguire riavvio manuale)";
                                                break;
                                            case '4':
                                                stato = "Chiavi KMPB e/o KPOS corrotte (eseguire primo DLL)";
                                                break;
                                            case '5':
                                                stato = "E stato sollecitato un telecaricamento SW";
                                                break;
                                            default:
                                                break;
                                        }
                                        String release = "";
                                        if (RispoDevx.length() > 31) {
                                            release = RispoDevx.substring(31);
                                        }
                                        RispoDev = "DATA: " + data + "|ORA: " + ora + "|STATO: " + stato + "|RELEASE: " + release + "|";
                                    }
                                    break;
                                case 'C':
                                    if (CodiceComando == 'C') {
                                        String OpTipiDev = RispoDevx.substring(10, 12);
                                        if (OpTipiDev.equals("00")) {
                                            String TOTALE_IN_CENT_POS = RispoDevx.substring(12, 28);
                                            String TOTALE_IN_CENT_DA_HOST = RispoDevx.substring(28, 44);
                                            RispoDev = "ESITO: ok|TOTALE IN CENTESIMI POS: " + TOTALE_IN_CENT_POS + "|TOTALE IN CENTESIMI DA HOST: "
                                                    + TOTALE_IN_CENT_DA_HOST + "|";
                                        } else {
                                            String PAN;
                                            if (OpTipiDev.equals("09")) {
                                                PAN = "TAG da GT non previsto";
                                            } else {
                                                PAN = RispoDevx.substring(12, 31).trim();
                                            }
                                            RispoDev = "ESITO: Errore - " + PAN + "|ACTIONCODE: " + RispoDevx.substring(31, 34) + "|";
                                            errore = 9;
                                        }
                                    }
                                    break;
                                case 'T':
                                    if (CodiceComando == 'T') {
                                        String OpTipiDev = RispoDevx.substring(10, 12);
                                        if (OpTipiDev.equals("00")) {
                                            RispoDev = "ESITO: ok|TOTALE IN CENTESIMI POS: " + RispoDevx.substring(12, 28) + "|";
                                        } else {
                                            String PAN;
                                            if (OpTipiDev.equals("09")) {
                                                PAN = "TAG da GT non previsto";
                                            } else {
                                                PAN = RispoDevx.substring(12, 31).trim();
                                            }
                                            RispoDev = "ESITO: Errore - " + PAN + "|";
                                            errore = 9;
                                        }
                                    }
                                    break;
                                case 'A':
                                    if (CodiceComando == 'A') {
                                        String OperazioneRip = RispoDevx.substring(10, 12);
                                        String resdev2;
                                        if (OperazioneRip.equals("00")) {
                                            resdev2 = "ok";
                                        } else if (OperazioneRip.equals("09")) {
                                            resdev2 = "Errore - TAG da GT non previsto";
                                        } else {
                                            resdev2 = "Errore";
                                        }
                                        String PAN = RispoDevx.substring(12, 31);
                                        String TipoTra = RispoDevx.substring(31, 34);
                                        switch (TipoTra) {
                                            case "CLI":
                                                TipoTra = "Cless CHIP";
                                                break;
                                            case "CLS":
                                                TipoTra = "Cless Magstripe";
                                                break;
                                            case "ICC":
                                                TipoTra = "Carta CHIP";
                                                break;
                                            case "MAG":
                                                TipoTra = "Carta banda magnetica";
                                                break;
                                            case "MAN":
                                                TipoTra = "Manuale";
                                                break;
                                            default:
                                                break;
                                        }
                                        String Esito = RispoDevx.substring(34, 40);
                                        String IdAcquirer = RispoDevx.substring(40, 51);
                                        String Data = RispoDevx.substring(51, 58);
                                        String Ora = Data.substring(Data.length() - 4);
                                        Ora = Ora.substring(0, 2) + ":" + Ora.substring(2, 4);
                                        Data = Data.substring(0, Data.length() - 4);
                                        Data = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                                                + Data;
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyD");
                                        Date date;
                                        date = sdf.parse(Data);
                                        sdf = new SimpleDateFormat("dd/MM/yyyy");
                                        Data = sdf.format(date);
                                        RispoDev = "ESITO: " + resdev2 + "|DATA: " + Data + "|ORA: " + Ora + "|PAN: " + PAN + "|TIPO: " + TipoTra
                                                + "|AUTORIZZAZIONE: " + Esito + "|ID ACQUIRER: " + IdAcquirer + "|";
                                        if (!OperazioneRip.equals("00")) {
                                            errore = 9;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        loggerDefault.writeLog("P17 -> StartTransazione -> Manage Response -> Risposta " + RispoDev);
                        read = false;
                        // Fine Risposta del dispositivo
                    } else if (val == '\u0004') {
                        RispoDevx = new StringBuilder();
                    } else {
                        RispoDevx.append(val);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> IO Exception -> " + ioe.getMessage());
                errore = 4;
                Connesso = false;
            } catch (ParseException pe) {
                pe.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> ParseException -> " + pe.getMessage());
                errore = 4;
                Connesso = false;
            } catch (IndexOutOfBoundsException ioobe) {
                ioobe.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> Malformed Response -> " + ioobe.getMessage());
                errore = 4;
                Connesso = false;
            }
        }
        if (Connesso) {
            try {
                RispoDevx = new StringBuilder();
                nos.write(ACK.getBytes());
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loggerDefault.writeLog("P17 -> StartTransazione -> IO Exception -> " + ioe.getMessage());
                errore = 4;
            }
            if (ScontrinoS && errore == 1) {
                try {
                    resp = false;
                    boolean fineScontrino = false;
                    char charScontrino;
                    while (!resp) {
                        letto = leggiByte();
                        if (letto != -1) {
                            charScontrino = (char) letto;
                            if (charScontrino != '\u0003') {
                                if (charScontrino == '\u0004') {
                                    RispoDevx = new StringBuilder();
                                } else {
                                    RispoDevx.append(charScontrino);
                                    if (charScontrino == '\u001B') {
                                        fineScontrino = true;
                                    }
                                }
                            } else {
                                nis.read();
                                if (RispoDevx.length() > 0) {
                                    RispoDevx = new StringBuilder(RispoDevx.substring(11));
                                    ScontrinoDev.append(RispoDevx);
                                    RispoDevx = new StringBuilder();
                                    nos.write(ACK.getBytes());
                                    if (fineScontrino) {
                                        resp = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loggerDefault.writeLog("P17 -> StartTransazione -> Manage Response Exception -> " + e.getMessage());
                }
            }
        }

        try {
            mysocket.close();
            nos.close();
            nis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            loggerDefault.writeLog("P17 -> StartTransazione -> Close Connection Exception -> " + ex.getMessage());
        }

        if (errore == 1) {
            StatoDev = 2;
        } else {
            StatoDev = errore;
        }
    }
}
