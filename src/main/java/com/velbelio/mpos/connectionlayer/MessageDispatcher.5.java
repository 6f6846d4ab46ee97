/*
 * Turns high-level operations such as payments, pre-authorizations, refunds, software update
 * preparation, Wi-Fi control, image display and card reading into PaxMessage requests and writes
 * them to the POS connection. Every request method follows the same path: it puts a fresh
 * PaxMessage in the shared messageToSend field, calls addHeaderDataToMessageToSend with a numeric
 * message code, and adds named fields. It then calls sendMessageToPos, which serializes the
 * message with paxMessageBuilder and hands the bytes to sendRawMessageToPos.
 * sendMessageAndWaitForAcknowledge can wrap any such send in a lock-and-condition retry loop that
 * waits for an acknowledgement signalled elsewhere.
 */
package com.velbelio.mpos.connectionlayer;

import com.pax.gl.commhelper.impl.h;
import com.velbelio.mpos.common.Buffer;
import com.velbelio.mpos.paxplugin.PaxMessage;
import com.velbelio.mpos.paxplugin.PaxMessageBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * All send methods write the one messageToSend field and then read it back in sendMessageToPos, so
 * each request must be fully built and sent before the next one starts.
 */
public class MessageDispatcher  implements PosPlugin{

    private final Logger logger = new Logger("ConnectionLayer:MessageDispatcher");

    /**
     * Stays null until assigned elsewhere; while it is null, sendRawMessageToPos builds and logs
     * each message but drops it without any error.
     */
    private ICommDevice myStream = null;	

    /**
     * Starts at 1 and is overwritten with the last codeAction passed to
     * sendImgShowOnPosRequestToPos.
     */
    private int iCodeAction = 1;

	private String userID;			// sent on each command sent to PosCom

	private long swUpdateOptions = 0L;		// default value, used for the local SW update 

	/**
	 * Must be non-null before any send method runs, because sendMessageToPos dereferences it with
	 * no check.
	 */
	private PaxMessageBuilder paxMessageBuilder;

	/**
	 * Scratch message that each request method replaces and fills; it holds only the most recently
	 * built request.
	 */
	private PaxMessage messageToSend;

	/**
	 * Both the lock and its condition must be set before sendMessageAndWaitForAcknowledge is
	 * called; await on the condition is valid only while this lock is held.
	 */
	private Lock requestAcknowledgedLock;

    private Condition requestAcknowledgedCondition;
    
    /**
     * Each call to sendImgShowOnPosRequestToPos replaces this with a new stream over that call's
     * bitmap.
     */
    private InputStream updateKitFileInputStream;



	/**
	 * Builds the custom Card Reading Request command which is sent to the POS in order to start
	 * the Card Reading procedure.
	 * A negative track or num value is sent as 0, a negative pos value is left out.
	 */
	final void sendCustomCardReadingRequestToPos(int track, String id1, int num1, int pos1, String id2, int num2, int pos2, 
											String id3, int num3, int pos3, String id4, int num4, int pos4, String id5, int num5, 
											int pos5, String transactionId) {

		//************************************* Send Message REQUEST *****************************
	
				this.messageToSend = new PaxMessage();
	
				addHeaderDataToMessageToSend(30);
	
				// transactionId goes in right after the header, ahead of track and the five
				// id/num/pos groups, which follow in order 1 to 5.
				this.messageToSend.addStringFieldValue("transactionId", transactionId);
	
				if (track >= 0) {
					this.messageToSend.addIntegerFieldValue("track", track, 10); 	
				}else {
					this.messageToSend.addIntegerFieldValue("track", 0x00, 10); 	
				}
				
				// The id strings are added exactly as passed, with no null or empty check, unlike
				// the numeric fields around them.
				this.messageToSend.addStringFieldValue("id1", id1);

				if (num1 >= 0) {
					this.messageToSend.addIntegerFieldValue("num1", num1, 10);
				}else {
					this.messageToSend.addIntegerFieldValue("num1", 0, 10); 	 
				}
					
				if (pos1>= 0) {
					this.messageToSend.addIntegerFieldValue("pos1", pos1, 10);
				}
 	
				
				this.messageToSend.addStringFieldValue("id2", id2);	
				if (num2 >= 0) {
					this.messageToSend.addIntegerFieldValue("num2", num2, 10);
				}else {
					this.messageToSend.addIntegerFieldValue("num2", 0, 10); 	 
				}
				
				if (pos2>= 0) {
					this.messageToSend.addIntegerFieldValue("pos2", pos2, 10);
				}
				
				this.messageToSend.addStringFieldValue("id3", id3);	
				if (num3 >= 0) {
					this.messageToSend.addIntegerFieldValue("num3", num3, 10);
				}else {
					this.messageToSend.addIntegerFieldValue("num3", 0, 10); 	 
				}
				
				if (pos3>= 0) {
					this.messageToSend.addIntegerFieldValue("pos3", pos3, 10);
				}
			
				
				this.messageToSend.addStringFieldValue("id4", id4);	
				if (num4 >= 0) {
					this.messageToSend.addIntegerFieldValue("num4", num4, 10);
				}else {
					this.messageToSend.addIntegerFieldValue("num4", 0, 10); 	 
				}
				
				if (pos4>= 0) {
					this.messageToSend.addIntegerFieldValue("pos4", pos4, 10);
				}

						
				this.messageToSend.addStringFieldValue("id5", id5);	
				if (num5 >= 0) {
					this.messageToSend.addIntegerFieldValue("num5", num5, 10);
				}else {
					this.messageToSend.addIntegerFieldValue("num5", 0, 10); 	 
				}
				
				if (pos5>= 0) {
					this.messageToSend.addIntegerFieldValue("pos5", pos5, 10);
				}
	
		sendMessageToPos();
	}
	
	
	final void sendDataAcquisitionRequestToPos(DataAcquisitionRequest dataAcquisitionRequest) {
		messageToSend = new PaxMessage();

		// actionValue is added with 16 as the third argument, while the timeout and the two flags
		// use 10.
		addHeaderDataToMessageToSend(33);

		messageToSend.addStringFieldValue("userId", this.userID);
		messageToSend.addIntegerFieldValue("actionValue", dataAcquisitionRequest.actionValue, 16);
		
		messageToSend.addIntegerFieldValue("timeout", dataAcquisitionRequest.timeout, 10);
		// The two booleans are sent as integers: true becomes 1 and false becomes 0.
		messageToSend.addIntegerFieldValue("customerCancel", (dataAcquisitionRequest.customerCancel ? 1 : 0), 10);
		messageToSend.addIntegerFieldValue("showOnDisplay", (dataAcquisitionRequest.showOnDisplay ? 1 : 0), 10);

		
		sendMessageToPos();
	}

	
	private void sendDisconnectResultToPos(int result) {
		this.messageToSend = new PaxMessage();

		// A result reply instead of a request; the result code is turned into text by
		// formatResultString before it is added.
		addHeaderDataToMessageToSend(32781);

		messageToSend.addStringFieldValue("result", formatResultString(result));

		sendMessageToPos();
	}

	private void sendDownloadFileDataRequestToPos(Buffer fileBlock, int lastFileDataBlockFlag, long bytesDownloaded) {
		this.messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(20);

		messageToSend.addStringFieldValue("userId", this.userID);
		// fileBlock carries one chunk of the file. lastFileDataBlockFlag tells the POS whether
		// more chunks follow, and offset is the byte count already sent.
		messageToSend.addBinaryFieldValue("fileDataBlock", fileBlock);
		messageToSend.addIntegerFieldValue("lastFileDataBlockFlag", lastFileDataBlockFlag, 10);
		// bytesDownloaded is narrowed to int, so offsets above 2147483647 do not reach the POS
		// unchanged.
		messageToSend.addIntegerFieldValue("offset", (int) bytesDownloaded, 10);

		sendMessageToPos();
	}
	
	
	private void sendGetLastResultRequestToPos() {
		//************************************* Send Message REQUEST *****************************

				this.messageToSend = new PaxMessage();
	
		// The request has only a header, because the requested action is given by the message code
		// alone.
		addHeaderDataToMessageToSend(8);
	
		// Send request to the POS
		sendMessageToPos();
	}
	
	
	final void sendImgShowOnPosRequestToPos(byte[] bitmap, int visualizationTime, int imgID, int codeAction) {

		iCodeAction = codeAction;
		// A null bitmap throws NullPointerException here, before anything is built or sent.
		int bitmapLength = bitmap.length;

		//************************************ Send Message REQUEST *****************************


		messageToSend = new PaxMessage();

		// Only the bitmap size goes into this message. The bytes stay in updateKitFileInputStream,
		// replacing any earlier stream.
		updateKitFileInputStream = new ByteArrayInputStream(bitmap);

		addHeaderDataToMessageToSend(32);

		messageToSend.addStringFieldValue("userId", this.userID);
		messageToSend.addIntegerFieldValue("visualizationTime", visualizationTime, 10);
		
		messageToSend.addIntegerFieldValue("imageFileSize", bitmapLength, 10);
		messageToSend.addIntegerFieldValue("imgID", imgID, 10);
		// Action Code required by POS 
		messageToSend.addIntegerFieldValue("codeAction", codeAction, 16);

		// Send request to the POS
		sendMessageToPos();
	}


	private boolean sendMessageAndWaitForAcknowledge(String messageName, Runnable sendMessageRunnable) {
		logger.logInfo("sendMessageAndWaitForAcknowledge");

		// With 3 attempts of 3 seconds each, a request that is never acknowledged blocks the
		// caller for about 9 seconds before false is returned.
		int attempts = 3;
		int attemptNumber = 0;
		long waitTimeout = 3;
		TimeUnit timeUoM = TimeUnit.SECONDS;

		boolean ack = false;

		while (attemptNumber < attempts) {

			// Acquire the mutex
			requestAcknowledgedLock.lock();

			// Send request to the POS
			try {
				// A RuntimeException from the send releases the lock and is rethrown at once, with
				// no retry.
				sendMessageRunnable.run();
			} catch (RuntimeException e) {
				requestAcknowledgedLock.unlock();
				throw e;
			}

			try {
				// Wait for the acknowledge, up to the timeout
				ack = requestAcknowledgedCondition.await(waitTimeout, timeUoM);
			} catch (Exception e) {
				e.printStackTrace();
				b.a(e, h.a("error waiting ack: "), logger);
				ack = false;
				// Restoring the interrupt flag makes the check below end the loop instead of
				// resending.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}

			try {
				requestAcknowledgedLock.unlock();
			} catch (Exception e) {
				e.printStackTrace();
				b.a(e, h.a("sendMessageAndWaitForAck - error on requestAcknowledgedLock.unlock(): "), logger);
			}


			attemptNumber++;

			// For example, an ack on the first try leaves attemptNumber at 1 and returns true. Two
			// timeouts and then an ack return true after the third send.
			if (ack || Thread.currentThread().isInterrupted()) {
				break;
			}
			logger.logError("ack to " + messageName + " request not received: try to resend the message");
		}

		if (!ack) {
			logger.logError("not ack to " + messageName + " request received after three attempts");
		}
		
		return ack;
	}


	/**
	 * Builds the current message and sends it to the POS
	 */
	private void sendMessageToPos() {
		logger.logDebug("Access Method Log: sendMessageToPos()");
		// The message is serialized only here, so every field must be added before this call.
		sendRawMessageToPos(paxMessageBuilder.build(messageToSend));
	}
	
	final void sendPaymentRequestToPos(PaymentInputData paymentRequest) {
		logger.logInfo(">>> sendPaymentRequestToPos(PaymentInputData paymentInputData)");
		//************************************* Send Message REQUEST *****************************

		this.messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(5);

		// terminalId, userId and transactionId are added unconditionally; technologyBitmap,
		// field47AddData and field48AddData are added only when non-null, so an empty string is
		// still sent.
		this.messageToSend.addStringFieldValue("terminalId", paymentRequest.getTerminalId());
		this.messageToSend.addStringFieldValue("userId", this.userID);
		this.messageToSend.addStringFieldValue("transactionId", paymentRequest.getIdTrx());
		if (paymentRequest.getPayTechFilter() != null) {
			this.messageToSend.addStringFieldValue("technologyBitmap", paymentRequest.getPayTechFilter());
		}
		this.messageToSend.addIntegerFieldValue("paymentAmount", paymentRequest.getPaymentAmount(), 10);
		this.messageToSend.addIntegerFieldValue("cashbackAmount", paymentRequest.getCashbackAmount(), 10);
		this.messageToSend.addIntegerFieldValue("tipAmount", paymentRequest.getTipAmount(), 10);
		// A null or empty currency falls back to "978"; any other value is passed through as
		// given.
		if (paymentRequest.getCurrency() != null) {
			if (!paymentRequest.getCurrency().isEmpty()) {
				this.messageToSend.addStringFieldValue("currency", paymentRequest.getCurrency());
			} else {
				// default..
				this.messageToSend.addStringFieldValue("currency", "978");
			}
		} else {
			// default..
			this.messageToSend.addStringFieldValue("currency", "978");
		}
		if (paymentRequest.getAddDataField47() != null) {
			this.messageToSend.addStringFieldValue("field47AddData", paymentRequest.getAddDataField47());
		}
		if (paymentRequest.getAddDataField48() != null) {
			this.messageToSend.addStringFieldValue("field48AddData", paymentRequest.getAddDataField48());
		}
		
		// Send request to the POS
		sendMessageToPos();
	}	// end of sendPaymentRequestToPos(..)
	

	
	/**
	 * Sends a Wi-Fi operation request for the POS connected to an Access Point
	 * 
	 * 		1 = scan, 2 = connection, 4 = disconnection, 8 = status
	 * 
	 * @param operationOpt  the requested operation
	 * @param posWifiAPconn  	used only for the connection operation, where it can't be null
	 */
	final void sendPosWifiOperationRequestToPos(int operationOpt, PosWifiAPconn posWifiAPconn) {
		logger.logDebug("Access Method Log:  sendPosWifiOperationRequestToPos( "+operationOpt+", posWifiAPconn )");
	//************************************* Send Message REQUEST *****************************

	// No POSCOM transId on this request...
		messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(39);

		// Any operationOpt other than 1, 2, 4 or 8 is only logged. The message is still sent with
		// just its header and no wifiConnOpt field.
		if (operationOpt == 1) {
			logger.logDebug("Wifi Scan Request operationOpt");
			this.messageToSend.addIntegerFieldValue("wifiConnOpt", 8192, 16);
		}else if (operationOpt == 2) {
			logger.logDebug("Wifi Connection Request operationOpt");
			// With a null posWifiAPconn the error is logged and a header-only message is still
			// sent.
			if (posWifiAPconn != null) {
				
				this.messageToSend.addStringFieldValue("wifiSSID", posWifiAPconn.getWifiSSID());  	 
				this.messageToSend.addStringFieldValue("wifiPwd", posWifiAPconn.getWifiPwd()); 

				int int4Static_or_integrateDHCP = 32768; // default value

				int optDHCP_or_4STATIC_Modality = posWifiAPconn.getWifiConnOpt();
				logger.logDebug("wifiConnOpt  ==  "+optDHCP_or_4STATIC_Modality);

				// Only bit 0x4000 of the caller's option is tested; the value sent is chosen here
				// and not copied. For example, an option of 0x4001 sends 16384 plus the five
				// static IP fields, while 0x0001 sends 32768 with SSID and password only.
				if ((optDHCP_or_4STATIC_Modality & 0x4000) != 0) {			// switch on static Wi-Fi connection !
					logger.logDebug("Wifi Connection Request without DHCP");
					int4Static_or_integrateDHCP = 16384;

					this.messageToSend.addStringFieldValue("wifiStaticIp", posWifiAPconn.getWifiStaticIp());
					this.messageToSend.addStringFieldValue("wifiGtw", posWifiAPconn.getWifiGtw());
					this.messageToSend.addStringFieldValue("wifiGtwBkp", posWifiAPconn.getWifiGtwBkp());
					this.messageToSend.addStringFieldValue("wifiSubnetMask", posWifiAPconn.getWifiSubnetMask());
					this.messageToSend.addStringFieldValue("wifiPrimaryDNS", posWifiAPconn.getWifiPrimaryDNS());
				}else {
					logger.logDebug("Wifi Connection Request with DHCP (staticIP)");		
				}

				// SSID and password are added for both modes before this; wifiConnOpt is added
				// after the optional static fields.
				this.messageToSend.addIntegerFieldValue("wifiConnOpt", int4Static_or_integrateDHCP, 16);
			}else {
				logger.logError("ERROR: (posWifiAPconn  ==  null) for the WIFI-Connection-Operation posWifiAPconn can't be null!");
			}

		}else if (operationOpt == 4) { 
			logger.logDebug("Wifi Disconnection Request operationOpt");
			this.messageToSend.addIntegerFieldValue("wifiConnOpt", 4096, 16);
		}else if (operationOpt == 8) { 
			logger.logDebug("Wifi Status Request operationOpt");
			this.messageToSend.addIntegerFieldValue("wifiConnOpt", 2048, 16);
		}else {
			logger.logError("default error case: operationOpt NOT defined");
		}
		// Send request to the POS
		sendMessageToPos();
	}
	
	
	
	final void sendPreAuthorizationRequestToPos(PreAuthInputDataCustom preAuth) {
		logger.logInfo(">>> sendPreAuthorizationRequestToPos(PreAuthInputDataCustom preAuthInputDataCustom)");
		
		messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(40);

		messageToSend.addStringFieldValue("userId", this.userID);
		messageToSend.addStringFieldValue("terminalId", preAuth.getTerminalId());
		messageToSend.addStringFieldValue("transactionId", preAuth.getIdTrx());
		if (preAuth.getPaymentTechFilter() != null) {
			messageToSend.addStringFieldValue("technologyBitmap", preAuth.getPaymentTechFilter());
		}
		messageToSend.addIntegerFieldValue("amount", preAuth.getAmount(), 10);
		
		
		// Same currency fallback as the payment request: null or empty becomes "978".
		if (preAuth.getCurrency() != null) {
			if (!preAuth.getCurrency().isEmpty()) {
				messageToSend.addStringFieldValue("currency", preAuth.getCurrency());
			} else {
				// default..
				messageToSend.addStringFieldValue("currency", "978");
			}
		} else {
			// default..
			messageToSend.addStringFieldValue("currency", "978");
		}
		
		// preauth_code, pan_last4digits, aiic and service_id are left out when null or empty,
		// while field47AddData and field48AddData are left out only when null.
		if (preAuth.getPreAuthCode() != null && !preAuth.getPreAuthCode().isEmpty()) {
			messageToSend.addStringFieldValue("preauth_code", preAuth.getPreAuthCode());
		}
		
		// optype is always added, whatever branch the optional fields took.
		messageToSend.addIntegerFieldValue("optype", preAuth.getOpType(), 10);
		
		if (preAuth.getAddDataField47() != null) {
			messageToSend.addStringFieldValue("field47AddData", preAuth.getAddDataField47());
		}
		if (preAuth.getAddDataField48() != null) {
			messageToSend.addStringFieldValue("field48AddData", preAuth.getAddDataField48());
		}
		
		if (preAuth.getPan() != null && !preAuth.getPan().isEmpty()) {
			messageToSend.addStringFieldValue("pan_last4digits", preAuth.getPan());
		}
		
		if (preAuth.getAiic() != null && !preAuth.getAiic().isEmpty()) {
			messageToSend.addStringFieldValue("aiic", preAuth.getAiic());
		}
		
		if (preAuth.getServiceId() != null && !preAuth.getServiceId().isEmpty()) {
			messageToSend.addStringFieldValue("service_id", preAuth.getServiceId());
		}

		
		
		// Send request to the POS
		sendMessageToPos();
	}


	/**
	 * Sends the prepare software update request to the POS
	 * 
	 * @param updateFileSize	sent only when no remote TMS update is requested
	 * @param msgToShow 		message shown on the POS during the update
	 * @param posSwUpdateOpt	update options
	 * @param tmsHostData		TMS host data, used only for a remote TMS update
	 */
	private void sendPrepareSoftwareUpdateRequestToPos(long updateFileSize, String msgToShow ,long posSwUpdateOpt, TmsHost tmsHostData) {
		this.logger.logDebug("Access Method Log:  sendPrepareSoftwareUpdateRequestToPos( "+updateFileSize+", {"+msgToShow+"}, "+posSwUpdateOpt+"}, tmsHost )");

		//************************************* Send Message REQUEST *****************************

		messageToSend = new PaxMessage();
		
		// The options are stored before the message is built, so swUpdateOptions holds them even
		// if the send drops the message.
		this.swUpdateOptions = posSwUpdateOpt;
		
		addHeaderDataToMessageToSend(19);

		messageToSend.addStringFieldValue("userId", this.userID);
		messageToSend.addStringFieldValue("msgToShow", msgToShow);
		messageToSend.addLongFieldValue("updateOptions", posSwUpdateOpt, 10);

		logger.logDebug("updateOptions  ==  "+posSwUpdateOpt);

		// Either of the two bits in mask 0x30000000 selects the remote branch. In that branch
		// tmsHostData must be non-null and updateFileSize is not sent.
		if ((posSwUpdateOpt & 0x30000000L) != 0L) { //  remote TMS update requested

			logger.logDebug("Remote TMS Sw Update requested");
			messageToSend.addStringFieldValue("tmsIpAddress", tmsHostData.getTmsIpAddress());  	 
			messageToSend.addIntegerFieldValue("tmsIpPort", tmsHostData.getTmsIpPort(), 10);
			int tmsConnOpt =  tmsHostData.getTmsConnOpt();
			logger.logDebug("tmsConnOpt  ==  "+tmsConnOpt);
			messageToSend.addIntegerFieldValue("tmsConnOpt", tmsConnOpt, 10);

			// Bit 0x4000 is tested before 0x8000, so a tmsConnOpt of 0xC000 takes the TLS branch
			// and adds tmsTlsCert. A value with neither bit is only logged and still sent as
			// given.
			if ((tmsConnOpt & 0x4000) !=0) {			// switch on TCPIP_SSLS_PROTOCOL connection !
				logger.logDebug("Remote TMS Sw Update on TCP/IP + SSL protocol");		
				messageToSend.addIntegerFieldValue("tmsTlsCert", tmsHostData.getTmsTlsCert() , 10);
			}else if ((tmsConnOpt & 0x8000 ) !=0) {			// switch on TCPIP_PROTOCOL connection !
				logger.logDebug("Remote TMS Sw Update on TCP/IP protocol");
			}else {
				logger.logDebug("tmsConnOpt value on UNDEFINED value ["+tmsConnOpt+"]");
			}
		}else {			
			// default case, not request of Remote Server TMS Sw Update
			logger.logDebug("Remote TMS Sw Update NOT requested");
			// updateFileSize is narrowed to int, so sizes above 2147483647 do not reach the POS
			// unchanged.
			messageToSend.addIntegerFieldValue("updateFileSize", (int) updateFileSize , 10); 	 

		}

		// Send request to the POS
		sendMessageToPos();
	}
	
	
	
	/**
	 * Sends the PrimoDLL request; the host fields are left out for DELETE_TID and TOTAL_RESET
	 */
	final void sendPrimoDllRequestToPos(String terminalId, BankHost bankHost, String dummy1, String flagsTid, DllType dllType) {
		//************************************* Send Message REQUEST *****************************

		messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(3);

		messageToSend.addStringFieldValue("userId", userID);
		messageToSend.addStringFieldValue("terminalId", terminalId);

		// For DELETE_TID and TOTAL_RESET bankHost is never read, so it may be null there. dllType
		// must be non-null because getValue is called on it below.
		if (dllType != DllType.DELETE_TID
		&&  dllType != DllType.TOTAL_RESET) {

			messageToSend.addStringFieldValue("gtId", bankHost.getGtId());
			int hostIndex = bankHost.getGtIndex();
			logger.logDebug("bankHost.getGtIndex()  -->  "+hostIndex);
			// For example, a host index of 0 goes out as gtIndex 1.
			messageToSend.addIntegerFieldValue("gtIndex", (hostIndex+1), 10);	// sent one-based
			messageToSend.addStringFieldValue("hostIpAddress", bankHost.getIpAddress()); 	 
			messageToSend.addIntegerFieldValue("hostIpPort", bankHost.getTcpPort(), 10);
			
			int tlsCertificateId = bankHost.getTlsCertificateId();
			logger.logDebug("bankHost.getTlsCertificateId()  -->  "+tlsCertificateId);
			// A negative certificate id leaves the tlsCertificateId field out entirely.
			if (bankHost.getTlsCertificateId() >= 0) {
				messageToSend.addIntegerFieldValue("tlsCertificateId", bankHost.getTlsCertificateId(), 10);
			}
			
			// personalizationId is added only when it has exactly three characters; any other
			// length, or null, leaves it out.
			if (bankHost.getPersonalizationId() != null && bankHost.getPersonalizationId().length() == 3) {
				messageToSend.addStringFieldValue("personalizationId", bankHost.getPersonalizationId());
			}


			String parametriRete = "00000000";		// Network Parameters default
			// IP_HEADER maps to "00000100" and NONE to "00000200"; any other protocol keeps
			// "00000000".
			if (bankHost.getTransportProtocol() == HostTransportProtocol.HOST_TRANSPORT_PROTOCOL_IP_HEADER) {
				parametriRete = "00000100";
			}else if (bankHost.getTransportProtocol() == HostTransportProtocol.HOST_TRANSPORT_PROTOCOL_NONE) {
				parametriRete = "00000200";
			}

			messageToSend.addStringFieldValue("parametriRete", parametriRete);	

			String tipoConnessione = "050509"; 		// TCPIP default
			// Only HOST_CONNECTION_TYPE_SSL changes the value; every other connection type sends
			// "050509".
			if (bankHost.getConnectionType() == HostConnectionType.HOST_CONNECTION_TYPE_SSL) { 
				tipoConnessione = "050609"; 		// SSL
			}

			messageToSend.addStringFieldValue("tipoConnessione", tipoConnessione);

			messageToSend.addStringFieldValue("flagsTid", flagsTid);
			messageToSend.addStringFieldValue("apnName", "");	// empty value

			String bitmapPersonalizzazione2 = "00000600";	// default value
			// When connection parameters are to be ignored, "00000211" replaces the default
			// "00000600".
			if (bankHost.isIgnoreConnectionParameters()) { 
				bitmapPersonalizzazione2 = "00000211"; 
			}
			messageToSend.addStringFieldValue("bitmapPersonalizzazione2", bitmapPersonalizzazione2);

		}

		
		// dllType is added last, after the host block, for every dllType including the two that
		// skip it.
		messageToSend.addStringFieldValue("dllType", dllType.getValue());
		
		// Send request to the POS
		sendMessageToPos();

	}	// end of sendPrimoDllRequestToPos
	
	
	
	private void sendRawMessageToPos(byte[] rawMessageByteArray) {
		logger.logDebug("Access Method Log: sendRawMessageToPos( rawMessageByteArray )");
		
		logByteArray(rawMessageByteArray, "message to pos");

		if (myStream != null) {
			// The bytes are logged above whether or not a connection exists.
			myStream.send(rawMessageByteArray);
		}
	}
	
	
	final void sendRebootRequestToPos(String optypeBitmap) {
		
         messageToSend = new PaxMessage();

         addHeaderDataToMessageToSend(31);

         messageToSend.addStringFieldValue("userId", userID);
         // optypeBitmap is passed through as given, with no validation.
         messageToSend.addStringFieldValue("optypeBitmap", optypeBitmap);


         // Send request to the POS
         sendMessageToPos();

	}
	
	
	
	private void sendReceiveDataResultToPos(int result, byte[] receivedData) {
		messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(32780);

		messageToSend.addStringFieldValue("result", formatResultString(result));
		// receivedData is wrapped in a Buffer so it can be added as a binary field next to the
		// formatted result.
		messageToSend.addBinaryFieldValue("receivedData", new Buffer(receivedData));

		sendMessageToPos();
	}


	final void sendRefundRequestToPos(String terminalId, int amount, String transactionId) {
		messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(41);

		messageToSend.addStringFieldValue("terminalId", terminalId);
		messageToSend.addStringFieldValue("userId", this.userID);
		messageToSend.addStringFieldValue("transactionId", transactionId);
		messageToSend.addIntegerFieldValue("amount", amount, 10);
		// Unlike payment and pre-authorization, the refund currency cannot be chosen by the
		// caller.
		messageToSend.addStringFieldValue("currency", "978"); //  EUR

		sendMessageToPos();
	}
	

	final void sendReversalInfoRequestToPos(String terminalId) {
		messageToSend = new PaxMessage();

		addHeaderDataToMessageToSend(27);

		messageToSend.addStringFieldValue("userId", this.userID);
		// Only the user and terminal identify the request; no transaction id is sent.
		messageToSend.addStringFieldValue("terminalId", terminalId);
		
		
		sendMessageToPos();
	}

}
