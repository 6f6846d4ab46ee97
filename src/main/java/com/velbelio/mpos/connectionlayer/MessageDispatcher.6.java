/*
 * Builds request messages for a payment terminal and runs request/response operations over a
 * transport chosen at connect time (Bluetooth, USB, serial or TCP/IP). Each sender method puts a
 * new PaxMessage into the shared messageToSend field, adds a header code and its fields, then
 * calls sendMessageToPos. The public operations pass a built message and three Runnables to
 * performOperation. Each Runnable stores a result in a shared field, which the operation then
 * returns. Buffered status codes are guarded by locks and change only when checkPosStatusCondition
 * accepts the current state. connectPos creates and opens the stream, and close and disconnectPos
 * shut it down.
 */
package com.velbelio.mpos.connectionlayer;

import android.content.Context;

import com.pax.gl.commhelper.impl.h;
import com.velbelio.mpos.paxplugin.PaxMessage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageDispatcher implements PosPlugin 
{
	/**
	 * Passed to the Bluetooth, UsbCom and SerialCom constructors in connectPos. TcpCom does not
	 * take it.
	 */
	final private Context context;
	private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");
	/**
	 * Replaced by connectPos with a stream for the identifier's transport, and closed by close().
	 * It stays non-null after closing, so a later close() reaches the same object again.
	 */
	private ICommDevice myStream = null;
	PaxD200DeviceIdentifier deviceIdentifier;
	/**
	 * Every closeSession branch sets this back to false.
	 */
	boolean serviceOperationInProgress;

	/**
	 * connectPos resets this to SUCCESS at its start, before any stream is built or opened.
	 */
	private ConnectionErrorCode connectionLayerError;

	private String userID;
	private boolean posSoftwareUpdatePaused;
    private Lock bufferedGtStatusCodeLock;
    /**
     * Written only by setBufferedGtStatusCode, while it holds bufferedGtStatusCodeLock.
     */
    private PosStatusCode[] bufferedGtStatusCodes;
    /**
     * This is the only lock created at declaration. setBufferedPosStatusCode still checks it for
     * null before locking and unlocking.
     */
    private ReentrantLock bufferedPosStatusCodeLock = new ReentrantLock();
    private PosStatusCode bufferedPosStatusCode;
    private Lock bufferedTIDAbilitationCodeLock;
    /**
     * There are five slots, all starting at zero, so setBufferedTIDAbilitationCode accepts index 0
     * to 4 only.
     */
    private final long[] bufferedTIDAbilitationCodes = {0L, 0L, 0L, 0L, 0L};
    /**
     * Element 0 is the default terminal ID. The reverse and totals requests fall back on it.
     */
    private String[] bufferedTerminalIds;
    
    /**
     * There is a single message under construction. Each sender overwrites it, so one send must
     * finish building and sending before another sender starts.
     */
    private PaxMessage messageToSend;
    /**
     * The response Runnables read their result fields from this message.
     */
    private PaxMessage operationResponseMessage;
    
    /**
     * waitForEndSession waits on endSessionCondition, and each closeSession branch then calls
     * unlockEndSessionLock.
     */
    private ReentrantLock endSessionLock;
    private Condition endSessionCondition;
        
    /**
     * The public operations do not return a result directly. Their Runnables write these fields,
     * and each operation reads its field after performOperation returns.
     */
    private CardInteractionResult cardInteractionResult;
    private DataAcquisitionResponse dataAcquisitionResponse;
    private CloseSessionResult closeSessionResult;
    private CustomCardReadingResult customCardReadingResult;
    
    // Text shared between an operation and the builders of its result
    private static final class ResultHolder
    {
        /**
         * closeSession sets this to an empty string before use. customCardReading leaves it null.
         */
        String text;
        
        private ResultHolder()
        {
        }
    }
    
    /**
     * Sends header 0x7 with optional userId, terminalId and transactionId. optype decides the
     * extra fields. optype 2 adds retroactive-reversal fields and requires a non-null
     * reverseOpOptions. optype 3 and 4 add tag9F8656_data. Any other value adds neither.
     */
    final void sendReverseRequestToPos(int optype,String transactionId, RetroactiveReversalInputData reverseOpOptions, String addDataField47, String addDataField48)
    {
        logger.logDebug("sendReverseRequestToPos (" + optype + ", {" + transactionId + "}, retroactiveReversalInputData)");
        logger.logDebug("reverseOpOptions  ");

        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(0x7);
        if (this.userID != null)
        {
            this.messageToSend.addStringFieldValue("userId", this.userID);
        }

        // The log line reads element 0 before its null check, so bufferedTerminalIds itself must
        // be non-null.
        logger.logDebug(h.a("bufferedTerminalIds[0]  == ").append(this.bufferedTerminalIds[0]).toString());
        if (this.bufferedTerminalIds[0] != null)
        {
            this.messageToSend.addStringFieldValue("terminalId", this.bufferedTerminalIds[0]);
        }

        if (transactionId != null)
        {
            this.messageToSend.addStringFieldValue("transactionId", transactionId);
        }

        logger.logDebug("sendReverseRequestToPos  == " + optype);

        // For example, a preauth code of null gives reversalType 1. A code of "X1" gives
        // reversalType 2 plus the code field. An empty string adds no reversalType and no code.
        if (optype == 2)
        {
            if (reverseOpOptions.getPreauth_code() == null)
            {
                this.messageToSend.addIntegerFieldValue("reversalType", 1, 10);
            }
            else
            {
                if (!reverseOpOptions.getPreauth_code().isEmpty())
                {
                    this.messageToSend.addIntegerFieldValue("reversalType", 2, 10);
                    this.messageToSend.addStringFieldValue("retroactive_reversal_preauth_code", reverseOpOptions.getPreauth_code());
                }
            }
            // Each remaining reversal detail is added only when its getter returns non-null. Empty
            // strings are still sent here.
            if (reverseOpOptions.getPan_abi() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_pan_abi", reverseOpOptions.getPan_abi());
            }
            if (reverseOpOptions.getAiic() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_aiic", reverseOpOptions.getAiic());
            }
            if (reverseOpOptions.getOp_amount() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_amount", reverseOpOptions.getOp_amount());
            }
            if (reverseOpOptions.getOp_stan() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_stan", reverseOpOptions.getOp_stan());
            }
            if (reverseOpOptions.getOp_authorization_code() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_aut", reverseOpOptions.getOp_authorization_code());
            }
            if (reverseOpOptions.getOp_date() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_date", reverseOpOptions.getOp_date());
            }
            if (reverseOpOptions.getOp_time() != null)
            {
                this.messageToSend.addStringFieldValue("retroactive_reversal_time", reverseOpOptions.getOp_time());
            }
        }

        // optype 3 sends tag value 0 and optype 4 sends 1. Both are written with the same 10
        // argument as the other integer fields.
        if (optype == 3)
        {
            this.messageToSend.addIntegerFieldValue("tag9F8656_data", 0, 10);
        }

        if (optype == 4)
        {
            this.messageToSend.addIntegerFieldValue("tag9F8656_data", 1, 10);
        }

        // Unlike the reversal details above, these two fields are skipped when they are empty as
        // well as when they are null.
        if (addDataField47 != null && !addDataField47.isEmpty())
        {
            this.messageToSend.addStringFieldValue("retroactive_addDataField47", addDataField47);
        }

        if (addDataField48 != null && !addDataField48.isEmpty())
        {
            this.messageToSend.addStringFieldValue("retroactive_addDataField48", addDataField48);
        }

        this.sendMessageToPos();
    }
    
    private void sendSendDataResultToPos(int result)
    {
        // Sends header 0x800B whose only field is the formatted result.
        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(0x800B);
        this.messageToSend.addStringFieldValue("result", this.formatResultString(result));
        this.sendMessageToPos();
    }
    
    /**
     * Sends one packet of a file per call, with the file's name, type, size and fastMode on every
     * packet. If getNextPacket returns null, the built message is dropped and nothing is sent.
     */
    final void sendSendFileToTerminalRequestToPos(FileSendRequest fileSendRequest)
    {
        this.logger.logInfo("sendSendFileToTerminalRequestToPos(...)");
        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(0x33);
        this.messageToSend.addStringFieldValue("userId", this.userID);
        this.messageToSend.addStringFieldValue("fileName", fileSendRequest.getFileName());
        // fileType is written with 16 as the last argument, while fileSize and the packet fields
        // use 10.
        this.messageToSend.addIntegerFieldValue("fileType", fileSendRequest.getFileType().getValue(), 16);
        this.messageToSend.addIntegerFieldValue("fileSize", fileSendRequest.getFileSize(), 10);
        // The owner is sent only when it is non-null and non-empty.
        if (fileSendRequest.getFileOwner() != null && fileSendRequest.getFileOwner().length() > 0)
        {
            this.messageToSend.addStringFieldValue("fileOwner", fileSendRequest.getFileOwner());
        }
        this.messageToSend.addIntegerFieldValue("fastMode", fileSendRequest.isFastMode() ? 1 : 0, 10);
        FileSendRequestPacket nextPacket = fileSendRequest.getNextPacket();
        if (nextPacket != null)
        {
            this.messageToSend.addIntegerFieldValue("fileOffset", nextPacket.getOffset(), 10);
            this.messageToSend.addBinaryFieldValue("fileData", nextPacket.getData());
            // The boolean flags are encoded as 1 or 0. For example, the final packet carries
            // lastPacket 1.
            this.messageToSend.addIntegerFieldValue("lastPacket", nextPacket.isLast() ? 1 : 0, 10);
            this.sendMessageToPos();
        }
    }
    
    private void sendStartMenuRequestToPos(String menuIdentifier)
    {
        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(9);
        this.messageToSend.addStringFieldValue("userId", this.userID);
        this.messageToSend.addStringFieldValue("menuIdentifier", menuIdentifier);
        this.sendMessageToPos();
    }
    
    private void sendStartSoftwareUpdateRequestToPos()
    {
        this.logger.logDebug("Access Method Log: sendStartSoftwareUpdateRequestToPos()");
        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(0x15);
        this.messageToSend.addStringFieldValue("userId", this.userID);
        this.sendMessageToPos();
    }
    
    final void sendTotalResetRequestToPos(String transactionId)
    {
        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(0x35);
        this.messageToSend.addStringFieldValue("userId", this.userID);
        this.messageToSend.addStringFieldValue("transactionId", transactionId);
        this.sendMessageToPos();
    }
    
    /**
     * A null terminalId falls back to the buffered terminal ID at element 0, which itself may be
     * null.
     */
    final void sendTotalsRequestToPos(String terminalId, int optype)
    {
        this.messageToSend = new PaxMessage();
        this.addHeaderDataToMessageToSend(17);
        if (terminalId == null)
        {
            terminalId = this.bufferedTerminalIds[0];
        }
        this.messageToSend.addStringFieldValue("terminalId", terminalId);
        this.messageToSend.addStringFieldValue("userId", this.userID);
        this.messageToSend.addIntegerFieldValue("optype", optype, 10);
        this.sendMessageToPos();
    }
    
    /**
     * Writes the code at index only when checkPosStatusCondition accepts the expected codes, and
     * returns whether it wrote. The index must lie within bufferedGtStatusCodes.
     */
    private boolean setBufferedGtStatusCode(int index, PosStatusCode gtPosStatusCode, PosStatusCode[] expectedGtPosStatusCodes)
    {
        this.bufferedGtStatusCodeLock.lock();
        boolean updated;
        if (this.checkPosStatusCondition(expectedGtPosStatusCodes))
        {
            this.bufferedGtStatusCodes[index] = gtPosStatusCode;
            updated = true;
        }
        else
        {
            updated = false;
        }
        // A failure to unlock is printed and logged, not rethrown, so the caller still gets the
        // update flag.
        try
        {
            this.bufferedGtStatusCodeLock.unlock();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger logger = this.logger;
            b.a(e, h.a("setBufferedGtStatusCode - error on bufferedGtStatusCodeLock.unlock(): "), logger);
        }
        return updated;
    }
    
    private boolean setBufferedPosStatusCode(PosStatusCode posStatusCode, PosStatusCode[] expectedPosStatusCodes)
    {
        boolean updated;
        this.logger.logInfo(">>>  setBufferedPosStatusCode ( ... )");
        // A null lock means the check and write run unguarded.
        if (this.bufferedPosStatusCodeLock != null)
        {
            this.bufferedPosStatusCodeLock.lock();
        }
        // disconnectPos passes null expected codes. Whether that passes depends on
        // checkPosStatusCondition.
        if (this.checkPosStatusCondition(expectedPosStatusCodes))
        {
            this.bufferedPosStatusCode = posStatusCode;
            updated = true;
        }
        else
        {
            updated = false;
        }

        // Unlocking only when this thread holds the lock avoids an IllegalMonitorStateException
        // when the lock was never taken.
        if (this.bufferedPosStatusCodeLock != null && this.bufferedPosStatusCodeLock.isHeldByCurrentThread())
        {
            try
            {
                this.bufferedPosStatusCodeLock.unlock();
                return updated;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger logger = this.logger;
                b.a(e, h.a("setBufferedPosStatusCode - error on bufferedPosStatusCodeLock.unlock(): "), logger);
                return updated;
            }
        }
        return updated;
    }
    
    /**
     * Stores the code under bufferedTIDAbilitationCodeLock. The index must be 0 to 4 because of
     * the array's five slots.
     */
    private void setBufferedTIDAbilitationCode(int index, long tidAbilitationCode)
    {
        this.bufferedTIDAbilitationCodeLock.lock();
        this.bufferedTIDAbilitationCodes[index] = tidAbilitationCode;
        try
        {
            this.bufferedTIDAbilitationCodeLock.unlock();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger logger = this.logger;
            b.a(e, h.a("setBufferedTIDAbilitationCode - error on bufferedTIDAbilitationCodeLock.unlock(): "), logger);
        }
    }
    
    private void startAutomaticOperation()
    {
        // Moves the status to OPERATION_IN_PROGRESS only when it is currently OPERATIVE.
        int statusSet = this.setBufferedPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS, new PosStatusCode[]{PosStatusCode.POS_STATUS_OPERATIVE}) ? 1 : 0;
        this.messageToSend = new PaxMessage();
        // 32790 is 0x8016 written in decimal.
        this.addHeaderDataToMessageToSend(32790);
        this.messageToSend.addStringFieldValue("userId", this.userID);
        // result 0 when the status could be set, 1 otherwise
        this.messageToSend.addStringFieldValue("result", this.formatResultString(statusSet ^ 1));
        this.sendMessageToPos();
    }
    
    /**
     * Releases endSessionLock only if the current thread holds it, so callers on other threads do
     * nothing. The name is used only to label the error log.
     */
    private void unlockEndSessionLock(String callingMethodName)
    {
        if (this.endSessionLock != null && this.endSessionLock.isHeldByCurrentThread())
        {
            try
            {
                this.endSessionLock.unlock();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                StringBuilder message = (new StringBuilder()).append(callingMethodName).append(" - timeout - error on endSessionLock.unlock(): ");
                Logger logger = this.logger;
                b.a(e, message, logger);
            }
        }
    }
    
    /**
     * Blocks for up to ten seconds on endSessionCondition. Condition.await requires the caller to
     * hold the condition's lock. An IllegalMonitorStateException or an interrupt lands in the
     * catch and is logged.
     */
    private void waitForEndSession(String callingMethodName)
    {
        try
        {
            // await returns false when the ten seconds pass without a signal. That case is logged,
            // and the method returns normally either way.
            boolean signalled = this.endSessionCondition.await(10L, TimeUnit.SECONDS);
            if (!signalled)
            {
                this.logger.logError(callingMethodName + "timeout waiting end session message 0017");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            StringBuilder message = (new StringBuilder()).append(callingMethodName).append(" - error waiting for end session message 0017: ");
            Logger logger = this.logger;
            b.a(e, message, logger);
        }
    }
    
    /**
     * Sends the cancel request directly, with no performOperation call, no waiting and no result.
     */
    @Override
    public void cancelTransaction()
    {
        this.sendCancelTransactionRequestToPos();
    }
    
    /**
     * The first Runnable reads resultCode and maps it to a result. The second builds a
     * communication-error result and the third a busy result. performOperation decides which one
     * runs. This is the only operation here that passes a trailing true.
     */
    @Override
    public CardInteractionResult cardInteraction(CardInteractionRequest cardInteractionRequest)
    {
        this.performOperation("cardInteraction", "8022", MessageDispatcher$r.a(new MessageDispatcher$r(this), cardInteractionRequest), new Runnable()
        {
            @Override
            public final void run()
            {
                // resultCode is read with 10 as the last argument, whereas the operations below
                // read "result" with 16.
                int resultCode = operationResponseMessage.getIntegerFieldValue("resultCode", 10);
                CardInteractionResultCode cardInteractionResultCode = MessageDispatcher.this.remapPaxMposCardInteractionResult(resultCode);
                logger.logInfo("received NEW CODE message with paxMposResult=" + resultCode + " remapped into resultCode=" + cardInteractionResultCode);
                MessageDispatcher.this.cardInteractionResult = MessageDispatcher.this.buildCardInteractionResult(cardInteractionResultCode);
            }
        }, new Runnable()
        {
            @Override
            public final void run()
            {
                MessageDispatcher.this.cardInteractionResult = MessageDispatcher.this.buildNullCardInteractionResult(CardInteractionResultCode.RESULT_POS_COMMUNICATION_ERROR);
            }
        }, new Runnable()
        {
            @Override
            public final void run()
            {
                MessageDispatcher.this.cardInteractionResult = MessageDispatcher.this.buildNullCardInteractionResult(CardInteractionResultCode.RESULT_POS_BUSY);
            }
        }, 300, false, true);
        return this.cardInteractionResult;
    }
    
    /**
     * Does nothing before the first connectPos, when no stream exists.
     */
    public void close()
    {
    	if (this.myStream != null)
    	{
    		this.myStream.close();
    	}
    }

    /**
     * The response branch builds the result, then waits up to ten seconds for the end-session
     * signal before clearing serviceOperationInProgress. The other two branches clear it at once.
     * Every branch finishes by calling unlockEndSessionLock.
     */
    @Override
    public CloseSessionResult closeSession()
    {
        final ResultHolder holder = new ResultHolder();
        holder.text = "";
        // The label passed here is "pay" with code 8004, not closeSession.
        this.performOperation("pay", "8004", MessageDispatcher$w0.a(new MessageDispatcher$w0(this)), new Runnable()
        {
            @Override
            public final void run()
            {
                int result = operationResponseMessage.getIntegerFieldValue("result", 16);
                TransactionResultCode transactionResultCode = MessageDispatcher.this.remapPaxMposResult(result);
                MessageDispatcher.this.closeSessionResult = MessageDispatcher.this.buildCloseSessionResult(transactionResultCode, holder);
                // Because the wait comes before the flag is cleared, serviceOperationInProgress
                // stays true until the signal arrives or the wait times out.
                MessageDispatcher.this.waitForEndSession("closeSession");
                MessageDispatcher.this.serviceOperationInProgress = false;
                MessageDispatcher.this.unlockEndSessionLock("closeSession - response");
            }
        }, new Runnable()
        {
            @Override
            public final void run()
            {
                MessageDispatcher.this.closeSessionResult = MessageDispatcher.this.buildNullCloseSessionResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, holder);
                MessageDispatcher.this.serviceOperationInProgress = false;
                MessageDispatcher.this.unlockEndSessionLock("closeSession - timeout");
            }
        }, new Runnable()
        {
            @Override
            public final void run()
            {
                logger.logInfo("failedLockBlock - run() start");
                MessageDispatcher.this.closeSessionResult = MessageDispatcher.this.buildNullCloseSessionResult(TransactionResultCode.RESULT_POS_BUSY, holder);
                MessageDispatcher.this.serviceOperationInProgress = false;
                MessageDispatcher.this.unlockEndSessionLock("closeSession - failed");
            }
        }, 300, false);
        // The result is logged after whichever branch ran, including the error and busy results.
        this.logTransactionResult(this.closeSessionResult);
        return this.closeSessionResult;
    }
    
    /**
     * Builds a stream for the identifier's transport, but opens it only when the buffered status
     * is DISCONNECTED or UNAUTHORIZED. Otherwise it keeps the earlier stream and returns false.
     * The cast throws ClassCastException for any identifier that is not a PaxD200DeviceIdentifier.
     */
    @Override
    public boolean connectPos(DeviceIdentifier deviceIdentifier)
    {
        boolean open = false;
        this.logger.logInfo("connectPos");
        this.connectionLayerError = ConnectionErrorCode.SUCCESS;
        this.deviceIdentifier = (PaxD200DeviceIdentifier)deviceIdentifier;
        ICommDevice previousStream = this.myStream;
        switch (this.deviceIdentifier.getCommDeviceType())
        {
            case BLUETOOTH:
                this.myStream = new Bluetooth(context);
                // With no MAC address the Bluetooth stream is given a device name, and otherwise
                // the exact address.
                if (this.deviceIdentifier.getMacAddress() == null)
                {
                	((Bluetooth)this.myStream).setDeviceName("MPAY");
                }
                else
                {
                	((Bluetooth)this.myStream).setDeviceAddress(this.deviceIdentifier.getMacAddress());
                }
                break;
            case USB:
                this.myStream = new UsbCom(context);
                break;
            case SERIAL:
                this.myStream = new SerialCom(context, this.deviceIdentifier.getDeviceName());
                break;
            case TCPIP:
                this.myStream = new TcpCom(this.deviceIdentifier.getIpAddress(), this.deviceIdentifier.getIpPort());
                break;
            // An unlisted transport type leaves the earlier stream in myStream.
            default:
                break;
        }

        this.logger.logInfo(h.a("getBufferedPosStatusCode()  -->  ").append(this.getBufferedPosStatusCode()).toString());
        // The status is read up to three times here, so each comparison uses a fresh value.
        if (getBufferedPosStatusCode() == PosStatusCode.POS_STATUS_DISCONNECTED || getBufferedPosStatusCode() == PosStatusCode.POS_STATUS_UNAUTHORIZED)
        {
            open = this.open();
            this.logger.logInfo("connectPos result == " + open);
            // A failed open closes the new stream at once, and the method returns false.
            if(open == false)
                close();

        }
        else
        {
            this.logger.logInfo("FORCED connectPos return false: because status is already connected: PosStatusCode != POS_STATUS_DISCONNECTED, POS_STATUS_UNAUTHORIZED");
            // The open stream stays referenced so that close() still reaches it.
            this.myStream = previousStream;
        }
        
        return open;
    }
    
    /**
     * Sends every argument through the 801E builder and maps the hex "result" field to a
     * TransactionResultCode. A timeout gives a communication-error result and a failed start gives
     * a busy result, both with a null holder text.
     */
    @Override
    public CustomCardReadingResult customCardReading(int operationType, String textMessage, int minLength, int maxLength, String substFormat, int countOfDigitsShownLR, int clockSign, String textOperation, int decimalPrecisionField4, int manualEntryMaskMode, String amount, int keyboardShownSign, int selectDifferentCardSign, String pan, int totalNumberFields, int fieldNumber, String fieldValue)
    {
        final ResultHolder holder = new ResultHolder();
        this.performOperation("Custom Card Reading", "801E", MessageDispatcher$J.a(new MessageDispatcher$J(this), operationType, textMessage, minLength, maxLength, substFormat, countOfDigitsShownLR, clockSign, textOperation, decimalPrecisionField4, manualEntryMaskMode, amount, keyboardShownSign, selectDifferentCardSign, pan, totalNumberFields, fieldNumber, fieldValue), new Runnable()
        {
            @Override
            public final void run() 
            {
                int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                TransactionResultCode resultCode = MessageDispatcher.this.remapPaxMposResult(paxMposResult);
                logger.logInfo("received 8030 message with paxMposResult=" + paxMposResult + " remapped into resultCode=" + resultCode);
                MessageDispatcher.this.customCardReadingResult = MessageDispatcher.this.buildCustomCardReadingResult(resultCode, holder);
            }
        }, new Runnable()
        {
            @Override
            public final void run() 
            {
                MessageDispatcher.this.customCardReadingResult = MessageDispatcher.this.buildNullCustomCardReadingResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, holder);
            }
        }, new Runnable()
        {
            @Override
            public final void run() 
            {
                MessageDispatcher.this.customCardReadingResult = MessageDispatcher.this.buildNullCustomCardReadingResult(TransactionResultCode.RESULT_POS_BUSY, holder);
            }
        }, 300, false);
        this.logTransactionResult(this.customCardReadingResult);
        return this.customCardReadingResult;
    }
    
    /**
     * Unlike the other operations, the two error branches give RESULT_TIMEOUT and
     * RESULT_HARDWARE_ERROR. No logTransactionResult call follows.
     */
    @Override
    public DataAcquisitionResponse dataAcquisition(DataAcquisitionRequest dataAcquisitionRequest)
    {
        this.performOperation("dataAcquisition", "8021", MessageDispatcher$w.a(new MessageDispatcher$w(this), dataAcquisitionRequest), new Runnable()
        {
            @Override
            public final void run()
            {
                // The field is named "result" and read with 16, while cardInteraction reads
                // "resultCode" with 10.
                int resultCode = operationResponseMessage.getIntegerFieldValue("result", 16);
                DataAcquisitionResultCode dataAcquisitionResultCode = MessageDispatcher.this.remapPaxMposDataAcquisitionResult(resultCode);
                logger.logInfo("received NEW CODE message with paxMposResult=" + resultCode + " remapped into resultCode=" + dataAcquisitionResultCode);
                MessageDispatcher.this.dataAcquisitionResponse = MessageDispatcher.this.buildDataAcquisitionResponse(dataAcquisitionResultCode);
            }
        }, new Runnable()
        {
            @Override
            public final void run()
            {
                MessageDispatcher.this.dataAcquisitionResponse = MessageDispatcher.this.buildNullDataAcquisitionResponse(DataAcquisitionResultCode.RESULT_TIMEOUT);
            }
        }, new Runnable()
        {
            @Override
            public final void run()
            {
                MessageDispatcher.this.dataAcquisitionResponse = MessageDispatcher.this.buildNullDataAcquisitionResponse(DataAcquisitionResultCode.RESULT_HARDWARE_ERROR);
            }
        }, 300, false);
        return this.dataAcquisitionResponse;
    }
    
    /**
     * Marks a running software update as paused, sets the status to DISCONNECTED, then closes the
     * stream. The status changes before the stream closes.
     */
    @Override
    public void disconnectPos()
    {
        this.logger.logInfo("disconnectPos");
        // The pause flag is set only when the value has a bit set outside its low 31 bits. For
        // example, 0x80000000L gives a non-zero result, while 0x7fffffffL gives zero.
        if ((this.isPosSoftwareUpdateRunning() & ~0x7fffffffL) != 0L)
        {
            this.posSoftwareUpdatePaused = true;
        }
        // null is passed as the expected codes, and the return value is ignored.
        this.setBufferedPosStatusCode(PosStatusCode.POS_STATUS_DISCONNECTED, null);
        this.close();
    }
}
