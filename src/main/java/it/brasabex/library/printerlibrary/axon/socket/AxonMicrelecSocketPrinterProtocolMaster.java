package it.brasabex.library.printerlibrary.axon.socket;

import android.content.Context;

import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocol;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.InfoDeviceAxon;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Axon Micrelec printer reached over TCP. The connection is opened by the first command (or by
 * connect) and stays open until disconnect, so one receipt travels over one connection.
 * <p>
 * Framing, one packet each way per command, bytes in ISO-8859-1:
 * <ul>
 * <li>request: STX (0x02), the command text as given (e.g. "?/", "a/", "q/6/"), ETX (0x03);</li>
 * <li>reply: STX, two hexadecimal digits of status, the received text, ETX. Status "00" is
 * success, "1A" (BUSY) means the printer is busy and the command is sent again after retryTime
 * ms, up to maxRetryIfBusy times; any other value is the printer's error code. The received
 * text holds the reply fields separated by '/'. Bytes outside STX..ETX are skipped.</li>
 * </ul>
 * The "a/" reply carries the protocol version in field 1, the serial in field 3 and the device
 * type in field 5; a version of 100 or more marks a G100 printer.
 */
public class AxonMicrelecSocketPrinterProtocolMaster extends AxonMicrelecProtocol {

    /**
     * The single instance, created and cleared by the subclass.
     */
    protected static AxonMicrelecSocketPrinterProtocolMaster axonMicrelecPrinterProtocolMasterInstance;

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int DEFAULT_MAX_RETRY_IF_BUSY = 5;
    private static final int DEFAULT_RETRY_TIME = 500; // ms
    private static final int DEFAULT_SO_TIMEOUT = 10000; // ms
    private static final int DEFAULT_RETRY_SO_TIMEOUT = 1;
    private static final int CONNECT_TIMEOUT = 3000; // ms
    private static final int G100_VERSION = 100;

    protected String address;
    protected int port;
    protected Context context;
    protected boolean isFiscal;

    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private int soTimeout;
    private int retrySoTimeOutAmount;

    protected AxonMicrelecSocketPrinterProtocolMaster() {
        maxRetryIfBusy = DEFAULT_MAX_RETRY_IF_BUSY;
        retryTime = DEFAULT_RETRY_TIME;
        soTimeout = DEFAULT_SO_TIMEOUT;
        retrySoTimeOutAmount = DEFAULT_RETRY_SO_TIMEOUT;
    }

    /**
     * Sets the printer to talk to. Called again on the same instance with another address or
     * port, it closes the old connection and forgets the device info read from the old printer.
     *
     * @param waitReply      true to read the reply of every command; false only sends them
     * @param numbHeaderCopy characters per printed row (the app passes 48)
     */
    public void init(String address, int port, Context context, boolean waitReply, boolean isFiscal, LoggerDefault logger, int numbHeaderCopy) {
        if (this.address != null && (!this.address.equals(address) || this.port != port)) {
            disconnect();
            infoDevice = null;
        }
        this.address = address;
        this.port = port;
        this.context = context;
        this.gestioneAccodamento = waitReply;
        this.isFiscal = isFiscal;
        this.logger = logger;
        this.rowSize = numbHeaderCopy;
        resetRetryParametersIfBusy();
    }

    @Override
    public String getIp() {
        return address;
    }

    @Override
    public synchronized boolean connect() throws IOException {
        if (socket != null && socket.isConnected() && !socket.isClosed())
            return true;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            s.setSoTimeout(soTimeout);
            outputStream = s.getOutputStream();
            inputStream = s.getInputStream();
        } catch (IOException e) {
            logger.writeLog("PROTOCOL AXON - CONNECTION ERROR " + address + ":" + port + " : " + e.getMessage());
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        socket = s;
        logger.writeLog("PROTOCOL AXON - CONNECTED " + address + ":" + port);
        return true;
    }

    @Override
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                if (logger != null)
                    logger.writeLog("PROTOCOL AXON - DISCONNECT ERROR : " + e.getMessage());
            }
        }
        socket = null;
        outputStream = null;
        inputStream = null;
    }

    @Override
    public synchronized void writeCommandWithoutResponse(String text) throws AxonMicrelecProtocolException, IOException {
        connect();
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[body.length + 2];
        frame[0] = STX;
        System.arraycopy(body, 0, frame, 1, body.length);
        frame[frame.length - 1] = ETX;
        logger.writeLog("PROTOCOL AXON - SEND : " + text);
        outputStream.write(frame);
        outputStream.flush();
    }

    /**
     * Reads one reply packet and returns its content between STX and ETX. A read timeout is
     * retried retrySoTimeOutAmount times before it is thrown.
     *
     * @param waitAfterSend milliseconds to wait before reading
     */
    @Override
    public synchronized String readReplyPacket(int waitAfterSend) throws IOException {
        if (waitAfterSend > 0) {
            try {
                Thread.sleep(waitAfterSend);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(e.getMessage());
            }
        }
        StringBuilder packet = null;
        int timeouts = 0;
        while (true) {
            int read;
            try {
                read = inputStream.read();
            } catch (SocketTimeoutException e) {
                if (++timeouts > retrySoTimeOutAmount)
                    throw e;
                logger.writeLog("PROTOCOL AXON - READ TIMEOUT - RETRY : " + timeouts);
                continue;
            }
            if (read == -1)
                throw new EOFException("Connection closed by the printer");
            if (read == STX) {
                packet = new StringBuilder();
            } else if (read == ETX && packet != null) {
                return packet.toString();
            } else if (packet != null) {
                packet.append((char) read);
            }
        }
    }

    /**
     * Sends one command and returns the successful reply. An error status is thrown as
     * AxonMicrelecProtocolException; a printer still busy after the last retry gives
     * ERR_DEVICE_BUSY. On an I/O error the connection is closed before the error is rethrown.
     */
    @Override
    public synchronized AxonMicrelecReplyPacketData writeCommand(String command) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        boolean isG100 = getIsG100();
        try {
            if (!gestioneAccodamento) {
                writeCommandWithoutResponse(command);
                return new AxonMicrelecReplyPacketData(AxonMicrelecReplyPacketData.SUCCESS, "", isG100);
            }
            for (int retry = 0; ; retry++) {
                writeCommandWithoutResponse(command);
                String reply = readReplyPacket(0);
                logger.writeLog("PROTOCOL AXON - RECEIVED : " + reply);
                if (reply.length() < 2)
                    throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(AxonMicrelecReplyPacketData.ERR_FATAL_ERROR, reply, isG100));
                String status = reply.substring(0, 2);
                String received = reply.substring(2);
                if (BUSY.equals(status)) {
                    if (retry >= maxRetryIfBusy)
                        throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(AxonMicrelecReplyPacketData.ERR_DEVICE_BUSY, received, isG100));
                    logger.writeLog("PROTOCOL AXON - PRINTER BUSY - RETRY : " + (retry + 1));
                    Thread.sleep(retryTime);
                    continue;
                }
                int code;
                try {
                    code = Integer.parseInt(status, 16);
                } catch (NumberFormatException e) {
                    code = AxonMicrelecReplyPacketData.ERR_FATAL_ERROR;
                }
                AxonMicrelecReplyPacketData data = new AxonMicrelecReplyPacketData(code, received, isG100);
                if (!data.isSuccess())
                    throw new AxonMicrelecProtocolException(data);
                return data;
            }
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Reads the protocol version from the "a/" reply and stores the device info.
     */
    @Override
    public synchronized void checkIfPrinterIsG100() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        String[] res = writeCommand("a/").getReceivedString().split("/");
        int version = 0;
        if (res.length > 1) {
            try {
                version = Integer.parseInt(res[1].trim());
            } catch (NumberFormatException e) {
                logger.writeLog("PROTOCOL AXON - VERSION NOT READABLE : " + res[1]);
            }
        }
        infoDevice = new InfoDeviceAxon(version, version >= G100_VERSION);
    }

    @Override
    public void resetRetryParametersIfBusy() {
        maxRetryIfBusy = DEFAULT_MAX_RETRY_IF_BUSY;
        retryTime = DEFAULT_RETRY_TIME;
    }

    @Override
    public void setRetrySoTimeOutAmount(int retry_amount) {
        retrySoTimeOutAmount = retry_amount;
    }

    @Override
    public synchronized void increaseSoTimeout(int toAdd) {
        soTimeout += toAdd;
        if (socket != null) {
            try {
                socket.setSoTimeout(soTimeout);
            } catch (IOException e) {
                logger.writeLog("PROTOCOL AXON - SO TIMEOUT ERROR : " + e.getMessage());
            }
        }
    }

    /**
     * Reads the "q/6/" data twice and returns the second reply.
     */
    @Override
    public synchronized AxonMicrelecReplyPacketData writeDoubleQ6() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        writeCommand("q/6/");
        return writeCommand("q/6/");
    }

    // The app sends the printer only commands it receives from its server, through writeCommand.
    // The operations below have no command text anywhere in the code, so they are not sent.

    @Override
    public void printNonFiscalLine(String msg, WritePrinterParams params) {
        throw unsupported("printNonFiscalLine");
    }

    @Override
    public void printNonFiscalEmptyLine(int rep) {
        throw unsupported("printNonFiscalEmptyLine");
    }

    @Override
    public void printNonFiscalEmptyLine() {
        throw unsupported("printNonFiscalEmptyLine");
    }

    @Override
    public void printNonFiscalBreakLine() {
        throw unsupported("printNonFiscalBreakLine");
    }

    @Override
    public void printNonFiscalLine(String msg, boolean doublePaper, boolean isBold, boolean doubleWidth, boolean doubleHeight) {
        throw unsupported("printNonFiscalLine");
    }

    @Override
    public AxonMicrelecReplyPacketData getStatusQueing() {
        throw unsupported("getStatusQueing");
    }

    @Override
    public AxonMicrelecReplyPacketData startQueuing() {
        throw unsupported("startQueuing");
    }

    @Override
    public AxonMicrelecReplyPacketData stopQueing() {
        throw unsupported("stopQueing");
    }

    @Override
    public AxonMicrelecReplyPacketData printChiusuraFiscale() {
        throw unsupported("printChiusuraFiscale");
    }

    @Override
    public File downloadPDFSontrino(String printerIP, Date date, int zNumber, int fromScontrinoNumber, String userVatCode, IDownloadProgress iDownloadProgress) {
        throw unsupported("downloadPDFSontrino");
    }

    @Override
    public File downloadIcon(String printerIP, int type, IDownloadProgress iDownloadProgress) {
        throw unsupported("downloadIcon");
    }

    private UnsupportedOperationException unsupported(String operation) {
        return new UnsupportedOperationException("PROTOCOL AXON - " + operation + " is not available over the socket connection");
    }
}
