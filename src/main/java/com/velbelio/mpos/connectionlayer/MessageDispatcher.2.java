/*
 * Turns the most recent operation response message, held in operationResponseMessage, into typed
 * result objects for payment, refund, pre-authorization, reboot, image display, software update
 * and Wi-Fi requests. Most builders first fill the common transaction fields through
 * buildTransactionResult, then copy named fields from the message, and finish by attaching a
 * receipt through buildReceiptFor. operationResponseMessage must be set before any builder that
 * reads it runs, because those builders read it directly. buildNullTransactionResult reads no
 * message at all; it fills fixed values from bufferedPosId and bufferedTerminalIds for results
 * that have no terminal response behind them.
 */
package com.velbelio.mpos.connectionlayer;

import android.text.TextUtils;

import com.velbelio.mpos.paxplugin.PaxMessage;
import com.velbelio.mpos.paxplugin.ReceiptFormatter;
import java.util.Arrays;
import java.util.List;

public class MessageDispatcher implements PosPlugin {
	/**
	 * Mutable holder that carries the transaction ID into the builders; buildNullTransactionResult
	 * copies its value onto the result as it stands.
	 */
	private static final class TransactionIdHolder {
		String transactionId;
	}

	private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");
	/**
	 * Response fields are read from here by name by the payment, refund, pre-authorization,
	 * reboot, receipt and Wi-Fi builders, so it must hold the response for the operation being
	 * built.
	 */
	private PaxMessage operationResponseMessage;
	/**
	 * Written only as a side effect of buildPosIdFrom.
	 */
	private String posSerialNumber;
	/**
	 * Read by buildNullTransactionResult; of bufferedTerminalIds only element 0 is used, so that
	 * array must be non-null and non-empty when a null result is built.
	 */
	private String bufferedPosId;
	private String[] bufferedTerminalIds;

	/**
	 * Fills a result without reading operationResponseMessage. Date and time come from a
	 * TransactionDate created at call time. The remaining fields get fixed values: STAN "000000",
	 * a masked PAN ending in 0000, no receipt, online ID 0, and empty EMV application ID and
	 * action code.
	 */
	private void buildNullTransactionResult(TransactionResult transactionResult, TransactionResultCode transactionResultCode, TransactionIdHolder transactionIdHolder) {
		logger.logInfo(">>> buildNullTransactionResult(...)");
		TransactionDate currentDate = new TransactionDate();
		transactionResult.setPosId(this.bufferedPosId);
		logger.logInfo("result.getPosId()  -->  " + transactionResult.getPosId());
		transactionResult.setTerminalId(this.bufferedTerminalIds[0]);
		logger.logInfo("result.getTerminalId()  -->  " + transactionResult.getTerminalId());
		transactionResult.setTransactionId(transactionIdHolder.transactionId);
		logger.logInfo("result.getTransactionId()  -->  " + transactionResult.getTransactionId());
		transactionResult.setTransactionResult(transactionResultCode);
		logger.logInfo("result.getTransactionResult()  -->  " + transactionResult.getTransactionResult());
		transactionResult.setTransactionDate(currentDate.getMessageDate());
		transactionResult.setTransactionTime(currentDate.getMessageTime());
		transactionResult.setStan("000000");
		logger.logInfo("result.getStan()  -->  " + transactionResult.getStan());
		transactionResult.setReceipt(null);
		transactionResult.setIdOnline(0);
		logger.logInfo("result.getIdOnline()  -->  " + transactionResult.getIdOnline());
		transactionResult.setPan("************0000");
		logger.logInfo("result.getPan()  -->  " + transactionResult.getPan());
		transactionResult.setEmvApplicationId("");
		logger.logInfo("result.getEmvApplicationId()  -->  " + transactionResult.getEmvApplicationId());
		transactionResult.setActionCode("");
		logger.logInfo("result.getActionCode()  -->  " + transactionResult.getActionCode());
	}

	/**
	 * The result code is 0 when the transaction was performed and 1 otherwise; getPosStatus is
	 * called only on the performed path. The receipt is built from the response message in both
	 * cases.
	 */
	private RebootResult buildRebootSessionResult(TransactionResultCode transactionResultCode, TransactionIdHolder transactionIdHolder) {
		RebootResult rebootResult = new RebootResult();
		buildTransactionResult(rebootResult, transactionResultCode, transactionIdHolder);
		if (rebootResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
			getPosStatus();
			rebootResult.setResult(0);
		} else {
			rebootResult.setResult(1);
		}
		buildReceiptFor(rebootResult, true);
		return rebootResult;
	}

	/**
	 * Unlike the other builders, no response data is read here, and the result code is fixed at
	 * -1.
	 */
	private ImgShowOnPosResult buildNullimgShowOnPosSessionResult(TransactionResultCode transactionResultCode, TransactionIdHolder transactionIdHolder) {
		ImgShowOnPosResult imgShowOnPosResult = new ImgShowOnPosResult();
		buildNullTransactionResult(imgShowOnPosResult, transactionResultCode, transactionIdHolder);
		imgShowOnPosResult.setResult(-1);
		return imgShowOnPosResult;
	}

	private PaymentResult buildPaymentResult(TransactionResultCode transactionResultCode, TransactionIdHolder transactionIdHolder) {
		this.logger.logInfo(">>> buildPaymentResult(...)");
		PaymentResult paymentResult = new PaymentResult();
		buildTransactionResult(paymentResult, transactionResultCode, transactionIdHolder);
		// A performed status is downgraded when the terminal's own paymentResult field is anything
		// but 1, e.g. performed with paymentResult 2 becomes denied; any other incoming status is
		// left unchanged.
		if (paymentResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
			int paymentOperationResult = this.operationResponseMessage.getIntegerFieldValue("paymentResult", 10);
			if (paymentOperationResult != 1) {
				paymentResult.setTransactionResult(TransactionResultCode.RESULT_TRANSACTION_DENIED);
			}
		}
		// Amounts are parsed in base 10, while technologyType below is parsed in base 16.
		paymentResult.setAmount(this.operationResponseMessage.getIntegerFieldValue("amount", 10));
		paymentResult.setCashbackAmount(this.operationResponseMessage.getIntegerFieldValue("cashbackAmount", 10));
		paymentResult.setTipAmount(this.operationResponseMessage.getIntegerFieldValue("tipAmount", 10));
		// One bitmap drives both card type and technology, each judged on its own. Example: "4800"
		// parses to 0x4800, so 0x800 gives PAGOBANCOMAT and 0x4000 gives contact chip. The
		// technology checks run from 0x8000 downward, so when several technology bits are set the
		// first match wins; with none set, technology stays null.
		int operationTechnologyType = this.operationResponseMessage.getIntegerFieldValue("technologyType", 16);
		if ((operationTechnologyType & 0x800) != 0) { // bitMask 0x800 è PAGOBANCOMAT
			paymentResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
		} else {
			paymentResult.setCardType(CardTypeCode.CARD_TYPE_CREDIT);
		}
		if ((operationTechnologyType & 0x8000) != 0) { // bitMask 0x8000 è Mag Stripe
			paymentResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE);
		} else if ((operationTechnologyType & 0x4000) != 0) { // bitMask 0x4000 è Con Chip
			paymentResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
		} else if ((operationTechnologyType & 0x2000) != 0) { // bitMask 0x2000 è Contactless
			paymentResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP);
		} else {
			paymentResult.setTechnologyType(null);
		}
		paymentResult.setAcquirerId(this.operationResponseMessage.getStringFieldValue("acquirerId"));
		paymentResult.setAcquirerName(this.operationResponseMessage.getStringFieldValue("acquirerName"));
		paymentResult.setMerchantId(this.operationResponseMessage.getStringFieldValue("merchantId"));
		paymentResult.setCurrency(this.operationResponseMessage.getStringFieldValue("currency"));
		paymentResult.setApprovalCode(this.operationResponseMessage.getStringFieldValue("approvalCode"));
		paymentResult.setNumReceiptCopies(this.operationResponseMessage.getIntegerFieldValue("numReceiptCopies", 10));

		// The same hex text from field62AddData is converted to bytes twice, once for setAddData
		// and once for setAddDataField62. A null or empty field leaves both unset and is only
		// logged.
		String sfield62AddData = this.operationResponseMessage.getStringFieldValue("field62AddData");
		if (sfield62AddData != null) {
			this.logger.logInfo("sfield62AddData.length()  -->  " + sfield62AddData.length());
			if (!TextUtils.isEmpty(sfield62AddData)) {
				paymentResult.setAddData(com.velbelio.mpos.common.Utility.buildByteArrayFromAsciiHexValue(sfield62AddData));
			}
		} else {
			this.logger.logInfo("sfield62AddData  ==  null");
		}

		if (sfield62AddData != null) {
			this.logger.logInfo("sfield62AddData.length()  -->  " + sfield62AddData.length());
			if (!TextUtils.isEmpty(sfield62AddData)) {
				this.logger.logInfo("sfield62AddData  -->  " + sfield62AddData);
				paymentResult.setAddDataField62(com.velbelio.mpos.common.Utility.buildByteArrayFromAsciiHexValue(sfield62AddData));
			}
		} else {
			this.logger.logInfo("sfield62AddData  ==  null");
		}

		// The variable is reused here to hold field48AddData. The same null and empty rules apply.
		sfield62AddData = this.operationResponseMessage.getStringFieldValue("field48AddData");
		if (sfield62AddData != null) {
			this.logger.logInfo("sfield48AddData.length()  -->  " + sfield62AddData.length());
			if (!TextUtils.isEmpty(sfield62AddData)) {
				this.logger.logInfo("sfield48AddData  -->  " + sfield62AddData);
				paymentResult.setAddDataField48(com.velbelio.mpos.common.Utility.buildByteArrayFromAsciiHexValue(sfield62AddData));
			}
		} else {
			this.logger.logInfo("sfield48AddData  ==  null");
		}

		paymentResult.setDccInfo_TransactionOption(this.operationResponseMessage.getIntegerFieldValue("dccInfo_TransactionOption", 10));
		paymentResult.setDccInfo_IsoCode(this.operationResponseMessage.getIntegerFieldValue("dccInfo_IsoCode", 10));

		// The DCC exchange rate, amount in card currency and markup arrive as ASCII hex and are
		// decoded to text with hexToAscii. The option, ISO code and precision are read directly as
		// base-10 integers.
		String sExchangeRate_hex = this.operationResponseMessage.getStringFieldValue("dccInfo_ExchangeRate");
		paymentResult.setDccInfo_ExchangeRate( com.velbelio.mpos.common.Utility.hexToAscii( sExchangeRate_hex ) );

		String sAmountInCardCurr_hex = this.operationResponseMessage.getStringFieldValue("dccInfo_AmountInCardCurr");
		paymentResult.setDccInfo_AmountInCardCurr( com.velbelio.mpos.common.Utility.hexToAscii( sAmountInCardCurr_hex ) );

		paymentResult.setDccInfo_CardCurrPrecision(this.operationResponseMessage.getIntegerFieldValue("dccInfo_CardCurrPrecision", 10));

		String sMarkup_hex = this.operationResponseMessage.getStringFieldValue("dccInfo_Markup");
		paymentResult.setDccInfo_Markup( com.velbelio.mpos.common.Utility.hexToAscii( sMarkup_hex ) );


		paymentResult.setPosMessage( "" ); // nessun POS message di errore

		// The receipt is attached last. It reads receipt rows from the same message, independently
		// of the fields set above.
		buildReceiptFor(paymentResult, true);
		return paymentResult;
	}

	/**
	 * Follows the payment path with the same downgrade and the same card and technology decoding.
	 * No cashback, tip or DCC fields are read. The raw field62 string goes to setAddData as text,
	 * and its byte conversion goes to setAddDataField62, with no null or empty check before
	 * either.
	 */
	private RefundResult buildRefundResult(TransactionResultCode refundResultCode, TransactionIdHolder transactionIdHolder) {
		logger.logInfo(">>> buildRefundResult(...)");
		RefundResult refundResult = new RefundResult();
		buildTransactionResult(refundResult, refundResultCode, transactionIdHolder);
		if (refundResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
			int refundOperationResult = this.operationResponseMessage.getIntegerFieldValue("paymentResult", 10);
			if (refundOperationResult != 1) {
				refundResult.setTransactionResult(TransactionResultCode.RESULT_TRANSACTION_DENIED);
			}
		}
		refundResult.setAmount(this.operationResponseMessage.getIntegerFieldValue("amount", 10));
		int refundOperationTechnologyType = this.operationResponseMessage.getIntegerFieldValue("technologyType", 16);
		if ((refundOperationTechnologyType & 0x800) != 0) {  // bitMask 0x800 è PAGOBANCOMAT
			refundResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
		} else {
			refundResult.setCardType(CardTypeCode.CARD_TYPE_CREDIT);
		}
		if ((refundOperationTechnologyType & 0x8000) != 0) {  // bitMask 0x8000 è Mag Stripe
			refundResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE);
		} else if ((refundOperationTechnologyType & 0x4000) != 0) { // bitMask 0x4000 è Con Chip
			refundResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
		} else if ((refundOperationTechnologyType & 0x2000) != 0) { // bitMask 0x2000 è Contactless
			refundResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP);
		} else {
			refundResult.setTechnologyType(null);
		}
		refundResult.setAcquirerId(this.operationResponseMessage.getStringFieldValue("acquirerId"));
		refundResult.setAcquirerName(this.operationResponseMessage.getStringFieldValue("acquirerName"));
		refundResult.setMerchantId(this.operationResponseMessage.getStringFieldValue("merchantId"));
		refundResult.setCurrency(this.operationResponseMessage.getStringFieldValue("currency"));
		refundResult.setApprovalCode(this.operationResponseMessage.getStringFieldValue("approvalCode"));
		refundResult.setNumReceiptCopies(this.operationResponseMessage.getIntegerFieldValue("numReceiptCopies", 10));
		String sfield62AddData = this.operationResponseMessage.getStringFieldValue("field62AddData");
		refundResult.setAddData(sfield62AddData);
		refundResult.setAddDataField62(com.velbelio.mpos.common.Utility.buildByteArrayFromAsciiHexValue(sfield62AddData));

		refundResult.setPosMessage( "" ); // nessun POS message di errore

		buildReceiptFor(refundResult, true);
		return refundResult;
	}

	/**
	 * Repeats the payment field mapping and adds preauth_code, serviceId and optype. As in the
	 * refund builder, field62 is stored both as raw text and as converted bytes, with no null or
	 * empty check.
	 */
	private PreAuthorizationResult buildPreAuthorizationResult(TransactionResultCode transactionResultCode, TransactionIdHolder transactionIdHolder) {
		logger.logInfo(">>> buildPreAuthorizationResult(...)");
		PreAuthorizationResult preAuthorizationResult = new PreAuthorizationResult();
		buildTransactionResult(preAuthorizationResult, transactionResultCode, transactionIdHolder);
		if (preAuthorizationResult.getTransactionResult() == TransactionResultCode.RESULT_TRANSACTION_PERFORMED) {
			int paymentOperationResult = this.operationResponseMessage.getIntegerFieldValue("paymentResult", 10);
			if (paymentOperationResult != 1) {
				preAuthorizationResult.setTransactionResult(TransactionResultCode.RESULT_TRANSACTION_DENIED);
			}
		}
		preAuthorizationResult.setAmount(this.operationResponseMessage.getIntegerFieldValue("amount", 10));
		int operationTechnologyType = this.operationResponseMessage.getIntegerFieldValue("technologyType", 16);
		if ((operationTechnologyType & 0x800) != 0) { // bitMask 0x800 è PAGOBANCOMAT
			preAuthorizationResult.setCardType(CardTypeCode.CARD_TYPE_PAGOBANCOMAT);
		} else {
			preAuthorizationResult.setCardType(CardTypeCode.CARD_TYPE_CREDIT);
		}
		if ((operationTechnologyType & 0x8000) != 0) { // bitMask 0x8000 è Mag Stripe
			preAuthorizationResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_MAGNETIC_STRIPE);
		} else if ((operationTechnologyType & 0x4000) != 0) { // bitMask 0x4000 è Con Chip
			preAuthorizationResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACT_CHIP);
		} else if ((operationTechnologyType & 0x2000) != 0) { // bitMask 0x2000 è Contactless
			preAuthorizationResult.setTechnologyType(TechnologyTypeCode.TECHNOLOGY_TYPE_CONTACTLESS_CHIP);
		} else {
			preAuthorizationResult.setTechnologyType(null);
		}
		preAuthorizationResult.setAcquirerId(this.operationResponseMessage.getStringFieldValue("acquirerId"));
		preAuthorizationResult.setAcquirerName(this.operationResponseMessage.getStringFieldValue("acquirerName"));
		preAuthorizationResult.setMerchantId(this.operationResponseMessage.getStringFieldValue("merchantId"));
		preAuthorizationResult.setCurrency(this.operationResponseMessage.getStringFieldValue("currency"));
		preAuthorizationResult.setApprovalCode(this.operationResponseMessage.getStringFieldValue("approvalCode"));
		preAuthorizationResult.setNumReceiptCopies(this.operationResponseMessage.getIntegerFieldValue("numReceiptCopies", 10));
		String sfield62AddData = this.operationResponseMessage.getStringFieldValue("field62AddData");
		preAuthorizationResult.setAddData(sfield62AddData);
		preAuthorizationResult.setAddDataField62(com.velbelio.mpos.common.Utility.buildByteArrayFromAsciiHexValue(sfield62AddData));

		preAuthorizationResult.setPreauth_code(this.operationResponseMessage.getStringFieldValue("preauth_code"));
		preAuthorizationResult.setServiceId(this.operationResponseMessage.getStringFieldValue("serviceId"));

		preAuthorizationResult.setDccInfo_TransactionOption(this.operationResponseMessage.getIntegerFieldValue("dccInfo_TransactionOption", 10));
		preAuthorizationResult.setDccInfo_IsoCode(this.operationResponseMessage.getIntegerFieldValue("dccInfo_IsoCode", 10));

		String sExchangeRate_hex = this.operationResponseMessage.getStringFieldValue("dccInfo_ExchangeRate");
		preAuthorizationResult.setDccInfo_ExchangeRate( com.velbelio.mpos.common.Utility.hexToAscii( sExchangeRate_hex ) );

		String sAmountInCardCurr_hex = this.operationResponseMessage.getStringFieldValue("dccInfo_AmountInCardCurr");
		preAuthorizationResult.setDccInfo_AmountInCardCurr( com.velbelio.mpos.common.Utility.hexToAscii( sAmountInCardCurr_hex ) );

		preAuthorizationResult.setDccInfo_CardCurrPrecision(this.operationResponseMessage.getIntegerFieldValue("dccInfo_CardCurrPrecision", 10));

		String sMarkup_hex = this.operationResponseMessage.getStringFieldValue("dccInfo_Markup");
		preAuthorizationResult.setDccInfo_Markup( com.velbelio.mpos.common.Utility.hexToAscii( sMarkup_hex ) );

		preAuthorizationResult.setOptype(this.operationResponseMessage.getIntegerFieldValue("optype", 10));

		preAuthorizationResult.setPosMessage( "" ); // nessun POS message di errore

		buildReceiptFor(preAuthorizationResult, true);
		return preAuthorizationResult;
	}

	/**
	 * Rows are numbered from 1 up to receiptNumRows, and each row's text and attributes are
	 * fetched by composed names such as receiptRow1Text and receiptRow1Attributes. The first
	 * attribute bytes are folded into a textModifier bit set for ReceiptRow, while the raw bytes
	 * go to ReceiptFormatter.
	 */
	private Receipt buildReceipt(boolean bottomsLogoPrint) {
		logger.logInfo("buildReceipt");
		Receipt receipt = new Receipt();
		int numberOfReceiptRows = this.operationResponseMessage.getIntegerFieldValue("receiptNumRows", 10);
		for (int i = 1; i <= numberOfReceiptRows; i++) {
			String receiptRowTextFieldName = "receiptRow" + Integer.toString(i) + "Text";
			String receiptRowModifierFieldName = "receiptRow" + Integer.toString(i) + "Attributes";
			byte[] modifier = this.operationResponseMessage.getBinaryFieldValue(receiptRowModifierFieldName).getDataBuffer();
			// A missing or empty attribute buffer is replaced by four zero bytes, so every flag
			// test below reads as clear.
			if ((modifier == null) || (modifier.length < 1)) {
				modifier = new byte[4];
				modifier[0] = 0;
				modifier[1] = 0;
				modifier[2] = 0;
				modifier[3] = 0;
			}
			int textModifier = 0;
			// Bits 0x08 and 0x20 of byte 0 and bit 0x10 of byte 1 map to modifier flags 1, 2 and
			// 4. The byte is sign-extended when masked, but each mask still tests exactly one bit.
			if ((modifier[0] & 0x08) != 0) {  // bitMask 0x08
				textModifier = textModifier | 1;
			}
			if ((modifier[0] & 0x20) != 0) {  // bitMask 0x20
				textModifier = textModifier | 2;
			}
			if ((modifier[1] & 0x10) != 0) {  // bitMask 0x10
				textModifier = textModifier | 4;
			}
			// When neither of the top two bits of byte 0 is set, flag 16 is added, plus flag 8 if
			// bottomsLogoPrint is set. Example: byte 0 = 0x28 with bottomsLogoPrint gives 1 | 2 |
			// 16 | 8 = 27.
			int alignTest = modifier[0] & 0xC0;  // bitMask 0xC0
			if (alignTest == 0x00) {
				textModifier = textModifier | 16;
				if (bottomsLogoPrint) {
					textModifier = textModifier | 8;
				}
			}

			// Bit 0x40 adds flag 8 only when bottomsLogoPrint is set, while bit 0x80 below adds
			// flag 16 regardless. So byte 0 = 0xC0 gives 24 with bottomsLogoPrint and 16 without.
			if (bottomsLogoPrint) {
				if ((modifier[0] & 0x40) != 0) {  // bitMask 0x40
					textModifier = textModifier | 8;
				}
			}

			if ((modifier[0] & 0x80) != 0) {  // bitMask 0x80
				textModifier = textModifier | 16;
			}
			// A new formatter is built for each row. The formatted text then has its currency sign
			// replaced before the row is stored with its textModifier.
			ReceiptFormatter formatter = new ReceiptFormatter();
			String receiptRow = formatter.format(this.operationResponseMessage.getStringFieldValue(receiptRowTextFieldName), modifier);
			receiptRow = replaceCurrencySignWithEuro(receiptRow);
			receipt.addReceiptRow(new ReceiptRow(receiptRow, textModifier));
		}
		return receipt;
	}

	/**
	 * A row count of zero or less, including an absent field that parses to 0, leaves the result
	 * with no receipt.
	 */
	private void buildReceiptFor(TransactionResult transactionResult, boolean bottomsLogoPrint) {
		logger.logInfo("buildReceiptFor");
		logger.logDebug("operationResponseMessage.getIntegerFieldValue(\"receiptNumRows\", 10)  -->  " + this.operationResponseMessage.getIntegerFieldValue("receiptNumRows", 10));
		if (this.operationResponseMessage.getIntegerFieldValue("receiptNumRows", 10) > 0) {
			transactionResult.setReceipt(buildReceipt(bottomsLogoPrint));
		} else {
			transactionResult.setReceipt(null);
		}
	}

	/**
	 * Side effect: stores the serial in posSerialNumber before returning it with the fixed prefix.
	 */
	private String buildPosIdFrom(PaxMessage message) {
		this.posSerialNumber = message.getStringFieldValue("posSerialNumber");
		return "MPAY-" + this.posSerialNumber;
	}

	/**
	 * Only wraps the given code; a null code is allowed and is logged as "not set".
	 */
	private PosSoftwareUpdateResult buildPosSoftwareUpdateResult(PosSoftwareUpdateResultCode posSoftwareUpdateResultCode) {
		logger.logInfo(">>> buildPosSoftwareUpdateResult( " + ((posSoftwareUpdateResultCode != null) ? posSoftwareUpdateResultCode.name() : "not set") + " )");

		PosSoftwareUpdateResult posSoftwareUpdateResult = new PosSoftwareUpdateResult();
		posSoftwareUpdateResult.setResult(posSoftwareUpdateResultCode);
		logger.logInfo("<<< buildPosSoftwareUpdateResult(...)");
		return posSoftwareUpdateResult;
	}

	private PosWifiOpReqResult buildPosWifiOpReqResult(TransactionResultCode posWifiResultCode) {
		logger.logInfo("Access Method Log:  buildPosWifiOpResult(TransactionResultCode transactionResultCode)");

		PosWifiOpReqResult posWifiOpReqResult = new PosWifiOpReqResult();
		posWifiOpReqResult.setResult(posWifiResultCode);

		// The requested operation is chosen by exact equality on the base-16 value, not by bit
		// tests. Any combination of bits, or an unlisted value, ends in POS_WIFI_UNDEF_OP_REQ.
		// Both 0x8000 and 0x4000 map to the connect request.
		int posWifiPerfOp = this.operationResponseMessage.getIntegerFieldValue("posWifiPerfOp", 16);
		// Testo il TAG per capire quale operazione Wi-Fi è stata richiesta
		if (posWifiPerfOp == 32768) { // (0x8000)
			posWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_CONN_OP_REQ);
		} else if (posWifiPerfOp == 16384) { // (0x4000)
			posWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_CONN_OP_REQ);
		} else if (posWifiPerfOp == 8192) { // (0x2000)
			posWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_SCAN_OP_REQ);

			// Costruisco la lista delle reti in ascolto se c'è
			String sposWifiConnList = this.operationResponseMessage.getStringFieldValue("posWifiConnList");
			if (sposWifiConnList.length() > 0) {
				// String.split drops trailing empty strings, so a trailing semicolon adds no empty
				// entry. An empty segment between semicolons still adds an element, whose ESSID is
				// empty.
				List<String> listPosWifiAP = Arrays.asList(sposWifiConnList.split(";"));  // Il carattere ; separa una rete dall'altra
				if (listPosWifiAP != null) {
					int n = listPosWifiAP.size();
					for (int i = 0; i < n; i++) {
						PosWifiAPdata element = new PosWifiAPdata();
						List<String> listElement = Arrays.asList(listPosWifiAP.get(i).split(","));  // Il carattere , separa l'essid dall'rssi
						if (listElement != null) {
							int n1 = listElement.size();
							for (int j = 0; j < n1; j++) {
								if (j == 0) {
									element.setEssid(listElement.get(j));
								} else if (j == 1) {
									element.setRssi(listElement.get(j));
								}
							}
						}
						posWifiOpReqResult.addPosWifiConnectionListElement(element);
					}
				}
			}
		} else if (posWifiPerfOp == 4096) { // (0x1000)
			posWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_DISCONN_OP_REQ);
		} else if (posWifiPerfOp == 2048) { // (0x0800)
			posWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_STATUS_OP_REQ);
		} else {
			posWifiOpReqResult.setPosWifiOpReqCode(PosWifiOpReqCode.POS_WIFI_UNDEF_OP_REQ);
		}

		// Testo il TAG per capire quale cambiamento di stato della connessione Wi-Fi si è verificato
		int posWifiConnStatus = this.operationResponseMessage.getIntegerFieldValue("posWifiConnStatus", 16);
		posWifiOpReqResult.setPosWifiOpReqResultStatusCode(PosWifiOpReqResultStatusCode.getValue(posWifiConnStatus));

		// Se posWifiConnStatus è POS_WIFI_OP_RESULT_STATUS_CONNECTED copio essid ed rssi
		// della rete corrente nell'oggetto che poi sarà notificato alla App.
		if (posWifiOpReqResult.getPosWifiOpReqResultStatusCode().equals(PosWifiOpReqResultStatusCode.POS_WIFI_OP_RESULT_STATUS_CONNECTED)) {
			String sposWifiConnAP = this.operationResponseMessage.getStringFieldValue("posWifiConnAP");
			if (sposWifiConnAP.length() > 0) {
				List<String> listElement = Arrays.asList(sposWifiConnAP.split(","));  // Il carattere , separa l'essid dall'rssi
				if (listElement != null) {
					int n1 = listElement.size();
					PosWifiAPdata element = new PosWifiAPdata();
					for (int j = 0; j < n1; j++) {
						if (j == 0) {
							element.setEssid(listElement.get(j));
						} else if (j == 1) {
							element.setRssi(listElement.get(j));
						}
					}
					posWifiOpReqResult.setPosWifiAPcurr(element);
				}
			}
			return posWifiOpReqResult;
		}
		// A disconnected status, and any other status, adds nothing more and returns the same
		// result as the connected path.
		if (posWifiOpReqResult.getPosWifiOpReqResultStatusCode().equals(PosWifiOpReqResultStatusCode.POS_WIFI_OP_RESULT_STATUS_DISCONNECTED)) {
			// Non faccio nulla
		}

		return posWifiOpReqResult;
	}
}
