/*
 * Declares the operations a client uses to drive a fiscal printer: connecting and disconnecting,
 * sending raw commands with or without a reply, printing non-fiscal lines, status and closure
 * requests, and downloading files with progress callbacks. Most request methods return an
 * AxonMicrelecReplyPacketData whose status decides success, and most declare
 * AxonMicrelecProtocolException, IOException and InterruptedException. It also holds hooks for
 * tuning retries and timeouts and shared constants for busy detection and non-fiscal print styles.
 */
package it.brasabex.library.printerlibrary.axon;

import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.library.printerlibrary.WritePrinterParams;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public interface IAxonMicrelecProtocol {

    void checkIfPrinterIsG100() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData getStatusQueing() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    int getZReportNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    boolean getIsG100();

    boolean canDoDigital();

    void setRetrySoTimeOutAmount(int retry_amount);

    void increaseSoTimeout(int toAdd);

    AxonMicrelecReplyPacketData startQueuing() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData stopQueing() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData checkPrinterStatus() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    /**
     * Overload that adds a forceRefresh flag to the no-argument form; both return the same reply
     * type.
     */
    AxonMicrelecReplyPacketData checkPrinterStatus(boolean forceRefresh) throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData printChiusuraFiscale() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    void printNonFiscalLine(String msg, boolean doublePaper, boolean isBold, boolean doubleWidth, boolean doubleHeight) throws AxonMicrelecProtocolException, IOException, InterruptedException;

    void printNonFiscalEmptyLine(int rep) throws AxonMicrelecProtocolException, IOException, InterruptedException;

    void printNonFiscalEmptyLine() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    /**
     * A line can be styled either with explicit flags in the overload above or with a
     * WritePrinterParams object here.
     */
    void printNonFiscalLine(String msg, WritePrinterParams params) throws AxonMicrelecProtocolException, IOException, InterruptedException;

    void printNonFiscalMultiLine(String msg, WritePrinterParams params) throws AxonMicrelecProtocolException, IOException, InterruptedException;

    void printNonFiscalBreakLine() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData verifyByDisplay() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData writeCommand(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData writeDoubleQ6() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    AxonMicrelecReplyPacketData sendClear() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    /**
     * The only command sender that returns nothing, and it declares neither InterruptedException
     * nor a reply type.
     */
    void writeCommandWithoutResponse(String text) throws AxonMicrelecProtocolException, IOException;

    void resetRetryParametersIfBusy();

    void increaseRetryParametersIfBusy(int increaseSoTimeout);

    /**
     * Reports the outcome as a boolean and declares only IOException, unlike the command methods.
     */
    boolean connect() throws IOException;

    /**
     * Returns the raw reply as a String, while writeCommand returns an
     * AxonMicrelecReplyPacketData; it declares only IOException.
     */
    String readReplyPacket(int waitAfterSend) throws IOException;

    void disconnect();

    String getSerialNumber() throws AxonMicrelecProtocolException, IOException, InterruptedException;

    /**
     * Takes the printer address as a parameter even though getIp also exposes one, plus date, Z
     * number, starting fromScontrinoNumber and a VAT code; progress goes to the IDownloadProgress
     * callback.
     */
    File downloadPDFSontrino(String printerIP, Date date, int zNumber, int fromScontrinoNumber, String userVatCode, IDownloadProgress iDownloadProgress) throws IOException, AxonMicrelecProtocolException, InterruptedException;

    public String getIp();

    InfoDeviceAxon getInfoDeviceAxon();

    File downloadIcon(String printerIP, int type, IDownloadProgress iDownloadProgress) throws AxonMicrelecProtocolException, InterruptedException, IOException;

    /**
     * Interface fields are implicitly public static final, so BUSY and the style codes below are
     * constants shared by every implementation and caller.
     */
    String BUSY = "1A";

    /**
     * Style codes for non-fiscal lines; the values do not rise in declaration order (NORMAL 1,
     * BOLD 5, DOUBLE_HEIGHT_WIDTH 4), so select them by name, not by arithmetic on the values.
     */
    int NONFISCAL_TOFPRINT_NORMAL = 0x01;
    int NONFISCAL_TOFPRINT_BOLD = 0x05;
    int NONFISCAL_TOFPRINT_DOUBLE_HEIGHT_WIDTH = 0x04;
    int NONFISCAL_TOFPRINT_DOUBLE_HEIGHT = 0x02;
    int NONFISCAL_TOFPRINT_DOUBLE_WIDTH = 0x03;
}
