/*
 * Turns the fields of PAX protocol messages into result objects for payment-type transactions,
 * reversals, reversal info, totals resets and totals sessions, and handles status messages and
 * host connection requests. The build methods all read the shared operationResponseMessage, so it
 * must hold the response before any of them runs; status, connection and field logging read
 * receivedMessage instead. buildTransactionResult fills the fields common to every result, and the
 * reversal and totals builders call it first, then test or override its transaction result code
 * before adding their own fields. Buffered POS status, terminal ids and TID codes are read through
 * lock-guarded getters. Connection requests close any open WLAN stream, reopen it with the
 * message's host parameters and report the outcome with a numeric code.
 */
package com.velbelio.mpos.connectionlayer;

import com.velbelio.mpos.common.Utility;
import com.velbelio.mpos.paxplugin.PaxMessage;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as a PosPlugin; the single Wlan instance and the two message fields are shared by every
 * method, so calls on one instance are not independent of each other.
 */
public class MessageDispatcher implements PosPlugin {

    /**
     * Every log line from this class carries this tag, so log filters keyed on it keep working
     * only while it stays unchanged.
     */
    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");
    /**
     * The only stream used by manageConnectionRequest; each connection request may close and
     * reopen this same instance rather than create a new one.
     */
    private Wlan wlan = new Wlan();

    /**
     * Source of all values copied by the build methods; none of them checks it for null.
     */
    private PaxMessage operationResponseMessage;

    /**
     * An empty terminalId field falls back to the first buffered terminal id, so
     * bufferedTerminalIds must be set and non-empty whenever a response may lack this field.
     */
    private String buildTerminalIdFrom(PaxMessage message) {
        String terminalId = message.getStringFieldValue("terminalId");
        if (terminalId.isEmpty()) terminalId = bufferedTerminalIds[0];
        return terminalId;
    }

    /**
     * An empty transactionId field is replaced by defaultTransactionId.value, which may itself be
     * null if the caller never set it.
     */
    private String buildTransactionIdFrom(PaxMessage message, DefaultTransactionId defaultTransactionId) {
        String transactionId = message.getStringFieldValue("transactionId");
        if (transactionId.isEmpty()) transactionId = defaultTransactionId.value;
        return transactionId;
    }

    /**
     * A missing stan becomes six zero digits so the result always carries a fixed-width value.
     */
    private String buildStanFrom(PaxMessage message) {
        String stan = message.getStringFieldValue("stan");
        if (stan.isEmpty()) stan = "000000";
        return stan;
    }

    /**
     * Copies the common fields into any TransactionResult subtype, in the order posId, terminalId,
     * transactionId, result code, date/time, stan, idOnline, pan, panSeqNumber, aid, actionCode.
     * Integer fields are parsed in base 10. The result code must be set here before the caller
     * inspects it, since the reversal and totals builders branch on getTransactionResult
     * afterwards.
     */
    private void buildTransactionResult(TransactionResult result, TransactionResultCode code, DefaultTransactionId defaultTransactionId) {

        logger.logInfo(">>> buildTransactionResult(...)");

        result.setPosId(buildPosIdFrom(operationResponseMessage));
        logger.logInfo("result.getPosId()  -->  " + result.getPosId());

        result.setTerminalId(buildTerminalIdFrom(operationResponseMessage));
        logger.logInfo("result.getTerminalId()  -->  " + result.getTerminalId());

        result.setTransactionId(buildTransactionIdFrom(operationResponseMessage, defaultTransactionId));
        logger.logInfo("result.getTransactionId()  -->  " + result.getTransactionId());

        result.setTransactionResult(code);
        logger.logInfo("result.getTransactionResult()  -->  " + result.getTransactionResult());

        buildDateTimeForTransactionResult(result);

        result.setStan(buildStanFrom(operationResponseMessage));
        logger.logInfo("result.getStan()  -->  " + result.getStan());

        result.setIdOnline(operationResponseMessage.getIntegerFieldValue("idOnline", 10));
        logger.logInfo("result.getIdOnline()  -->  " + result.getIdOnline());

        result.setPan(operationResponseMessage.getStringFieldValue("pan"));
        logger.logInfo("result.getPan()  -->  " + result.getPan());

        result.setPanSeqNumber(operationResponseMessage.getIntegerFieldValue("panSeqNumber", 10));
        logger.logInfo("result.getPanSeqNumber()  -->  " + result.getPanSeqNumber());

        result.setEmvApplicationId(operationResponseMessage.getStringFieldValue("aid"));
        logger.logInfo("result.getEmvApplicationId()  -->  " + result.getEmvApplicationId());

        final String actionCode = operationResponseMessage.getStringFieldValue("actionCode");
        logger.logInfo("operationResponseMessage.getStringFieldValue(\"actionCode\")  -->  actionCode  ==  " + actionCode);
        // Only the exact string "0" is widened to "000"; every other action code, for example "05"
        // or "00", passes through unchanged.
        if (actionCode.equals("0"))
            result.setActionCode("000");
        else
            result.setActionCode(actionCode);
        logger.logInfo("result.getActionCode()  -->  " + result.getActionCode());
    }

    /**
     * Unlike the transaction builders, this reads receivedMessage, so it reflects the latest
     * incoming message rather than the operation response; code is parsed in base 10.
     */
    private StatusMessageResult buildStatusMessageResult() {
        logger.logDebug("Access Method Log: buildStatusMessageResult()");

        StatusMessageResult result;

        result = new StatusMessageResult();
        result.setCode(receivedMessage.getIntegerFieldValue("code", 10));
        result.setDescription(receivedMessage.getStringFieldValue("statusMessage"));

        logger.logDebug("Status Message Result code  ==  " + result.getCode());
        logger.logDebug("Status Message Result description  ==  " + result.getDescription());

        return result;
    }

    /**
     * Copies raw fields with no fallbacks: an empty terminalId or stan stays empty here, unlike
     * buildTransactionResult, which substitutes defaults.
     */
    private ReversalInfoResult buildReversalInfoReqResult(TransactionResultCode transactionResultCode) {
        logger.logInfo("Access Method Log:  buildReversalInfoReqResult(TransactionResultCode transactionResultCode)");

        ReversalInfoResult result;

        result = new ReversalInfoResult();
        result.setTransactionResult(transactionResultCode);
        result.setTerminalId(operationResponseMessage.getStringFieldValue("terminalId"));
        result.setTransactionDate(operationResponseMessage.getStringFieldValue("transactionDate"));
        result.setTransactionTime(operationResponseMessage.getStringFieldValue("transactionTime"));
        result.setAmount(operationResponseMessage.getIntegerFieldValue("amount", 10));
        result.setEmvApplicationId(operationResponseMessage.getStringFieldValue("aid"));
        result.setStan(operationResponseMessage.getStringFieldValue("stan"));

        return result;
    }

    /**
     * Builds the common fields first, then refines the result code, card type and technology type
     * from reversal-specific fields before attaching the receipt.
     */
    private ReversalResult buildReversalResult(TransactionResultCode transactionResultCode, DefaultTransactionId defaultTransactionId) {
        int technologyType;
        ReversalResult result;

        result = new ReversalResult();
        buildTransactionResult(result, transactionResultCode, defaultTransactionId);

        // A performed result is downgraded to denied unless paymentResult is exactly 1; for
        // example paymentResult 0 turns PERFORMED into DENIED, while codes other than PERFORMED
        // are never changed here.
        if (result.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED &&
                operationResponseMessage.getIntegerFieldValue("paymentResult", 10) != 1)
            // It has not been possible reverse the operation
            result.setTransactionResult(TransactionResultCode.RESULT_TRANSACTION_DENIED);

        result.setAmount(operationResponseMessage.getIntegerFieldValue("amount", 10));

        // Parsed as hexadecimal, then tested bit by bit. For "C800" the value is 0xC800: bit
        // 0x0800 is set, so the card type is PAGOBANCOMAT, and both 0x8000 and 0x4000 are set, but
        // magnetic stripe wins because it is tested first. With none of the three high bits set,
        // the technology type is null.
        technologyType = operationResponseMessage.getIntegerFieldValue("technologyType", 16);
        if ((technologyType & 0x0800) != 0) result.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
        else result.setCardType(CardTypeCode.CARD_TYPE_CREDIT);
        if ((technologyType & 0x8000) != 0)
            result.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE);
        else if ((technologyType & 0x4000) != 0)
            result.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
        else if ((technologyType & 0x2000) != 0)
            result.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP);
        else result.setTechnologyType(null);

        result.setAcquirerId(operationResponseMessage.getStringFieldValue("acquirerId"));
        result.setAcquirerName(operationResponseMessage.getStringFieldValue("acquirerName"));
        result.setMerchantId(operationResponseMessage.getStringFieldValue("merchantId"));
        result.setApprovalCode(operationResponseMessage.getStringFieldValue("approvalCode"));

        result.setNumReceiptCopies(operationResponseMessage.getIntegerFieldValue("numReceiptCopies", 10));

        buildReceiptFor(result, true);

        return result;
    }

    /**
     * Result 0 means the reset was performed and 1 that it was not, derived only from the code set
     * by buildTransactionResult.
     */
    private TotalResetResult buildTotalResetResult(TransactionResultCode transactionResultCode, DefaultTransactionId defaultTransactionId) {
        TotalResetResult result;

        result = new TotalResetResult();
        buildTransactionResult(result, transactionResultCode, defaultTransactionId);

        if (result.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED)
            result.setResult(0);            // reset performed
        else result.setResult(1);           // reset not performed

        buildReceiptFor(result, false);

        return result;
    }

    /**
     * Totals fields and the acquirer list are read only when the transaction was performed;
     * otherwise the result carries just the common fields and the receipt.
     */
    private TotalsResult buildTotalsSessionResult(TransactionResultCode transactionResultCode, DefaultTransactionId defaultTransactionId) {
        String paxMessageFieldName;
        TotalsResult result;

        result = new TotalsResult();
        buildTransactionResult(result, transactionResultCode, defaultTransactionId);

        if (result.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
            paxMessageFieldName = TlvTags.TOTALS_REMOTE_TAG.getFieldName();
            result.setRemoteTotals(operationResponseMessage.getStringFieldValue(paxMessageFieldName));

            paxMessageFieldName = TlvTags.TOTALS_LOCAL_TAG.getFieldName();
            result.setLocalTotals(operationResponseMessage.getStringFieldValue(paxMessageFieldName));

            paxMessageFieldName = TlvTags.TOTALS_TYPE_TAG.getFieldName();
            result.setOptype(operationResponseMessage.getIntegerFieldValue(paxMessageFieldName, 10));

            // Together with optype this decides the next step: optype 3 with totals result 0
            // overwrites local totals with the remote totals just read.
            paxMessageFieldName = TlvTags.TOTALS_RESULT_TAG.getFieldName();
            result.setTotalsResult(operationResponseMessage.getIntegerFieldValue(paxMessageFieldName, 10));

            // update local totals (if necessary)
            if ((result.getOptype() == 3) && (result.getTotalsResult() == 0)) result.setLocalTotals(result.getRemoteTotals());

            // parse remote totals
            int acquirerNumber = operationResponseMessage.getIntegerFieldValue("acquirerNumber", 10);

            // acquirerNumber is also the loop bound below; 0 or a negative value yields an empty
            // acquirer list.
            result.setAcquirerNumber(acquirerNumber);
            result.setGlobalTotalSignAcquirers(operationResponseMessage.getIntegerFieldValue("globalTotalSig", 10));
            result.setGlobalTotalAcquirers(operationResponseMessage.getIntegerFieldValue("globalTotal", 10));
            result.setGlobalSignToNotify(operationResponseMessage.getIntegerFieldValue("globalTotalNotifySig", 10));
            result.setGlobalToNotify(operationResponseMessage.getIntegerFieldValue("globalTotalNotify", 10));

            // Array entries are addressed by the decimal index as a string, so acquirerNumber 2
            // reads keys "0" and "1".
            for (int x = 0; x < acquirerNumber; x++) {

                // Each pass calls initAcquirerStruct, then the InStruct setters, then
                // addAcquirerStructInList, once per acquirer index, and keeps that order.
                result.initAcquirerStruct();

                result.setAcquirerIDInStruct(operationResponseMessage.
                        getNameFieldValueFromArray(String.valueOf(x), "acquirerID"));
                result.setAcquirerNameInStruct(operationResponseMessage.
                        getNameFieldValueFromArray(String.valueOf(x), "acquirerName"));
                result.setCashBackCreditInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "cashBackCreditPayment", 10));
                result.setcashBackCreditNumberInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "cashBackCreditPaymentNumber", 10));
                result.setTipCreditInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "tipCreditPayment", 10));
                result.setTipCreditNumberInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "tipCreditPaymentNumber", 10));
                result.setPaymentInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "payments", 10));
                result.setPaymentNumberInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "paymentsNumber", 10));
                result.setReversalInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "reversal", 10));
                result.setReversalNumberInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "reversalNumber", 10));
                result.setRefundInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "refundCredit", 10));
                result.setRefundNumberInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "refundCreditNumber", 10));
                result.setToNotifyInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "ToNotifyPayment", 10));
                result.setToNotifyNumberInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "ToNotifyPaymentNumber", 10));
                result.setTotalAcquirerInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "TotAcquirerAmount", 10));
                result.setTotalSignAcquirerInStruct(operationResponseMessage.
                        getIntegerFieldValueFromArray(String.valueOf(x), "TotAcquirerAmountSign", 10));

                result.addAcquirerStructInList();
            }
        }

        buildReceiptFor(result, true);

        return result;
    }

    /**
     * A null list means no restriction and passes; an empty array never passes. Otherwise the
     * buffered POS status must appear in the list. The field is read directly, not through
     * getBufferedPosStatusCode.
     */
    private boolean checkPosStatusCondition(PosStatusCode[] statusCodeList) {
        if (statusCodeList == null) return true;

        for (int x = 0; x < statusCodeList.length; x++) if (statusCodeList[x] == bufferedPosStatusCode) return true;

        return false;
    }

    /**
     * Mutable holder for the fallback transaction id passed to buildTransactionIdFrom.
     */
    private static final class DefaultTransactionId {
        String value;
    }

    // buffered data
    private final long[] bufferedTIDAbilitationCodes = {0L, 0L, 0L, 0L, 0L};
    /**
     * Element 0 is the fallback terminal id for responses without one.
     */
    private String[] bufferedTerminalIds;
    private PosStatusCode[] bufferedGtStatusCodes;
    private PosStatusCode bufferedPosStatusCode;

    // buffered data locks
    private ReentrantLock endSessionLock;
    /**
     * The only lock created at declaration; getBufferedPosStatusCode still tolerates it being null
     * by reading without locking.
     */
    private ReentrantLock bufferedPosStatusCodeLock = new ReentrantLock();
    private Lock bufferedGtStatusCodeLock;
    private Lock bufferedTIDAbilitationCodeLock;

    /**
     * A failure to lock or unlock is printed and logged, and the read still proceeds, so the value
     * is returned whether or not the lock was held.
     */
    private long getBufferedTIDAbilitationCode(int index) {
        long result;
        try {
            bufferedTIDAbilitationCodeLock.lock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("getBufferedTIDAbilitationCode - error on bufferedTIDAbilitationCodeLock.lock(): " + e.toString());
        }
        result = bufferedTIDAbilitationCodes[index];
        try {
            bufferedTIDAbilitationCodeLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("getBufferedTIDAbilitationCode - error on bufferedTIDAbilitationCodeLock.unlock(): " + e.toString());
        }
        return (result);
    }

    /**
     * Copies the field into a local of the same name while holding the lock, and unlocks only if
     * this thread holds it, so a null lock simply skips both steps.
     */
    private PosStatusCode getBufferedPosStatusCode() {
        PosStatusCode bufferedPosStatusCode;

        if (bufferedPosStatusCodeLock != null) bufferedPosStatusCodeLock.lock();
        bufferedPosStatusCode = this.bufferedPosStatusCode;
        if (bufferedPosStatusCodeLock != null) {
            if (bufferedPosStatusCodeLock.isHeldByCurrentThread()) {
                try {
                    bufferedPosStatusCodeLock.unlock();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.logError("getBufferedPosStatusCode - error on bufferedPosStatusCodeLock.unlock(): " +
                            ex.toString());
                }
            }
        }
        return (bufferedPosStatusCode);
    }

    /**
     * Reads one slot under the lock; unlock errors are logged and the value still returned.
     */
    private PosStatusCode getBufferedGtStatusCode(int index) {
        PosStatusCode result;

        bufferedGtStatusCodeLock.lock();
        result = bufferedGtStatusCodes[index];
        try {
            bufferedGtStatusCodeLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("getBufferedGtStatusCode - error on bufferedGtStatusCodeLock.unlock(): " +
                    e.toString());
        }
        return (result);
    }

    /**
     * Logs the length and then each byte as two hex nibbles, starting a new line every 16 bytes;
     * 20 bytes give one line of 32 hex digits and one of 8.
     */
    private void logByteArray(byte[] byteArray, String info) {
        StringBuffer stringBuffer;

        stringBuffer = new StringBuffer();
        stringBuffer.append(info + ": " + "byteArrayLength: " + byteArray.length);
        for (int x = 0; x < byteArray.length; x++) {
            if ((x % 16) == 0) stringBuffer.append('\n');
            stringBuffer.append(Utility.byteToHighNibble(byteArray[x]));
            stringBuffer.append(Utility.byteToLowNibble(byteArray[x]));
        }
        logger.logDebug(stringBuffer.toString());
    }

    /**
     * Formats as eight upper-case hex digits with zero padding, so 255 becomes "000000FF" and -1
     * becomes "FFFFFFFF".
     */
    private String formatResultString(int result) {
        String formattedResultString;

        formattedResultString = String.format("%08X", result);
        return formattedResultString;
    }

    /**
     * Logs the common fields one per line, then the receipt when one is present, or a note that it
     * is absent.
     */
    private void logTransactionResult(TransactionResult transactionResult) {
        String logString;

        logString = "";
        logString += "operationType: " + transactionResult.getOperationType() + "\n";
        logString += "posId: " + transactionResult.getPosId() + "\n";
        logString += "terminalId: " + transactionResult.getTerminalId() + "\n";
        logString += "transactionId: " + transactionResult.getTransactionId() + "\n";
        logString += "transactionResult: " + transactionResult.getTransactionResult() + "\n";
        logString += "stan: " + transactionResult.getStan() + "\n";
        logString += "transactionDate: " + transactionResult.getTransactionDate() + "\n";
        logString += "transactionTime: " + transactionResult.getTransactionTime() + "\n";
        if (transactionResult.getOperationType() == OperationType.OPERATION_TYPE_PAYMENT ||
                transactionResult.getOperationType() == OperationType.OPERATION_TYPE_REVERSAL) logString +=
                "" + "";
        else if (transactionResult.getOperationType() == OperationType.OPERATION_TYPE_TOTALS) logString += "" + "";
        logger.logDebug("transactionResult:" + "\n" + logString);
        if(transactionResult.isReceiptPresent())logReceipt (transactionResult.getReceipt());
        else logger.logDebug("receipt not present");
    }

    /**
     * Walks the fields by index and looks each value up again by name, so duplicate field names
     * would log the value that lookup returns for each.
     */
    private void logReceivedMessageFields() {
        String logString;
        String fieldName;

        logString = "";
        for (int x = 0; x < receivedMessage.numberOfFields(); x++) {
            fieldName = receivedMessage.fieldNameByIndex(x);
            logString += fieldName + "=" + receivedMessage.getStringFieldValue(fieldName) + "\n";
        }
        logger.logDebug("received message fields:" + "\n" + logString);
    }

    /**
     * Rows are numbered from 1 through getNumReceiptRows inclusive. Attribute bits 1, 2 and 4
     * print as D, C and S, so attribute 5 prints "[DS] <text>". An empty receipt logs only the
     * header.
     */
    private void logReceipt(Receipt receipt) {
        String logString;
        ReceiptRow row;
        int attribute;

        logString = "";
        for (int line = 1; line <= receipt.getNumReceiptRows(); line++) {
            row = receipt.getReceiptRowByRowNumber(line);
            logString += "[";
            attribute = row.getAttribute();
            if ((attribute & 1) != 0) logString += "D";
            if ((attribute & 2) != 0) logString += "C";
            if ((attribute & 4) != 0) logString += "S";
            logString += "]" + " <" + row.getText() + ">" + "\n";
        }
        logger.logDebug("receipt:" + "\n" + logString);
    }

    /**
     * ReentrantLock would let the owning thread lock again and raise its hold count; checking
     * getHoldCount first keeps this thread at one hold, so a single unlock releases it. Other
     * threads see a count of 0 and block in lock.
     */
    final void endSessionLockSingleLock() {
        if (endSessionLock.getHoldCount() > 0) logger.logInfo("do not lock already locked endSessionLock");
        else endSessionLock.lock();
    }

    /**
     * Latest incoming message, read by status handling, connection requests and field logging.
     */
    private PaxMessage receivedMessage;

    /**
     * Returns true only when the stream opened; every path also reports 0 or 12 to the POS through
     * sendConnectionResultToPos.
     */
    private boolean manageConnectionRequest() {
        String ipAddress;
        int tcpPort;
        int timeout;
        boolean commSuccess;

        ipAddress = receivedMessage.getStringFieldValue("hostIpAddress");
        tcpPort = receivedMessage.getIntegerFieldValue("hostIpPort", 10);
        timeout = receivedMessage.getIntegerFieldValue("connectionTimeout", 10);
        logger.logInfo("manageConnectionRequest: ipAddress=" + ipAddress + " tcpPort=" + tcpPort);
        // Any state other than disconnected is treated as an open stream and closed first, so each
        // request starts from a fresh connection.
        if (wlan.getStreamServerStatus() != StreamServer.StreamServerStatus.STREAM_SERVER_DISCONNECTED) {
            logger.logWarning("manageConnectionRequest: wlan already connected: disconnecting...");
            wlan.close();
        }
        // Status is checked again after close; if it still reads connected, the request fails with
        // code 12 without reopening.
        if (wlan.getStreamServerStatus() != StreamServer.StreamServerStatus.STREAM_SERVER_CONNECTED) {
            // An empty address or port 0 fails before any open attempt, reporting code 12 like a
            // failed open.
            if ((ipAddress.isEmpty()) || (tcpPort == 0)) {
                commSuccess = false;
                logger.logError("connection parameters invalid");
            } else {
                wlan.setIpAddress(ipAddress);
                wlan.setTcpPort(tcpPort);
                // The timeout arrives in seconds and is stored in milliseconds, so 30 becomes
                // 30000; 0 or a negative value keeps the stream's current timeout.
                if (timeout > 0) wlan.setConnectionTimeout(timeout * 1000);
                logger.logInfo("manageConnectionRequest: connecting to ip: " + wlan.getIpAddress() + " " +
                        "port: " + wlan.getTcpPort() + " timeout: " + timeout + " sec.");
                commSuccess = wlan.open(this);
            }
            // Code 0 reports success and 12 failure; the return value mirrors the reported code.
            if (commSuccess == true) {
                logger.logInfo("manageConnectionRequest: comunicazione wlan attiva");
                sendConnectionResultToPos(0);
                return (true);
            } else {
                logger.logError("manageConnectionRequest: errore apertura comunicazione wlan");
                sendConnectionResultToPos(12);
                return (false);
            }
        } else {
            logger.logError("manageConnectionRequest: wlan: unable to connect: streamServerStatus=" + wlan.getStreamServerStatus());
            sendConnectionResultToPos(12);
            return (false);
        }
    }

}
