/*
 * Finds an attached barcode reader among the USB devices and reads one scan from it, either by USB
 * bulk transfers or through a serial port from the posbank library. ScannerBarcodeType.getByDevice
 * picks the path. The expected order is connect, then claimDevice for the USB kind, then
 * writeAndReadFromUsb per scan, then disableReader and releaseDevice. Each read loop runs while
 * the shared complete flag holds, and disableReader clears it. The serial device and open port sit
 * in static fields, so every instance shares them.
 */
package it.brasabex.library.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortIOException;
import com.posbank.hardware.serial.SerialPortManager;
import com.posbank.hardware.serial.SerialPortPreference;

import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SerialBarcodeScanner {
    private static final String TAG = "SERIAL BC LIB";
    /**
     * Timeout in milliseconds for the light command in scannerUSBLuce; disableReader passes its
     * own literal of the same value.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Static, so every instance shares it: loadSerialPorts sets it and serialRead opens it.
     */
    public static SerialPortDevice mSelectedDevce;
    public static SerialPort mSelectedSerialPortItem;
    /**
     * Replaced with a fresh list by each loadSerialPorts call; loadSerialPortConfig applies stored
     * settings to every entry.
     */
    public HashMap<String, SerialPortDevice> mSerialPortDeviceMap;
    private final Context mContext;
    /**
     * This is the loop flag for both read paths. The constructor and the start of each read set
     * it to true. disableReader and a zero byte in a USB packet set it to false, which ends the
     * read in progress.
     */
    private boolean complete;
    private UsbEndpoint in = null;
    private UsbEndpoint out = null;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbDevice usbDevice;
    private UsbInterface intf;
    /**
     * Chosen by connect; the other methods branch on it, and NESSUNO makes them do nothing.
     */
    private ScannerBarcodeType scannerType;

    public SerialBarcodeScanner(Context context) {
        mContext = context;
        scannerType = ScannerBarcodeType.NESSUNO;
        complete = true;
    }

    /**
     * Only the SCANNER type sends a fixed command to the out endpoint first. Any exception, such
     * as one from a missing connection, is caught, so complete is still cleared afterwards.
     */
    public void disableReader() {
        try {
            switch (scannerType) {
                case SCANNER:
                    int timeout1 = 5000;
                    // bulkTransfer returns a negative value on failure and otherwise the number of
                    // bytes sent.
                    int response2 = usbDeviceConnection.bulkTransfer(out, Utils.hexStringToByteArray("16550D"), Utils.hexStringToByteArray("16550D").length, timeout1);
                    if (response2 < 0) {
                        Log.d(TAG, "VOID - Error happened!");
                    } else if (response2 == 0) {
                        Log.d(TAG, "VOID - No data transferred!");
                    } else {
                        Log.d(TAG, "VOID - success!");
                    }
                    break;
                case NEWLAND:
                    break;
                case NESSUNO:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        complete = false;
    }

    /**
     * Needs connect to have set usbDevice and usbDeviceConnection. It takes interface 0 and sorts
     * its endpoints by direction: 0 is host to device (out) and 128 is device to host (in). If
     * several endpoints share a direction, the last one wins.
     */
    public void claimDevice() {
        try {
            switch (scannerType) {
                case SCANNER:
                    intf = usbDevice.getInterface(0);

                    for (int i = 0; i < intf.getEndpointCount(); ++i) {
                        if (intf.getEndpoint(i).getDirection() == 0) {
                            out = intf.getEndpoint(i);
                        } else if (intf.getEndpoint(i).getDirection() == 128) {
                            in = intf.getEndpoint(i);
                        }
                    }
                    Log.e("SERIAL BC LIB", String.valueOf(intf.getEndpointCount()));
                    // The second argument forces the claim, detaching any kernel driver bound to
                    // the interface.
                    if (usbDeviceConnection.claimInterface(intf, true)) {
                        Log.d(TAG, "claim interface succeeded");
                    } else {
                        Log.d(TAG, "claim interface failed");
                        // The field is set to null, so isConnected reports false after this
                        // close.
                        usbDeviceConnection.close();
                        usbDeviceConnection = null;
                    }
                    break;
                case NEWLAND:

                    break;
                case NESSUNO:

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The connection is closed but the field keeps its value, so isConnected still returns true
     * afterwards and connect takes its reopen path.
     */
    public void releaseDevice() {
        try {
            switch (scannerType) {
                case SCANNER:
                    usbDeviceConnection.releaseInterface(intf);
                    usbDeviceConnection.close();
                    break;
                case NEWLAND:

                    break;
                case NESSUNO:

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a fixed command before each USB read. It does nothing while claimDevice has found no
     * out endpoint.
     */
    public void scannerUSBLuce() {
        if (out != null) {
            byte[] data = Utils.hexStringToByteArray("16540D");
            int response = usbDeviceConnection.bulkTransfer(out, data, data.length, TIMEOUT);
            if (response < 0) {
                Log.d(TAG, "Error happened!");
            } else if (response == 0) {
                Log.d(TAG, "No data transferred!");
            } else {
                Log.d(TAG, "success!");
            }
        }

    }

    /**
     * Resets complete so that a reader stopped earlier can run again, then dispatches on the type.
     * Returns null for NESSUNO or when the read throws.
     */
    public String writeAndReadFromUsb() {
        String result = null;
        StringBuilder stringBuilder = null;
        complete = true;

        try {
            switch (scannerType) {
                case SCANNER:
                    stringBuilder = scannerUSBRead();
                    break;
                case NEWLAND:
                    stringBuilder = serialRead();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stringBuilder != null) {
            // Each character that is not an ASCII letter or digit becomes a space, then the ends
            // are trimmed: "\r123-45\n" becomes " 123 45 " and then "123 45".
            result = stringBuilder.toString().replaceAll("[^a-zA-Z0-9]", " ").trim();
        }

        return result;
    }

    /**
     * With a name, the first device in map order whose description contains it, ignoring case,
     * goes into the static mSelectedDevce. If none matches, or the name is empty, mSelectedDevce
     * keeps its earlier value.
     */
    private void loadSerialPorts(String manufactureName) {
        if (mSerialPortDeviceMap != null && !mSerialPortDeviceMap.isEmpty()) {
            mSerialPortDeviceMap.clear();
            mSerialPortDeviceMap = null;
        }

        mSerialPortDeviceMap = SerialPortManager.getDeviceList();
        if (!Utils.isEmpty(manufactureName)) {
            Iterator<Map.Entry<String, SerialPortDevice>> iterator = mSerialPortDeviceMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, SerialPortDevice> item = iterator.next();
                if (item.getValue().getDescription().toLowerCase(Locale.ROOT).contains(manufactureName.toLowerCase(Locale.ROOT))) {
                    mSelectedDevce = mSerialPortDeviceMap.get(item.getKey());
                    return;
                }
            }
        }
    }

    public boolean isConnected() {
        return usbDeviceConnection != null;
    }

    /**
     * Does nothing until loadSerialPorts has filled the map. One preference object is reused, so
     * setDevice must come before each load to read that device's saved settings.
     */
    public void loadSerialPortConfig() {
        if (this.mSerialPortDeviceMap != null) {
            SerialPortPreference mSerialPortPreference = new SerialPortPreference(this.mContext);
            Iterator<String> iterator = this.mSerialPortDeviceMap.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                SerialPortDevice serialPortDevice = this.mSerialPortDeviceMap.get(key);
                if (serialPortDevice != null) {
                    mSerialPortPreference.setDevice(serialPortDevice.getDeviceName());
                    mSerialPortPreference.load();
                    serialPortDevice.setBaudrate(mSerialPortPreference.getBaudrate());
                    serialPortDevice.setDataBits(mSerialPortPreference.getDataBit());
                    serialPortDevice.setStopBits(mSerialPortPreference.getStopBit());
                    serialPortDevice.setParityBits(mSerialPortPreference.getParityBit());
                    serialPortDevice.setFlowControl(mSerialPortPreference.getFlowControl());
                }
            }
        }

    }

    /**
     * When a device and a connection already exist, this stops reading, releases the device and
     * reopens it, returning whether the reopen succeeded. Otherwise it takes the first
     * recognised device. If permission is missing, it only requests it and the call ends with
     * false, so the caller has to call again once permission is granted.
     */
    public boolean connect(final String permission) {
        try {
            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            // On the reopen path, scannerType and usbDevice keep their earlier values.
            // disableReader sends its stop command and clears complete before the interface is
            // released.
            if (usbDevice != null && usbDeviceConnection != null) {
                disableReader();
                releaseDevice();
                usbDeviceConnection = usbManager.openDevice(usbDevice);
                return usbDeviceConnection != null;
            }

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();

            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();

                String manufacturerName = device.getManufacturerName();
                String productName = device.getProductName();
                // The vendor id is passed as a decimal string, for example 1234 becomes "1234".
                ScannerBarcodeType readerType = ScannerBarcodeType.getByDevice(manufacturerName, productName, String.valueOf(device.getVendorId()));

                Log.e("DEVICE USB ", device.getDeviceName() + " " + device.getSerialNumber() + " " + device.getManufacturerName() + " " + productName + device.getDeviceId() + " " + device.getVendorId());

                if (!readerType.equals(ScannerBarcodeType.NESSUNO)) {
                    scannerType = readerType;
                    usbDevice = device;
                    // After a permission request the loop goes on, so a later recognised device
                    // can overwrite scannerType and usbDevice. The call returns false unless such
                    // a later device already has permission.
                    if (!usbManager.hasPermission(device)) {
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(permission), PendingIntent.FLAG_IMMUTABLE);
                        usbManager.requestPermission(device, pendingIntent);

                        // The serial ports are loaded even without USB permission, because the
                        // serial read does not use usbDeviceConnection.
                        if (scannerType.equals(ScannerBarcodeType.NEWLAND)) {
                            loadSerialPorts(scannerType.getManufactureName());
                            loadSerialPortConfig();
                        }
                    } else {
                        usbDeviceConnection = usbManager.openDevice(device);

                        if (scannerType.equals(ScannerBarcodeType.NEWLAND)) {
                            loadSerialPorts(scannerType.getManufactureName());
                            loadSerialPortConfig();
                        }

                        return usbDeviceConnection != null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Loops until a zero byte or disableReader. Each pass reads one packet with a 1000 ms timeout,
     * then waits 500 ms. A timeout returns a negative value and skips the packet.
     */
    private StringBuilder scannerUSBRead() {
        StringBuilder m = new StringBuilder();

        scannerUSBLuce();
        while (complete) {
            // A fresh zeroed buffer each pass means that a short packet ends the read at its first
            // unfilled byte. With a 64-byte maximum and 10 bytes received, byte 10 is 0 and stops
            // the loop. A zero-length transfer ends it at once.
            byte[] bytes = new byte[in.getMaxPacketSize()];
            int large = usbDeviceConnection.bulkTransfer(in, bytes, in.getMaxPacketSize(), 1000);

            if (large >= 0) {
                for (int i = 0; i < in.getMaxPacketSize(); i++) {
                    if (bytes[i] != 0) {
                        // Each byte is cast to char on its own. Bytes above 127 turn into
                        // non-ASCII chars, which the clean-up in writeAndReadFromUsb later
                        // replaces with spaces.
                        Character character = (char) bytes[i];
                        m.append(character);
                    } else {
                        Log.e("Database", "M=" + m);
                        complete = false;
                        break;
                    }
                }
                Log.e("Database", "M=" + m);
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return m;
    }

    /**
     * Drains whatever the port reports as available and grows the buffer as needed. It returns
     * null when nothing was available. The result is built from the whole buffer with the default
     * charset.
     */
    private StringBuilder checkSerialPort() {
        int length = 0;
        int len = 0;

        try {
            len = mSelectedSerialPortItem.available();
        } catch (SerialPortIOException e) {
            e.printStackTrace();
        }

        byte[] buffers = new byte[len];

        while (len > 0) {
            if (length + len > buffers.length) {
                // For example, 5 bytes available and then 3 more: the buffer starts at 5, then
                // grows to 8 so the second read lands at offset 5.
                buffers = Arrays.copyOf(buffers, length + len);
            }
            try {
                mSelectedSerialPortItem.read(buffers, length, len);
            } catch (SerialPortIOException e) {
                e.printStackTrace();
            }

            // The read's return value is not used; each pass counts all len bytes as read.
            length += len;

            try {
                len = mSelectedSerialPortItem.available();
            } catch (SerialPortIOException e) {
                e.printStackTrace();
            }
        }

        return length == 0 ? null : new StringBuilder().append(new String(buffers));
    }

    /**
     * Opens the port of the static mSelectedDevce on every call, flushes it and sets its timeouts.
     * It then polls until data arrives or complete is cleared.
     */
    private StringBuilder serialRead() {
        StringBuilder mM = null;

        try {
            mSelectedSerialPortItem = SerialPortManager.openDevice(mSelectedDevce);
            if (mSelectedSerialPortItem != null) {
                mSelectedSerialPortItem.flush();
                mSelectedSerialPortItem.setTimeout(0, 1000, 0, 1000, 0);
                if (mSelectedSerialPortItem.isValid()) {
                    // the first read's data is discarded
                    checkSerialPort();
                    // This polls with no pause between checks, and stops on non-empty data or when
                    // disableReader clears complete.
                    while (complete && (mM == null || mM.length() == 0)) {
                        mM = checkSerialPort();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The port is closed even when opening or reading threw, so each call starts from a
            // fresh open.
            if (mSelectedSerialPortItem != null) {
                try {
                    mSelectedSerialPortItem.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return mM;
    }
}
