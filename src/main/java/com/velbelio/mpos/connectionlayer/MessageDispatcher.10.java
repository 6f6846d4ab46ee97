/*
 * Runs each POS operation (menus, payment, pre-authorization, reversal, totals, total reset)
 * through performOperation. That routine checks and claims the buffered POS status, sends the
 * request, waits for an acknowledge, and then waits on operationCompletedCondition. The wait ends
 * when the expected message type arrives, the wait times out or the bluetooth connection drops.
 * Each public operation passes response, timeout and failed-lock callbacks. The one that runs does
 * so on the caller's thread and stores a result in a per-operation field, which the operation then
 * logs and returns. The response itself is read from operationResponseMessage after the condition
 * wakes the waiter.
 */
package com.velbelio.mpos.connectionlayer;

import com.velbelio.mpos.paxplugin.PaxMessage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * This class implements the communication with the POS.
 */
public class MessageDispatcher implements PosPlugin {

    /**
     * A logger exclusively for this class. Please note that nested classes inside
     * this one will use this logger, so logs can be filtered by this unique string
     * ("ConnectionLayer:MessageDispatcher").
     */
    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");
    /** Set when the bluetooth connection drops while an operation waits for its response. */
    private boolean bluetoothConnectionDroppedDuringOperation;
    /**
     * Set from the payment or pre-authorization input before the request is sent; nothing in this
     * class reads it back.
     */
    private int bufferedAmount;
    /**
     * Indexed directly by getTerminalId with the caller's terminal number.
     */
    private String[] bufferedTerminalIds;
    /**
     * Set to CONNECTION_ERROR_AUTHENTICATION_FAILED by performOperation when an "authentication"
     * operation is not acknowledged, times out, gets the wrong message type or loses the bluetooth
     * connection.
     */
    private ConnectionErrorCode connectionLayerError;
    /**
     * Package-visible flag; the totalReset and totals callbacks clear it on every outcome,
     * including a refused start.
     */
    boolean serviceOperationInProgress;
    /**
     * Whether an operation has been sent and is waiting for its response message
     * (cleared once the response, a timeout or a failure has been handled).
     */
    private boolean operationInProgress = false;
    /** See {@link MessageDispatcher#operationInProgress}. */
    private Lock operationCompletedLock;
    /** See {@link MessageDispatcher#operationInProgress}. */
    private Condition operationCompletedCondition;
    /** Makes the POS status check and the status change in performOperation one step. */
    private final Object operationStartLock = new Object();
    /**
     * The response message received from the POS, read by the operation callbacks.
     */
    private PaxMessage operationResponseMessage;
    /**
     * Whether a running POS software update has been paused for an operation.
     */
    private boolean posSoftwareUpdatePaused = false;
    /**
     * Whether the POS software update has been paused by the user.
     */
    private boolean posSoftwareUpdatePausedByUser = false;
    /**
     * See {@link MessageDispatcher#posSoftwareUpdatePaused}.
     *
     */
    private Lock posSoftwareUpdateBlockLock;
    /**
     * Awaited before an operation while a POS software update is running. See
     * {@link MessageDispatcher#posSoftwareUpdatePaused}.
     */
    private Condition posSoftwareUpdateBlockCondition;

    @Override
    public void showPosMenu() {
        // All three menu methods expect message 8009, for which a timeout alone does not end the
        // wait in performOperation, and they pass empty callbacks, so no result is kept.
        performOperation("showPosMenu", "8009",
                () -> sendStartMenuRequestToPos("1"),
        		() -> { }, () -> { }, () -> { },
                300, false);
    }

    @Override
    public void showPosMerchantMenu() {
        performOperation("showPosMerchantMenu", "8009",
                () -> sendStartMenuRequestToPos("3"),
                () -> { }, () -> { }, () -> { },
                300, false);
    }

    @Override
    public void showPosServiceMenu() {

        performOperation("showPosServiceMenu", "8009",
                () -> sendStartMenuRequestToPos("4"),
                () -> { }, () -> { }, () -> { },
                300, false);

    }

    /** Object used during {@link #payment}. */
    private PaymentResult paymentResult;

    /**
     * Written by whichever totalReset callback runs and returned afterwards, so each call
     * overwrites the previous value.
     */
    private TotalResetResult totalResetResult;

    @Override
    public TotalResetResult totalReset(String transactionID) {

        // The holder is handed to every result builder, so response, timeout and refusal results
        // carry the same transaction id.
        TransactionIdHolder transactionIdHolder = new TransactionIdHolder();
        transactionIdHolder.transactionId = transactionID;

        performOperation("totalReset", "8035",
                () -> sendTotalResetRequestToPos(transactionID), () -> {
            // The "result" field of the 8035 response is read as an integer (second argument 16)
            // and translated by remapPaxMposResult before building the result.
            int paxMposResult = operationResponseMessage.getIntegerFieldValue(
                    "result",
                    16);
            TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
            logger.logInfo(
                    "received 8035 message with paxMposResult="
                            + paxMposResult + " remapped into resultCode="
                            + resultCode);

            totalResetResult = buildTotalResetResult(resultCode, transactionIdHolder);
            // The end-session wait happens before the flag is cleared and the end-session lock
            // released, so the service operation counts as running until the session has ended.
            waitForEndSession("totalReset");
            serviceOperationInProgress = false;
            unlockEndSessionLock("totalReset");
        }, () -> {
            // A timeout, an unacknowledged request or a dropped connection all land here and
            // become RESULT_POS_COMMUNICATION_ERROR.
            totalResetResult = buildNullTotalResetResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionIdHolder);
            serviceOperationInProgress = false;
            unlockEndSessionLock("totalReset");
        }, () -> {
            // Runs when performOperation refuses to start, because the POS is disconnected,
            // unauthorized or already running an operation; the result is RESULT_POS_BUSY.
            totalResetResult = buildNullTotalResetResult(TransactionResultCode.RESULT_POS_BUSY, transactionIdHolder);
            serviceOperationInProgress = false;
            unlockEndSessionLock("totalReset - failed");
        }, 300, false
        );

        // performOperation runs its callbacks on this thread before returning, so the field
        // already holds this call's result unless the send threw a RuntimeException.
        logTransactionResult(totalResetResult);

        return totalResetResult;
    }

    /**
     * Shared result slot for totals, overwritten by each call's callback.
     */
    private TotalsResult totalsResult;

    @Override
    public TotalsResult totals(String sessionID, int terminalID) {

        TransactionIdHolder transactionIdHolder = new TransactionIdHolder();
        // Totals carry no caller transaction id, so the holder starts with an empty id.
        transactionIdHolder.transactionId = "";

        performOperation(
                "Totals", "8011",
                () -> sendTotalsRequestToPos(sessionID, terminalID),
                () -> {
                    int paxMposResult = operationResponseMessage.getIntegerFieldValue(
                            "result",
                            16);
                    TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                    logger.logInfo(
                            "received 8011 message with paxMposResult="
                                    + paxMposResult + " remapped into resultCode="
                                    + resultCode);
                    // Built from the remapped 8011 result code; as in totalReset, the session end
                    // is awaited before the flag is cleared and the lock released.
                    totalsResult = buildTotalsSessionResult(resultCode, transactionIdHolder);
                    waitForEndSession("totals");
                    serviceOperationInProgress = false;
                    unlockEndSessionLock("totals - response");
                }, () -> {
                    totalsResult = buildNullTotalsSessionResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionIdHolder);
                    serviceOperationInProgress = false;
                    unlockEndSessionLock("totals - timeout");

                }, () -> {
                    totalsResult = buildNullTotalsSessionResult(TransactionResultCode.RESULT_POS_BUSY, transactionIdHolder);
                    serviceOperationInProgress = false;
                    unlockEndSessionLock("totals - failed");
                }, 300, false
        );

        logTransactionResult(totalsResult);

        return totalsResult;
    }

    @Override
    public String getTerminalId(int terminalID) {
        // The terminal number is the array index, so 0 returns the first buffered id; a number
        // outside the array throws ArrayIndexOutOfBoundsException.
        return bufferedTerminalIds[terminalID];
    }

    /**
     * Shared result slot for reversePayment, overwritten by each call.
     */
    private ReversalResult reversalResult;

    @Override
    public ReversalResult reversePayment(int terminalId, String transactionId,
                                         RetroactiveReversalInputData reversalInputData,
                                         String extras, String returnTOM) {
        TransactionIdHolder transactionIdHolder = new TransactionIdHolder();
        transactionIdHolder.transactionId = transactionId;

        performOperation(
                "reverse", "8007",
                () -> sendReversalRequestToPos(terminalId, transactionId, reversalInputData, extras, returnTOM),
                () -> {
                    int paxMposResult = operationResponseMessage.getIntegerFieldValue(
                            "result",
                            16);
                    TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                    logger.logInfo(
                            "received 8007"
                                    + " message with paxMposResult="
                                    + paxMposResult + " remapped into resultCode=" + resultCode);
                    // Unlike the totals flows, reversal callbacks never touch
                    // serviceOperationInProgress; they only build the result and release the
                    // end-session lock.
                    reversalResult = buildReversalResult(resultCode, transactionIdHolder);
                    waitForEndSession("reverse");
                    unlockEndSessionLock("reverse - response");
                }, () -> {
                    // Timeouts, unacknowledged sends and connection drops map to
                    // RESULT_POS_COMMUNICATION_ERROR; a refused start maps to RESULT_POS_BUSY
                    // below.
                    reversalResult = buildNullReversalResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionIdHolder);
                    unlockEndSessionLock("reverse - timeout");
                }, () -> {
                    reversalResult = buildNullReversalResult(TransactionResultCode.RESULT_POS_BUSY, transactionIdHolder);
                    unlockEndSessionLock("reverse - failed");
                }, 300, false);

        logTransactionResult(reversalResult);
        return reversalResult;
    }

    /**
     * Sends a request to the POS and waits for the expected response message, then
     * runs the response, timeout or failed-lock block. Unless the status check is
     * skipped, the POS status is checked first and a running POS software update is
     * paused.
     */
    private void performOperation(String operationName, String expectedMessageType, Runnable sendRequestBlock,
                                  Runnable responseBlock, Runnable timeoutBlock, Runnable failedLockBlock,
                                  int timeoutInSeconds, boolean unusedFlag, boolean skipStatusCheck) {
        logger.logDebug("Access Method Log:  performOperation ( " + operationName + ", ... )");
        // Cleared first, so a drop recorded during an earlier operation does not end this one's
        // wait.
        bluetoothConnectionDroppedDuringOperation = false;
        if (!skipStatusCheck) {
            // Reading the status and setting it to POS_STATUS_OPERATION_IN_PROGRESS happen under
            // one monitor, so two concurrent callers cannot both pass the check.
            synchronized (operationStartLock) {
            if (getBufferedPosStatusCode() != PosStatusCode.POS_STATUS_DISCONNECTED
                    && getBufferedPosStatusCode() != PosStatusCode.POS_STATUS_UNAUTHORIZED) {
                // A second operation started while one is running is refused via failedLockBlock,
                // before operationCompletedLock is taken, so no lock is left held.
                if (getBufferedPosStatusCode() == PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS) {
                    logger.logError("performOperation (" + operationName
                            + ") not allowed because POS_STATUS_OPERATION_IN_PROGRESS");
                    failedLockBlock.run();
                    logger.logDebug("failedLockBlock.run()");
                    return;
                }
                if ((isPosSoftwareUpdateRunning() & ~0x7fffffffL) != 0L && !posSoftwareUpdatePaused) {
                    logger.logInfo("Currently running Async SwUpd process will be paused automatically!");
                    // The pause is recorded before waiting, so later operations skip this block
                    // while it stays set.
                    posSoftwareUpdatePaused = true;
                    if (!posSoftwareUpdatePausedByUser) {
                        logger.logInfo("posSoftwareUpdateBlockLock.lock()");
                        // Unless the user already paused the update, the caller blocks until
                        // posSoftwareUpdateBlockCondition is signalled; it still holds
                        // operationStartLock, so other callers of performOperation wait behind it.
                        posSoftwareUpdateBlockLock.lock();
                        try {
                            logger.logInfo("posSoftwareUpdateBlockCondition.await() pre");
                            posSoftwareUpdateBlockCondition.await();
                            logger.logInfo("posSoftwareUpdateBlockCondition.await() post");
                        } catch (Exception e) {
                            // A failed await is only logged; the operation then goes ahead as if
                            // the update were paused.
                            e.printStackTrace();
                            logger.logError("performOperation - error on posSoftwareUpdateBlockCondition.await(): "
                                    + e.getMessage());
                        } finally {
                            logger.logInfo("posSoftwareUpdateBlockLock.unlock()");
                            try {
                                posSoftwareUpdateBlockLock.unlock();
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.logError("performOperation - finally - error on posSoftwareUpdateBlockLock.unlock(): "
                                        + e.getMessage());
                            }
                        }
                    }
                }
                // Claims the POS for this operation; every later caller sees
                // POS_STATUS_OPERATION_IN_PROGRESS and is refused until the status changes.
                setBufferedPosStatusCode(PosStatusCode.POS_STATUS_OPERATION_IN_PROGRESS, null);
            } else if (!operationName.equals("authentication")) {
                // Reached for a disconnected or unauthorized POS; "authentication" alone may
                // proceed in that state, and it does so without claiming the status.
                logger.logError("performOperation (" + operationName
                        + ") not allowed because (POS_STATUS_DISCONNECTED || POS_STATUS_UNAUTHORIZED)");
                failedLockBlock.run();
                return;
            }
            }
        }
        // Held from sending until the end, including while the callbacks run; await below releases
        // it temporarily so a signaller can acquire it.
        operationCompletedLock.lock();
        operationInProgress = true;
        logger.logInfo("sending " + operationName + " request message waiting for acknowledge");
        boolean acknowledged;
        try {
            // If sending throws, the flag and lock are reset before rethrowing, so later
            // operations are not left blocked on operationCompletedLock.
            acknowledged = sendMessageAndWaitForAcknowledge(operationName, sendRequestBlock);
        } catch (RuntimeException e) {
            operationInProgress = false;
            operationCompletedLock.unlock();
            throw e;
        }
        if (acknowledged) {
            while (true) {
                logger.logDebug("waiting for " + expectedMessageType + " message...");
                boolean signalled;
                try {
                    // Each pass waits a full timeout window; with 300 seconds, a wrong message
                    // arriving after 100 seconds starts a fresh 300-second wait.
                    signalled = operationCompletedCondition.await(timeoutInSeconds, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logError("error waiting " + expectedMessageType + " message: " + e.getMessage());
                    // An interrupted or failed await is handled exactly like a timeout.
                    signalled = false;
                }
                if (!signalled) {
                    logger.logError("timeout waiting message " + expectedMessageType);
                    if (operationName.equals("authentication")) {
                        connectionLayerError = ConnectionErrorCode.CONNECTION_ERROR_AUTHENTICATION_FAILED;
                    }
                    // a timeout ends the wait for every message type except 8009
                    if (!expectedMessageType.equals("8009")) {
                        // For any type other than 8009 a timeout runs timeoutBlock and ends the
                        // loop; for 8009 the loop continues to the drop and message checks.
                        timeoutBlock.run();
                        operationInProgress = false;
                        break;
                    }
                }
                // A drop is checked after the wait, so a connection loss ends the operation as a
                // communication error through timeoutBlock.
                if (bluetoothConnectionDroppedDuringOperation) {
                    logger.logError("bluetooth connection dropped while waiting message " + expectedMessageType);
                    timeoutBlock.run();
                    operationInProgress = false;
                    if (operationName.equals("authentication")) {
                        connectionLayerError = ConnectionErrorCode.CONNECTION_ERROR_AUTHENTICATION_FAILED;
                    }
                    break;
                }
                String receivedMessageType = operationResponseMessage.getStringFieldValue("messageType");
                // "*" as the expected type accepts any message, so the first message to arrive
                // completes the operation.
                if (receivedMessageType.equals(expectedMessageType) || expectedMessageType.equals("*")) {
                    logger.logInfo("received message " + receivedMessageType + " as expected");
                    responseBlock.run();
                    operationInProgress = false;
                    break;
                }
                // A mismatched message does not end the operation; the loop waits again for the
                // expected type.
                logger.logError("received " + receivedMessageType + " message instead of " + expectedMessageType);
                if (operationName.equals("authentication")) {
                    connectionLayerError = ConnectionErrorCode.CONNECTION_ERROR_AUTHENTICATION_FAILED;
                }
            }
        } else {
            // Without an acknowledge no response wait happens; timeoutBlock runs at once, so
            // callers report a communication error.
            logger.logError("message not confirmed; doesn't wait for message: " + expectedMessageType);
            if (operationName.equals("authentication")) {
                connectionLayerError = ConnectionErrorCode.CONNECTION_ERROR_AUTHENTICATION_FAILED;
            }
            timeoutBlock.run();
            operationInProgress = false;
        }
        // Reached on every path that took the lock, after exactly one callback has run.
        try {
            operationCompletedLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("performOperation - end - error on operationCompletedLock.unlock(): " + e.getMessage());
        }
    }

    private void buildNullCardInteractionResult(CardInteractionResult cardInteractionResult,
                                                    CardInteractionResultCode resultCode) {
        logger.logInfo(">>> buildNullCardInteractionResult(...)");
        TransactionDate transactionDate = new TransactionDate();
    }


    @Override
    public PaymentResult payment(PaymentInputData paymentInputData) {

        final TransactionIdHolder transactionIdHolder = new TransactionIdHolder();
        transactionIdHolder.transactionId = paymentInputData.getIdTrx();
        // Stored before performOperation, so it is set even when the operation is refused.
        bufferedAmount = paymentInputData.getPaymentAmount();


        performOperation(
                "pay", "8005",
                () -> sendPaymentRequestToPos(paymentInputData),
                () -> {
                    // The 8005 "result" field is read with argument 16, remapped, logged and
                    // turned into the payment result before the end-session wait.
                    int paxMposResult =
                            operationResponseMessage.getIntegerFieldValue(
                                    "result",
                                    16);

                    TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                    logger.logInfo("received 8005"
                            + " message with paxMposResult=" + paxMposResult
                            + " remapped into resultCode=" + resultCode);

                    paymentResult = buildPaymentResult(resultCode, transactionIdHolder);
                    waitForEndSession("payment");
                    unlockEndSessionLock("pay - response");

                }, () -> {

                    logger.logError("timeoutBlock");
                    // A payment that times out or loses its connection still produces a result
                    // object, carrying RESULT_POS_COMMUNICATION_ERROR and the input transaction
                    // id.
                    paymentResult = buildNullPaymentResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionIdHolder);
                    unlockEndSessionLock("pay - timeout");
                }, () -> {
                    logger.logError("failedLockBlock");
                    // A refused start yields RESULT_POS_BUSY; the POS was never contacted, yet the
                    // end-session lock is still released.
                    paymentResult = buildNullPaymentResult(TransactionResultCode.RESULT_POS_BUSY, transactionIdHolder);
                    unlockEndSessionLock("pay - failed");
                }
                , 300,
                false);

        // Returns whatever the last-run callback stored; every non-throwing path runs exactly one
        // callback.
        logTransactionResult(paymentResult);
        return paymentResult;
    }

    private PreAuthorizationResult preAuthorizationResult;

    @Override
    public PreAuthorizationResult preAuthorization(PreAuthInputDataCustom preAuthInputData) {
        final TransactionIdHolder transactionIdHolder = new TransactionIdHolder();
        transactionIdHolder.transactionId = preAuthInputData.getIdTrx();
        // Buffered like the payment amount, before the status check can refuse the operation.
        bufferedAmount = preAuthInputData.getAmount();

        performOperation(
                "PreAuthorization", "8028",
                () -> sendPreAuthorizationRequestToPos(preAuthInputData),
                () -> {
                    int paxMposResult =
                            operationResponseMessage.getIntegerFieldValue(
                                    "result",
                                    16);

                    TransactionResultCode resultCode = remapPaxMposResult(paxMposResult);
                    logger.logInfo("received 8028"
                            + " message with paxMposResult=" + paxMposResult
                            + " remapped into resultCode=" + resultCode);

                    // The pre-authorization callbacks only build results; none of them waits for
                    // the session end or calls unlockEndSessionLock.
                    preAuthorizationResult = buildPreAuthorizationResult(resultCode, transactionIdHolder);

                }, () -> {
                    // Communication failures map to RESULT_POS_COMMUNICATION_ERROR and refusals to
                    // RESULT_POS_BUSY, as in the other flows.
                    preAuthorizationResult = buildNullPreAuthorizationResult(TransactionResultCode.RESULT_POS_COMMUNICATION_ERROR, transactionIdHolder);
                }, () -> {
                    preAuthorizationResult = buildNullPreAuthorizationResult(TransactionResultCode.RESULT_POS_BUSY, transactionIdHolder);
                }
                , 300,
                false);

        logTransactionResult(preAuthorizationResult);
        return preAuthorizationResult;
    }

    /**
     * Mutable box created per call and passed to the result builders, so each operation's
     * callbacks share one transaction id value.
     */
    private static final class TransactionIdHolder {
        String transactionId;
    }

}
