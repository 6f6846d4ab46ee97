/*
 * Opens a serial socket to an already paired Bluetooth device and hands its streams to
 * StreamServer, which runs the reader thread, the buffering and the recipient notifications.
 * Callers set a MAC address or a device name first; StreamServer.open then calls openConnection.
 * openConnection checks the adapter, whether it is enabled and, on Android 12 and later, the
 * BLUETOOTH_CONNECT permission. It then picks a bonded device by address prefix or name prefix and
 * connects. Each failure leaves a ConnectionErrorCode for getConnectionErrorCode, and
 * StreamServer.close calls closeConnection after closing the streams.
 */
package com.velbelio.mpos.connectionlayer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class Bluetooth extends StreamServer implements ICommDevice {

    /**
     * Used for the permission checks. initializeAnnotations runs from StreamServer's constructor
     * before this is assigned, so that method must not read it.
     */
    private final Context context;

    /**
     * Kept so closeConnection can close it. It stays null until a device is found and a socket is
     * created, and until then closeConnection only logs.
     */
    private BluetoothSocket bluetoothSocket;
    private String deviceName = "";
    /**
     * When non-empty, it takes precedence over deviceName in openConnection.
     */
    private String macAddress = null;   //NOSONAR
    private final Logger logger = new Logger("ConnectionLayer: Bluetooth");  //NOSONAR
    /**
     * Null until the first openConnection; each call then sets SUCCESS or a failure code, except
     * the missing-permission exits of the two finder methods.
     */
    private ConnectionErrorCode connectionErrorCode = null;

    boolean connected = false;              //NOSONAR
    boolean discovered = false;             //NOSONAR
    private byte[] gattBuffer = null;       //NOSONAR
    private int gattBufferIndex = 0;        //NOSONAR

    //constructors --------------------------------------------------------------
    public Bluetooth(Context context) {
        this.context = context;
    }

    //private methods ----------------------------------------------------------------------------------
    private BluetoothDevice findBluetoothAdapterByAddress(String macAddress) {
        // Returns the first bonded device whose address starts with macAddress, or null when none
        // matches or the permission is missing. The set's iteration order decides between several
        // matches.
        BluetoothDevice bluetoothDevice = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                (PackageManager.PERMISSION_GRANTED !=
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT))) {
            logger.logWarning("Can't find bluetooth adapter (by address) because BLUETOOTH_CONNECT permission is NOT granted");
            return null;
        }

        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                logger.logInfo("name=" + device.getName() + " MAC=" + device.getAddress());
                if (device.getAddress().startsWith(macAddress)) {
                    bluetoothDevice = device;
                    break;
                }
            }
        }
        return bluetoothDevice;
    }

    private BluetoothDevice findBluetoothAdapterByName(String deviceName) {
        BluetoothDevice bluetoothDevice = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                (PackageManager.PERMISSION_GRANTED !=
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT))) {
            logger.logWarning("Can't find bluetooth adapter (by name) because BLUETOOTH_CONNECT permission is NOT granted");
            return null;
        }

        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                logger.logInfo("name=" + device.getName() + " MAC=" + device.getAddress());
                // Bonded devices can report a null name, so those are skipped instead of throwing.
                if (device.getName() != null && device.getName().startsWith(deviceName)) {
                    bluetoothDevice = device;
                    break;
                }
            }
        }
        return bluetoothDevice;
    }

    /**
     * A non-empty address makes openConnection search by address and ignore the name.
     */
    public void setDeviceAddress(String bluetoothAddress) {
        this.macAddress = bluetoothAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void closeConnection() {
        // Called from StreamServer.close after the streams are closed; it leaves
        // connectionErrorCode and the socket reference unchanged.
        final String dbgTM = "closeConnection()";
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            } else {
                logger.logError(dbgTM + ": bluetoothSocket.close() NOT called because bluetoothSocket obj is NULL");
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.logError("close error: caught exception: " + e.getMessage());
        }
    }

    @Override
    public ConnectionErrorCode getConnectionErrorCode() {
        return connectionErrorCode;
    }

    @Override
    public void initializeAnnotations() {
        // StreamServer's notifyEventToRecipient looks for the recipient method carrying these
        // annotation types when data arrives or the link drops.
        dataReceivedAnnotationType = BluetoothDataReceived.class;
        connectionDroppedAnnotationType = BluetoothConnectionDropped.class;
    }

    @Override
    public boolean openConnection() {
        // The stored code tells failures apart. No adapter or a disabled adapter give
        // INTERFACE_NOT_ENABLED, and a missing permission gives PERMISSION_NOT_GRANTED. No
        // matching bonded device gives DEVICE_NOT_PAIRED. A SecurityException on connect gives
        // FAILED, and no reported UUIDs or an IOException give SERVICE_NOT_FOUND.
        boolean success = false;

        // check that the device support bluetooth
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Unlike the other failures, this branch does not return early; it falls through to the
        // final return with success still false.
        if (bluetoothAdapter == null) {
            // device doesn't support Bluetooth
            logger.logWarning("device does not support Bluetooth");
            connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_INTERFACE_NOT_ENABLED;
        }
        else {
            // check that Bluetooth is enabled
            if (!bluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled
                logger.logWarning("Bluetooth is not enabled");
                connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_INTERFACE_NOT_ENABLED;
                return false;
            } else {
                // Bluetooth is enabled, proceed opening connection
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
                        (PackageManager.PERMISSION_GRANTED !=
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT))) {
                    //handle permission case
                    logger.logWarning("BLUETOOTH_CONNECT permission is NOT granted");
                    connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_PERMISSION_NOT_GRANTED;
                    return false;
                }

                logger.logInfo("Bluetooth is enabled");

                BluetoothDevice bluetoothDevice = null;
                if (!TextUtils.isEmpty(macAddress)) {
                    bluetoothDevice = findBluetoothAdapterByAddress(macAddress);
                } else {
                    bluetoothDevice = findBluetoothAdapterByName(deviceName);
                }
                if (bluetoothDevice == null) {
                    logger.logWarning("Bluetooth device " + deviceName + " not found");
                    connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_DEVICE_NOT_PAIRED;
                    return false;
                } else {
                    // connect Bluetooth device
                    logger.logInfo("Found bluetooth device " + bluetoothDevice.getName());
                    try {
                        ParcelUuid[] uuids = bluetoothDevice.getUuids();
                        // The socket is opened only when the device reports service UUIDs; the
                        // listed values are just logged. A device that reports none fails as
                        // SERVICE_NOT_FOUND.
                        if (uuids != null) {
                            for (ParcelUuid uuid : uuids) {
                                logger.logInfo(uuid.getUuid().toString());
                            }
                            // The socket targets this fixed service UUID, whatever UUIDs the
                            // device listed.
                            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            try {
                                // Blocking connect. An IOException from here goes to the outer
                                // catch and is reported as SERVICE_NOT_FOUND, while a
                                // SecurityException is reported as FAILED.
                                bluetoothSocket.connect();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                logger.logError("bluetooth open connection error: caught exception: " + e.getMessage());
                                connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_FAILED;
                                return false;
                            }
                            logger.logInfo("Bluetooth connection established");
                            // StreamServer's reader loop reads from these protected fields and
                            // send writes to them. They must be set before openConnection returns
                            // true, because open then starts the reader thread.
                            outputStream = bluetoothSocket.getOutputStream();
                            inputStream = bluetoothSocket.getInputStream();
                        } else {
                            connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_SERVICE_NOT_FOUND;
                            return false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.logError("bluetooth open connection error: caught exception: " + e.getMessage());
                        connectionErrorCode = ConnectionErrorCode.CONNECTION_ERROR_SERVICE_NOT_FOUND;
                        return false;
                    }
                }
            }
            // Reached only after the socket connected and both streams were taken.
            connectionErrorCode = ConnectionErrorCode.SUCCESS;
            success = true;
        }
        return success;
    }
}
