/*
 * Singleton adapter over the library's socket protocol master. getInstance lazily creates the
 * shared instance in the inherited static field. init supplies a fixed port, the app's logger and
 * the caller's options to the parent's init. destroyIstance clears the field, so the next
 * getInstance builds a new object.
 */
package it.brasabex.mobipos_order.printer.axon;

import android.content.Context;

import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.library.printerlibrary.axon.socket.AxonMicrelecSocketPrinterProtocolMaster;
import it.brasabex.mobipos_order.logger.MainLogger;

public class AxonMicrelecProtocol extends AxonMicrelecSocketPrinterProtocolMaster {
    
    public void init(String address, boolean waitReply, boolean isFiscal, Context context, int numbHeaderCopy) {
        super.init(address, 9101, context, waitReply, isFiscal, MainLogger.getInstance(context), numbHeaderCopy);
    }
    
    public static IAxonMicrelecProtocol getInstance() {
        if (axonMicrelecPrinterProtocolMasterInstance == null) {
            axonMicrelecPrinterProtocolMasterInstance = new AxonMicrelecProtocol();
        }
        return axonMicrelecPrinterProtocolMasterInstance;
    }
    
    public static void destroyIstance() {
        axonMicrelecPrinterProtocolMasterInstance = null;
    }
}
