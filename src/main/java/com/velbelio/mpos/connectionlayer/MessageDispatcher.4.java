/*
 * Mediates between the app and a payment terminal over a communication stream and a Wlan link.
 * open() starts a dispatcher thread that opens the stream, then authenticates and waits for an
 * end-session message. Handlers answer the terminal's data requests on the Wlan link, and send
 * methods build PaxMessage requests in the shared messageToSend field. performDownloadOperation
 * sends file packets and waits on a lock and condition for a reply placed in
 * operationResponseMessage. refreshStatusFromEndSessionMessage turns the end-session message into
 * per-slot terminal statuses, a POS status and the PosInfo record.
 */
package com.velbelio.mpos.connectionlayer;

import android.os.Looper;
import android.text.TextUtils;

import com.velbelio.mpos.common.Buffer;
import com.velbelio.mpos.common.Utility;
import com.velbelio.mpos.paxplugin.PaxMessage;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class MessageDispatcher implements PosPlugin
{
    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");
    /**
     * Opened by the dispatcher thread in open(), with this dispatcher passed in; while it is null
     * the connection result stays false and open() does not authenticate.
     */
    private ICommDevice myStream = null;
    /**
     * Set to true while performDownloadOperation holds operationCompletedLock and back to false on
     * every exit from it, including the rethrow path.
     */
    private boolean operationInProgress = false;
    /**
     * Awaited by performDownloadOperation with a timeout; another thread must hold
     * operationCompletedLock and signal it after storing operationResponseMessage.
     */
    private Condition operationCompletedCondition;
    private Lock operationCompletedLock;
    /**
     * Guards connectionCompleted so the signal from the dispatcher thread cannot be missed by the
     * thread waiting in open().
     */
    private Lock openLock;
    private Condition openCondition;
    /**
     * The last message from the terminal; the manage* handlers and
     * refreshStatusFromEndSessionMessage read their fields from it.
     */
    private PaxMessage receivedMessage;
    /**
     * Read by performDownloadOperation only after operationCompletedCondition.await returns true.
     */
    private PaxMessage operationResponseMessage;
    /**
     * Each send method replaces this with a new message, fills it and then calls sendMessageToPos.
     */
    private PaxMessage messageToSend;
    /**
     * Supplies the packet sequence, fast mode flag and last-packet flag to
     * performDownloadOperation.
     */
    private FileSendRequest fileSendRequest;
    private String userID;
    private String securityToken;

    /*
    asyncPosSoftwareUpdate
     */
    private boolean asyncPosSoftwareUpdateSupported;

    PaxD200DeviceIdentifier deviceIdentifier;

    private Wlan wlan = new Wlan();

    private PosInfo posInfo;

    private String bufferedPosId;
    private String bufferedPosSoftwareVersion;

    /**
     * Holds one terminal ID per GT slot, indexed 0 to 4; refreshStatusFromEndSessionMessage writes
     * all five, so it must already have at least five elements.
     */
    private String[] bufferedTerminalIds;
    /**
     * One abilitation code per GT slot, matching the five indexes of bufferedTerminalIds.
     */
    private final long[] bufferedTIDAbilitationCodes = {0x00000000,0x00000000,0x00000000,0x00000000,0x00000000};

    /**
     * Written by the dispatcher thread and read by open() after connectionCompleted is seen true
     * under openLock.
     */
    public boolean connectionResult;
    public boolean connectionCompleted;

    private void manageReceiveDataRequest() {
        // The byte count is parsed in base 10; the reply carries what wlan.read returned, whose
        // length can differ from the count asked for, as the two log lines show.
        int iBytesToRead = receivedMessage.getIntegerFieldValue("bytesToRead", 10);
        logger.logInfo("manageReceiveDataRequest: " + iBytesToRead + " bytes to read");
        byte[] dataBuffer = wlan.read(iBytesToRead);
        logger.logInfo("manageReceiveDataRequest: " + dataBuffer.length + " bytes read");
        // Always replies with result 0 once the read returns; nothing here checks the length.
        sendReceiveDataResultToPos(0, dataBuffer);
    }

    private void manageDisconnectRequest() {
        logger.logInfo("manageDisconnectRequest: disconnection request");
        // Closes the Wlan link before the reply, so the terminal is told 0 only after close has
        // returned.
        wlan.close();
        sendDisconnectResultToPos(0);
    }

    private void manageSendDataRequest() {
        Buffer aDataToSend = receivedMessage.getBinaryFieldValue("dataToSend");
        logger.logInfo("manageSendDataRequest: " + aDataToSend.getDataBuffer().length + " bytes to send");
        // The whole buffer goes out in one send, then result 0 is reported.
        wlan.send(aDataToSend.getDataBuffer());
        sendSendDataResultToPos(0);
    }

    private boolean open() {
        // Both flags are reset before the thread starts, so a result left over from an earlier
        // open() cannot end the wait early.
        this.connectionResult = false;
        this.connectionCompleted = false;
        (new Thread() {
            public final void run() {
                logger.logInfo("starting dispatcher task");
                // The dispatcher thread needs its own Looper, prepared before the stream is
                // opened, because Looper.loop() runs on this thread later.
                Looper.prepare();
                if(myStream != null) {
                    connectionResult = myStream.open(MessageDispatcher.this);
                }

                if(connectionResult){
                    logger.logInfo(deviceIdentifier.getCommDeviceType() + " connection established");
                }else{
                    logger.logError(deviceIdentifier.getCommDeviceType() +" connection failed -> " + connectionResult);
                }
                // connectionCompleted is set under openLock before the signal, so a caller that
                // takes the lock later sees the flag and skips await.
                openLock.lock();
                connectionCompleted = true;
                try {
                    openCondition.signal();
                }catch(Exception e){
                    e.printStackTrace();
                    logger.logError( "open - error on openCondition.signal(): "+e.getMessage());
                }
                try {
                    openLock.unlock();
                }catch(Exception e){
                    e.printStackTrace();
                    logger.logError( "open - error on openLock.unlock(): "+e.getMessage());
                }

                if(connectionResult) {
                    logger.logInfo("starting run loop for dispatcher task");
                    // Blocks this thread for the life of the connection; "ending dispatcher task"
                    // is logged only once the loop quits.
                    Looper.loop();
                }else{
                    logger.logInfo("connection failed: run loop for dispatcher task not started");
                }

                logger.logInfo("ending dispatcher task");
            }
        }).start();

        openLock.lock();
        // If the dispatcher thread has already finished, the flag is true and await is skipped;
        // otherwise await releases openLock until the signal.
        if(!this.connectionCompleted) {
            try {
                logger.logInfo("waiting for connection...");
                openCondition.await();
            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("open - connection thread terminated, error on openCondition.await(): "+e.getMessage());
            }
        }
        try{
            openLock.unlock();
        }catch(Exception e) {
            e.printStackTrace();
            logger.logError("open - error on openLock.unlock(): "+e.getMessage());
        }
        logger.logInfo("connection completed: result="+connectionResult);

        if(connectionResult) {
            // The end-session lock is taken before authentication and released by
            // unlockEndSessionLock in both outcomes. This keeps the lock and unlock calls paired
            // around authentication and the wait.
            endSessionLockSingleLock();
            boolean authenticationResult = authentication();
            if(authenticationResult) {
                logger.logInfo("authentication succeeded: wait for end session message");
                waitForEndSession("authentication");
            }else {
                logger.logError("authentication failed: doesn't wait for end session message");
                // A rejected authentication is recorded as POS_STATUS_UNAUTHORIZED, which makes
                // open() return false below.
                setBufferedPosStatusCode(PosStatusCode.POS_STATUS_UNAUTHORIZED, null);
            }
            unlockEndSessionLock("open");
        }
        // The result comes from the buffered POS status, not from connectionResult directly: any
        // status other than DISCONNECTED or UNAUTHORIZED counts as open.
        if(getBufferedPosStatusCode() != PosStatusCode.POS_STATUS_DISCONNECTED &&
                getBufferedPosStatusCode() != PosStatusCode.POS_STATUS_UNAUTHORIZED) {
            return true;
        }
        return false;
    }


    /**
     * Parse the acquirer list field to retrive the array of acquirer descriptions
     * @param acquirerListFieldValue the input string describing the acquirer list field
     * @return array of acquirer information
     */
    private ArrayList<AcquirerInfo> parseAcquirerListField(String acquirerListFieldValue) {
        // Null or empty input yields an empty list. Each record is description, ';', id, ';',
        // logo, newline, all hex-encoded, two characters per byte.
        ArrayList<AcquirerInfo> acquirers = new ArrayList<AcquirerInfo>();
        if (acquirerListFieldValue != null && acquirerListFieldValue.length() > 0) {
            int currIndex = 0;
            // parse the acquirer list field
            while (currIndex < acquirerListFieldValue.length()) {
                // get the acquirer description
                int endIndex = indexOfHexToken(acquirerListFieldValue, "3B", currIndex);
                // parse to the next token ";"
                String idString = acquirerListFieldValue.substring(currIndex, endIndex);
                String acquirerDescription = null;
                try {
                    // Hex text is turned back into bytes by Utility.asciiToHexArray and decoded as
                    // UTF-8; the acquirer id below is not decoded.
                    acquirerDescription = new String(Utility.asciiToHexArray(idString.getBytes()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // get the acquirer id, kept as received
                currIndex = endIndex + 2;
                endIndex = indexOfHexToken(acquirerListFieldValue, "3B", currIndex);
                // parse to the next token ";"
                String acquirerId = acquirerListFieldValue.substring(currIndex, endIndex);

                // get the acquirer logo
                currIndex = endIndex + 2;
                endIndex = indexOfHexToken(acquirerListFieldValue, "0A", currIndex);
                // The last record may lack a trailing 0A. The logo then runs to the end of the
                // field, and the +2 step below moves past the end, so the loop stops.
                if (endIndex < 0) {
                    endIndex = acquirerListFieldValue.length();
                }
                // parse to the end of line
                idString = acquirerListFieldValue.substring(currIndex, endIndex);
                 String acquirerLogo = null;
                try {
                    acquirerLogo = new String(Utility.asciiToHexArray(idString.getBytes()), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // add the acquirer descriptor to the list
                acquirers.add( new AcquirerInfo( acquirerId, acquirerDescription, acquirerLogo));

                // move the index to continue
                currIndex = endIndex + 2;
            }
        }
        return acquirers;
    }

    /**
     * Finds the token only at even positions, so it matches whole hex-encoded bytes. For "A3B5",
     * the "3B" at index 1 spans two bytes and is skipped, and -1 is returned when no aligned match
     * exists.
     */
    private int indexOfHexToken(String value, String token, int fromIndex) {
        int index = value.indexOf(token, fromIndex);
        while (index >= 0 && index % 2 != 0) {
            index = value.indexOf(token, index + 1);
        }
        return index;
    }


    private void performDownloadOperation(String operationName, String responseMessageType, Runnable sendOperationRunnable,
                                          Runnable sendNotificationRunnable, Runnable sendAbortRunnable,
                                          Runnable sendErrorRunnable, int responseTimeout) {

        logger.logInfo("performDownloadOperation(...)");
        // Both refusals report through sendErrorRunnable and return before the lock is taken, so
        // nothing needs releasing.
        if (getBufferedPosStatusCode() == PosStatusCode.POS_STATUS_DISCONNECTED) {
            logger.logError("Pos not connected starting " + operationName + " operation");
            sendErrorRunnable.run();
            return;
        }
        if (getBufferedPosStatusCode() == PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS) {
            logger.logError("cannot perform " + operationName + " while another operation is in progress");
            sendErrorRunnable.run();
            return;
        }

        operationCompletedLock.lock();
        operationInProgress = true;
        boolean all_file_sent = false;
        boolean waitAgain = false;
        // Wait between packets is 3000 ms, or 50 ms in fast mode. After the last packet it becomes
        // responseTimeout seconds, for example 30 gives 30000 ms.
        int responseTimeoutMs = 3000;
        if(fileSendRequest.isFastMode()) responseTimeoutMs=50;
        while (!all_file_sent) {
            // After an unexpected message, waitAgain skips preparing and sending, so the same
            // packet's response is awaited again.
            if (!waitAgain) {
                fileSendRequest.prepareNextPacket();
                boolean bAck;
                try {
                    bAck = sendMessageAndWaitForAcknowledge(operationName,sendOperationRunnable);
                } catch (RuntimeException e) {
                    // The flag is cleared and the lock released before the exception propagates,
                    // so a failed send does not leave the lock held.
                    operationInProgress = false;
                    operationCompletedLock.unlock();
                    throw e;
                }
                if(!bAck) {
                    logger.logError("Not received ACK to send file data, do not wait for " + responseMessageType);
                    sendAbortRunnable.run();
                    operationInProgress = false;
                    break;
                }else{
                    if(fileSendRequest.isLastPacket()){
                        logger.logInfo("All file data sent, wait for response");
                        responseTimeoutMs=responseTimeout*1000;
                    }
                }
            }
            waitAgain = false;
            boolean bResponseReceived=false;
            try {
                // await releases operationCompletedLock while waiting, which lets another thread
                // take it and signal; it returns false on timeout.
                bResponseReceived = operationCompletedCondition.await(responseTimeoutMs,TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logger.logInfo("performDownloadOperation - " +
                        "error on operationCompletedCondition.await(): "+e.getMessage() );
            }
            if (bResponseReceived) {
                // a msg is received: to be checked if is the correct response msg
                logger.logInfo("A msg is received (to be checked if it is the correct response msg)");
                // Both fields are read before the type is checked; result is parsed in base 10.
                String msgType = operationResponseMessage.getStringFieldValue("messageType");
                int result = operationResponseMessage.getIntegerFieldValue("result", 10);
                if(msgType.equals(responseMessageType)) {
                    // In fast mode any matching response ends the download, whether or not the
                    // last packet went out; only the log line differs.
                    if(fileSendRequest.isFastMode()){
                        if(fileSendRequest.isLastPacket()){
                            logger.logInfo("Received message " + responseMessageType + " after sending complete file");
                        }else{
                            logger.logError("Received message " + responseMessageType + " before sending complete file");
                        }
                        sendNotificationRunnable.run();
                        break;
                    }else {
                        // in standard mode the response is received for every packet
                        if (fileSendRequest.isLastPacket()) {
                            logger.logInfo("Received last " + responseMessageType + " message, end of the download");
                            sendNotificationRunnable.run();
                            break;
                        }else{
                            // In standard mode a non-last packet with result 0 falls through, and
                            // the loop sends the next packet.
                            if (result != 0) {
                                logger.logInfo("Received " + responseMessageType + " error reported by terminal");
                                sendNotificationRunnable.run();
                                break;
                            }
                        }
                    }
                }else{
                    logger.logInfo("Received unexpected message "+msgType+" wait again");
                    waitAgain = true;
                }
            }else{
                logger.logInfo("no response received");
                // In fast mode a timeout is the normal pacing between packets, so the loop goes
                // on until the last packet has been sent.
                if (!fileSendRequest.isFastMode() || fileSendRequest.isLastPacket()) {
                    logger.logError("Not received " + responseMessageType + " response to send file message, stop download");
                    sendAbortRunnable.run();
                    break;
                }
            }
        }
        // Reached on every break, including the failed acknowledge, so the flag is cleared and the
        // lock released once.
        operationInProgress = false;
        try {
            operationCompletedLock.unlock();
        }catch(Exception e) {
            e.printStackTrace();
            logger.logError( "performDownloadOperation - "+
                    "end - error on operationCompletedLock.unlock(): "+e.getMessage() );
        }
    }

    private void performOperation(String operationName, String responseMessageType, Runnable sendOperationRunnable,
                                  Runnable sendNotificationRunnable, Runnable sendAbortRunnable,
                                  Runnable sendErrorRunnable, int responseTimeout, boolean hasMoreInteractions) {
        logger.logDebug("Access Method Log:  performOperation ( ... )");
        // Delegates to the nine-argument overload with false as its final argument.
        performOperation(operationName, responseMessageType, sendOperationRunnable,sendNotificationRunnable,
                sendAbortRunnable,sendErrorRunnable,responseTimeout,hasMoreInteractions,false);
    }

    private void refreshStatusFromEndSessionMessage() {
        logger.logInfo("refreshStatusFromEndSessionMessage()");
        // The POS status starts as TO_CONFIGURE and changes only to OPERATIVE. So one slot at 0x30
        // or above makes the POS operative, even if all other slots need recovery.
        PosStatusCode status = PosStatusCode.POS_STATUS_TO_CONFIGURE;

        int[] iTerminalStatuses = { 0, 0, 0, 0, 0 };

        LinkedList<TIDInfo> tidInfoList =new LinkedList<TIDInfo>();

        // Reads fields GT0 to GT4 from the message: terminal ID, a status in base 16 and an
        // abilitation code in base 16.
        for (int i=0; i<5; i++) {
            String fieldName = "GT" + i + "terminalID";
            bufferedTerminalIds[i] = receivedMessage.getStringFieldValue(fieldName);
            String iTerminalStatusFieldName = "GT" + i + "status";
            iTerminalStatuses[i] = receivedMessage.getIntegerFieldValue(iTerminalStatusFieldName, 16);

            String tidAbilitationFieldName = "GT" + i + "TIDAbilitation";
            setBufferedTIDAbilitationCode(i, receivedMessage.getLongFieldValue(tidAbilitationFieldName, 16));

            logger.logInfo("  GT"+String.format("%d",i)+": TID "+bufferedTerminalIds[i]+ " status: 0x"+
                    String.format("%X",iTerminalStatuses[i])+ " TidAbilitation: 0x"+String.format("%X",bufferedTIDAbilitationCodes[i]));
            // Slot status ranges: below 0x12 to configure, 0x12 to 0x2F to recover, 0x30 and above
            // operative. For example, 0x25 gives TO_RECOVER.
            if (iTerminalStatuses[i]<0x12) {
                setBufferedGtStatusCode(i, PosStatusCode.POS_STATUS_TO_CONFIGURE, null);
            } else if (iTerminalStatuses[i]<0x30) {
                setBufferedGtStatusCode(i, PosStatusCode.POS_STATUS_TO_RECOVER, null);
            } else {
                status = PosStatusCode.POS_STATUS_OPERATIVE;
                setBufferedGtStatusCode(i, PosStatusCode.POS_STATUS_OPERATIVE, null);
            }
            String currencyCodeFiledName = "GT" + i + "currency";
            String countryCodeFiledName = "GT" + i + "countryCode";

            // Only slots with a non-null, non-empty terminal ID get a TIDInfo, and the original
            // slot index is kept. With IDs only in slots 1 and 3, the list has two entries with
            // indexes 1 and 3.
            if(bufferedTerminalIds[i] != null) {
                if (!bufferedTerminalIds[i].isEmpty()) {
                    TIDInfo tidInfo = new TIDInfo();
                    tidInfo.setTID(bufferedTerminalIds[i]);
                    // This slot's own status, from the same code ranges as above.
                    tidInfo.setStatus(iTerminalStatuses[i] < 0x12 ? PosStatusCode.POS_STATUS_TO_CONFIGURE :
                            (iTerminalStatuses[i] < 0x30 ? PosStatusCode.POS_STATUS_TO_RECOVER : PosStatusCode.POS_STATUS_OPERATIVE));
                    tidInfo.setOriginalIndex(i);
                    tidInfo.setTidAbilitation(bufferedTIDAbilitationCodes[i]);

                    String currencyCode = receivedMessage.getStringFieldValue(currencyCodeFiledName);
                    logger.logInfo("receivedMessage.getStringFieldValue(GT"+ i + "currency)  -->  " + currencyCode);
                    tidInfo.setCurrencyCode(currencyCode);

                    String countryCode = receivedMessage.getStringFieldValue(countryCodeFiledName);
                    logger.logInfo("receivedMessage.getStringFieldValue(GT"+ i + "countryCode)  -->  " + countryCode);
                    tidInfo.setCountryCode(countryCode);

                    tidInfoList.add(tidInfo);
                }
                else {
                    logger.logInfo("bufferedTerminalIds[" + i + "].isEmpty()  -->  true");
                }
            }
            else {
                logger.logInfo("bufferedTerminalIds[" + i + "]  == null");
            }
        }
        logger.logInfo("tidInfoList.size()  -->  " + tidInfoList.size());
        // The list replaces the one in posInfo even when it is empty.
        posInfo.setTidInfoList(tidInfoList);

        setBufferedPosStatusCode(status, null);

        logger.logInfo("status refreshed: bufferedPosStatusCode=" + getBufferedPosStatusCode());

        bufferedPosId = buildPosIdFrom(receivedMessage);

        bufferedPosSoftwareVersion = receivedMessage.getStringFieldValue("softwareVersion");
        posInfo.setSoftwareRelease(bufferedPosSoftwareVersion);
        posInfo.setProductCode(receivedMessage.getStringFieldValue("productCode"));
        posInfo.setProductRelease(receivedMessage.getStringFieldValue("productRelease"));
        posInfo.setMatricola(receivedMessage.getStringFieldValue(TlvTags.MATRICOLA_TAG.getFieldName()));

        String sCapabilitiesBitmap = receivedMessage.getStringFieldValue("capabilitiesBitmap");
        if (TextUtils.isEmpty(sCapabilitiesBitmap)) {
            if (sCapabilitiesBitmap == null) {
                logger.logInfo("receivedMessage.getStringFieldValue(\"capabilitiesBitmap\")  -->  null");
            }
            else if (sCapabilitiesBitmap.isEmpty()) {
                logger.logInfo("sCapabilitiesBitmap.isEmpty()  -->  true");
            }
            else {
                logger.logError("sCapabilitiesBitmap.length()  -->  " + sCapabilitiesBitmap.length());
            }
            asyncPosSoftwareUpdateSupported = false;
        }
        else {
            logger.logDebug("receivedMessage.getStringFieldValue(\"capabilitiesBitmap\")  -->  " + sCapabilitiesBitmap);
            // The bitmap is parsed as base-16 text; a value that is not valid hex makes
            // Long.parseLong throw NumberFormatException out of this method. When the field is
            // empty, posInfo keeps the bitmap it already held.
            posInfo.setCapabilitiesBitmap(Long.parseLong(sCapabilitiesBitmap, 16));
            logger.logDebug("posInfo.getCapabilitiesBitmap()  ==  " + posInfo.getCapabilitiesBitmap());

            // any bit from bit 31 upwards marks asynchronous software update support
            if ((posInfo.getCapabilitiesBitmap() & ~0x7fffffffL) != 0) {
                asyncPosSoftwareUpdateSupported = true;
            }
            else {
                asyncPosSoftwareUpdateSupported = false;
            }
            logger.logInfo("asyncPosSoftwareUpdateSupported  ==  " + asyncPosSoftwareUpdateSupported);
        }
    }

    private CardInteractionResultCode remapPaxMposCardInteractionResult(int paxMposCardInteractionResult) {
        // Delegates to CardInteractionResultCode.getValue with the code unchanged.
        return CardInteractionResultCode.getValue(paxMposCardInteractionResult);
    }

    /**
     * Remap the PaxMPOS data acquisition result code end transaction step if needed
     * @param paxMposDataAcquisitionResult the PaxMPOS data acquisition result code end transaction step
     * @return the remapped data acquisition result code end transaction
     */
    private DataAcquisitionResultCode remapPaxMposDataAcquisitionResult(int paxMposDataAcquisitionResult) {
        return DataAcquisitionResultCode.getValue(paxMposDataAcquisitionResult);
    }

    /**
     * Remap the PaxMPOS result code end transaction step if needed
     * @param paxMposResultCode the PaxMPOS result code end transaction step
     * @return the remapped result code end transaction
     */
    private TransactionResultCode remapPaxMposResult(int paxMposResultCode) {
        // Any code not listed below, for example 5, stays RESULT_TRANSACTION_DENIED; codes 12 and
        // 13 both map to the host communication error.
        TransactionResultCode mposResult = TransactionResultCode.RESULT_TRANSACTION_DENIED;

        if (paxMposResultCode == 17) {
            mposResult = TransactionResultCode.RESULT_MPOS_LOG_FULL;
        }
        else if (paxMposResultCode == 12 || paxMposResultCode == 13) {
            mposResult = TransactionResultCode.RESULT_BANK_HOST_COMMUNICATION_ERROR;
        }
        else if (paxMposResultCode == 8) {
            mposResult = TransactionResultCode.RESULT_CLOSURE_ERROR;
        }
        else if (paxMposResultCode == 2) {
            mposResult = TransactionResultCode.RESULT_ABORTED_BY_USER;
        }
        else if (paxMposResultCode == 0) {
            mposResult = TransactionResultCode.RESULT_TRANSACTION_PERFORMED;
        }
        else if (paxMposResultCode == 14) {
            mposResult = TransactionResultCode.RESULT_HOST_ABORT_AAAA;
        }
        else if (paxMposResultCode == 15) {
            mposResult = TransactionResultCode.RESULT_HOST_ABORT_BBBB;
        }
        else if (paxMposResultCode == 16) {
            mposResult = TransactionResultCode.RESULT_HOST_ABORT_CCCC;
        }

        return mposResult;
    }

    private String replaceCurrencySignWithEuro(String line) {
        // Replaces every U+FFFD replacement character with the euro sign U+20AC; other characters
        // are left as they are.
        return line.replace("\uFFFD","\u20AC");
    }

    private void sendAckToPos() {
        messageToSend = new PaxMessage();
        // Each send method calls addHeaderDataToMessageToSend with its message type code before
        // adding any fields.
        addHeaderDataToMessageToSend(6);
        sendMessageToPos();
    }

    private void sendAuthenticationRequestToPos() {
        messageToSend = new PaxMessage();
        addHeaderDataToMessageToSend(1);

        // Carries the userID and securityToken fields as they stand when this is called.
        messageToSend.addStringFieldValue("userId", this.userID);
        messageToSend.addStringFieldValue("token", this.securityToken);

        sendMessageToPos();
    }

    private void sendCancelTransactionRequestToPos() {
        messageToSend = new PaxMessage();
        addHeaderDataToMessageToSend(48);
        messageToSend.addStringFieldValue("userId", userID);
        sendMessageToPos();
    }

    /**
     * Send a get card request to pos
     * @param cardInteractionRequest request data providing requested action, selection etc.
     */
    final void sendCardRequestRequestToPos(CardInteractionRequest cardInteractionRequest) {
        messageToSend = new PaxMessage();
        addHeaderDataToMessageToSend(34);

        messageToSend.addStringFieldValue("userId", userID);
        // iccOption and ctlsOption are written in base 16; the other integer fields are written in
        // base 10.
        messageToSend.addStringFieldValue("commandCode", cardInteractionRequest.cardInteractionCommand);
        messageToSend.addStringFieldValue("apduCommand", cardInteractionRequest.apduCommands);
        messageToSend.addIntegerFieldValue("huntingTime", cardInteractionRequest.huntingTime, 10);
        messageToSend.addIntegerFieldValue("magOptions", cardInteractionRequest.magOptions, 10);
        messageToSend.addIntegerFieldValue("iccOption", cardInteractionRequest.iccOption, 16);
        messageToSend.addIntegerFieldValue("ctlsOption", cardInteractionRequest.ctlsOption, 16);
        messageToSend.addIntegerFieldValue("samSlot", cardInteractionRequest.samSlot, 10);

        // For the ATBP command the powerOff flag is sent under the name lastCommand instead of
        // powerOff, as 1 or 0.
        if ("ATBP".equals(cardInteractionRequest.cardInteractionCommand))
        {
            messageToSend.addIntegerFieldValue("lastCommand", cardInteractionRequest.powerOff ? 1 : 0, 10);
        }
        else
        {
            messageToSend.addIntegerFieldValue("powerOff", cardInteractionRequest.powerOff ? 1 : 0, 10);
        }

        sendMessageToPos();
    }

    final void sendCloseSessionRequestToPos(String transactionId) {
        messageToSend = new PaxMessage();
        addHeaderDataToMessageToSend(4);

        messageToSend.addStringFieldValue("userId", userID);
        // Always uses the terminal ID of slot 0, as refreshStatusFromEndSessionMessage last filled
        // it.
        messageToSend.addStringFieldValue("terminalId", bufferedTerminalIds[0]);
        messageToSend.addStringFieldValue("transactionId", transactionId);

        sendMessageToPos();
    }

    private void sendConnectionResultToPos(int retValue) {
        messageToSend = new PaxMessage();
        addHeaderDataToMessageToSend(32778);
        messageToSend.addStringFieldValue("userId", userID);
        // The result is sent as a string built by formatResultString from retValue.
        messageToSend.addStringFieldValue("result", formatResultString(retValue));
        sendMessageToPos();
    }
}
