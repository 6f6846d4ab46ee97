/*
 * Turns the fields of the latest operation response message into typed result objects, builds
 * placeholder results when no usable response exists, writes header fields into outgoing messages
 * and runs an authentication exchange. Every builder without "Null" in its name reads the shared
 * operationResponseMessage, so that field must hold the response being decoded before any of them
 * is called. The null builders never read operationResponseMessage directly; several of them echo
 * bufferedAmount instead. Most builders first fill the common fields through
 * buildTransactionResult or buildNullTransactionResult and then add their own. Outgoing messages
 * are composed in messageToSend, whose header carries the running messageCounter.
 */
package com.velbelio.mpos.connectionlayer;

import android.content.Context;

import com.velbelio.mpos.connectionlayer.listeners.MyCustomObjectListener;
import com.velbelio.mpos.paxplugin.PaxMessage;
import com.velbelio.mpos.paxplugin.PaxMessageBuilder;
import com.velbelio.mpos.paxplugin.PaxMessageParser;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageDispatcher implements PosPlugin {

    /**
     * Carries an info string through to buildTransactionResult and buildNullTransactionResult; the
     * private constructor still lets the enclosing class create instances, because an outer class
     * can reach the private members of its nested classes.
     */
    private static final class resultInfo {
        String info;

        private resultInfo() {}
    }

    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");

    /**
     * Only bufferedPosStatusCodeLock and bufferedTIDAbilitationCodes are created with the object;
     * this lock and the other Lock and Condition fields start null, so each must be assigned
     * before any lock(), unlock() or await() call on it, or that call throws a
     * NullPointerException.
     */
    private Lock bufferedGtStatusCodeLock;
    private int bufferedAmount;
    private String bufferedPosId;
    private PosStatusCode bufferedPosStatusCode;
    private PosStatusCode[] bufferedGtStatusCodes;
    private String[] bufferedTerminalIds;
    private Lock bufferedTIDAbilitationCodeLock;

    private ReentrantLock bufferedPosStatusCodeLock = new ReentrantLock();
    /**
     * Holds exactly five entries, all zero at construction; the final modifier fixes only the
     * array reference, so its elements can still be changed.
     */
    private final long[] bufferedTIDAbilitationCodes = {0, 0, 0, 0, 0};

    private Condition posSoftwareUpdateBlockCondition;
    private Lock posSoftwareUpdateBlockLock;

    private Condition posSoftwareUpdateCondition;
    private Lock posSoftwareUpdateLock;

    private Condition requestAcknowledgedCondition;
    private Lock requestAcknowledgedLock;

    private ReentrantLock endSessionLock;
    private Condition endSessionCondition;

    private Lock operationCompletedLock;
    private Condition operationCompletedCondition;

    private Condition openCondition;
    private Lock openLock;

    private Condition imageShowCondition;

    private final Context context;

    /**
     * Stores only the context; every other field keeps its default or initializer value, so
     * messageCounter starts at zero and messageToSend and operationResponseMessage start null.
     */
    public MessageDispatcher(Context Context) {
        context = Context;
    }

    /**
     * Starts at zero and grows by one for each header written by addHeaderDataToMessageToSend.
     */
    private int messageCounter;
    private int lastReceivedMessageCounter;
    private String userID;
    private String securityToken;
    private String posSerialNumber;
    private String bufferedPosSoftwareVersion;
    private PaxMessageBuilder paxMessageBuilder;
    private PaxMessageParser paxMessageParser;
    private PaxMessage messageToSend;
    private PaxMessage receivedMessage;
    /**
     * The response being decoded; the non-null build methods dereference it without a null check,
     * so it must be set before any of them runs.
     */
    private PaxMessage operationResponseMessage;
    ArrayList<PaxMessage> operationResponseAcquirerStructList;
    private PosInfo posInfo;
    private boolean posSoftwareUpdatePaused;
    private boolean posSoftwareUpdatePausedByUser;
    private long posSoftwareUpdateRunning;
    /**
     * authentication() resets this flag and then returns it; inside that method only its second
     * callback sets it to true.
     */
    private boolean authenticationCompleted;
    private boolean operationInProgress;
    boolean serviceOperationInProgress;
    private boolean bluetoothConnectionDroppedDuringOperation;
    public boolean connectionCompleted;
    public boolean connectionResult;
    private PaymentResult paymentResult;
    private TotalsResult totalsResult;
    PosSoftwareUpdateResultCode posSoftwareUpdateResultCode;
    private DllResult dllResult;
    private PreAuthorizationResult preAuthorizationResult;
    private CloseSessionResult closeSessionResult;
    private RebootResult rebootResult;
    private RefundResult refundResult;
    private ReversalInfoResult reversalInfoResult;
    private ReversalResult reversalResult;
    private TotalResetResult totalResetResult;
    private SendFileToTerminalResult sendFileToTerminalResult;
    private StatusMessageResult statusMessageResult;
    private CardInteractionResult cardInteractionResult;

    private ImgShowOnPosResult imgShowOnPosResult;
    ImgShowResultCode imageShowResultCode;
    private boolean bImgShowOnPos = false;
    private int iCodeAction = 1;
    private CustomCardReadingResult customCardReadingResult;
    private DataAcquisitionResponse dataAcquisitionResponse;
    private PosWifiOpReqResult posWifiOpReqResult;

    private TransactionResult lastTransactionResult;
    private ServiceOperationReceipt serviceOperationReceipt;
    private boolean serviceOperationReceiptPresent;

    private boolean asyncPosSoftwareUpdateSupported;
    private Wlan wlan = new Wlan();

    private ConnectionErrorCode connectionLayerError;

    private MyCustomObjectListener listener;
    private ICommDevice myStream = null;
    PaxD200DeviceIdentifier deviceIdentifier;

    private InputStream updateKitFileInputStream;
    private long updateKitFileLength;
    int lastUpdateKitFileDataBlock;
    int updatePercentage = 0;
    private long storageOffset = 0L;
    private long swUpdateOptions = 0L;

    private FileSendRequest fileSendRequest;

    /**
     * Fills the common fields through buildTransactionResult, then copies the result message,
     * acquirer list, function code and receipt from operationResponseMessage, and last may recover
     * a missing STAN from the receipt text.
     */
    private DllResult buildDllResult(TransactionResultCode result, resultInfo resultInfo) {
        logger.logInfo(">>> buildDllResult(...)");
        DllResult DllResult = new DllResult();
        buildTransactionResult(DllResult, result, resultInfo);
        DllResult.setResultMessage(operationResponseMessage.getStringFieldValue("resultMsg"));
        ArrayList<AcquirerInfo> acquirerList = parseAcquirerListField(operationResponseMessage.getStringFieldValue("acquirerList"));
        // The acquirer list is set only when parsing yields a non-empty list; a null or empty list
        // leaves the result's own value in place and is only logged.
        if ( acquirerList != null ) {
            if ( acquirerList.size() > 0 ) {
                DllResult.setAquirerList(acquirerList);
            }
            else {
                logger.logInfo("(acquirerList.size() <= 0)");
            }
        }
        else {
            logger.logInfo("(acquirerList == null)");
        }
        DllResult.setFunctionCode(operationResponseMessage.getIntegerFieldValue("funcCode", 16));
        // The receipt must be built before the STAN search below, because that search reads it
        // through getReceipt().
        buildReceiptFor(DllResult, false);
        // A DLL result without STAN takes it from the "STAN " row of its receipt
        if ((DllResult.getOperationType() == OperationType.OPERATION_TYPE_DLL) &&
            (DllResult.getStan().equals("000000")) &&
            (DllResult.getReceipt() != null)) {

            // A STAN of "000000" counts as absent; rows are scanned from number 1 up to, but not
            // including, getNumReceiptRows().
            Receipt receipt = DllResult.getReceipt();

            boolean bStanFound = false;

            String StanTemp = null;

            // The loop stops at the first row that contains "STAN" anywhere, even when that row
            // lacks the "STAN " form, so a row such as "STAN:" ends the search with no value and
            // later rows are never tried.
            for (int i = 1; (i < receipt.getNumReceiptRows()) && !bStanFound; i ++) {
                ReceiptRow receiptRow = receipt.getReceiptRowByRowNumber(i);
                if (receiptRow.getText().contains("STAN")) {
                    bStanFound = true;
                    int stanOffset = receiptRow.getText().indexOf("STAN ");
                    // Six characters are taken after the five-character "STAN " marker; for the
                    // row "STAN 004217 OK", stanOffset is 0 and substring(5, 11) yields "004217".
                    // The length check skips rows too short to hold all six characters.
                    if ((stanOffset >= 0) && (receiptRow.getText().length() >= stanOffset + 11)) {
                        StanTemp = receiptRow.getText().substring(stanOffset + 5, stanOffset + 11);
                    }
                }
            }

            // Long.parseLong serves only as a numeric check; when it throws, the result keeps its
            // existing STAN, so a value like "12 456" is dropped.
            if ((StanTemp != null)) {
                try {
                    Long.parseLong(StanTemp);
                    DllResult.setStan(StanTemp);
                } catch (NumberFormatException e) {
                    // something sent non-integer as new STAN
                }
            }
        }

        return DllResult;
    }

    /**
     * Default DLL result for when no response can be used: common fields come from
     * buildNullTransactionResult, with an empty message, no acquirer list and function code 0.
     */
    private DllResult buildNullDllResult(TransactionResultCode result, resultInfo resultInfo) {
        logger.logInfo(">>> buildNullDllResult(...)");
        DllResult DllResult = new DllResult();
        buildNullTransactionResult(DllResult, result, resultInfo);
        DllResult.setResultMessage("");
        DllResult.setAquirerList(null);
        DllResult.setFunctionCode(0);
        return DllResult;
    }

    /**
     * Copies each field of operationResponseMessage into the result; the result code is read from
     * the response's resultCode field, and cardPresent counts as true only when it equals 1.
     */
    private CardInteractionResult buildCardInteractionResult(CardInteractionResultCode resultCode) {
        CardInteractionResult cardInteractionResult = new CardInteractionResult();
        cardInteractionResult.setCardInteractionCommand(operationResponseMessage.getStringFieldValue("commandCode"));
        cardInteractionResult.setResultCode(CardInteractionResultCode.getValue(operationResponseMessage.getIntegerFieldValue("resultCode", 10)));
        cardInteractionResult.setCardPresent(operationResponseMessage.getIntegerFieldValue("cardPresent", 10) == 1);
        cardInteractionResult.setTrack1Lenght(operationResponseMessage.getIntegerFieldValue("track1Lenght", 10));
        cardInteractionResult.setTrack1Data(operationResponseMessage.getStringFieldValue("track1Data"));
        cardInteractionResult.setTrack2Lenght(operationResponseMessage.getIntegerFieldValue("track2Lenght", 10));
        cardInteractionResult.setTrack2Data(operationResponseMessage.getStringFieldValue("track2Data"));
        cardInteractionResult.setTrack3Lenght(operationResponseMessage.getIntegerFieldValue("track3Lenght", 10));
        cardInteractionResult.setTrack3Data(operationResponseMessage.getStringFieldValue("track3Data"));
        // Each card type keeps only the first character of its field, and an empty field becomes
        // '0'.
        if (operationResponseMessage.getStringFieldValue("iccCardType").length() > 0)
            cardInteractionResult.setIccCardType(operationResponseMessage.getStringFieldValue("iccCardType").charAt(0));
        else
            cardInteractionResult.setIccCardType('0');
        if (operationResponseMessage.getStringFieldValue("clessCardType").length() > 0)
            cardInteractionResult.setClessCardType(operationResponseMessage.getStringFieldValue("clessCardType").charAt(0));
        else
            cardInteractionResult.setClessCardType('0');
        cardInteractionResult.setAtrLength(operationResponseMessage.getIntegerFieldValue("atrLength", 10));
        cardInteractionResult.setAtr(operationResponseMessage.getStringFieldValue("atr"));
        cardInteractionResult.setCancelledCommand(operationResponseMessage.getStringFieldValue("cancelledCommand"));
        cardInteractionResult.setResponse(operationResponseMessage.getStringFieldValue("response"));
        cardInteractionResult.setResponseLegacy(operationResponseMessage.getStringFieldValue("responseLegacy"));
        return cardInteractionResult;
    }

    /**
     * Delegates the defaults to an overload that takes the result object and the code.
     */
    private CardInteractionResult buildNullCardInteractionResult(CardInteractionResultCode resultCode) {
        logger.logInfo(">>> buildNullCardInteractionResult(...)");
        CardInteractionResult cardInteractionResult = new CardInteractionResult();
        buildNullCardInteractionResult(cardInteractionResult, resultCode);

        return cardInteractionResult;
    }

    /**
     * Placeholder pre-authorization result: it echoes bufferedAmount, uses the card-type and
     * technology constants shown, fills the acquirer, approval and merchant ids with zeros and
     * marks optype as -1.
     */
    private PreAuthorizationResult buildNullPreAuthorizationResult(TransactionResultCode transactionResultCode, resultInfo resultInfo) {
        PreAuthorizationResult preAuthorizationResult = new PreAuthorizationResult();
        buildNullTransactionResult(preAuthorizationResult, transactionResultCode, resultInfo);
        preAuthorizationResult.setAmount(bufferedAmount);
        preAuthorizationResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
        preAuthorizationResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
        preAuthorizationResult.setAcquirerId("00000000000");
        preAuthorizationResult.setAcquirerName("");
        preAuthorizationResult.setApprovalCode("000000");
        preAuthorizationResult.setMerchantId("000000000000000");
        preAuthorizationResult.setPosMessage("");

        preAuthorizationResult.setOptype(-1);
        preAuthorizationResult.setPreauth_code("");
        preAuthorizationResult.setAddData("");

        return preAuthorizationResult;
    }

    /**
     * Reads data, actionValue, result and dataFormat from the response and maps dataFormat to its
     * enum through DataAcquisitionFormatCode.getValue.
     */
    private DataAcquisitionResponse buildDataAcquisitionResponse(DataAcquisitionResultCode dataAcquisitionResultCode) {
        DataAcquisitionResponse dataAcquisitionResponse = new DataAcquisitionResponse();

        dataAcquisitionResponse.setData(operationResponseMessage.getStringFieldValue("data"));
        dataAcquisitionResponse.setActionValue(operationResponseMessage.getIntegerFieldValue("actionValue", 16));
        dataAcquisitionResponse.setResult(operationResponseMessage.getIntegerFieldValue("result", 10));
        dataAcquisitionResponse.setDataFormat(DataAcquisitionFormatCode.getValue(operationResponseMessage.getIntegerFieldValue("dataFormat", 10)));

        return dataAcquisitionResponse;
    }

    /**
     * Returns a new response object after passing it to buildNullDataAcquisitionResult.
     */
    private DataAcquisitionResponse buildNullDataAcquisitionResponse(DataAcquisitionResultCode dataAcquisitionResultCode) {
        logger.logInfo(">>> buildNullDataAcquisitionResponse(...)");
        DataAcquisitionResponse dataAcquisitionResponse = new DataAcquisitionResponse();
        buildNullDataAcquisitionResult(dataAcquisitionResponse, dataAcquisitionResultCode);

        return dataAcquisitionResponse;
    }

    private void buildNullDataAcquisitionResult(DataAcquisitionResponse dataAcquisitionResponse, DataAcquisitionResultCode dataAcquisitionResultCode) {
        logger.logInfo(">>> buildNullDataAcquisitionResult(...)");
        TransactionDate transactionDate = new TransactionDate();
    }

    /**
     * A PERFORMED result whose paymentResult field is not 1 is downgraded to DENIED; for example,
     * paymentResult 0 turns PERFORMED into DENIED. Any other result stays as
     * buildTransactionResult set it.
     */
    private CustomCardReadingResult buildCustomCardReadingResult(TransactionResultCode result, resultInfo resultInfo) {
        CustomCardReadingResult customCardReadingResult = new CustomCardReadingResult();
        buildTransactionResult(customCardReadingResult, result, resultInfo);
        if(customCardReadingResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
            if(operationResponseMessage.getIntegerFieldValue("paymentResult", 10) != 1)
                customCardReadingResult.setTransactionResult(TransactionResultCode.RESULT_TRANSACTION_DENIED);
        }
        customCardReadingResult.setResultTrackToRead(operationResponseMessage.getIntegerFieldValue("resultTrackToRead", 10));
        customCardReadingResult.setTrackData(operationResponseMessage.getStringFieldValue("trackData"));
        buildReceiptFor(customCardReadingResult, true);
        return customCardReadingResult;
    }

    /**
     * Placeholder result with resultTrackToRead set to 1 and empty track data.
     */
    private CustomCardReadingResult buildNullCustomCardReadingResult(TransactionResultCode resultCode, resultInfo resultInfo) {
        CustomCardReadingResult customCardReadingResult = new CustomCardReadingResult();
        buildNullTransactionResult(customCardReadingResult, resultCode, resultInfo);
        customCardReadingResult.setResultTrackToRead(1);
        customCardReadingResult.setTrackData("");
        return customCardReadingResult;
    }

    /**
     * Result is 0, with imgID and codeAction taken from the response, only when the outcome is
     * PERFORMED; any other outcome gives result 1 and leaves the ids unset. The null variant below
     * uses -1, so a failed response (1) differs from no response (-1).
     */
    private ImgShowOnPosResult buildImgShowOnPosSessionResult(TransactionResultCode result, resultInfo resultInfo){
        ImgShowOnPosResult imgShowOnPosResult = new ImgShowOnPosResult();
        buildTransactionResult(imgShowOnPosResult, result, resultInfo);
        if(imgShowOnPosResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
            imgShowOnPosResult.setResult(0);
            imgShowOnPosResult.setImgID(operationResponseMessage.getIntegerFieldValue("imgID", 8) );
            imgShowOnPosResult.setCodeAction(operationResponseMessage.getIntegerFieldValue("codeAction", 2) );
        } else {
            imgShowOnPosResult.setResult(1);
        }
        return imgShowOnPosResult;
    }

    private ImgShowOnPosResult buildNullImgShowOnPosSessionResult(TransactionResultCode result, resultInfo resultInfo){
        ImgShowOnPosResult imgShowOnPosResult = new ImgShowOnPosResult();
        buildNullTransactionResult(imgShowOnPosResult, result, resultInfo);
        imgShowOnPosResult.setImgID(0);
        imgShowOnPosResult.setResult(-1);
        return imgShowOnPosResult;
    }

    /**
     * Remote totals are read from the response only when the outcome is PERFORMED. The
     * TOTALS_RESULT_TAG value then chooses the local totals: 0 copies the remote totals, 1 reads
     * TOTALS_LOCAL_TAG, and any other value leaves them unset.
     */
    private CloseSessionResult buildCloseSessionResult(TransactionResultCode result, resultInfo resultInfo) {
        CloseSessionResult closeSessionResult = new CloseSessionResult();
        buildTransactionResult(closeSessionResult, result, resultInfo);
        if(closeSessionResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED)
            closeSessionResult.setRemoteTotals(operationResponseMessage.getStringFieldValue(TlvTags.TOTALS_REMOTE_TAG.getFieldName()));
        closeSessionResult.setCloseSessionResult(operationResponseMessage.getIntegerFieldValue(TlvTags.TOTALS_RESULT_TAG.getFieldName(), 10));
        // Case 0 copies getRemoteTotals(), so for a result that is not PERFORMED it copies
        // whatever value the object already held, because the remote totals were not set above.
        if (closeSessionResult.getCloseSessionResult() == 0)
            closeSessionResult.setLocalTotals(closeSessionResult.getRemoteTotals());
        else if (closeSessionResult.getCloseSessionResult() == 1)
            closeSessionResult.setLocalTotals(operationResponseMessage.getStringFieldValue(TlvTags.TOTALS_LOCAL_TAG.getFieldName()));
        buildReceiptFor(closeSessionResult, true);
        return closeSessionResult;
    }

    private CloseSessionResult buildNullCloseSessionResult(TransactionResultCode result, resultInfo resultInfo) {
        CloseSessionResult closeSessionResult = new CloseSessionResult();
        buildNullTransactionResult(closeSessionResult, result, resultInfo);
        closeSessionResult.setRemoteTotals("");
        return closeSessionResult;
    }



    /**
     * Uses the response's date and time only when both are present. If either one is empty or
     * "000000", both are replaced with local values from a single new TransactionDate, so the pair
     * stays consistent.
     */
    private void buildDateTimeForTransactionResult(TransactionResult transactionResult) {
        logger.logInfo(">>> buildDateTimeForTransactionResult(...)");
        String msgDate = operationResponseMessage.getStringFieldValue("transactionDate");
        String msgTime = operationResponseMessage.getStringFieldValue("transactionTime");
        if(msgDate.length() <= 0 || msgTime.length() <= 0 || msgDate.equals("000000") || msgTime.equals("000000")) {
            logger.logInfo("date and time not present: insert local time in TransactionResult");
            TransactionDate transactionDate = new TransactionDate();
            transactionResult.setTransactionDate(transactionDate.getMessageDate());
            transactionResult.setTransactionTime(transactionDate.getMessageTime()); }
        else   {
            // The response date is stored with "20" prepended, while the time is stored exactly as
            // received.
            transactionResult.setTransactionDate("20" + msgDate);
            transactionResult.setTransactionTime(msgTime);
        }
        logger.logInfo("result.getTransactionDate()  -->  " + transactionResult.getTransactionDate());
        logger.logInfo("result.getTransactionTime()  -->  " + transactionResult.getTransactionTime());

    }

    /**
     * Placeholder payment result: it echoes the buffered amount, uses the card-type and technology
     * constants shown, fills the acquirer, approval and merchant ids with zeros and sets an empty
     * POS message.
     */
    private PaymentResult buildNullPaymentResult(TransactionResultCode result, resultInfo resultInfo) {
        logger.logInfo(">>> buildNullPaymentResult(...)");
        PaymentResult paymentResult = new PaymentResult();
        buildNullTransactionResult(paymentResult, result, resultInfo);
        paymentResult.setAmount(bufferedAmount);
        paymentResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
        paymentResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
        paymentResult.setAcquirerId("00000000000");
        paymentResult.setAcquirerName("");
        paymentResult.setApprovalCode("000000");
        paymentResult.setMerchantId("000000000000000");
        paymentResult.setPosMessage("");
        return paymentResult;
    }

    /**
     * Uses the same defaults as the null payment result, applied to a refund.
     */
    private RefundResult buildNullRefundResult(TransactionResultCode result, resultInfo resultInfo) {
        RefundResult refundResult = new RefundResult();
        buildNullTransactionResult(refundResult, result, resultInfo);
        refundResult.setAmount(bufferedAmount);
        refundResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
        refundResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
        refundResult.setAcquirerId("00000000000");
        refundResult.setAcquirerName("");
        refundResult.setApprovalCode("000000");
        refundResult.setMerchantId("000000000000000");
        refundResult.setPosMessage("");
        return refundResult;

    }

    /**
     * The result code is always RESULT_POS_ERROR, whatever the result argument holds.
     * posWifiOpReqCode maps 1, 2, 4 and 8 to scan, connect, disconnect and status; any other
     * value, such as 3, becomes POS_WIFI_UNDEF_OP_REQ, so a combined bit value is not split into
     * its parts.
     */
    private PosWifiOpReqResult buildNullPosWifiOpReqResult(TransactionResultCode result, int posWifiOpReqCode) {
        PosWifiOpReqResult PosWifiOpReqResult = new PosWifiOpReqResult();

        /* set Transaction Result Code */
        PosWifiOpReqResult.setResult(TransactionResultCode.RESULT_POS_ERROR);

        if(posWifiOpReqCode == 1)
            PosWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_SCAN_OP_REQ);
        else if (posWifiOpReqCode == 2)
            PosWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_CONN_OP_REQ);
        else if (posWifiOpReqCode == 4)
            PosWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_DISCONN_OP_REQ);
        else if(posWifiOpReqCode == 8)
            PosWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_STATUS_OP_REQ);
        else
        PosWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_UNDEF_OP_REQ);

        // Clears the current access point and, if the object already has a list, empties that list
        // instead of replacing it.
        PosWifiOpReqResult.setPosWifiAPcurr(null);

        if(PosWifiOpReqResult.getPosWifiAPList() != null)
            PosWifiOpReqResult.getPosWifiAPList().clear();

        return PosWifiOpReqResult;
    }

    /**
     * Always reports RESULT_POS_ERROR with empty strings and a zero amount; the argument appears
     * only in the log line.
     */
    private ReversalInfoResult buildNullReversalInfoReqResult(TransactionResultCode result) {
        logger.logInfo("Access Method Log:  buildNullReversalInfoReqResult ( "+result+" )" );

        ReversalInfoResult reversalInfoResult = new ReversalInfoResult();
        reversalInfoResult.setTransactionResult(TransactionResultCode.RESULT_POS_ERROR);
        reversalInfoResult.setTerminalId("");
        reversalInfoResult.setTransactionDate("");
        reversalInfoResult.setTransactionTime("");
        reversalInfoResult.setAmount(0);
        reversalInfoResult.setEmvApplicationId("");
        reversalInfoResult.setStan("");
        return reversalInfoResult;
    }

    /**
     * Uses the same defaults as the null payment result, except that no POS message is set.
     */
    private ReversalResult buildNullReversalResult(TransactionResultCode result, resultInfo resultInfo) {
        ReversalResult reversalResult = new ReversalResult();
        buildNullTransactionResult(reversalResult, result, resultInfo);
        reversalResult.setAmount(bufferedAmount);
        reversalResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
        reversalResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
        reversalResult.setAcquirerId("00000000000");
        reversalResult.setAcquirerName("");
        reversalResult.setApprovalCode("000000");
        reversalResult.setMerchantId("000000000000000");
        return reversalResult;
    }

    /**
     * Placeholder result whose value -1 marks that the response supplied no value.
     */
    private RebootResult buildNullRebootSessionResult(TransactionResultCode result, resultInfo resultInfo) {
        RebootResult rebootResult = new RebootResult();
        buildNullTransactionResult(rebootResult, result, resultInfo);
        rebootResult.setResult(-1);
        return rebootResult;
    }

    /**
     * Placeholder result with optype -1, marking that the response supplied no value.
     */
    private TotalsResult buildNullTotalsSessionResult(TransactionResultCode result, resultInfo resultInfo) {
        TotalsResult totalsResult = new TotalsResult();
        buildNullTransactionResult(totalsResult, result, resultInfo);
        totalsResult.setOptype(-1);
        return totalsResult;
    }

    /**
     * Placeholder result whose value -1 marks that the response supplied no value.
     */
    private TotalResetResult buildNullTotalResetResult(TransactionResultCode result, resultInfo resultInfo) {
        TotalResetResult totalResetResult = new TotalResetResult();
        buildNullTransactionResult(totalResetResult, result, resultInfo);
        totalResetResult.setResult(-1);
        return totalResetResult;
    }

    /**
     * Add to the message to be sent header information
     * (message type, message counter, mobile device id and dongle serial number).
     * @param messageType Type of Message
     */
    private void addHeaderDataToMessageToSend(int messageType) {
        // messageToSend must already hold the message being composed, or this call throws a
        // NullPointerException; the type is written first, then the counter.
        messageToSend.addIntegerFieldValue("messageType", messageType, 16);
        // Post-increment: the header carries the current value and the next header gets one more,
        // so 7 is sent and the field becomes 8; past Integer.MAX_VALUE the int wraps to negative
        // values.
        messageToSend.addIntegerFieldValue("messageCounter", messageCounter++, 16);
        messageToSend.addStringFieldValue("mobileDeviceId", "00000000000000000000000000000000");
        messageToSend.addStringFieldValue("dongleSerialNumber", "00000000");
    }

    /**
     * Send an authentication request.
     * @return true if the authentication has been completed,
     * otherwise, false.
     */
    private boolean authentication() {
        boolean retVal;

        // Reset first, so a true left over from an earlier call cannot be returned when this run
        // never reaches the success callback.
        authenticationCompleted = false;
        // Passes a name, the code "8001", four callbacks, 5 and true; the first callback sends the
        // request, the second marks success, the third does nothing and the fourth marks failure.
        performOperation(
                "authentication",
                "8001",
                new Runnable() {
                    @Override
                    public void run() {
                        sendAuthenticationRequestToPos();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        authenticationCompleted = true;
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        authenticationCompleted = false;
                    }
                },
                5,
                true
        );

        // Read only after performOperation returns, so the returned value reflects the callbacks
        // only if performOperation runs them before it returns.
        retVal = authenticationCompleted;
        return retVal;
    }

}
