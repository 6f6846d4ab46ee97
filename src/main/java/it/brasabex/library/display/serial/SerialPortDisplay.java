/*
 * Wraps one serial device for a display: open() gets a SerialPort from SerialPortManager and
 * flushes it. After that, send, receive and checkAvailable work through the shared mPort field and
 * return 0 while it is null. isOpened re-checks the port and drops it once it is no longer usable,
 * and close releases it. I/O errors are printed and reported as 0 rather than thrown.
 */
package it.brasabex.library.display.serial;

import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortIOException;
import com.posbank.hardware.serial.SerialPortManager;

import java.io.IOException;

public class SerialPortDisplay {
    private static final String TAG = "SerialPortDisplay";
    /**
     * Null until open() succeeds, and null again after close() or a failed isOpened() check.
     */
    private SerialPort mPort = null;
    private SerialPortDevice mDevice;

    public SerialPortDisplay(SerialPortDevice device) {
        mDevice = device;
    }

    /**
     * @return true-successfully open false-opened fail
     */
    public boolean open() {
        if (mDevice == null) {
            return false;
        }
        mPort = SerialPortManager.openDevice(mDevice);
        // A null or invalid port is closed if it is open and then discarded, so the object goes
        // back to its unopened state.
        if (mPort == null || !mPort.isValid()) {
            close();
            mPort = null;
            return false;
        }
        mPort.flush();
        return true;
    }

    /**
     * This call has side effects: a valid port is flushed and an open but invalid one is closed.
     * In every false case mPort is cleared, so open() must be called again.
     */
    public boolean isOpened() {
        if (mPort != null) {
            if (mPort.isOpen()) {
                if (mPort.isValid()) {
                    mPort.flush();
                    return true;
                }
                try {
                    mPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mPort = null;
        }
        return false;
    }

    /**
     * @param data   data
     * @param length length
     * @return written bytes len
     */
    public int send(byte[] data, int length) {
        int ret = 0;
        if (mPort == null) {
            return ret;
        }
        try {
            mPort.flush();
            ret = mPort.write(data, length);
        } catch (SerialPortIOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @param data   receive buffer
     * @param offset offset
     * @return received bytes len
     */
    public int receive(byte[] data, int offset) {
        if (mPort == null) {
            return 0;
        }
        try {
            mPort.waitByteTimes(10);
            // Reads every available byte at offset, so the buffer needs room for offset plus that
            // count. With nothing waiting, it returns 0.
            int avlb = mPort.available();
            if (avlb > 0) {
                return mPort.read(data, offset, avlb);
            }
        } catch (SerialPortIOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int checkAvailable() {
        int availableLen = 0;
        if (mPort == null) {
            return 0;
        }
        try {
            availableLen = mPort.available();
        } catch (SerialPortIOException e) {
            e.printStackTrace();
        }
        return availableLen;
    }

    public void close() {
        // A port that exists but is not open stays in mPort.
        if (mPort != null && mPort.isOpen()) {
            try {
                mPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mPort = null;
        }
    }
}
