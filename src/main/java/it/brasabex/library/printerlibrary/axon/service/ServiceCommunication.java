/*
 * Binds to an external Android service by explicit package and class name and exchanges Message
 * objects with it through two Messengers: mServiceRx, supplied by the caller, receives replies,
 * and mServiceTx is built from the binder once the connection callback fires. One shared instance
 * lives in a static field, and the first call that passes a Context creates it. connectService
 * must run and the connection must complete before sendCommand can succeed.
 */
package it.brasabex.library.printerlibrary.axon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class ServiceCommunication {
    private static final String TAG = "ServiceComm";

    private static final String SERVICE_PKG_NAME = "com.apesse.d1.fiscal_core";
    public static final String SERVICE_CLS_NAME = "com.apesse.d1.fiscal_core.FiscalCoreService";
    public static final String SERVICE_NO_PKG_CLS_NAME = "FiscalCoreService";

    public static final int MSG_PROTOCOL = 1;
    public static final int MSG_KEYBOARD = 2;
    public static final int MSG_DISPLAY = 3;
    public static final int MSG_CONFIGURATION = 4;

    private final Context mCont;
    private Messenger mServiceRx, mServiceTx;
    private boolean mBound;
    private String replyPacketData = null;

    /**
     * Runs once on the next successful connection and is then cleared, so it has to be set before
     * the connection completes.
     */
    private Runnable actionOnConnect = null;

    public synchronized String getReplyPacketData() {
        return replyPacketData;
    }

    public synchronized void setReplyPacketData(String new_data) {
        replyPacketData = new_data;
    }

    public void setActionOnConnect(Runnable r) {
        actionOnConnect = r;
    }

    private static ServiceCommunication istance;

    public static ServiceCommunication getIstance() {
        return istance;
    }

    /**
     * Only the first call uses cont and msgIn; later calls return the existing instance unchanged.
     */
    public static ServiceCommunication getIstance(Context cont, Messenger msgIn) {
        if (istance == null)
            istance = new ServiceCommunication(cont, msgIn);

        return istance;
    }

    private ServiceCommunication(Context cont, Messenger messenger) {
        mCont = cont;
        mServiceRx = messenger;
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            mServiceTx = new Messenger(service);
            mBound = true;

            if (actionOnConnect != null) {
                actionOnConnect.run();
                actionOnConnect = null;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // called when the connection with the service has been lost
            mServiceTx = null;
            mBound = false;
        }
    };

    public void connectService() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(SERVICE_PKG_NAME,SERVICE_CLS_NAME));
        // When bindService returns false only an error is logged; mBound stays false, so
        // sendCommand keeps throwing.
        if(!mCont.bindService(i, mConnection, Context.BIND_AUTO_CREATE)){
            Log.e(TAG, "Cannot bind service");
        }
    }

    public void disconnectService() {
        if (mBound) {
            // mBound is reset here because onServiceDisconnected is only called when the
            // connection is lost, not on an explicit unbind.
            mCont.unbindService(mConnection);
            mBound = false;
        }
    }

    public void sendCommand(Message msg) throws RemoteException {
        if (mBound && msg != null) {
            // Setting replyTo lets the service answer to the caller's Messenger; an unbound state
            // or a null msg throws RemoteException instead.
            msg.replyTo = mServiceRx;
            mServiceTx.send(msg);
        } else {
            throw new RemoteException();
        }
    }

    public boolean ismBound() {
        return mBound;
    }
}
