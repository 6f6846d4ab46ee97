/*
 * Reads bytes from the communication device, feeds them to a PaxMessageParser and routes each
 * decoded message by its messageType string. The routing works through shared fields and locks:
 * callers waiting on requestAcknowledgedCondition, operationCompletedCondition or
 * endSessionCondition are woken after the reply is stored in operationResponseMessage or the
 * status is refreshed. A software-update sequence is driven by replies 8013, 8014 and 8015, which
 * send the next file data block, start the update or end it. posSoftwareUpdateBlockLock is taken
 * before each block is sent and released when that block's reply arrives. Replies carrying receipt
 * rows outside a running operation are turned into serviceOperationReceipt.
 */
package com.velbelio.mpos.connectionlayer;

import com.velbelio.mpos.connectionlayer.listeners.MyCustomObjectListener;
import com.velbelio.mpos.paxplugin.PaxMessage;
import com.velbelio.mpos.paxplugin.PaxMessageParser;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * The fields below are shared between onDataReceived, which runs the receive loop, and the callers
 * that wait on its conditions, so most writes to them happen while the matching lock is held.
 */
public class MessageDispatcher implements PosPlugin{
	
	/**
	 * Read when a receipt-bearing reply arrives: when false and receiptNumRows is above 0, the
	 * reply is treated as asynchronous and may produce serviceOperationReceipt.
	 */
	private boolean operationInProgress;

	/**
	 * receivedMessage is replaced on each parse(); operationResponseMessage is a new PaxMessage
	 * built from it under operationCompletedLock, so reassigning receivedMessage later does not
	 * change the object a waiter reads.
	 */
	private PaxMessage receivedMessage, operationResponseMessage;
	
	private ServiceOperationReceipt serviceOperationReceipt;
	/**
	 * Set true only when an asynchronous reply yields a receipt with rows; set false by 8020, 801E
	 * and 801F. While true, each default-branch message ends with a 200 ms pause.
	 */
	private boolean serviceOperationReceiptPresent;
	
	/**
	 * Each condition is signalled only with its lock held, since Lock implementations such as
	 * ReentrantLock throw IllegalMonitorStateException otherwise; unlock sits in its own try so a
	 * failed signal still releases the lock.
	 */
	private Lock requestAcknowledgedLock, operationCompletedLock;
	private Condition requestAcknowledgedCondition, operationCompletedCondition;

	private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");
	/**
	 * When null, onDataReceived returns at once without reading.
	 */
	private ICommDevice myStream = null;
	private PaxMessageParser paxMessageParser;
	
	/**
	 * Holds the messageCounter of the last accepted message, parsed as base 16, so only an
	 * immediate repeat is caught: the sequence 5, 5 drops the second message, but 5, 6, 5 accepts
	 * all three.
	 */
	private int lastReceivedMessageCounter;
	
	/**
	 * When true, a "17" message does not resume a paused update, and an 8014 reply does not signal
	 * posSoftwareUpdateBlockCondition.
	 */
	private boolean posSoftwareUpdatePausedByUser;
	
	private MyCustomObjectListener listener;
	
	/**
	 * Rebuilt on every "31" message and handed to listener when one is set.
	 */
	private StatusMessageResult statusMessageResult;

	boolean serviceOperationInProgress; 
	
	/**
	 * Signalled on a "17" message between endSessionLockSingleLock and unlockEndSessionLock, after
	 * the status has been refreshed.
	 */
	private Condition endSessionCondition;
	
	/**
	 * Set true by a positive 8020 when iCodeAction is 0 and false by a positive 8013. It chooses
	 * whether 8014 and 8015 outcomes end through endPosImgShow or endPosSoftwareUpdate, and it
	 * skips sendStartSoftwareUpdateRequestToPos after the last block.
	 */
	private boolean bImgShowOnPos = false;

	/**
	 * Only the bits above the low 31 are tested: 0x80000000L & ~0x7fffffffL gives 0x80000000L,
	 * which is nonzero and counts, while 0x7fffffffL gives 0 and does not count.
	 */
	private long posSoftwareUpdateRunning;
	/**
	 * While true, positive 8013, 8014 and 8020 replies send no further block; a "17" message with
	 * an eligible status clears it and sends the next block.
	 */
	private boolean posSoftwareUpdatePaused;
	/**
	 * Locked just before each sendNextUpdateKitFileDataBlock call and unlocked when the 8014 or
	 * 8015 reply arrives, so one hold spans a block request and its reply.
	 */
	private Lock posSoftwareUpdateBlockLock;
	private Condition posSoftwareUpdateBlockCondition;
	
	/**
	 * Only the value 0 lets a positive 8020 start sending blocks; with the default of 1, 8020 just
	 * stores its reply and wakes the waiter.
	 */
	private int iCodeAction = 1;
	
	/**
	 * Nonzero after a positive 8014 means the block just acknowledged was the last one, so the
	 * update is started instead of another block being sent.
	 */
	int lastUpdateKitFileDataBlock;
	
	/**
	 * Bits 0x70000000L select a path in which no blocks are sent. 0x40000000L is checked first, so
	 * 0x60000000L takes the 0x40000000L branch.
	 */
	private long swUpdateOptions = 0;
	
	/**
	 * Loops on myStream.read() until it returns an empty array. Each chunk is appended to the
	 * parser, and every complete message already buffered is handled before the next read, all on
	 * the calling thread.
	 */
	@UsbDataReceived
	@BluetoothDataReceived
	@WlanDataReceived

	public void onDataReceived() {
		logger.logInfo("onDataReceived enter");
		if (myStream==null) return;
		while (true) {
			byte[] data = myStream.read();
			if (data.length > 0) {
				logByteArray(data, "onDataReceived");				
				// accoda i byte ricevuti al buffer interno del parser
				paxMessageParser.addData(data);
				
				// Drains every complete message in the buffer, since one chunk may hold several; a
				// partial message stays in the parser until a later chunk completes it.
				while (paxMessageParser.isMessagePresent()) {
					logger.logInfo("detected message: start parsing");
					// decode and print the received message
					receivedMessage = paxMessageParser.parse();
					logReceivedMessageFields();
					logger.logDebug("lastReceivedMessageCounter  ==" + lastReceivedMessageCounter);
					logger.logDebug("receivedMessage.getIntegerFieldValue(\"messageCounter\", 16)  -->" + receivedMessage.getIntegerFieldValue("messageCounter", 16));
					// a message with the same counter as the previous one is a duplicate
					if (lastReceivedMessageCounter != receivedMessage.getIntegerFieldValue("messageCounter", 16)){
						// Recorded before dispatch, so any handler below that fails still leaves
						// this counter marked as seen.
						lastReceivedMessageCounter = receivedMessage.getIntegerFieldValue("messageCounter", 16);
						String messageType = receivedMessage.getStringFieldValue("messageType");
						logger.logDebug("received message: messageType=" + messageType);
						// Types "6" and "F" get no acknowledgement; every other accepted type is
						// acknowledged before it is handled, and duplicates are never
						// acknowledged.
						if (!messageType.equals("6") && !messageType.equals("F")) {
							sendAckToPos();		
						}
						// "6" wakes one caller waiting on requestAcknowledgedCondition; signal()
						// wakes a single waiter, not all of them.
						if (messageType.equals("6")) {
							logger.logDebug("waiting for requestAcknowledgedLock in onDataReceived");
							requestAcknowledgedLock.lock();
							try{
								requestAcknowledgedCondition.signal();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(6) error on requestAcknowledgedCondition: " + e.getMessage());
								}
							try{
								requestAcknowledgedLock.unlock();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(6) - error on requestAcknowledgedCondition.unlock(): " + e.getMessage());
								}			
							logger.logDebug("released requestAcknowledgedLock in onDataReceived");
						} else if (messageType.equals("A")) {
							// The boolean result only decides whether the log line is written.
							if (manageConnectionRequest())
								logger.logInfo("DataReceived: after connection");
								
						} else if (messageType.equals("C")) {
							manageReceiveDataRequest();
						} else if (messageType.equals("B")) {
							manageSendDataRequest();
						} else if (messageType.equals("D")) {
							manageDisconnectRequest();
							logger.logInfo("DataReceived: after disconnection");
						} else if (messageType.equals("17")) {
							// Lock, refresh, signal, unlock: this order lets the woken waiter see
							// the status refreshed from this message.
							endSessionLockSingleLock();
							logger.logInfo("received end session message");
							refreshStatusFromEndSessionMessage();
							try {
								endSessionCondition.signal();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(17) - error on endSessionCondition.signal(): " + e.getMessage());
							}
							logger.logInfo("endSessionLock.unlock()");
							unlockEndSessionLock("onDataReceived(17)");
							logger.logInfo("getPosStatus().getPosStatusCode()  -->  " + ((getPosStatus() != null && getPosStatus().getPosStatusCode() != null) ? getPosStatus().getPosStatusCode().name() : "not set"));
							// Automatic resume needs all of these: an eligible status, a high bit
							// of posSoftwareUpdateRunning set, a pause, and a pause not made by
							// the user. The block lock is taken first because the 8014 handler
							// releases it.
							if (getPosStatus().getPosStatusCode() == PosStatusCode.POS_STATUS_OPERATIVE || 
									getPosStatus().getPosStatusCode() == PosStatusCode.POS_STATUS_TO_CONFIGURE || 
									getPosStatus().getPosStatusCode() == PosStatusCode.POS_STATUS_TO_RECOVER) {
								logger.logInfo("posSoftwareUpdateRunning  ==  " + posSoftwareUpdateRunning);
								logger.logInfo("posSoftwareUpdatePaused  ==  " + posSoftwareUpdatePaused);
								logger.logInfo("posSoftwareUpdatePausedByUser  ==  " + posSoftwareUpdatePausedByUser);
								if ((posSoftwareUpdateRunning & ~0x7fffffffL) != 0 && posSoftwareUpdatePaused && !posSoftwareUpdatePausedByUser) {
									logger.logInfo("Async posSoftwareUpdate proces resumed automatically after 0017");
									posSoftwareUpdatePaused = false;
									logger.logInfo("posSoftwareUpdateBlockLock.lock()");
									posSoftwareUpdateBlockLock.lock();
									sendNextUpdateKitFileDataBlock();
								}
							}
						} else if (messageType.equals("16")) {	
							logger.logInfo("received automatic operation message");
							startAutomaticOperation();
						} else if (messageType.equals("8013")) {	
							logger.logInfo("8013");								
							// The result is parsed as base 16, and only 0 counts as positive; for
							// example "1F" gives 31 and ends the update as failed.
							int result = receivedMessage.getIntegerFieldValue("result", 16);
							if (result == 0) { //positive result
								logger.logInfo("swUpdateOptions  ==  " + swUpdateOptions);
								bImgShowOnPos = false;
								// Any option bit in 0x70000000L skips the block download and
								// starts the update straight away; otherwise the block transfer
								// begins unless it is paused.
								if ((swUpdateOptions & 0x70000000L) != 0) {
									if ((swUpdateOptions & 0x40000000L) != 0) {
										logger.logInfo("received positive prepare software update result: allow PDM to perform install procedure on Q20");
									} else if ((swUpdateOptions & 0x20000000L) != 0) {
										logger.logInfo("received positive prepare software update result: allow to perform Remote Sw Update procedure by TMS via CL-connection");
									} else if ((swUpdateOptions & 0x10000000L) != 0) {
										logger.logInfo("received positive prepare software update result: allow to perform Remote Sw Update procedure by TMS via POS-wifi-connection");
									}
									logger.logInfo("case in which the download phase is not performed by CL, and therefore 0015 msg is sent immediately (after 8013)");
									sendStartSoftwareUpdateRequestToPos();
								} else {
									logger.logInfo("received positive prepare software update result: starting download of the update kit file");
									// When paused, nothing is sent here; transfer restarts later
									// through the "17" resume path.
									if (!posSoftwareUpdatePaused) {
										logger.logInfo("posSoftwareUpdateBlockLock.lock()");
										posSoftwareUpdateBlockLock.lock();
										sendNextUpdateKitFileDataBlock();
									} else {
										logger.logInfo("posSoftwareUpdate process in pause");
									}
								}
							} else {
								logger.logError("received negative prepare software update result  -->  " + result);
								endPosSoftwareUpdate(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
							}	
						} else if (messageType.equals("8014")) {
							// The 8014 handling first settles the block lock, then acts on the
							// result.
							int result = receivedMessage.getIntegerFieldValue("result", 16);
							try {
								// Wakes a caller waiting for an automatic pause to end. The
								// finally block always releases the hold taken before this block
								// was sent, even when no pause is active.
								if (posSoftwareUpdatePaused && !posSoftwareUpdatePausedByUser) {
									logger.logInfo("posSoftwareUpdateBlockCondition.signal() pre");
									try {
										posSoftwareUpdateBlockCondition.signal();
									} catch (Exception e) {
										e.printStackTrace();
										logger.logError("onDataReceived(8014) - error on posSoftwareUpdateBlockCondition.signal(): " + e.getMessage());
									}
									logger.logInfo("posSoftwareUpdateBlockCondition.signal() post");									
								} else {
									logger.logInfo("posSoftwareUpdate process not in pause status");
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								logger.logInfo("posSoftwareUpdateBlockLock.unlock()");
								try {
									posSoftwareUpdateBlockLock.unlock();
								} catch (Exception e) {
									e.printStackTrace();
									logger.logError("endPosSoftwareUpdate - error on posSoftwareUpdateBlockLock.unlock(): " + e.getMessage());
								}
							}
							if (result == 0) { //positive result																		
								// A positive result on the last block starts the update on the
								// device unless an image show is running; otherwise the next block
								// is sent under a fresh lock hold.
								if (lastUpdateKitFileDataBlock != 0) {
									logger.logInfo("received positive download update file data block result: starting software update on pos");
									if (!bImgShowOnPos)
										sendStartSoftwareUpdateRequestToPos();
								} else {
									logger.logInfo("received positive download update file data block result: sending next one");
									if (!posSoftwareUpdatePaused) {
										logger.logInfo("posSoftwareUpdateBlockLock.lock()");
										posSoftwareUpdateBlockLock.lock();
										sendNextUpdateKitFileDataBlock();
									} else {
										logger.logInfo("posSoftwareUpdate process in pause");
									}
								}
							} else {
								logger.logError("received negative download update file data block result: " + result);
								// On failure the active flow ends through whichever end method
								// bImgShowOnPos selects.
								if (bImgShowOnPos)
									endPosImgShow(ImgShowResultCode.POS_IMG_SHOW__RESULT_FAILED);
								else
									endPosSoftwareUpdate(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
							}
						} else if (messageType.equals("8015")) {
							logger.logInfo("(messageType.equals(\"8015\"))");								
							int result = receivedMessage.getIntegerFieldValue("result", 16);	
							logger.logInfo("8015 Result  -->  " + result);
							// Any 8015 result ends the flow, either performed for 0 or failed for
							// anything else, before the block lock is released.
							if (result == 0) { //positive result																	
								logger.logInfo("received positive pos software update result: sending notification");
								if (bImgShowOnPos)
									endPosImgShow(ImgShowResultCode.POS_IMG_SHOW_RESULT_PERFORMED);
								else
									endPosSoftwareUpdate(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_PERFORMED);
							} else {												
								logger.logError("received negative pos software update result: " + result + ": sending notification");
								if (bImgShowOnPos)
									endPosImgShow(ImgShowResultCode.POS_IMG_SHOW__RESULT_FAILED);
								else
									endPosSoftwareUpdate(PosSoftwareUpdateResultCode.POS_SOFTWARE_UPDATE_RESULT_FAILED);
							}
							logger.logInfo("posSoftwareUpdateBlockLock.unlock()");
							try {
								posSoftwareUpdateBlockLock.unlock();
							} catch (Exception e) {
								logger.logError("onDataReceived(8015) - error on posSoftwareUpdateBlockLock.unlock(): " + e.getMessage());
							}
						} else if (messageType.equals("8020")) {
							OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_DLL;
							// 8020 stores its reply and clears the receipt flag under
							// operationCompletedLock. Any first block is then sent while that lock
							// is still held, and the waiter is woken only after that.
							operationCompletedLock.lock();
							operationResponseMessage = new PaxMessage(receivedMessage);
							serviceOperationReceiptPresent = false;
							
							int result = receivedMessage.getIntegerFieldValue("result", 16);
							// A positive result starts a block transfer only when iCodeAction is
							// 0; a negative one always ends the image show as failed.
							if (result == 0) { //positive result																	
								logger.logInfo("received positive prepare software update result: starting download of the update kit file");
								if (iCodeAction == 0) {
									bImgShowOnPos = true;
									if (!posSoftwareUpdatePaused) {
										logger.logInfo("posSoftwareUpdateBlockLock.lock()");
										posSoftwareUpdateBlockLock.lock();
										sendNextUpdateKitFileDataBlock();
										
									} else {
										logger.logInfo("posSoftwareUpdate process in pause");
									}
								}
							} else {
								logger.logError("received negative prepare software update result: " + result);
								endPosImgShow(ImgShowResultCode.POS_IMG_SHOW__RESULT_FAILED);
							}	
							
							try {
								operationCompletedCondition.signal();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(8020) - error on operationCompletedCondition.signal(): " + e.getMessage());
							}
							try{
								operationCompletedLock.unlock();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(8020) - error on operationCompletedLock.unlock(): " + e.getMessage());
								}
						} else if (messageType.equals("31")) {
							logger.logDebug("messageType received:  0031");
							// When no listener is set, the result is still built and kept in
							// statusMessageResult.
							statusMessageResult = buildStatusMessageResult();
							if (listener != null)
							{
								logger.logDebug("(listener != null)");
								listener.onMessageReceived(statusMessageResult);
							} else {
								logger.logDebug("(listener == null)");
							}
						} else if (messageType.equals("8033")) {
							// 8033 only stores its reply and wakes the waiter, with no receipt
							// handling.
							operationCompletedLock.lock();
							operationResponseMessage = new PaxMessage(receivedMessage);
							try {
								operationCompletedCondition.signal();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(8033) - error on operationCompletedCondition.signal(): " + e.getMessage());
							}
							try{
								operationCompletedLock.unlock();
							} catch (Exception e) {
								e.printStackTrace();
								logger.logError("onDataReceived(8033) - error on operationCompletedLock.unlock(): " + e.getMessage());
								}
						} else {
							// Every type not matched above is handled here under
							// operationCompletedLock: the reply is stored, may become a receipt,
							// and may wake the waiter.
							logger.logDebug("waiting for operationCompletedLock in onDataReceived");
							operationCompletedLock.lock();
							logger.logDebug("acquired operationCompletedLock in onDataReceived");
							operationResponseMessage = new PaxMessage(receivedMessage);
							logger.logDebug("operationInProgress  ==  " + operationInProgress);
							logger.logDebug("operationResponseMessage.getIntegerFieldValue(\"receiptNumRows\", 10)  -->  " + operationResponseMessage.getIntegerFieldValue("receiptNumRows", 10));
							// False while serviceOperationInProgress is set and for 8005, 8007,
							// 8028 and 8029, so those replies never replace
							// serviceOperationReceipt in the branches below.
							boolean isAsynchronousMessage = !serviceOperationInProgress && !messageType.equals("8005") && !messageType.equals("8007")
									&& !messageType.equals("8028") && !messageType.equals("8029");
							// receiptNumRows is parsed as base 10, so "12" gives 12 and this
							// branch is taken only when no operation is running.
							if (!operationInProgress && (operationResponseMessage.getIntegerFieldValue("receiptNumRows", 10) > 0)) {	
								logger.logInfo("detected asynchronous_1 " + messageType + " message with receipt: build serviceOperationReceipt");
								OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_DLL;
								// Types missing from this chain stay OPERATION_TYPE_DLL, unlike
								// the last branch below, where they become
								// OPERATION_TYPE_AUTHENTICATION.
								if (messageType.equals("8003")) {									
									// 8003 keeps OPERATION_TYPE_DLL
								} else if (messageType.equals("8004")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_CLOSESESSION;
								} else if (messageType.equals("8005")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_PAYMENT;
								} else if (messageType.equals("8022")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_CARDINTERACTION;
								} else if (messageType.equals("8021")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_DATA_ACQUISITION;
								} else if (messageType.equals("8007")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_REVERSAL;
								} else if (messageType.equals("8011")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_TOTALS;
								} else if (messageType.equals("8012")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_LOG_UPLOAD;
								} else if (messageType.equals("8018")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_NOTIFICATION_ERROR;
								} else if (messageType.equals("8019")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_OFFLINE_OPERATIONS;
								} else if (messageType.equals("801A")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_CHIP_DATA;
								} else if (messageType.equals("8028")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_PREAUTH;
								} else if (messageType.equals("8029")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_REFUND;
								} else if (messageType.equals("8009")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_SHOW_MENU;		
								} else if (messageType.equals("8035")) {		
									operationTypeInProgress = OperationType.OPERATION_TYPE_TOTAL_RESET;
								}
								
								// The receipt is built for every reply here, even when it is not
								// asynchronous and is not stored.
								Receipt receipt = buildReceipt(false);
								if (isAsynchronousMessage) {
									serviceOperationReceipt = new ServiceOperationReceipt(receipt, operationTypeInProgress);
									logger.logDebug("serviceOperationReceipt.getNumReceiptRows()  -->  " + serviceOperationReceipt.getNumReceiptRows());
									if (serviceOperationReceipt.getNumReceiptRows() > 0) {
										serviceOperationReceiptPresent = true;
										logger.logDebug("serviceOperationReceiptPresent = true");
									} else {
										logger.logDebug("serviceOperationReceipt.getNumReceiptRows() <= 0");
									}
								}
							} else if (!operationInProgress && messageType.equals("801E")) {
								Receipt receipt = buildReceipt(false);
								OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_CUSTOM_CARD_READING;
								serviceOperationReceipt = new ServiceOperationReceipt(receipt, operationTypeInProgress);
								serviceOperationReceiptPresent = false;	
							} else if (!operationInProgress && messageType.equals("801F")) {
								Receipt receipt = buildReceipt(false);
								OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_REBOOT;
								serviceOperationReceipt = new ServiceOperationReceipt(receipt, operationTypeInProgress);
								serviceOperationReceiptPresent = false;	
							} else if (messageType.equals("8027")) {
								OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_DLL;
								try {
									operationCompletedCondition.signal();
								} catch (Exception e) {
									e.printStackTrace();
									logger.logError("onDataReceived(8027) - error on operationCompletedCondition.signal(): " + e.getMessage());
								}
							} else if (messageType.equals("801B")) {
								OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_DLL;
								try {
									operationCompletedCondition.signal();
								} catch (Exception e) {
									e.printStackTrace();
									logger.logError("onDataReceived(801B) - error on operationCompletedCondition.signal(): " + e.getMessage());
								}
							} else {
								// Reached when an operation is running or the reply has no receipt
								// rows.
								logger.logInfo("detected asynchronous_2 " + messageType + " message with receipt: build serviceOperationReceipt");
								OperationType operationTypeInProgress = OperationType.OPERATION_TYPE_DLL;
								if (messageType.equals("8003")) {									
									// 8003 keeps OPERATION_TYPE_DLL
								} else if (messageType.equals("8004")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_CLOSESESSION;
								} else if (messageType.equals("8005")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_PAYMENT;
								} else if (messageType.equals("8022")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_CARDINTERACTION;
								} else if (messageType.equals("8021")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_DATA_ACQUISITION;
								} else if (messageType.equals("8007")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_REVERSAL;
								} else if (messageType.equals("8011")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_TOTALS;
								} else if (messageType.equals("8012")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_LOG_UPLOAD;
								} else if (messageType.equals("8018")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_NOTIFICATION_ERROR;
								} else if (messageType.equals("8019")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_OFFLINE_OPERATIONS;
								} else if (messageType.equals("801A")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_CHIP_DATA;
								} else if (messageType.equals("8028")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_PREAUTH;
								} else if (messageType.equals("8029")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_REFUND;
								} else if (messageType.equals("8009")) {	
									operationTypeInProgress = OperationType.OPERATION_TYPE_SHOW_MENU;
								} else if (messageType.equals("8035")) {		
									operationTypeInProgress = OperationType.OPERATION_TYPE_TOTAL_RESET;
								} else {
									operationTypeInProgress = OperationType.OPERATION_TYPE_AUTHENTICATION;
								}
								
								Receipt receipt = buildReceipt(false);
								if (isAsynchronousMessage) {
									serviceOperationReceipt = new ServiceOperationReceipt(receipt, operationTypeInProgress);
									logger.logDebug("serviceOperationReceipt.getNumReceiptRows()  -->  " + serviceOperationReceipt.getNumReceiptRows());
									if (serviceOperationReceipt.getNumReceiptRows() > 0) {
										serviceOperationReceiptPresent = true;
										logger.logDebug("serviceOperationReceiptPresent = true");
									} else {
										logger.logDebug("serviceOperationReceipt.getNumReceiptRows() <= 0");
									}
								}
								// Only these types wake the waiter; any other type reaching this
								// point, such as 8012, stores its reply without signalling.
								if (messageType.equals("8003") || 
								messageType.equals("800E") ||
								messageType.equals("8001") ||
								messageType.equals("8004") ||
								messageType.equals("8005") ||
								messageType.equals("8007") ||
								messageType.equals("8009") ||
								messageType.equals("8028") ||
								messageType.equals("8029") ||
								messageType.equals("801E") ||
								messageType.equals("8011") ||
								messageType.equals("801F") ||
								messageType.equals("8020") || 
								messageType.equals("8021") || 
								messageType.equals("8022") ||
								messageType.equals("8035")) {
									try {
										operationCompletedCondition.signal();
									} catch (Exception e) {
										e.printStackTrace();
										logger.logError("onDataReceived(" + messageType + ") - error on operationCompletedCondition.signal(): " + e.getMessage());
									}
								}
							}
							// Released before the pause below, so waiters can take the lock and
							// read the reply during it.
							try{
								operationCompletedLock.unlock();
								} catch (Exception e) {
									e.printStackTrace();
									logger.logError("async message type " + messageType + " - error on operationCompletedLock.unlock(): " + e.getMessage());
								}
							logger.logDebug("released operationCompletedLock in onDataReceived");
							// The pause runs on the receiving thread and delays the next read by
							// 200 ms. This method does not clear the flag here, so later
							// default-branch messages also pause until 8020, 801E or 801F resets
							// it.
							if (serviceOperationReceiptPresent) {
								try {
									logger.logDebug("Thread.sleep(200) - pre");
									Thread.sleep(200L);
									logger.logDebug("Thread.sleep(200) - post");
								} catch (Exception e) {
									e.printStackTrace();
									logger.logError("error on sleep(200): " + e.getMessage());
								}
							}
						}		
					} else {
						// A repeated counter is only logged: it gets no acknowledgement and no
						// handler runs.
						logger.logWarning("lastReceivedMessageCounter == receivedMessage.getIntegerFieldValue(\"messageCounter\", 16)");
						logger.logWarning("rilevato messaggio duplicato: scartato");
					}
				}
			} else {
				logger.logInfo("onDataReceived exit");
				return;
			}
		}
	}
	
}
