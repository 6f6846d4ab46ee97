/*
 * Drives a payment terminal on behalf of the caller, turning each public call into a coded request
 * and returning the result that the request's handlers stored in a field. Most operations pass
 * performOperation a message code, a request, three Runnables (response received, timeout and
 * failed lock) and a value of 300; each Runnable writes the matching result field, which the
 * method then returns. A software update is done differently: posSoftwareUpdate opens the update
 * kit file, sends a prepare request and blocks on posSoftwareUpdateCondition.
 * sendNextUpdateKitFileDataBlock streams the kit in 9216-byte blocks, tracking offset and
 * percentage in fields that pause and resume also use.
 */
package com.velbelio.mpos.connectionlayer;

import com.velbelio.mpos.common.Buffer;
import com.velbelio.mpos.connectionlayer.listeners.MyCustomObjectListener;
import com.velbelio.mpos.paxplugin.PaxMessage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class MessageDispatcher implements PosPlugin {

    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");

    /**
     * Starts as a fresh Wlan and is replaced only through setWlan.
     */
    private Wlan wlan = new Wlan();

    /**
     * Held by posSoftwareUpdate from sending the prepare request until the wait on
     * posSoftwareUpdateCondition ends.
     */
    private Lock posSoftwareUpdateLock;
    private Condition posSoftwareUpdateCondition;

    /**
     * Held around the block sent by resumePosSoftwareUpdate.
     */
    private Lock posSoftwareUpdateBlockLock;

    /**
     * Update mode while an update is in progress, 0 when idle: 1 for a local sync update,
     * -2147483648L for a local async update, or one of 0x40000000L, 0x20000000L or 0x10000000L
     * taken from updateOpt.
     */
    private long posSoftwareUpdateRunning;
    /**
     * Open only during a local update; set to null once the last block is read or if opening
     * fails.
     */
    private InputStream updateKitFileInputStream;
    private long updateKitFileLength;
    /**
     * Byte offset in the kit file of the next block to send; also the numerator of the progress
     * percentage.
     */
    private long storageOffset = 0;
    /**
     * 1 once the block being sent is the last one of the kit file, otherwise 0; reset to 0 at the
     * start of each update.
     */
    int lastUpdateKitFileDataBlock;
    /**
     * Checked by sendNextUpdateKitFileDataBlock, which sends nothing while it is true.
     */
    private boolean posSoftwareUpdatePaused;
    /**
     * Set only by pausePosSoftwareUpdate, so resumePosSoftwareUpdate undoes only a pause made
     * through that method.
     */
    private boolean posSoftwareUpdatePausedByUser;
    private FileSendRequest fileSendRequest;
    /**
     * Read by posSoftwareUpdate after its wait ends to build the value it returns.
     */
    PosSoftwareUpdateResultCode posSoftwareUpdateResultCode;
    /**
     * Kept between 0 and 100 and reset to 0 when posSoftwareUpdate finishes.
     */
    int updatePercentage = 0;

    /**
     * Set by refund to the amount of the current refund before its request is sent.
     */
    private int bufferedAmount;

    private MyCustomObjectListener listener;
    /**
     * Read by the response Runnables to get the result field of the terminal's reply.
     */
    private PaxMessage operationResponseMessage;
    private RebootResult rebootResult;
    private RefundResult refundResult;
    private ReversalInfoResult reversalInfoResult;
    private SendFileToTerminalResult sendFileToTerminalResult;
    private PosWifiOpReqResult posWifiOpReqResult;

    private String securityToken;
    private String userID;


    /**
     * Returns the stored percentage without locking, so the value may lag the block being sent.
     */
    @Override
    public int posSoftwareUpdatePercentage() {
        logger.logDebug("posSoftwareUpdatePercentage()");
        return this.updatePercentage;
    }

    /**
     * Pauses only an async local update. For example, -2147483648L masked with 0xffffffff80000000L
     * is nonzero, so the pause applies and 1 is returned; a sync update stored as 1 masks to 0, so
     * 0 is returned and nothing changes.
     */
    @Override
    public int pausePosSoftwareUpdate() {
        logger.logDebug("pausePosSoftwareUpdate()");
        logger.logDebug("isPosSoftwareUpdateRunning()  -->  " + isPosSoftwareUpdateRunning());
        if ((isPosSoftwareUpdateRunning() & 0xffffffff80000000L) != 0) { //NOPMD
            this.posSoftwareUpdatePaused = true;
            this.posSoftwareUpdatePausedByUser = true;
            return 1;
        } else {
            logger.logDebug("pausePosSoftwareUpdate not applied");
            return 0;
        }
    }

    /**
     * Returns 1 and sends the next block only when the update was paused through
     * pausePosSoftwareUpdate; otherwise returns 0.
     */
    @Override
    public int resumePosSoftwareUpdate() {
        logger.logDebug("resumePosSoftwareUpdate()");
        if (this.posSoftwareUpdatePausedByUser) {
            // Both flags are cleared before sending, because sendNextUpdateKitFileDataBlock
            // returns at once while posSoftwareUpdatePaused is true.
            this.posSoftwareUpdatePaused = false;
            this.posSoftwareUpdatePausedByUser = false;
            logger.logInfo("posSoftwareUpdateBlockLock.lock()");
            // posSoftwareUpdateBlockLock is held only while the block is sent: the 8014 handler
            // runs on the connection's own looper thread and cannot release this caller's lock.
            this.posSoftwareUpdateBlockLock.lock();
            try {
                sendNextUpdateKitFileDataBlock();
            } finally {
                this.posSoftwareUpdateBlockLock.unlock();
            }
            return 1;
        } else {
            logger.logDebug("resumePosSoftwareUpdate not applied");
            return 0;
        }
    }

    @Override
    public void setSecurityToken(String securityToken){
        this.securityToken = securityToken;
    }

    @Override
    public void setUserID(String userID){
        this.userID = userID;
    }

    @Override
    public void setWlan(Wlan wlan){
        this.wlan = wlan;
    }


    /**
     * Copies the separate arguments into a PaymentInputData and delegates to the overload that
     * takes it.
     */
    @Override
    @Deprecated
    public PaymentResult payment(String posId, int amount, String idTrx, String payTechFilter, String field47, String field48) {
        PaymentInputData inputData = new PaymentInputData();
        inputData.setTerminalId(posId);
        inputData.setPaymentAmount(amount);
        inputData.setIdTrx(idTrx);
        inputData.setPayTechFilter(payTechFilter);
        inputData.setAddDataField47(field47);
        inputData.setAddDataField48(field48);
        return payment(inputData);
    }


    /**
     * Builds a PreAuthInputData from the arguments and passes it, wrapped in a
     * PreAuthInputDataCustom, to the other overload.
     */
    @Override
    @Deprecated
    public PreAuthorizationResult preAuthorization(String posId, int amount, String idTrx, int operationType, String preauthCode,
                                                   String field47, String field48){
        PreAuthInputData inputData = new PreAuthInputData();
        inputData.setTerminalId(posId);
        inputData.setAmount(amount);
        inputData.setIdTrx(idTrx);
        inputData.setPreAuthCode(preauthCode);
        inputData.setAddDataField47(field47);
        inputData.setAddDataField48(field48);
        inputData.setOpType(operationType);
        return preAuthorization(new PreAuthInputDataCustom(inputData));
    }


    /**
     * Blocks the calling thread until the update ends, then returns the stored result code. Busy,
     * disconnected or unauthorized terminals and an update that is already running are rejected at
     * once, without touching the update fields.
     */
    @Override
    public PosSoftwareUpdateResult posSoftwareUpdate(String tmpUpdateKitFilePath, String updateKitInfo,
                                                     long updateOpt, TmsHost tmsHost) {
        logger.logInfo(">>>  posSoftwareUpdate( {" + tmpUpdateKitFilePath + "{, {" + updateKitInfo + "}, " + updateOpt + ", tmsHost )");

        if (getPosStatus().getPosStatusCode() == PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS) {
            logger.logInfo("POS_SOFTWARE_UPDATE_RESULT_OP_NOT_EXECUTED_POS_BUSY");
            return buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_OP_NOT_EXECUTED_POS_BUSY);
        } else if (getPosStatus().getPosStatusCode()==PosStatusCode.POS_STATUS_DISCONNECTED ||
                getPosStatus().getPosStatusCode()==PosStatusCode.POS_STATUS_UNAUTHORIZED) {
            logger.logInfo("POS_SOFTWARE_UPDATE_RESULT_OP_NOT_ALLOWED");
            return buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_OP_NOT_ALLOWED);
        } else if (this.posSoftwareUpdateRunning != 0) {
            logger.logInfo("POS_SOFTWARE_UPDATE_RESULT_SKIPPED");
            return buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_SKIPPED);
        } else {
            logger.logInfo("updateOpt  ==  " + updateOpt);


            // None of bits 0x70000000 set selects a local update from the kit file; otherwise the
            // first set bit among 0x40000000, 0x20000000 and 0x10000000 wins, so 0x60000000
            // selects 0x40000000.
            if ((updateOpt & 0x70000000L) == 0) {		// Local (Sync or Async) Sw Update
                logger.logInfo("Local (Sync or Async) Sw Update");
                // Any bit at or above bit 31 makes the local update async; for example 0x80000000L
                // gives a nonzero mask.
                if ((updateOpt & 0xffffffff80000000L) == 0) {
                    logger.logInfo("Local Sync Sw Update");
                    this.posSoftwareUpdateRunning = 1;
                } else {
                    logger.logInfo("Local Async Sw Update");
                    this.posSoftwareUpdateRunning = -2147483648L;
                }

                // File.length gives 0 for a missing file, but opening the stream below then throws
                // FileNotFoundException and the update fails with the mode reset to 0.
                this.updateKitFileLength = new File(tmpUpdateKitFilePath).length();
                logger.logInfo("updateKitFileLength  ==  " + this.updateKitFileLength);
                try {
                    this.updateKitFileInputStream = new FileInputStream(tmpUpdateKitFilePath);
                    logger.logInfo("updateKitFileInputStream.available()  -->  " + this.updateKitFileInputStream.available());
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                    logger.logError("posSoftwareUpdate: update kit file open erro: " + fnfe.getMessage());
                    this.updateKitFileInputStream = null;
                    this.posSoftwareUpdateRunning = 0;
                    return buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
                } catch (IOException ioe) {
                    logger.logError("FileInputStream.available()  -->  " + ioe.getMessage());
                    ioe.printStackTrace();
                    this.updateKitFileInputStream = null;
                    this.posSoftwareUpdateRunning = 0;
                    return buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
                }
                // Only a sync local update marks the terminal busy here; an async one leaves the
                // buffered status unchanged.
                if (this.posSoftwareUpdateRunning == 1) {
                    setBufferedPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS, null);
                }
            } else if ((updateOpt & 0x40000000L) != 0) {
                this.posSoftwareUpdateRunning = 0x40000000L;
                setBufferedPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS, null);
            } else if ((updateOpt & 0x20000000L) != 0) {
                this.posSoftwareUpdateRunning = 0x20000000L;
                setBufferedPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS, null);
            } else if ((updateOpt & 0x10000000L) != 0) {
                this.posSoftwareUpdateRunning = 0x10000000L;
                setBufferedPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS, null);
            }


            // The lock must be held before the prepare request is sent and the wait starts, since
            // await requires the calling thread to own the condition's lock.
            this.posSoftwareUpdateLock.lock();

            // Preset to FAILED so that a wait that ends without the field being changed reports a
            // failure.
            this.posSoftwareUpdateResultCode = PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED;
            this.lastUpdateKitFileDataBlock = 0;
            this.updatePercentage = 0;
            sendPrepareSoftwareUpdateRequestToPos(this.updateKitFileLength, updateKitInfo, updateOpt, tmsHost);

            logger.logInfo("<<< sendPrepareSoftwareUpdateRequestToPos(...)");


            // await releases posSoftwareUpdateLock while waiting and takes it back before
            // returning.
            try {
                this.posSoftwareUpdateCondition.await();
            } catch (Exception e) {
                e.printStackTrace();
                logger.logError("posSoftwareUpdate - error on posSoftwareUpdateCondition.await: " + e.getMessage());
                return buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
            } finally {
                // Runs on both the normal and the exception path, so the next call always finds
                // the mode at 0 and the offset and percentage cleared.
                this.updatePercentage = 0;
                this.storageOffset = 0;
                this.posSoftwareUpdateRunning = 0;
                this.posSoftwareUpdateLock.unlock();
            }

            logger.logInfo("<<< posSoftwareUpdate(...)");
            return buildPosSoftwareUpdateResult(this.posSoftwareUpdateResultCode);
        }
    }

    /**
     * Reads at most one block from the kit file and sends it with its offset, then advances
     * storageOffset and recomputes the percentage. Errors while reading or sending are logged and
     * swallowed, so a failed block leaves the offset unchanged.
     */
    public void sendNextUpdateKitFileDataBlock() {
        this.logger.logInfo("sendNextUpdateKitFileDataBlock()");
        // Returning before the read leaves the file position unchanged, so resuming sends the same
        // block that was held back.
        if (this.posSoftwareUpdatePaused) {
            this.logger.logInfo("sendNextUpdateKitFileDataBlock():  posSoftwareUpdatePaused!");
            return;
        }
        try {
            // Blocks are 9216 bytes; a 20000-byte kit is sent as 9216, 9216 and 1568 bytes, and
            // the last read is marked as final because it is short.
            byte[] block = new byte[9216];
            int read = this.updateKitFileInputStream.read(block);
            // read returns -1 once the end of the file is reached. If the file length is an exact
            // multiple of 9216, the full block that empties the stream is marked as the last one.
            if (read < 9216 || this.updateKitFileInputStream.available() == 0) {
                // a short read means the end of the update kit file was reached
                this.lastUpdateKitFileDataBlock = 1;
                try {
                    this.updateKitFileInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.logger.logError("sendNextUpdateKitFileDataBlock: error closing file input stream: " + e.getMessage());
                }
                // Set to null after closing, so no later read can use the closed stream.
                this.updateKitFileInputStream = null;
            }
            this.logger.logInfo("read block of " + read + " bytes from update kit file (lastUpdateKitFiledataBlock: "
                    + this.lastUpdateKitFileDataBlock);
            if (read > 0) {
                // Copies only the bytes read, so a short final block is sent at its real length.
                Buffer fileData = new Buffer(Arrays.copyOfRange(block, 0, read));
                this.logger.logInfo("storageOffset  == " + this.storageOffset);
                // The offset passed is that of the block's first byte, before it is advanced.
                sendDownloadFileDataRequestToPos(fileData, this.lastUpdateKitFileDataBlock, this.storageOffset);
                this.storageOffset += read;
                // For the 20000-byte kit the three blocks give 9216*100/20000 = 46, then 92, then
                // 100; the product is taken as a long before dividing.
                int percentage = (int) (this.storageOffset * 100L / this.updateKitFileLength);
                this.updatePercentage = percentage;
                // Clamping keeps the value reported by posSoftwareUpdatePercentage between 0 and
                // 100.
                if (percentage < 0) {
                    this.updatePercentage = 0;
                } else if (percentage > 100) {
                    this.updatePercentage = 100;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.logger.logError("sendNextUpdateKitFileDataBlock: error reading file: " + e.getMessage());
        }
    }



    /**
     * Sends request 8027 and returns whatever the Runnable that ran stored in posWifiOpReqResult;
     * timeout and failed lock both build an empty result carrying the requested wifiOp.
     */
    @Override
    public PosWifiOpReqResult posWifiOpReq(int wifiOp, PosWifiAPconn wifiAPconn) {
        logger.logInfo("Access Method Log:  posWifiOpReq()");
        performOperation("posWifiOpReq", "8027",
                MessageDispatcher$s0.a(new MessageDispatcher$s0(this), wifiOp, wifiAPconn),
                new Runnable() {
                    @Override
                    public void run() {
                        // The reply's result field is mapped into a TransactionResultCode before
                        // the result is built.
                        int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                        TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                        posWifiOpReqResult = buildPosWifiOpReqResult(resultCode);
                        // On a reply, the end of the session is awaited before the end-session
                        // lock is unlocked; the timeout and failed paths unlock without waiting.
                        waitForEndSession("posWifiOpReq");
                        unlockEndSessionLock("posWifiOpReq - response");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        posWifiOpReqResult = buildNullPosWifiOpReqResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, wifiOp);
                        unlockEndSessionLock("posWifiOpReq - timeout");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        posWifiOpReqResult = buildNullPosWifiOpReqResult(TransactionResultCode.RESULT_POS_BUSY, wifiOp);
                        unlockEndSessionLock("posWifiOpReq - failed");
                    }
                },
                300,
                false);

        return this.posWifiOpReqResult;
    }

    /**
     * Sends request 801F and returns rebootResult after logging it; the transaction id held for
     * the result is always empty.
     */
    @Override
    public RebootResult reboot(String posId) {
        final TransactionIdHolder transactionNumber = new TransactionIdHolder();
        transactionNumber.transactionId = "";
        performOperation("Reboot", "801F",
                MessageDispatcher$W.a(new MessageDispatcher$W(this), posId),
                new Runnable() {
                    @Override
                    public void run() {
                        // Unlike refund and reversalInfoReq, the reboot Runnables neither wait for
                        // the end of the session nor unlock the end-session lock.
                        int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                        TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                        logger.logInfo("received 801F message with paxMposResult=" + paxMposResult
                                + " remapped into resultCode=" + resultCode);
                        rebootResult = buildRebootSessionResult(resultCode, transactionNumber);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // A timeout reports a communication error, while the failed-lock Runnable
                        // below reports the terminal as busy.
                        rebootResult = buildNullRebootSessionResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionNumber);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        rebootResult = buildNullRebootSessionResult(TransactionResultCode.RESULT_POS_BUSY, transactionNumber);
                    }
                },
                300,
                false);
        logTransactionResult(this.rebootResult);
        return this.rebootResult;
    }

    /**
     * Sends request 8029 for a refund and returns refundResult after logging it; transactionCode
     * is both sent in the request and carried in the result.
     */
    @Override
    public RefundResult refund(String posId, int amount, String transactionCode) {
        final TransactionIdHolder transactionNumber = new TransactionIdHolder();
        transactionNumber.transactionId = transactionCode;
        this.bufferedAmount = amount;
        performOperation("refund", "8029",
                MessageDispatcher$E.a(new MessageDispatcher$E(this), posId, amount, transactionCode),
                new Runnable() {
                    @Override
                    public void run() {
                        int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                        TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                        logger.logInfo("received 8029 message with paxMposResult=" + paxMposResult
                                + " remapped into resultCode=" + resultCode);
                        // The result is built before waiting for the end of the session, so it is
                        // already set when the end-session lock is unlocked.
                        refundResult = buildRefundResult(resultCode, transactionNumber);
                        waitForEndSession("refund");
                        unlockEndSessionLock("refund - response");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        refundResult = buildNullRefundResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionNumber);
                        unlockEndSessionLock("refund - timeout");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        refundResult = buildNullRefundResult(TransactionResultCode.RESULT_POS_BUSY, transactionNumber);
                        unlockEndSessionLock("refund - failed");
                    }
                },
                300,
                false);
        logTransactionResult(this.refundResult);
        return this.refundResult;
    }

    /**
     * Sends request 801B and returns reversalInfoResult; reply, timeout and failed lock follow the
     * same end-session handling as refund.
     */
    @Override
    public ReversalInfoResult reversalInfoReq(String posId) {
        logger.logInfo("Access Method Log:  reversalInfoReq()");
        performOperation("reversalInfoReq", "801B",
                MessageDispatcher$j0.a(new MessageDispatcher$j0(this), posId),
                new Runnable() {
                    @Override
                    public void run() {
                        int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                        TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                        logger.logInfo("received 801B message with paxMposResult=" + paxMposResult
                                + " remapped into resultCode=" + resultCode);
                        reversalInfoResult = buildReversalInfoReqResult(resultCode);
                        waitForEndSession("reversalInfo");
                        unlockEndSessionLock("reversalInfo - response");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        reversalInfoResult = buildNullReversalInfoReqResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR);
                        unlockEndSessionLock("reversalInfo - timeout");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        reversalInfoResult = buildNullReversalInfoReqResult(TransactionResultCode.RESULT_POS_BUSY);
                        unlockEndSessionLock("reversalInfo - failed");
                    }
                },
                300,
                false);
        return this.reversalInfoResult;
    }

    /**
     * Delegates to the five-argument overload with 1 as the first argument, the transaction code,
     * and null for the other three; posId is not passed on.
     */
    @Override
    @Deprecated
    public ReversalResult reversePayment(String posId, String transactionCode) {
        return reversePayment(1, transactionCode, null, null, null);
    }

    /**
     * Sends request 8033 through performDownloadOperation, which takes no final boolean, and
     * returns sendFileToTerminalResult. No Runnable here touches the end-session lock.
     */
    @Override
    public SendFileToTerminalResult sendFileToTerminal(FileSendRequest fileSendRequest) {
        logger.logInfo("sendFileToTerminal(...)");
        // The request is kept in a field, so it stays available after the call returns.
        this.fileSendRequest = fileSendRequest;
        new TransactionIdHolder().transactionId = "";
        performDownloadOperation("sendFileToTerminal", "8033",
                MessageDispatcher$o0.a(new MessageDispatcher$o0(this), fileSendRequest),
                new Runnable() {
                    @Override
                    public void run() {
                        logger.logInfo("responseReceivedBlock");
                        int paxMposResult = operationResponseMessage.getIntegerFieldValue("result", 16);
                        // SendFileToTerminalResult maps the reply's result code itself instead of
                        // using remapPaxMposResult.
                        sendFileToTerminalResult = SendFileToTerminalResult.remapMposResultCode(paxMposResult);
                        logger.logInfo("received 8033 message with paxMposResult=" + paxMposResult
                                + " remapped into resultCode=" + String.valueOf(sendFileToTerminalResult));
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        logger.logInfo("timeoutBlock");
                        sendFileToTerminalResult = SendFileToTerminalResult.RESULT_POS_COMMUNICATION_ERROR;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        logger.logInfo("failedLockBlock");
                        sendFileToTerminalResult = SendFileToTerminalResult.RESULT_POS_BUSY;
                    }
                },
                300);
        return this.sendFileToTerminalResult;
    }

    /**
     * Sends request 8009 and returns nothing, so no result is reported back to the caller.
     */
    @Override
    public void showPosCashierMenu() {
        performOperation("showPosCashierMenu", "8009",
                new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the other operations, the request is sent from a Runnable that
                        // calls sendStartMenuRequestToPos with "2".
                        sendStartMenuRequestToPos("2");
                    }
                },
                new MessageDispatcher$j(),
                new MessageDispatcher$l(),
                new MessageDispatcher$m(),
                300,
                false);
    }



    /**
     * Replaces any listener set before; only the newest one is kept.
     */
    @Override
    public void setCustomObjectListener(MyCustomObjectListener listener){
        this.logger.logDebug("setCustomObjectListener");
        this.listener = listener;
    }

}
