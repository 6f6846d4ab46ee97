/*
 * Drives an Axon Micrelec fiscal printer through short slash-separated text commands sent by the
 * abstract writeCommand. Device details such as serial number, device type, G100 flag and next Z
 * closure number are cached in infoDevice. They are filled lazily by the first method that needs
 * them, so later calls skip the printer round trip. Status checks, display verification and clear
 * commands choose their command string from that cached state. Retry limits for a busy printer
 * live in fields that can be scaled up here and reset before a status check.
 */
package it.brasabex.library.printerlibrary.axon;

import com.google.common.base.CharMatcher;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public abstract class AxonMicrelecProtocol implements IAxonMicrelecProtocol {

    /**
     * Busy-retry limits, scaled by increaseRetryParametersIfBusy and restored by
     * resetRetryParametersIfBusy before a status check.
     */
    protected int maxRetryIfBusy;
    protected int retryTime;
    protected LoggerDefault logger;
    /**
     * Lazily populated device cache; null means no device information has been read yet.
     */
    protected InfoDeviceAxon infoDevice = null;
    /**
     * Characters per printed row, halved for double-width text when wrapping.
     */
    protected int rowSize;
    protected boolean slowMode, gestioneAccodamento;

    @Override
    public boolean getIsG100() {
        return infoDevice != null && infoDevice.isG100();
    }

    @Override
    public void increaseRetryParametersIfBusy(int percentage) {
        if (percentage > 15) {
            // The quotient keeps scale 0, so RoundingMode.UP turns any value from 16 to 100 into
            // 1. For example, 20 becomes 1, and both limits below then double; 150 becomes 2, and
            // they triple.
            percentage = new BigDecimal(percentage).divide(new BigDecimal(100), RoundingMode.UP).intValue();
            maxRetryIfBusy += percentage * maxRetryIfBusy;
            retryTime += percentage * retryTime;
        }
    }

    /**
     * Stampa di righe non fiscali su Axon Micrelec.
     *
     * @param data                Valore da stampare
     * @param writePrinterParams struttura per la personalizzazione della stampa
     * @throws AxonMicrelecProtocolException eccezione del protocollo della stampante
     * @throws IOException                   errore imprevisto di stampa
     */
    @Override
    public void printNonFiscalMultiLine(String data, WritePrinterParams writePrinterParams) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        data = data.trim();
        // Splits by word so no row exceeds the width: with rowSize 32, double-width rows hold at
        // most 16 characters.
        for (String row : Utils.splitRowBySizeAndWord(data, writePrinterParams.isDoubleWidth() ? rowSize / 2 : rowSize)) {
            printNonFiscalLine(row, writePrinterParams);
        }
    }

    /**
     * Download PDF Sontrino.
     *
     * @param zClosure                    Numero chiusura Z di cui si desidera il PDF del sontrino
     * @param date                        data riferita alla chiusura
     * @param lastDocument                ultimo documento processato
     * @param printedDocuments            documenti stampati
     * @return Sontrino in formato PDF
     * @throws IOException                iO exception for connection
     * @throws AxonMicrelecProtocolException Eccezione durante la fase di connessione e stampa
     */
    public File downloadPDFSontrino(String zClosure, Date date, int lastDocument, int printedDocuments, String email) throws IOException, AxonMicrelecProtocolException, InterruptedException {
        // Delegates to the full overload with null for its last argument.
        return downloadPDFSontrino(zClosure, date, lastDocument, printedDocuments, email, null);
    }

    @Override
    public String getSerialNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // Only queries the printer when the cached serial number or device type is missing;
        // otherwise the cached value is returned directly.
        if (infoDevice == null || infoDevice.getSerialNumber() == null || infoDevice.getSerialNumber().isEmpty() || infoDevice.getDeviceType() == null) {
            String serialNumber = "";
            DeviceType deviceType = DeviceType.DADO;
            // Up to ten "a/" requests are made until a usable reply arrives; protocol or IO
            // exceptions from writeCommand are not caught here and end the loop.
            for (int i = 0; serialNumber.isEmpty() && i < 10; i++) {
                AxonMicrelecReplyPacketData packet = writeCommand("a/");
                if (packet.getStatus() == 0) {
                    String res[] = packet.getReceivedString().split("/");
                    // A reply needs more than six fields: field 3 carries the raw serial and field
                    // 5 the device type code.
                    if (res.length > 6) {
                        String serial = res[3];
                        deviceType = DeviceType.getDeviceType(res[5]);
                        // The "8A" marker in the raw serial is replaced by the serial prefix of
                        // the detected device type.
                        serialNumber = serial.replace("8A", deviceType.getSerial());
                    }
                }
            }
            if (serialNumber.isEmpty())
                throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55005, ""));
            infoDevice.setSerialNumber(serialNumber);
            infoDevice.setDeviceType(deviceType);
        }
        return infoDevice.getSerialNumber();
    }

    @Override
    public synchronized AxonMicrelecReplyPacketData checkPrinterStatus() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        return checkPrinterStatus(true);
    }

    @Override
    public synchronized AxonMicrelecReplyPacketData checkPrinterStatus(boolean checkRetryParameters) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // Passing false keeps any retry limits raised by increaseRetryParametersIfBusy.
        if (checkRetryParameters)
            resetRetryParametersIfBusy();
        if (infoDevice == null)
            checkIfPrinterIsG100();
        return writeCommand("?/");
    }

    @Override
    public synchronized AxonMicrelecReplyPacketData verifyByDisplay() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (infoDevice == null || infoDevice.getDeviceType() == null) {
            checkIfPrinterIsG100();
            getSerialNumber();
        }
        AxonMicrelecReplyPacketData data = null, display = null;
        try {
            // The display is read with "(/)" only when this command throws; the reply carried by
            // the exception stands in for the normal result.
            data = writeCommand("7/0/2//");
        } catch (AxonMicrelecProtocolException e) {
            data = e.getReplyPacketData();
            try {
                display = writeCommand("(/)");
            } catch (AxonMicrelecProtocolException ex) {
                display = ex.getReplyPacketData();
            }
        }
        if (data != null) {
            // The first reply field is the status code; an empty field counts as 0.
            int status = Utils.zeroIfNullOrEmptyToInt(data.getReceivedString().split("/")[0]);
            // Status 36, or a display showing "CL", triggers the recovery sequence.
            if (status == 36 || (display != null && display.getReceivedString().contains("CL"))) {
                logger.writeLog("PROTOCOL AXON - ERROR CHECKING DISPLAY FIND : " + (display != null ? display.getReceivedString() : "NULL"));
                recoveryPriner();
            }
        } else {
            logger.writeLog("PROTOCOL AXON - ERROR CHECKING DISPLAY NULL");
        }
        return data;
    }

    /**
     * Sends four clear commands in a row and logs each failure with its attempt number; no
     * exception escapes, so verifyByDisplay still returns its reply.
     */
    private synchronized void recoveryPriner() {
        logger.writeLog("PROTOCOL AXON - RECOVERY PRINTER - LAUNCH 4*CL");
        for (int i = 1; i <= 4; i++) {
            try {
                sendClear();
            } catch (Exception e) {
                logger.writeLog("PROTOCOL AXON - RECOVERY PRINTER ERROR : " + e.getMessage() + " - RETRY : " + i);
            }
        }
    }

    @Override
    public synchronized AxonMicrelecReplyPacketData sendClear() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (infoDevice == null || infoDevice.getDeviceType() == null) {
            checkIfPrinterIsG100();
            getSerialNumber();
        }
        // The clear command's code depends on the printer: G100 devices use a code chosen by
        // device type, and all other printers use ")/118/0".
        if (infoDevice.isG100())
            switch (infoDevice.getDeviceType()) {
                case TRE_CENT:
                case OTTO_CENT:
                    return writeCommand(")/9/1/");
                case DCR13:
                case HYDRA:
                case AURA:
                case HELIOS:
                case EDOPLUS:
                case EDOPLUS_II:
                case HELIOS_PLUS:
                    return writeCommand(")/10/1/");
                default:
                    return writeCommand(")/29/1/");
            }
        else
            return writeCommand(")/118/0");
    }

    @Override
    public int getZReportNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // A nonzero cached value is returned without contacting the printer.
        if (infoDevice.getzClosure() != 0)
            return infoDevice.getzClosure();
        int res = 0;
        for (int i = 0; res == 0 && i < 10; i++) {
            try {
                AxonMicrelecReplyPacketData packet = writeCommand("i/");
                if (packet.getStatus() == 0) {
                    // Field 5 holds the last closure, and the result is the next one; for example,
                    // "41" gives 42. A non-numeric field throws NumberFormatException out of the
                    // method.
                    res = Integer.parseInt(packet.getReceivedString().split("/")[5]);
                    res++;
                }
            } catch (AxonMicrelecProtocolException e) {
                AxonMicrelecReplyPacketData data = e.getReplyPacketData();
                // An exception reply is used only when it both signals an inactive period and
                // carries status 0.
                if (AxonMicrelecReplyPacketData.isInactivePeriod(data.getStatus()) && data.getStatus() == 0) {
                    res = Integer.parseInt(data.getReceivedString().split("/")[5]);
                    res++;
                }
            }
        }
        // Ten attempts that all leave 0 raise the same -55005 reply as a missing serial number.
        if (res == 0)
            throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55005, ""));
        infoDevice.setzClosure(res);
        return res;
    }

    protected String fixString(String value) {
        // Drops every non-ASCII character, so "Caffè" becomes "Caff".
        return CharMatcher.ascii().retainFrom(value);
    }

    @Override
    public boolean canDoDigital() {
        // Digital support is tied to the G100 flag, so it is false while no device information is
        // cached.
        return getIsG100();
    }

    @Override
    public InfoDeviceAxon getInfoDeviceAxon() {
        return infoDevice;
    }

}
