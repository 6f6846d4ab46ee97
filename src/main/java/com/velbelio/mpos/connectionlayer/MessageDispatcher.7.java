/*
 * Acts as the PosPlugin that turns caller requests into PAX protocol exchanges with a POS and
 * keeps a buffered copy of what the POS reported: terminal ids, status codes, software version and
 * serial number. init must run first, because it creates the message builder and parser, the lock
 * and condition pairs and the per-terminal arrays. Operations such as dll, imgShowOnPos and
 * getLastTransactionResult each build four runnables (request, response, timeout and failure) and
 * hand them to performOperation. The method then returns the result field that one of those
 * runnables filled in. Callbacks from the connection side (endPosSoftwareUpdate, endPosImgShow,
 * onConnectionDropped) change shared state while holding a lock and signal the matching condition
 * to wake a waiting caller.
 */
package com.velbelio.mpos.connectionlayer;

import com.velbelio.mpos.connectionlayer.listeners.MyCustomObjectListener;
import com.velbelio.mpos.paxplugin.PaxMessage;
import com.velbelio.mpos.paxplugin.PaxMessageBuilder;
import com.velbelio.mpos.paxplugin.PaxMessageParser;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Classe che traduce le chiamate in messaggi inviati al POS secondo il protocollo PAX
 */
public class MessageDispatcher implements PosPlugin {

    /**
     * Every log line from this class is tagged with this component name.
     */
    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");

    // stream di comunicazione con il pos
    private ICommDevice myStream = null;

    // lista dei terminal id e posId e posSoftwareVersion
    private String[] bufferedTerminalIds;
    private String bufferedPosId;
    private String bufferedPosSoftwareVersion;
    private PosInfo posInfo;

    // serial number del pos
    private String posSerialNumber;

    // codice di stato del pos gestito manualmente
    private ReentrantLock bufferedPosStatusCodeLock = new ReentrantLock();
    private PosStatusCode bufferedPosStatusCode;

    // importo in transazione
    private int bufferedAmount;

    // lista dei codici di stato GT buffered gestiti manualmente
    private Lock bufferedGtStatusCodeLock;
    /**
     * Five entries, one per terminal slot; init sets every one to POS_STATUS_TO_CONFIGURE, and
     * getExtendedTIDsInfo walks the same five indexes.
     */
    private PosStatusCode[] bufferedGtStatusCodes;

    // lista manuale dei TIDAbilitation code
    private  Lock bufferedTIDAbilitationCodeLock;
    /**
     * Indexed by acquirerIndex in getTIDAbilitation, so only 0 to 4 are valid; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private final long[] bufferedTIDAbilitationCodes = new long[] {0, 0, 0, 0, 0};

    // oggetti per la gestione dell'invio messaggi con il generatore del protocollo messaggi
    private int messageCounter;
    private int lastReceivedMessageCounter;
    private PaxMessageBuilder paxMessageBuilder;
    private PaxMessageParser paxMessageParser;

    // condition per wait-notify
    private Lock openLock;
    private Condition openCondition;

    private Lock operationCompletedLock;
    private Condition operationCompletedCondition;
    /**
     * Set to true by onConnectionDropped while it holds operationCompletedLock, so a thread woken
     * on operationCompletedCondition can tell a drop from a normal reply; init clears it.
     */
    private boolean bluetoothConnectionDroppedDuringOperation;
    private ReentrantLock endSessionLock;
    private Condition endSessionCondition;

    private Lock requestAcknowledgedLock;
    private Condition requestAcknowledgedCondition;

    // risposta dell'operazione ricevuta dal pos
    private PaxMessage operationResponseMessage;

    // variabile con l'oggetto del risultato della Transazione
    private TransactionResult lastTransactionResult;

    // posStatus result
    private StatusMessageResult statusMessageResult;

    // variabile per la gestione del servizio
    private boolean operationInProgress;

    // risultato del servizio con eventuale stampa
    private ServiceOperationReceipt serviceOperationReceipt;
    /**
     * Package-private; dll's response, timeout and failure runnables all clear it before releasing
     * the end-session lock.
     */
    boolean serviceOperationInProgress;
    private boolean serviceOperationReceiptPresent;

    // visualizzazione immagine sul pos
    ImgShowResultCode imageShowResultCode;
    private Condition imageShowCondition;

    // posSoftwareUpdate
    PosSoftwareUpdateResultCode posSoftwareUpdateResultCode;
    private Lock posSoftwareUpdateLock;
    private Condition posSoftwareUpdateCondition;
    // Lock/Condition usata per notificare che l'update è stato messo in pausa
    private Lock posSoftwareUpdateBlockLock;
    private Condition posSoftwareUpdateBlockCondition;

    /**
     * A long, not a boolean: endPosSoftwareUpdate treats any non-zero value as running, while
     * onConnectionDropped tests only the bits above the low 31.
     */
    private long posSoftwareUpdateRunning;
    private boolean posSoftwareUpdatePaused;
    private boolean posSoftwareUpdatePausedByUser;

    // dll result
    private DllResult dllResult;

    // risultato della visualizzazione immagine sul pos
    private ImgShowOnPosResult imgShowOnPosResult;

    private MyCustomObjectListener listener;

    private boolean asyncPosSoftwareUpdateSupported;

    // user e token per l'autenticazione
    private String userID;
    private String securityToken;

    // codice di errore della connection layer
    private ConnectionErrorCode connectionLayerError;

    // oggetto risultato

    private static final class ResultContext {
        /**
         * Carries one string into the result builders; dll stores paymentBrand here, imgShowOnPos
         * an empty string, and getLastTransactionResult passes a fresh context with data left
         * null.
         */
        String data;
    }

    //region getter


    @Override
    public String getPosId() {
        return bufferedPosId;
    }

    /**
     * Metodo che restituisce il terminalID di default
     *
     * @return il terminal ID del pos
     */
    @Override
    public String getTerminalId() {
        // Slot 0 is the default terminal; after init it is the empty string until dll overwrites
        // it. Before init the array is null and this call throws.
        return bufferedTerminalIds[0];
    }

    @Override
    public long getTIDAbilitation(int acquirerIndex) {
        // Reads the array directly, without taking bufferedTIDAbilitationCodeLock.
        return bufferedTIDAbilitationCodes[acquirerIndex];
    }

    @Override
    public String getPosSoftwareVersion() {
        return bufferedPosSoftwareVersion;
    }

    @Override
    public void init() {
        logger.logInfo("init");

        // The counter restarts at 0 and the last received counter at -1 on every init, so message
        // numbering from an earlier session is not carried over.
        messageCounter = 0;
        lastReceivedMessageCounter = -1;

        paxMessageBuilder = new PaxMessageBuilder();
        paxMessageParser = new PaxMessageParser();

        endSessionLock = new ReentrantLock();
        endSessionCondition = endSessionLock.newCondition();

        bufferedPosStatusCode = PosStatusCode.POS_STATUS_DISCONNECTED;
        bufferedGtStatusCodes = new PosStatusCode[]{ PosStatusCode.POS_STATUS_TO_CONFIGURE,
                                                     PosStatusCode.POS_STATUS_TO_CONFIGURE,
                                                     PosStatusCode.POS_STATUS_TO_CONFIGURE,
                                                     PosStatusCode.POS_STATUS_TO_CONFIGURE,
                                                     PosStatusCode.POS_STATUS_TO_CONFIGURE
        };
        // Replaces the lock created in the field initializer, so any thread still holding the old
        // instance does not exclude callers of the new one.
        bufferedPosStatusCodeLock = new ReentrantLock();
        bufferedGtStatusCodeLock = new ReentrantLock();
        bufferedTIDAbilitationCodeLock = new ReentrantLock();


        openLock = new ReentrantLock();
        openCondition = openLock .newCondition();

        operationCompletedLock = new ReentrantLock();
        operationCompletedCondition = operationCompletedLock.newCondition();
        requestAcknowledgedLock = new ReentrantLock();
        requestAcknowledgedCondition = requestAcknowledgedLock.newCondition();
        bluetoothConnectionDroppedDuringOperation = false;

        // Five empty strings, matching the five status and abilitation slots.
        bufferedTerminalIds = new String[] {"" , "", "" ,"" , ""};
        bufferedPosId = "";
        bufferedPosSoftwareVersion = "";
        posInfo = new PosInfo();
        bufferedAmount = 0;
        // Nota bene : non viene resettato il posSerialNumber

        operationInProgress = false;

        serviceOperationReceipt = null;
        serviceOperationReceiptPresent = false;

        posSoftwareUpdateLock = new ReentrantLock();
        posSoftwareUpdateCondition = posSoftwareUpdateLock.newCondition();
        posSoftwareUpdateBlockLock = new ReentrantLock();
        posSoftwareUpdateBlockCondition = posSoftwareUpdateLock.newCondition();

        // Zero is the "not running" value that endPosSoftwareUpdate checks before it reports a
        // result.
        posSoftwareUpdateRunning = 0;

        userID = "";
        securityToken = "";

        connectionLayerError = ConnectionErrorCode.SUCCESS;

        statusMessageResult = new StatusMessageResult();

        // The listener is dropped on every init, so a caller must register it again afterwards.
        listener = null;

        asyncPosSoftwareUpdateSupported = false;
        posSoftwareUpdatePaused = false;
        posSoftwareUpdatePausedByUser = false;
    }

    /**
     * Callback chiamato quando il pos ha terminato la visualizzazione dell'immagine
     * @param imageShowResultCode   risultato della visualizzazione
     */
    public void endPosImgShow(ImgShowResultCode imageShowResultCode) {

        // The result code is stored while posSoftwareUpdateLock is held, then imageShowCondition
        // is signalled; errors from signal or unlock are only logged and never propagate to the
        // caller.
        posSoftwareUpdateLock.lock();

        this.imageShowResultCode = imageShowResultCode;

        try {
            imageShowCondition.signal();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("endPosImgShow - error on imageShowCondition.signal(): " + e.getMessage());
        }

        try {
            posSoftwareUpdateLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("endPosSoftwareUpdate - error on posSoftwareUpdateLock.unlock(): " + e.getMessage());
        }
    }


    // region Async posSoftwareUpdate
    /**
     * Callback chiamato quando viene ricevuto dal pos il risultato dell'update
     * @param posSoftwareUpdateResultCode   risultato del servizio
     */
    public void endPosSoftwareUpdate(PosSoftwareUpdateResultCode posSoftwareUpdateResultCode) {

        logger.logInfo("Access Method Log:  endPosSoftwareUpdate( "
                + ( posSoftwareUpdateResultCode != null ? posSoftwareUpdateResultCode.name() : "not set" )
                +" )");

        posSoftwareUpdateLock.lock();

        logger.logInfo("posSoftwareUpdateRunning  ==  " + posSoftwareUpdateRunning);

        // The result is accepted only while an update is marked running. The first call resets the
        // value to 0, so a second call, such as the one onConnectionDropped makes, finds 0 and
        // changes nothing.
        if (posSoftwareUpdateRunning != 0) {
            posSoftwareUpdateRunning = 0;
            posSoftwareUpdatePaused = false;
            posSoftwareUpdatePausedByUser = false;

            this.posSoftwareUpdateResultCode = posSoftwareUpdateResultCode;

            logger.logInfo("posSoftwareUpdateResultCode  ==  " + this.posSoftwareUpdateResultCode);

            try {
                // The signal is made under the lock, so the waiter resumes only after the unlock
                // below and sees the result code and the cleared pause flags together.
                posSoftwareUpdateCondition.signal();
            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("endPosSoftwareUpdate - error on posSoftwareUpdateCondition.signal(): " + e.getMessage());
            }
        }


        try {
            posSoftwareUpdateLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("endPosSoftwareUpdate - error on posSoftwareUpdateLock.unlock(): " + e.getMessage());
        }
    }

    @Override
    public boolean isAsyncPosSoftwareUpdateSupported() {
        logger.logDebug("isAsyncPosSoftwareUpdateSupported()");
        return asyncPosSoftwareUpdateSupported;
    }

    @Override
    public boolean isPosSoftwareUpdatePaused() {
        logger.logDebug("isPosSoftwareUpdatePaused()");
        return posSoftwareUpdatePaused;

    }

    @Override
    public long isPosSoftwareUpdateRunning() {
        logger.logDebug("isPosSoftwareUpdateRunning()");
        return posSoftwareUpdateRunning;
    }


    @Override
    public ConnectionErrorCode getConnectionErrorCode() {
        logger.logInfo("getConnectionErrorCode");
        ConnectionErrorCode connectionLayerErrorRet;
        // recupero il risultato dal myStream usato dalla connectionLayer
        if (myStream != null && myStream.getConnectionErrorCode() != null) {
            connectionLayerErrorRet = myStream.getConnectionErrorCode();
            logger.logInfo("connectionLayerErrorRet == " + (connectionLayerErrorRet != null ? connectionLayerErrorRet.name() : "not set"));
            // se connectionErrorCode == SUCCESS vuol dire che
            // nel myStream l'ultimo codice di errore settato e' SUCCESS
            // e quindi si restituisce il codice della connection layer
            if (ConnectionErrorCode.SUCCESS.equals(connectionLayerErrorRet)) {
                connectionLayerErrorRet = connectionLayerError;
            }
        } else {
            logger.logInfo("(myStream.getConnectionErrorCode() == null)");

            // With no stream, or no stream code, only an authentication failure is passed through;
            // any other value, SUCCESS included, is reported as
            // CONNECTION_ERROR_SERVICE_NOT_FOUND.
            if (connectionLayerError.equals(ConnectionErrorCode.CONNECTION_ERROR_AUTHENTICATION_FAILED)) {
                connectionLayerErrorRet = connectionLayerError;
            } else {
                connectionLayerErrorRet = ConnectionErrorCode.CONNECTION_ERROR_SERVICE_NOT_FOUND;
            }
        }

        logger.logInfo("connectionLayerErrorRet == " + (connectionLayerErrorRet != null ? connectionLayerErrorRet.name() : "not set"));

        return connectionLayerErrorRet;
    }

    /**
     * Metodo che recupera l'ultimo risultato ottenuto da una Transazione
     * @return TransactionResult con il riferimento all'ultima transazione completata
     */
    @Override
    public TransactionResult getLastTransactionResult() {

        final Runnable req = new Runnable() {
            @Override
            public void run() {
                sendGetLastResultRequestToPos();
            }
        };

        final Runnable resp = new Runnable() {

            @Override
            public void run() {
                // The result field is parsed in base 16, so a field text of "10" gives 16 before
                // remapPaxMposResult maps it to a TransactionResultCode.
                int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);

                String msgType = operationResponseMessage.getStringFieldValue("messageType");

                // The reply's message type selects the builder. A type other than these five
                // leaves lastTransactionResult null, and null is returned.
                if (msgType.equals("8005")) {
                    lastTransactionResult = buildPaymentResult(resultCode, new ResultContext());
                } else if (msgType.equals("8028")) {
                    lastTransactionResult = buildPreAuthorizationResult(resultCode, new ResultContext());
                } else if (msgType.equals("8029")) {
                    lastTransactionResult = buildRefundResult(resultCode, new ResultContext());
                } else if (msgType.equals("8007")) {
                    lastTransactionResult = buildReversalResult(resultCode, new ResultContext());
                } else if (msgType.equals("8003")) {
                    lastTransactionResult = buildDllResult(resultCode, new ResultContext());
                }
            }
        };

        // in caso di timeout o di errore il risultato resta null
        final Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
            }
        };
        final Runnable onFailed = new Runnable() {
            @Override
            public void run() {
            }
        };

        // Cleared before the exchange so that a timeout or failure, whose runnables do nothing,
        // returns null and not the result of an earlier call.
        lastTransactionResult = null;

        // "*" is passed where dll passes its single reply type "8003", which matches a response
        // runnable that accepts several reply types.
        performOperation("lastTransaction", "*", req, resp, onTimeout, onFailed, 5, false);

        if (lastTransactionResult != null) {
            logTransactionResult(lastTransactionResult);
        }

        return lastTransactionResult;
    }
    
    @Override
    public ExtendedTidInfoResult getExtendedTIDsInfo() {
    	ExtendedTidInfoResult result = new ExtendedTidInfoResult();
    	
        ArrayList<ExtendedTIDInfo> etids = new ArrayList<ExtendedTIDInfo>();  

        // Builds one entry for each of the five slots and records the slot index, so the caller
        // can map each entry back to its index.
        for (int i = 0; i < 5; ++i) {
        	
        	ExtendedTIDInfo etid = new ExtendedTIDInfo();

            etid.setTID( getTerminalId(i) );
            
            // Lookup failures are logged and the entry is still added, just without that value
            // set.
            try {
            	etid.setStatus( getBufferedGtStatusCode(i) );
            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("Exception in getBufferedGtStatusCode(" + i + "): " + e.getMessage());
            }

            etid.setOriginalIndex(i);

            try {
            	etid.setTidAbilitation( getBufferedTIDAbilitationCode(i) );
            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("Exception in getBufferedTIDAbilitationCode(" + i + "): " + e.getMessage());
            }

            // The totals exchange with the POS runs only for slots whose status is operative;
            // other slots get no acquirer list.
            if(PosStatusCode.POS_STATUS_OPERATIVE.equals(etid.getStatus())) {
            	TotalsResult totalsResult = totals( etid.getTID(), 1 );

                ArrayList<TidAcquirerInfo> etidAcquirers = new ArrayList<TidAcquirerInfo>();

                for(TotalsResult.AcquirerStruct acquirer : totalsResult.getAcquirerStructList() ) {
                	// NUL characters are stripped from acquirer names before they are returned.
                	etidAcquirers.add(new TidAcquirerInfo(acquirer.getName().replace("\0",""), acquirer.getCode()));
                }
                
                etid.setAcquirers(etidAcquirers);
            }

            etids.add(etid);
        }

        result.addExtendedTidInfoList( etids );
        
        return result;
    }


    /**
     * Metodo che restituisce il serialNumber del pos
     *
     * @return il serial number del pos
     */
    @Override
    public String getPosSerialNumber() {
        return posSerialNumber;
    }


    @Override
    public PosInfo getPosInfo() {
        return posInfo;
    }


    @Override
    public PosStatus getPosStatus() {
        PosStatus posStatusNullable = new PosStatus();
        posStatusNullable.setPosStatusCode(getBufferedPosStatusCode());
        return posStatusNullable;
    }


    @Override
    public StatusMessageResult getStatusMessageResult() {
        return statusMessageResult;
    }

    
    @Override
    public ServiceOperationReceipt getServiceOperationReceipt() {
        logger.logInfo("getServiceOperationReceipt");

        // The receipt can be read only once. The flag is cleared on the first read, so a second
        // call returns null until a new receipt is flagged present.
        if (!serviceOperationReceiptPresent) {
            logger.logInfo("serviceOperationReceiptPresent == false");
            return null;
        }

        serviceOperationReceiptPresent = false;
        logger.logDebug("serviceOperationReceiptPresent = false");

        return serviceOperationReceipt;
    }

    @Override
    public boolean isServiceOperationReceiptPresent() {
        return serviceOperationReceiptPresent;
    }

    /**
     * Gestisce la caduta della connessione con il pos.
     * Grazie alle annotazioni il metodo gestisce le disconnessioni bluetooth, USB e WLAN
     */
    @BluetoothConnectionDropped
    @UsbConnectionDropped
    @WlanConnectionDropped
    public void onConnectionDropped() {

        logger.logInfo("onConnectionDropped enter");
        
        // The disconnected status is recorded before operationCompletedLock is taken, so status
        // readers see it even while that lock is busy.
        setBufferedPosStatusCode(PosStatusCode.POS_STATUS_DISCONNECTED, null);
        
        // recupero la lock della operazioneCompleted
        operationCompletedLock.lock();

        bluetoothConnectionDroppedDuringOperation = true;

        //se la posSoftwareUpdate era già in pausa  => niente cambia
        //se non lo era
        // - è running? Si => lo metto in pausa
        // - non è running? => significa che l'operazione è fallita
        if ((isPosSoftwareUpdateRunning() & ~0x7fffffffL) != 0) {
            // Il PosSoftwareUpdate è running
            if (!isPosSoftwareUpdatePaused()) {
                // Il posSoftwareUpdate non era in pausa
                // metto in pausa
                logger.logInfo("Async posSoftwareUpdate process PAUSED caused by connection drop");
                // The pause flag is set only if it was clear, so repeated drops during one update
                // log and unlock just once.
                posSoftwareUpdatePaused = true;
                 logger.logInfo("posSoftwareUpdateBlockLock.unlock()");
                try {
                    posSoftwareUpdateBlockLock.unlock();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logError("onConnectionDropped() - error on posSoftwareUpdateBlockLock.unlock(): " + e.getMessage());
                }
            }
        } else {
            logger.logInfo("posSoftwareUpdate process FAILED caused by connection drop");
            // Il posSoftwareUpdate non è running
            endPosSoftwareUpdate(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
        }

        try {
            // The drop flag is already set, so the thread woken here can tell the operation ended
            // through loss of connection.
            operationCompletedCondition.signal();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("onConnectionDropped() - error on operationCompletedCondition.signal(): " + e.getMessage());
        }
        // e sblocco la ConditionLock rilasciando la Lock
        try {
            operationCompletedLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("onConnectionDropped() - error on operationCompletedLock.unlock(): " + e.getMessage());
        }
        logger.logInfo("onConnectionDropped exit");
    }


    @Override
    public DllResult dll(final String terminalId, final BankHost bankHost,
                         final String paymentBrand, final String buf, final DllType dllType)
    {
        final ResultContext context = new ResultContext();
        context.data = paymentBrand;

        // Slot 0 is overwritten before the request is sent, so getTerminalId returns this id from
        // now on, even if the dll then fails.
        bufferedTerminalIds[0] = terminalId;

        final Runnable req = new Runnable() {
            @Override
            public void run() {
                sendDllRequestToPos(terminalId, bankHost, paymentBrand, buf, dllType);
            }
        };

        final Runnable resp = new Runnable() {
            @Override
            public void run() {

                int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);

                logger.logInfo("received 8003 message with paxMposResult="+paxMposResult+" remapped into resultCode="+resultCode);

                dllResult = buildDllResult(resultCode, context);

                // On a reply, the method waits for the end of the session before clearing
                // serviceOperationInProgress and releasing the end-session lock. The timeout and
                // failure paths skip the wait but make the same unlock call.
                waitForEndSession("dll");

                serviceOperationInProgress = false;
                unlockEndSessionLock("dll - response");
            }
        };

        final Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                // A timeout is reported as a communication error and a failure as POS busy, both
                // through the null-result builder that carries the payment brand from context.
                dllResult = buildNullDllResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, context);
                serviceOperationInProgress = false;
                unlockEndSessionLock("dll - timeout");
            }
        };

        final Runnable onFailed = new Runnable() {
            @Override
            public void run() {
                dllResult = buildNullDllResult(TransactionResultCode.RESULT_POS_BUSY, context);
                serviceOperationInProgress = false;
                unlockEndSessionLock("dll - failed");
            }
        };

        // Whichever runnable ran has filled dllResult by the time it is logged and returned.
        performOperation("dll", "8003", req, resp, onTimeout, onFailed, 300, false);
        logTransactionResult(dllResult);
        return dllResult;
    }

    @Override
    public ImgShowOnPosResult imgShowOnPos( final byte[] image,
                                             final int posX,
                                             final int posY,
                                             final int duration)
    {
        final ResultContext context = new ResultContext();
        // An empty string is placed in the context, since an image request has no payment brand to
        // carry.
        context.data = "";

        final Runnable req = new Runnable() {
            @Override
            public void run() {
                sendImgShowOnPosRequestToPos(image, posX, posY, duration);
            }
        };

        final Runnable resp = new Runnable() {
            @Override
            public void run() {

                int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);

                logger.logInfo("received 8020 message with paxMposResult="+paxMposResult+" remapped into resultCode="+resultCode);

                // Only a reply of type 8020 fills the result here; timeouts and failures use the
                // null-result builder below with their own codes.
                imgShowOnPosResult = buildImgShowOnPosSessionResult(resultCode, context);
            }
        };

        final Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                imgShowOnPosResult = buildNullImgShowOnPosSessionResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, context);
            }
        };

        final Runnable onFailed = new Runnable() {
            @Override
            public void run() {
                imgShowOnPosResult = buildNullImgShowOnPosSessionResult(TransactionResultCode.RESULT_POS_BUSY, context);
            }
        };

        // Returns the field set by the runnable that ran; no other value is assigned in this
        // method.
        performOperation("ImgShowOnPosResult", "8020", req, resp, onTimeout, onFailed, 300, false);
        logTransactionResult(imgShowOnPosResult);
        return imgShowOnPosResult;
    }

    // endregion

}
