/*
 * Drives a network printer by writing command bytes straight to a TCP socket on port 9100 of the
 * given host; each method sends its bytes at once, with no acknowledgement, and nothing is read
 * from the input stream. connect must run first, since every other method uses the socket or
 * stream fields that only connect sets. The styled printText overload wraps text between style
 * setup and reset, numChar sets the line width passed on with the text, and disconnect closes
 * streams and socket.
 */
package it.brasabex.library.printerlibrary.escpos;

import android.graphics.Bitmap;
import android.util.Log;

import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class ESCPosProtocol {
    private static final int MAX_RETRY = 3;
    /**
     * Each group holds raw argument values that the matching method writes unchanged as a single
     * byte.
     */
    public final static int JustifyLeft = 0;
    public final static int JustifyCenter = 1;
    public final static int JustifyRight = 2;

    public final static int BarcodeNoPrintText = 0x00;
    public final static int BarcodePrintAboveText = 0x01;
    public final static int BarcodePrintBelowText = 0x02;
    public final static int BarcodePrintAboveBelowText = 0x03;

    public final static int BarcodeFontA = 0x00;
    public final static int BarcodeFontB = 0x01;

    public final static int UnderlineNo = 0;
    public final static int UnderlineSingleWeight = 1;
    public final static int UnderlineDoubleWeight = 2;

    private final String ipAddress;
    private Socket socketConnection;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Line width, passed with the text to Utils.substringNoTrim by printText(String).
     */
    protected final int numChar;


    public ESCPosProtocol(String ipAddress, int numChar) {
        this.ipAddress = ipAddress;
        this.numChar = numChar;
    }

    /**
     * Each call opens a new socket, waiting at most 3000 ms for the connection before throwing.
     */
    public void connect() throws Exception {
        socketConnection = new Socket();
        socketConnection.connect(new InetSocketAddress(ipAddress,9100), 3000);
        outputStream = socketConnection.getOutputStream();
        inputStream = socketConnection.getInputStream();
    }

    public void openCashDrawer()throws Exception{
        if(socketConnection.isConnected()){
            outputStream.write(new byte[]{});
        }
    }

    public void setInverse(Boolean inverse) throws Exception {
        outputStream.write(29);
        outputStream.write("".getBytes());
        outputStream.write(inverse ? 1 : 0);
    }

    public void setUnderline(int stato) throws Exception {
        outputStream.write(27);
        outputStream.write("".getBytes());
        outputStream.write(stato);
    }

    /**
     * stato is written as one byte, so a Justify constant arrives as its value 0, 1 or 2.
     */
    public void setJustification(int stato) throws Exception {
        outputStream.write(27);
        outputStream.write("".getBytes());
        outputStream.write(stato);
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so id values above 255 wrap.
     */
    public void printIcon(int id) throws Exception {
        outputStream.write(28);
        byte b;
        b = 0x70;
        outputStream.write(b);
        outputStream.write(id);
        outputStream.write(0);
    }

    /**
     * Four commands go out in a fixed order: store the data, set the error level, set the size,
     * then print the stored code. The data length byte is qr.length() + 3 because the three bytes
     * 0x31, 0x50, 0x30 precede the data, so a 10-character string gives 13. The high length byte
     * is fixed at 0 and the count is in chars, so it matches only for texts of up to 252
     * single-byte characters.
     */
    public void printQR(String qr, int errorLevel, int size) throws Exception {
        //Set QR Data
        byte v = (byte) 0x1D;
        outputStream.write(v);
        outputStream.write("".getBytes());
        outputStream.write(qr.length() + 3);
        outputStream.write(0);
        outputStream.write(0x31);
        outputStream.write(0x50);
        outputStream.write(0x30);
        outputStream.write(qr.getBytes());

        //Set QR Error
        v = (byte) 0x1D;
        outputStream.write(v);
        outputStream.write("".getBytes());
        // Three parameter bytes follow: 0x31, a function byte and the value.
        outputStream.write(3); //Num data
        outputStream.write(0);
        outputStream.write(0x31);
        outputStream.write(0x45);
        outputStream.write(errorLevel);

        //Set QR Size
        v = (byte) 0x1D;
        outputStream.write(v);
        outputStream.write("".getBytes());
        outputStream.write(3); //Num data
        outputStream.write(0);
        outputStream.write(0x31);
        outputStream.write(0x43);
        outputStream.write(size);

        //Print qr code
        v = (byte) 0x1D;
        outputStream.write(v);
        outputStream.write("".getBytes());
        outputStream.write(3); //Num data
        outputStream.write(0);
        outputStream.write(0x31);
        outputStream.write(0x51);
        outputStream.write(0x30);
    }

    /**
     * Five commands, each led by 0x1D, go out in order: size, font, hri and len settings, then
     * height followed by the code itself.
     */
    public void printBarcode(String code, int height, int hri, int len, int font, int size) throws Exception {
        byte b;
        b = (byte) 0x1D;
        outputStream.write(b);
        outputStream.write("".getBytes());
        outputStream.write(size);

        b = (byte) 0x1D;
        outputStream.write(b);
        outputStream.write("".getBytes());
        outputStream.write(font);

        b = (byte) 0x1D;
        outputStream.write(b);
        outputStream.write("".getBytes());
        outputStream.write(hri);

        b = (byte) 0x1D;
        outputStream.write(b);
        outputStream.write("".getBytes());
        outputStream.write(len);

        b = (byte) 0x1D;
        outputStream.write(b);
        outputStream.write("".getBytes());
        outputStream.write(height);
        // The code is sent as a length byte, its bytes in the default charset, and a closing 0;
        // the length is a char count kept to its low 8 bits.
        outputStream.write(code.length());
        outputStream.write(code.getBytes());
        outputStream.write(0);
    }

    /**
     * When any of the four style flags is set, customWrite sends the inverse state together with
     * the combined style; with only inverse set, just setInverse(true) is sent. After the text,
     * the reset bytes go out only in the style case, and inverse is switched off whenever it was
     * requested.
     */
    public void printText(String src, boolean isBold, boolean ingrandita, boolean altezzaRaddoppiata, boolean ItalicoSottolineato, boolean inverse) throws Exception {
        if (isBold || ingrandita || altezzaRaddoppiata || ItalicoSottolineato) {
            customWrite(isBold, ingrandita, altezzaRaddoppiata, ItalicoSottolineato, inverse);
        } else if (inverse) {
            setInverse(true);
        }

        printText(src);

        if (isBold || ingrandita || altezzaRaddoppiata || ItalicoSottolineato) {
            outputStream.write(Utils.hexStringToByteArray(""));
        }

        if(inverse)
            setInverse(false);
    }

    // Combines the style flags into a single mode byte sent after the inverse setting
    public void customWrite(boolean isBold, boolean ingrandita, boolean altezzaRaddoppiata, boolean ItalicoSottolineato, boolean inverse) throws Exception {
        // Each flag adds its own bit, so flags combine without overlap: bold with ingrandita gives
        // 8 + 16 = 24, which Integer.toHexString turns into 18; italic alone gives 128.
        int style = (isBold ? 8 : 0) + (ingrandita ? 16 : 0) + (altezzaRaddoppiata ? 32 : 0) + (ItalicoSottolineato ? 0b10000000 : 0);

        setInverse(inverse);
        outputStream.write(Utils.hexStringToByteArray("" + String.format("", Integer.toHexString(style)).replace(' ', '0'))); // add style
    }

    /**
     * Shorthand overloads that leave every other style flag off.
     */
    public void printText(String src, boolean isBold, boolean ingrandita) throws Exception {
        printText(src, isBold, ingrandita, false, false, false);
    }

    public void printText(String str, boolean isBold) throws Exception {
        printText(str, isBold, false, false, false, false);
    }

    /**
     * Sends nothing when the socket is not connected; otherwise the text, limited by numChar, is
     * logged and written in the platform default charset.
     */
    public void printText(String text) throws Exception {
        if (socketConnection.isConnected()) {
            String v = Utils.substringNoTrim(text, numChar);
            Log.e("", v);
            outputStream.write(v.getBytes());
            outputStream.write(Utils.hexStringToByteArray(""));
        }
    }

    public void newLineFeed() throws Exception {
        if (socketConnection.isConnected()) {
            outputStream.write(Utils.hexStringToByteArray(""));
        }
    }

    /**
     * A num of zero or less sends nothing.
     */
    public void newLineFeed(int num) throws Exception {
        for (int i = 0; i < num; i++) {
            newLineFeed();
        }
    }


    public void fontOne() throws Exception {
        if (socketConnection.isConnected()) {
            outputStream.write(Utils.hexStringToByteArray(""));
        }
    }


    public void fontTwo() throws Exception {
        if (socketConnection.isConnected()) {
            outputStream.write(Utils.hexStringToByteArray(""));
        }
    }

    public void writeBold(boolean bold) throws Exception {
        if (socketConnection.isConnected()) {
            if (bold) {
                outputStream.write(Utils.hexStringToByteArray(""));
            } else {
                outputStream.write(Utils.hexStringToByteArray(""));
            }
        }
    }

    public void cutFeed(boolean feed) throws Exception {
        // With feed true, song(2) runs before the cut.
        if (feed) {
            song(2);
        }
        cutFeed();
    }

    public void cutFeed() throws Exception {
        if (socketConnection.isConnected()) {
            outputStream.write(Utils.hexStringToByteArray(""));
            outputStream.write(Utils.hexStringToByteArray(""));
        }
    }

    public void writeEmph(boolean emph) throws Exception {
        if (socketConnection.isConnected()) {
            if (emph) {
                outputStream.write(Utils.hexStringToByteArray(""));
            } else {
                outputStream.write(Utils.hexStringToByteArray(""));
            }
        }
    }

    public void doubleHeight(boolean status) throws Exception {
        if (socketConnection.isConnected()) {
            if (status) {
                outputStream.write(Utils.hexStringToByteArray(""));
            } else {
                outputStream.write(Utils.hexStringToByteArray(""));
            }
        }
    }


    public void song(int song) throws Exception {
        // Any exception from this first write is printed and ignored, so the repeated writes below
        // still run; a song of zero or less repeats nothing.
        try {
            outputStream.write(new byte[]{}, 0, 4);
        } catch (Exception e) {
            // avoid any exception
            e.printStackTrace();
        }

        if (socketConnection.isConnected()) {
            for (int i = 0; i < song; i++) {
                outputStream.write(Utils.hexStringToByteArray(""));
            }
        }
    }

    public void doubleWidth(boolean status) throws Exception {
        if (socketConnection.isConnected()) {
            if (status) {
                outputStream.write(Utils.hexStringToByteArray(""));
            } else {
                outputStream.write(Utils.hexStringToByteArray(""));
            }
        }
    }

    /**
     * Writes only when Utils.getPrintableImage yields at least one byte; unlike the text methods
     * it does not check the connection first.
     */
    public void printImage(Bitmap bitmap) throws IOException {
        byte[] printable = Utils.getPrintableImage(bitmap);
        if (printable.length > 0)
            outputStream.write(printable, 0, printable.length);
    }


    /**
     * Does nothing if connect never ran; otherwise closes output, then input, each if set, and the
     * socket only while it reports connected.
     */
    public void disconnect() throws Exception {
        if (socketConnection != null) {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (socketConnection.isConnected()) {
                socketConnection.close();
            }
        }
    }

    /**
     * Sends cmd from offset to its end; offset must lie between 0 and cmd.length or write throws
     * IndexOutOfBoundsException.
     */
    public void writeRawByte(byte[] cmd, int offset) throws IOException {
        outputStream.write(cmd,offset,cmd.length - offset);
    }

}
