/*
 * Finds a USB receipt printer through the PrinterManager library, gets Android USB permission for
 * it and then turns the IWriteTermic text, image, barcode and drawer calls into calls on the
 * connected Printer. connect() or connection() runs loadPrinters, which rebuilds mPrinterDeviceMap
 * and picks a device whose model matches one of two substrings, then checkPermissions, which is
 * the only place that assigns printer. Every printing method uses printer directly, so a
 * successful connection must come first. One instance is shared through getInstance.
 */
package it.brasabex.library.printerlibrary.escpos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.posbank.printer.Printer;
import com.posbank.printer.PrinterDevice;
import com.posbank.printer.PrinterManager;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class USBTermicPrinter implements IWriteTermic {

    /**
     * Singleton created by whichever getInstance overload runs first; the arguments of any later
     * call are ignored.
     */
    protected static USBTermicPrinter USBTermicPrinternstance = null;
    /**
     * Static, so the selected device is shared by all instances and survives a new instance.
     */
    public static PrinterDevice mSelectedPrinter;
    public PrinterManager mPrinterManager;

    protected int mOptions = 0;
    /**
     * Device list keyed by port path, replaced on each loadPrinters call.
     */
    public HashMap<String, PrinterDevice> mPrinterDeviceMap;
    protected final Context mContext;
    protected String usbPrinterPort;
    protected int USBNumber;
    /**
     * Characters per printed row, used to split and cut text.
     */
    private final int numChar;
    /**
     * Stays null until checkPermissions connects a device.
     */
    protected Printer printer;
    /**
     * Action of the broadcast Intent that Android sends with the USB permission result.
     */
    protected final String PERMISSION_USB;

    protected USBTermicPrinter(Context mContext, String usbPrinterPort, int numChar, String permission_usb) {
        this.mContext = mContext;
        this.USBNumber = 0;
        this.usbPrinterPort = usbPrinterPort;
        this.numChar = numChar;
        this.PERMISSION_USB = permission_usb;
    }

    /**
     * Tries the configured port first and falls back to scanning. Returns false when discovery
     * finds no devices or no model matches.
     */
    protected boolean loadPrinters() {
        if(mPrinterDeviceMap != null && !mPrinterDeviceMap.isEmpty()){
            mPrinterDeviceMap.clear();
            mPrinterDeviceMap = null;
        }
        // The callback returns false, so the Handler does not consume any message in the callback
        // itself.
        Handler handler = new Handler(msg -> false);
        mPrinterManager = new PrinterManager(mContext, handler, null);
        mOptions = 0;
        mPrinterManager.setSerialPorts(null);
        mOptions |= 4;

        mPrinterManager.findPrinters(mOptions);
        mPrinterDeviceMap = mPrinterManager.getDeviceList();
        if (mPrinterDeviceMap != null && !mPrinterDeviceMap.isEmpty()) {
            // The configured port wins only if its device model contains one of the two accepted
            // substrings. Otherwise the whole map is scanned.
            if(!usbPrinterPort.isEmpty() && mPrinterDeviceMap.containsKey(usbPrinterPort)){
                PrinterDevice phone = mPrinterDeviceMap.get(usbPrinterPort);
                if(phone != null) {
                    if (phone.getModel().toLowerCase(Locale.ROOT).contains("usb printer") || phone.getModel().toLowerCase(Locale.ROOT).contains("a8 usb")) { //TODO Correggi xk per altre stampanti non usb printer
                        mSelectedPrinter = mPrinterDeviceMap.get(usbPrinterPort);
                        return checkPermissions();
                    }
                }
            }
            return scanUsbPrinters();
        } else {
            return false;
        }

    }

    public boolean connect(){
        return loadPrinters();
    }


    /**
     * Only type 4 devices need a USB permission check. Any other type counts as already permitted.
     */
    private boolean hasPermission(PrinterDevice device) {
        // device type 4: USB device
        if (device.getDeviceType() == 4) {
            return hasPermissionForUSB((UsbDevice) device.getDeviceContext());
        }
        return true;
    }

    private void requestPermission(PrinterDevice device) {
        if (device.getDeviceType() == 4) {
            requestPermissionForUSB((UsbDevice) device.getDeviceContext());
        }
    }

    /**
     * Takes the first matching entry in map iteration order and stores its key in usbPrinterPort,
     * so getUsbPrinterPort then reports the device actually chosen.
     */
    protected boolean scanUsbPrinters() {
        for(Map.Entry<String, PrinterDevice> device: mPrinterDeviceMap.entrySet()){
            if(!device.getValue().getModel().toLowerCase(Locale.ROOT).contains("usb printer") && !device.getValue().getModel().toLowerCase().contains("a8 usb")) //TODO Correggi xk per altre stampanti non usb printer
                continue;
            mSelectedPrinter = mPrinterDeviceMap.get(device.getKey());
            usbPrinterPort = device.getKey();
            return checkPermissions();
        }
        return false;

    }

    @Override
    public void printIcon(int iconId) {
        // When printNVImage returns 2, the same icon id is sent again as a raw four-byte command.
        if (printer.printNVImage(iconId) == 2) {
            byte[] printIconByte = {0x1c, 0x70, (byte) iconId, 0};
            printer.executeDirectIO(printIconByte);
        }
    }

    public String getUsbPrinterPort() {
        return usbPrinterPort;
    }

    /**
     * UsbManager.requestPermission is asynchronous. On first use the second check usually still
     * fails and this returns false, and a later connect succeeds once the user has granted access.
     */
    private boolean checkPermissions() {

        if (hasPermission(mSelectedPrinter)) {
            printer = mPrinterManager.connectDevice(mSelectedPrinter);
            return true;
        } else {
            requestPermission(mSelectedPrinter);
            if (hasPermission(mSelectedPrinter)) {
                printer = mPrinterManager.connectDevice(mSelectedPrinter);
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean hasPermissionForUSB(UsbDevice device) {
        UsbManager mUsbManager = (UsbManager)
                mContext.getApplicationContext()
                        .getSystemService(Context.USB_SERVICE);

        return mUsbManager.hasPermission(device);
    }


    private void requestPermissionForUSB(UsbDevice device) {
        // Request code 0 and a fixed action string, so repeated requests share one broadcast
        // identity.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                mContext, 0,
                new Intent(PERMISSION_USB), PendingIntent.FLAG_IMMUTABLE);

        UsbManager usbManager = (UsbManager)
                mContext.getSystemService(Context.USB_SERVICE);

        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * The port number is appended as text: usbPort 3 gives "/dev/bus/usb/001/003".
     */
    public static USBTermicPrinter getInstance(Context context, int usbPort, int numChar, String permission_usb) {
        if (USBTermicPrinternstance == null)
            USBTermicPrinternstance = new USBTermicPrinter(context, "/dev/bus/usb/001/00" + usbPort,numChar, permission_usb);
        return USBTermicPrinternstance;

    }

    public static USBTermicPrinter getInstance(Context context, String usbPort, int numChar, String permission_usb) {
        if (USBTermicPrinternstance == null)
            USBTermicPrinternstance = new USBTermicPrinter(context, usbPort, numChar, permission_usb);
        return USBTermicPrinternstance;

    }

    public void LineFeed(int lineNum) {
        printer.lineFeed(lineNum);
    }

    public void drawer(int drawerId) {
        printer.kickOutDrawer(drawerId);
    }

    /**
     * Null or empty text prints nothing and feeds no line. Otherwise one line feed follows the
     * text.
     */
    public void writeText(String string, int alignment, int attribute, int width) {
        if(Utils.isEmpty(string))
            return;
        printer.printText(string, alignment, attribute, width);
        printer.lineFeed(1);
    }

    @Override
    public void writeTextMultiline(String stringa, WritePrinterParams params) {
        stringa=stringa.trim();
        // Double width halves the row limit. With numChar 32, rows are split at 16 characters, and
        // each row then goes through writeText(String, WritePrinterParams).
        List<String> rows=Utils.splitRowBySizeAndWord(stringa, params.isDoubleWidth()?numChar/2:numChar);
        for(String row:rows)
            writeText(row, params);
    }

    @Override
    public void writeText(String toPrint) {
        writeText(toPrint, new WritePrinterParams());
    }

    public void beep(){
        printer.executeDirectIO(Utils.hexStringToByteArray("0x07"));
    }

    public void directIO(String firstSection){
        printer.executeDirectIO(Utils.hexStringToByteArray(firstSection));
    }

    public void directIO(byte[] firstSection){
        printer.executeDirectIO(firstSection);
    }

    @Override
    public void printImage(Bitmap immaginePreview) {
        printer.printBitmap(immaginePreview,1,-1,49);
    }

    public void disconnect(){
        try{
            printer.disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void writeText(String stringa, WritePrinterParams params) {
        if(Utils.isEmpty(stringa))
            return;
        // Flags combine by OR. Bold plus underline gives 16 | 4 = 20.
        int attribute=0;
        // bold
        if(params.isBold())
            attribute|=16;
        // underline
        if(params.isUnderLine())
            attribute|=4;
        // reverse colors
        if(params.isReverse())
            attribute|=0x20;
        // Double width and double height together give 16 | 1 = 17.
        int width=0;
        if(params.isDoubleWidth())
            width|=16;
        if(params.isDoubleHeight())
          width|=1;
        // numChar is the limit, so text is cut to the row width rather than wrapped. Use
        // writeTextMultiline for longer text.
        stringa=Utils.substring(stringa, numChar);
        // The alignment enum ordinal is passed as the numeric alignment value.
        printer.printText(stringa, params.getAlignment().ordinal(), attribute, width);
        printer.lineFeed(1);
    }

    @Override
    public void writeDividerLine(){
        // The 44 dashes are passed through Utils.substring with numChar, so the divider follows
        // the configured row width.
        printer.printText(Utils.substring("--------------------------------------------", numChar), 0, 0, 0);
        printer.lineFeed(1);
    }

    @Override
    public void newLine() {
       newLine(1);
    }

    @Override
    public void setAllignament(WritePrinterParams.Alignment alignment) {
        //TODO fare in modo che il comando sia valido solo se passa da questa
        byte[] align = "a".getBytes();
        // Command bytes are 0x1B, the bytes of "a", then the alignment ordinal. That makes three
        // bytes for a one-character prefix.
        int length = align.length;
        byte[] command = new byte[length + 2];
        command[0] = 0x1B;
        System.arraycopy(align, 0, command, 1, length);
        command[length + 1] = (byte) alignment.ordinal();

        printer.executeDirectIO(command);
    }

    @Override
    public void newLine(int num) {
        LineFeed(num);
    }

    @Override
    public void cutPaper() {
        cutPaper(false);
    }

    @Override
    public void cutPaper(boolean finalize) {
        printer.cutPaper();
        // The beep is sent only when the cut finishes a job.
        if (finalize) this.beep();
    }

    @Override
    public void disableConnection() {
        this.disconnect();
    }

    @Override
    public void stampaImage(byte[] command) {
        this.directIO(command);
    }

    @Override
    public void openDrawer() {
        try {
            // Drawer 0 is used, and exceptions are caught here, unlike in drawer(int).
            printer.kickOutDrawer(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stampaQr(String qr) {
        printer.printQrCode(qr, 1, 49, 8);
    }

    @Override
    public void stampaBarcode(String barcode, int lengthBarcode) {
        printer.print1dBarCode(barcode, lengthBarcode, 49, 8, 10, 1);
    }

    @Override
    public boolean connection() throws Exception {
        boolean value = connect();
        // Waits 700 ms after connecting before the first line feed is sent.
        Thread.sleep(700);
        if (value)
            newLine();
        return value;
    }
}
