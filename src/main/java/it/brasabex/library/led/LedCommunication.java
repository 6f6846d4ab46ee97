/*
 * Drives a USB status LED through Android's UsbManager. connect finds an attached device whose
 * vendor id matches the LedUsbType, asks for permission if needed, and opens a connection.
 * claimDevice must then pick the interface and bulk endpoints, because every send method returns
 * false while out is null. The color methods reset the LED, send the payload built by
 * LedUsbType.sendColor, then for BIG_POS2700 send extra frames made by overwriting the first bytes
 * of that same buffer. They sleep between frames, so they block the caller.
 */
package it.brasabex.library.led;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class LedCommunication {
    private static final String TAG = "SERIAL LED";
    private final Context mContext;
    private static final int TIMEOUT = 5000;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint in = null, out = null;
    /**
     * Sets the vendor id to look for and which extra frames are sent; BIG_POS2700 is the only type
     * with its own branches here.
     */
    private LedUsbType ledType;
    private UsbInterface intf;
    private boolean isLoop;

    public LedCommunication(Context context) {
        mContext = context;
        ledType = LedUsbType.NESSUNO;
    }

    public boolean connect(String ACTION_USB_PERMISSION, LedUsbType ledType) {
        boolean result;
        try {
            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            // A new search is done when nothing is open yet or the LED type changed. Otherwise the
            // same device is reopened after the old connection is released.
            if (usbDevice == null || usbDeviceConnection == null || !ledType.equals(this.ledType)) {
                if (usbDevice != null && usbDeviceConnection != null) {
                    releaseDevice();
                }
                this.ledType = ledType;
                usbDevice = null;
                HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
                // The first device with a matching vendor id wins; when none matches, usbDevice
                // stays null.
                for (UsbDevice usb : usbDevices.values()) {
                    if (usb.getVendorId() == ledType.getVendor()) {
                        usbDevice = usb;
                        break;
                    }
                }

                // Without permission, a request is broadcast with ACTION_USB_PERMISSION and
                // false is returned; connect must be called again once permission is granted.
                if (!usbManager.hasPermission(usbDevice)) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    return false;
                } else {
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                }
            } else {
                releaseDevice();
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The field keeps its reference after the close, so this call does not change what isConnected
     * reports.
     */
    public void releaseDevice() {
        try {
            // Only BIG_POS2700 releases its interface once claimed; the connection is closed for
            // every type.
            switch (this.ledType) {
                case BIG_POS2700: {
                    if (intf != null) {
                        usbDeviceConnection.releaseInterface(intf);
                    }
                    break;
                }
            }
            if (usbDeviceConnection != null) {
                usbDeviceConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void claimDevice() {
        try {
            // Other LED types return here without touching the endpoints, so in and out keep any
            // earlier values.
            switch (this.ledType) {
                case BIG_POS2700: {
                    intf = usbDevice.getInterface(0);
                    break;
                }
                default:
                    return;
            }
            // When several endpoints share a direction, the last one found is kept.
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                int inOut = intf.getEndpoint(i).getDirection();
                if (inOut == UsbConstants.USB_DIR_OUT) {
                    out = intf.getEndpoint(i);
                } else if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    in = intf.getEndpoint(i);
                }
            }

            // The claim uses force set to true, which lets Android detach a kernel driver holding
            // the interface. On failure the connection is closed, but the endpoints already chosen
            // stay set.
            if (usbDeviceConnection.claimInterface(intf, true)) {
                Log.d(TAG, "claim interface succeeded");
            } else {
                Log.d(TAG, "claim interface failed");
                usbDeviceConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return usbDeviceConnection != null;
    }

    /**
     * Success depends only on the first payload transfer; the results of the BIG_POS2700 follow-up
     * frames are ignored. Counting reset's pause, the call blocks for about 300 ms plus transfer
     * time.
     */
    public boolean sendColor(String color){
        try {
            reset();
            if (out != null) {
                byte[] data = ledType.sendColor(color);
                if (usbDeviceConnection.bulkTransfer(out, data, data.length, 500) >= 0) {
                    switch (this.ledType) {
                        case BIG_POS2700: {
                            Thread.sleep(100);
                            // The follow-ups reuse the payload buffer. The first changes only byte
                            // 0; the second overwrites bytes 0 to 2 and sends 7 bytes, so bytes 3
                            // to 6 still come from the color payload.
                            data[0] = (byte) 0x03;
                            usbDeviceConnection.bulkTransfer(out, data, data.length, 500);

                            data[0] = (byte) 4;
                            data[1] = (byte) 0x01;
                            data[2] = (byte) 9;
                            Thread.sleep(100);
                            usbDeviceConnection.bulkTransfer(out, data, 7, 500);
                            break;
                        }
                    }
                    return true;
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true whenever out is set, whatever the LED type or transfer result. For BIG_POS2700
     * it sends the two-byte frame, then waits 100 ms before the caller's next frame.
     */
    public boolean reset() {
        try {
            if (out != null) {
                switch (this.ledType) {
                    case BIG_POS2700: {
                        byte[] data = new byte[2];
                        data[0] = (byte) 7;
                        data[1] = (byte) 1;
                        usbDeviceConnection.bulkTransfer(out, data, 2, 500);
                        Thread.sleep(100);
                        break;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A second of 0 falls back to sendColor(color, isLoop). Any other value sends the payload, a
     * copy with byte 0 set to 0x02, and a 7-byte copy with 0x03. It then waits 300 ms and sends a
     * 5-byte frame with the loop flag and the duration.
     */
    public boolean sendColorLoop(String color, long second, boolean isLoop) {
        if(second == 0){
            return sendColor(color, isLoop);
        }
        try {
            reset();
            if (out != null) {
                byte[] data = ledType.sendColor(color);
                if (usbDeviceConnection.bulkTransfer(out, data, data.length, 500) >= 0) {
                    switch (this.ledType) {
                        case BIG_POS2700: {
                            Thread.sleep(100);
                            data[0] = (byte) 0x02;
                            usbDeviceConnection.bulkTransfer(out, data, data.length, 500);

                            data[0] = (byte) 0x03;
                            usbDeviceConnection.bulkTransfer(out, data, 7, 500);
                            Thread.sleep(300);

                            data[0] = (byte) 0x06;
                            data[1] = (byte) 0x09;
                            data[2] = (byte) (isLoop ? 0x01 : 0x00);
                            // Only the low 16 bits of second are sent, low byte first. For 300
                            // (0x012C), time = {0x00, 0x00, 0x01, 0x2C}, so data[3] = 0x2C and
                            // data[4] = 0x01. A negative value skips this step, so bytes 3 and 4
                            // keep the payload's values.
                            if(second > 0){
                                byte[] time = longToByte(second);
                                data[3] = time[3];
                                data[4] = time[2];
                            }
                            usbDeviceConnection.bulkTransfer(out, data, 5, 500);
                            break;
                        }
                    }
                    return true;
                }
            }
        }catch (Exception exception){
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the same way as sendColorLoop, then sends two 3-byte frames instead of the timed one:
     * {4, 1, 9} and {4, 2, flag}, where the flag is 1 for isLoop and 0 otherwise.
     */
    public boolean sendColor(String color, boolean isLoop) {
        try {
            reset();
            if (out != null) {
                byte[] data = ledType.sendColor(color);
                if (usbDeviceConnection.bulkTransfer(out, data, data.length, 500) >= 0) {
                    switch (this.ledType) {
                        case BIG_POS2700: {
                            Thread.sleep(100);
                            data[0] = (byte) 0x02;
                            usbDeviceConnection.bulkTransfer(out, data, data.length, 500);

                            data[0] = (byte) 0x03;
                            usbDeviceConnection.bulkTransfer(out, data, 7, 500);
                            Thread.sleep(100);

                            data[0] = (byte) 4;
                            data[1] = (byte) 0x01;
                            data[2] = (byte) 9;
                            usbDeviceConnection.bulkTransfer(out, data, 3, 500);

                            data[0] = (byte) 4;
                            data[1] = (byte) 2;
                            data[2] = (byte) (isLoop ? 0x01 : 0x00);
                            usbDeviceConnection.bulkTransfer(out, data, 3, 500);
                            break;
                        }
                    }
                    return true;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Splits the low 32 bits of x big-endian; higher bits are dropped.
     */
    private byte[] longToByte(long x) {
        byte[] byteNum = new byte[4];
        for (int i = 0; i < 4; i++) byteNum[3 - i] = (byte) (x >>> (i * 8));
        return byteNum;
    }
}
