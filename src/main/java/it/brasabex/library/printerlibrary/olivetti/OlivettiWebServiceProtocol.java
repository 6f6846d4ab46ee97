package it.brasabex.library.printerlibrary.olivetti;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.library.printerlibrary.olivetti.models.DeviceInfo;
import it.brasabex.library.printerlibrary.olivetti.models.DeviceStatusRequest;
import it.brasabex.library.printerlibrary.olivetti.models.DocumentInfo;
import it.brasabex.library.printerlibrary.olivetti.models.EJPrintRequest;
import it.brasabex.library.printerlibrary.olivetti.models.OlivettiWSResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OlivettiWebServiceProtocol {

    public static final int FISCAL_OPEN_TYPE_SALE = 1;
    public static final int FISCAL_OPEN_TYPE_REFUND = 2;
    public static final int FISCAL_OPEN_TYPE_VOID = 3;
    public static final int CHAR_EGO = 32;
    public static final int CHAR_PRT = 44;
    public static final int SUBTOTAL_MODE_DISPLAY = 1;
    public static final int SUBTOTAL_MODE_PRINT = 2;
    private static final String DIGITAL_LOGIN = "/login";
    private static final String DIGITAL_TICKET_LIST = "/v1/ticket/list";
    private static final String DIGITAL_BASETICKET = "/v1/ticket";
    private static final String DIGITAL_TICKET_GET = "/v1/ticket?filename=%s";

    private final String endpointPrinterService;
    private final String endpointDigitalService;
    private final LoggerDefault logger;

    /**
     * Contructor for protocol interface
     *
     * @param host the host or the ip of the printer, except for port
     * @param logger the logger to log messages
     */
    public OlivettiWebServiceProtocol(String host, LoggerDefault logger) {
        //default port
        this(host,80, logger);
    }

    /**
     * Contructor for protocol interface
     *
     * @param host the host or the ip of the printer
     * @param port the port
     * @param logger the logger to log messages
     */
    public OlivettiWebServiceProtocol(String host, int port, LoggerDefault logger) {
        this.endpointPrinterService = "http://" + host + ":" + port + "/oli_webservice.cgi";
        this.endpointDigitalService = "http://" + host + ":" + port + "/digitalTicketWebService.cgi";
        this.logger = logger;
    }

    /**
     * Method to execute a generic request on the printer through the web
     * service. The command MUST be under the xml node "<EcrTickets>"
     *
     * @param command the general command to execute, instance of
     * OlivettiCommand
     * @return the response from the printer or async error
     */
    public OlivettiWSResponse eseguiReport(OlivettiCommand command) {
        return this.eseguiReport(command.toString());
    }

    public OlivettiWSResponse eseguiReport(String command) {
        try {
            String xml = createHeaderSoapRequest() + command + createFooterSoapRequest();
            logger.writeLog("OLIVETTI WEB SERVICE - SENDEND : " + xml);
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            if (response.getHttpCode() == 200) {

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + response.getResponse());
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                int result = Integer.parseInt(doc.getElementsByTagName("ActionResultCode").item(0).getTextContent());
                String message = doc.getElementsByTagName("ActionResultStr").item(0).getTextContent();

                return new OlivettiWSResponse(result, message, response.getResponse());
            } else {
                return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Get printer status
     *
     * @return the printer status DeviceInfo of the status
     */
    public DeviceInfo getPrinterStatus() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(createPrinterStatusCommand()) + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - GET PRINTER STATUS - RECEIVED " + response.getHttpCode() + " - " + response.getMessage());
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                if (doc.getElementsByTagName("extraInfo").getLength() > 0) {
                    String paperStatus = doc.getElementsByTagName("extraInfo").item(0).getTextContent();
                    int status = Integer.parseInt(paperStatus);
                    return new DeviceInfo(status == 6, status == 8, status == 11 || status == 10);
                } else {
                    return new DeviceInfo(false, false, false);
                }
            } else {
                logger.writeLog("OLIVETTI WEB SERVICE - GET PRINTER STATUS - RECEIVED " + response.getHttpCode() + " - " + response.getMessage());
            }
        } catch (Exception ex) {
            logger.writeLog("OLIVETTI WEB SERVICE - GET PRINTER STATUS EXCEPTION : " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
        return null;
    }

    /**
     * Get the printer status command
     *
     * @return the command to get status of the printer
     */
    public static String createPrinterStatusCommand() {
        return "<CMD><GETPRNSTATUS/></CMD>";
    }

    /**
     * Check the arrotondamento dl status
     *
     * @return true if enable false otherwise
     */
    public boolean checkArrotondamentoDl() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(createCheckArrotondamentoDl()) + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            logger.writeLog("OLIVETTI WEB SERVICE - GET ARROTONDAMENTO STATUS - SEND " + xml);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - GET ARROTONDAMENTO STATUS - RECEIVED " + response.getHttpCode() + " - " + response.getMessage() + " - " + response.getResponse());
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));
                if (doc.getElementsByTagName("extraInfo").getLength() > 0) {
                    String status = doc.getElementsByTagName("extraInfo").item(0).getTextContent();
                    return Integer.parseInt(status) == 1;
                }
            }
            logger.writeLog("OLIVETTI WEB SERVICE - GET ARROTONDAMENTO STATUS - RECEIVED " + response.getHttpCode() + " - " + response.getMessage());
        } catch (Exception ex) {
            logger.writeLog("OLIVETTI WEB SERVICE - GET ARROTONDAMENTO STATUS EXCEPTION : " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
        return false;
    }

    /**
     * Disable arrotondamento dl
     *
     * @return the response from the printer or an async error
     */
    public OlivettiWSResponse disableArrotondamentoDl() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(createDisableArrotondamentoDl()) + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            logger.writeLog("OLIVETTI WEB SERVICE - ARROTONDAMENTO - SEND " + xml);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - GET ARROTONDAMENTO STATUS - RECEIVED " + response.getHttpCode() + " - " + response.getMessage() + " - " + response.getResponse());
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                int result = Integer.parseInt(doc.getElementsByTagName("ActionResultCode").item(0).getTextContent());
                String message = doc.getElementsByTagName("ActionResultStr").item(0).getTextContent();

                return new OlivettiWSResponse(result, message, response.getResponse());
            } else {
                return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Method to change display status (ON or OFF, show or hide)
     *
     * @param showDisplay true to show false otherwise
     * @return the response from the printer or an async error
     */
    public OlivettiWSResponse changeDisplayStatusShow(boolean showDisplay) {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(createDisplayEgoShow(showDisplay)) + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            logger.writeLog("OLIVETTI WEB SERVICE - DISPLAY - SEND " + xml);
            logger.writeLog("OLIVETTI WEB SERVICE - GET DISPLAY - RECEIVED " + response.getHttpCode() + " - " + response.getMessage() + " - " + response.getResponse());
            if (response.getHttpCode() == 200) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                int result = Integer.parseInt(doc.getElementsByTagName("ActionResultCode").item(0).getTextContent());
                String message = doc.getElementsByTagName("ActionResultStr").item(0).getTextContent();

                return new OlivettiWSResponse(result, message, response.getResponse());
            }
            return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Get the last n° of receipt
     *
     * @return number of the last receipt
     */
    public int getReceiptNumber() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(6, 3)))
                    + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);

            if (response.getHttpCode() == 200) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET SERIAL NUMBER - RECEIVED " + response.getResponse());
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                NodeList nodes = doc.getElementsByTagName("extraInfo");
                if (nodes.getLength() >= 1) {
                    String value = nodes.item(0).getTextContent();
                    return value.isEmpty() ? 1 : Integer.parseInt(value.split("-")[0]);
                }
            }
        } catch (Exception e) {
            logger.writeLog("OLIVETTI WEB SERVICE - GET RECEIPT NUMBER EXCEPTION : " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return 1;
    }

    public DocumentInfo getDocumentInfo() {
        return getDocumentInfo(3);
    }

    private DocumentInfo getDocumentInfo(int attribute) {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(6, attribute)))
                    + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);

            if (response.getHttpCode() == 200) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET DOCUMENT INFO - RECEIVED " + response.getResponse());
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                NodeList nodes = doc.getElementsByTagName("extraInfo");
                if (nodes.getLength() >= 1) {
                    String value = nodes.item(0).getTextContent();
                    if (value.isEmpty()) {
                        // empty answer: retry once with attribute 4, whose answer carries no second count
                        return attribute == 4 ? new DocumentInfo(1, 0) : getDocumentInfo(4);
                    }
                    String[] values = value.split("-");
                    int countXorZ = attribute == 4 ? 0 : Integer.parseInt(values[1]);
                    return new DocumentInfo(Integer.parseInt(values[0]), countXorZ);
                }
            }
        } catch (Exception e) {
            logger.writeLog("OLIVETTI WEB SERVICE - GET DOCUMENT INFO EXCEPTION : " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Get the serial number of the printer
     *
     * @return number of the printer
     */
    public String getSerialNumber() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(2, 0)))
                    + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);

            if (response.getHttpCode() == 200) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET SERIAL NUMBER - RECEIVED " + response.getResponse());
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                NodeList nodes = doc.getElementsByTagName("extraInfo");
                if (nodes.getLength() >= 1) {
                    return nodes.item(0).getTextContent();
                }
            }
        } catch (Exception e) {
            logger.writeLog("OLIVETTI WEB SERVICE - GET SERIAL NUMBER EXCEPTION : " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return "";
    }

    /**
     * Get if the printer is in inactive period
     *
     * @return bool in inactive period
     */
    public boolean inactivePeriod() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(14, 0)))
                    + createFooterSoapRequest();
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);

            if (response.getHttpCode() == 200) {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - INACTIVE PERIOD - RECEIVED " + response.getResponse());
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                NodeList nodes = doc.getElementsByTagName("extraInfo");
                if (nodes.getLength() >= 4) {
                    String value = nodes.item(3).getTextContent();
                    return value.equalsIgnoreCase("1");
                }
            }
        } catch (Exception e) {
            logger.writeLog("OLIVETTI WEB SERVICE - INACTIVE PERIOD EXCEPTION : " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return false;
    }

    /**
     * Method to execute a generic request on the printer trough the web
     * service.The buffer sent will be printer as a receipt
     *
     * @param buffer the general command to execute
     * @return the response from the printer or async error
     */
    public OlivettiWSResponse stampa(String buffer) {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(buffer) + createFooterSoapRequest();
            logger.writeLog("OLIVETTI WEB SERVICE - SENDEND : " + xml);
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            if (response.getHttpCode() == 200) {

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + response.getResponse());
                Document doc = db.parse(new InputSource(new StringReader(response.getResponse())));

                int result = Integer.parseInt(doc.getElementsByTagName("ActionResultCode").item(0).getTextContent());
                String message = doc.getElementsByTagName("ActionResultStr").item(0).getTextContent();

                return new OlivettiWSResponse(result, message, response.getResponse());
            } else {
                return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Method to open the configuration to generate a digital electronic ticket.
     * The configuration must be open BEFORE and CLOSE automatically after the
     * open.
     *
     * @return the response from the printer or async error
     */
    public OlivettiWSResponse openDigitalTicket() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(openDigitalTicketCommand()) + createFooterSoapRequest();
            logger.writeLog("OLIVETTI WEB SERVICE - SENDEND : " + xml);
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + response.getResponse());
                return new OlivettiWSResponse(1000, "", response.getResponse());
            } else {
                return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Method to get the status of the request of the SC digitale
     *
     * @return the response from the printer or async error
     */
    public OlivettiWSResponse statusDigitalTicket() {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(getStatusDigitalTicketCommand()) + createFooterSoapRequest();
            logger.writeLog("OLIVETTI WEB SERVICE - SENDEND : " + xml);
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + response.getResponse());
                return new OlivettiWSResponse(1000, "", response.getResponse());
            } else {
                return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Method to export a digital electronic ticket.
     *
     * @param action the value sent as export action
     * @return the response from the printer or async error
     */
    public OlivettiWSResponse exportDigitalTicket(String action) {
        try {
            String xml = createHeaderSoapRequest() + createEcrTicketsRequest(exportDigitalTicketCommand(action)) + createFooterSoapRequest();
            logger.writeLog("OLIVETTI WEB SERVICE - SENDEND : " + xml);
            HttpResponse response = HttpRequestMaker.getInstance().makeXMLRequest(endpointPrinterService, xml, null);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + response.getResponse());
                return new OlivettiWSResponse(1000, "", response.getResponse());
            } else {
                return new OlivettiWSResponse(9997, response.getMessage(), response.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Get the token for sc digitale login
     *
     * @param usr the username
     * @param pwd the password
     * @return the token, or null if the login failed
     */
    public String getTokenScDigitale(String usr, String pwd) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", usr);
            jsonObject.put("password", pwd);

            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(this.endpointDigitalService + DIGITAL_LOGIN, "POST", jsonObject, null);
            if (response.getHttpCode() == 200) {
                logger.writeLog("OLIVETTI WEB SERVICE - LOGIN FOR DIGITAL TICKET - RECEIVED " + response.getHttpCode() + " - " + response.getMessage());
                JSONObject responseJ = response.getJsonObject();
                if (responseJ.optInt("result", -200) == 0) {
                    return responseJ.optString("token");
                }
            }
            logger.writeLog("OLIVETTI WEB SERVICE - GET PRINTER STATUS - RECEIVED " + response.getHttpCode() + " - " + response.getResponse());
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Get the list of the file in the SC digitale cloud
     *
     * @param token the token for the request
     * @return the HttpResponse of the request
     */
    public HttpResponse getListOfScDigitale(String token) {
        try {
            HashMap<String, String> customHeaders = new HashMap<>();
            customHeaders.put("Authorization", "Bearer " + token);
            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(this.endpointDigitalService + DIGITAL_TICKET_LIST, "GET", null, customHeaders);
            logger.writeLog("OLIVETTI WEB SERVICE - LIST FOR DIGITAL TICKET - RECEIVED " + response.getHttpCode() + " - " + response.getResponse());
            return response;
        } catch (Exception ex) {
            return new HttpResponse(500, "Exception " + ex.getMessage());
        }
    }

    /**
     * Download a pdf from the sc digitale service
     *
     * @param token the token for the request
     * @param filename the filename to download
     * @param pathToSave the path where the pdf should be saved (with the full
     * name of the file)
     * @return the file created
     */
    public File downloadScDigitale(String token, String filename, String pathToSave) {
        try {
            String myFilename = filename;
            if (!filename.endsWith(".pdf")) {
                myFilename = filename + ".pdf";
            }

            HashMap<String, String> customHeaders = new HashMap<>();
            customHeaders.put("Authorization", "Bearer " + token);
            HttpResponse response = HttpRequestMaker.getInstance().makeRequest(this.endpointDigitalService + String.format(DIGITAL_TICKET_GET, myFilename), "GET", null, customHeaders);

            if (response.getHttpCode() == 200) {
                String base64 = response.getJsonObject().getString("data");
                File file = new File(pathToSave);
                if (!file.exists()) {
                    file.createNewFile();
                }
                try {
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        byte[] decodebytes = Base64.decodeBase64(base64.getBytes());
                        stream.write(decodebytes);
                        stream.flush();
                    }
                    return file;
                } catch (IOException ex) {
                    logger.writeLog("OLIVETTI WEB SERVICE - WRITE SC DIGITALE EXCEPTION : " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
                    return null;
                }
            }
        } catch (Exception ex) {
            logger.writeLog("OLIVETTI WEB SERVICE - DOWNLOAD SC DIGITALE EXCEPTION : " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
        return null;
    }

    /**
     * Method to return the generic command to get many things about the printer
     * for example the paper status or the last n° of receipt.
     *
     * @param status the status request (NUMERO STAMPANTE 2, STATO FISCALE 6 and
     * so on)
     * @return the command
     */
    public static String getDeviceStatusCommand(DeviceStatusRequest status) {
        return new StringBuilder("<GETINFO_RT><OPTYPE>").append(status.getOpType())
                .append("</OPTYPE>")
                .append(status.getOpType() == 6 ? "<ATTRIBUTE>" + status.getAttribute() + "</ATTRIBUTE>" : "")
                .append("</GETINFO_RT>").toString();
    }

    /**
     * Method to enable or disable auto cut paper
     *
     * @param enable true to enable false otherwise
     * @return the xml command
     */
    private static String autoCutPaperCommand(boolean enable) {
        return new StringBuilder("<CMD><SETPAPERTCUT><ENABLE>")
                .append(enable ? "1" : "0")
                .append("</ENABLE></SETPAPERTCUT></CMD>")
                .toString();
    }

    /**
     * Method to return the command to set the end block paper
     *
     * @return the command
     */
    public static String printRecoveryPaperEndCommand() {
        return "<CMD><PRINTRECOVERY/></CMD>";
    }

    /**
     * Method to return the command to print the electronic journal
     *
     * @param request the requeste parameter for the electronic journal
     * @return the command
     */
    public static String printElectronicJournalCommand(EJPrintRequest request) {
        return "<ElectronicJournalPrint>"
                + "<EJPRINT>"
                + "<TYPE>" + request.getType() + "</TYPE>"
                + "<DATEFROM>" + request.getFrom() + "</DATEFROM>"
                + "<DATETO>" + request.getTo() + "</DATETO>"
                + "<RES></RES>"
                + "<DUPLICATE>1</DUPLICATE>"
                + "</EJPRINT>"
                + "</ElectronicJournalPrint>";
    }

    public static String fiscalClosureCommand() {
        return "<ExecuteReport>"
                + "<PRINTREP>1</PRINTREP>"
                + "<REPTYPE>1</REPTYPE>"
                + "<REPNUM>10</REPNUM>"
                + "</ExecuteReport>";
    }

    public static String openDigitalTicketCommand() {
        return "<CMD><DIGITALTICKET_ENABLE>"
                + "<OPTYPE>1</OPTYPE>"
                + "<ACTION>1</ACTION>"
                + "<IDCODE>123456</IDCODE>"
                + "<EMAIL>a@a.it</EMAIL>"
                + "<NUMBER>123456</NUMBER>"
                + "</DIGITALTICKET_ENABLE></CMD>";
    }

    public static String getStatusDigitalTicketCommand() {
        return "<CMD><DIGITALTICKET_RESULT_READ>"
                + "<OPTYPE>4</OPTYPE>"
                + "</DIGITALTICKET_RESULT_READ></CMD>";
    }

    public static String exportDigitalTicketCommand(String action) {
        return "<CMD><DIGITALTICKET_EXPORT_TICKET>"
                + "<OPTYPE>6</OPTYPE>"
                + "<ACTION>" + action + "</ACTION>"
                + "</DIGITALTICKET_EXPORT_TICKET></CMD>";
    }

    public static String notFiscalClosureCommand() {
        return "<ExecuteReport>"
                + "<PRINTREP>1</PRINTREP>"
                + "<REPTYPE>0</REPTYPE>"
                + "<REPNUM>10</REPNUM>"
                + "</ExecuteReport>";
    }

    /**
     * Private method to create a command as ECR Tickets One
     */
    private static String createEcrTicketsRequest(String command) {
        return "<EcrTickets>" + command + "</EcrTickets>";
    }

    /**
     * Private method to create the header of the xml request to the printer
     */
    private static String createHeaderSoapRequest() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"><soap:Body>";
    }

    /**
     * Private method to create the command reading the arrotondamento dl setting
     */
    private static String createCheckArrotondamentoDl() {
        return "<CMD><E_PRESET><ACTION>READ</ACTION><TYPE>NUMVAL</TYPE><ID>543</ID></E_PRESET> </CMD>";
    }

    private static String createDisableArrotondamentoDl() {
        return "<CMD><E_PRESET><ACTION>WRITE</ACTION><TYPE>NUMVAL</TYPE><ID>543</ID><VALUE>0</VALUE></E_PRESET></CMD>";
    }

    private static String createDisplayEgoShow(boolean showDisplay) {
        return new StringBuilder("<CMD><GENERIC_INTERNAL_CLIENT_DISPLAY>")
                .append("<SUBCMD>9</SUBCMD>")
                .append("<VALUE>")
                .append(showDisplay ? 2 : 1)
                .append("</VALUE>")
                .append("</GENERIC_INTERNAL_CLIENT_DISPLAY></CMD>")
                .toString();
    }

    /**
     * Private method to create the footer of the xml request to the printer
     */
    private static String createFooterSoapRequest() {
        return "</soap:Body></soap:Envelope>";
    }

}
