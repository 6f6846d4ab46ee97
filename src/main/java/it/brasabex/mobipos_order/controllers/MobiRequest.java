/*
 * Defines the string values that name each socket message type. They come in REQUEST and RESPONSE
 * pairs for operations on tables, rooms, printing, cancellations, bookings, product lookup and
 * data sync, plus one value for authentication failure. createHeader puts a chosen type into a new
 * JSON object together with the shared token, forming the header fields of a message.
 */
package it.brasabex.mobipos_order.controllers;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiRequest {
  /**
   * Sent unchanged as the Token field of every header that createHeader builds.
   */
  public static final String MTOKEN = "YOUR_MOBI_TOKEN";

  /*----------------------REQUEST-----------------------------*/
  public static final String SCK_DISCOVERY_REQUEST = "DISCOVERY_MOBI_REQUEST";
  /**
   * The values do not all follow one pattern: some contain _MOBI_, some do not, and some shorten
   * words. Use each value exactly as written rather than rebuilding it from the constant name.
   */
  public static final String SCK_UPDATE_TAVOLI_REQUEST = "UPDATETAVOLI_MOBI_REQUEST";
  public static final String SCK_UPDATE_SALA_REQUEST = "UPDATESALA_REQUEST";
  public static final String SCK_UPDATE_TAVOLO_REQUEST = "UPDATETAVOLO_MOBI_REQUEST";
  public static final String SCK_ONLY_PRINT_REQUEST = "ONLYPRINT_MOBI_REQUEST";
  public static final String SCK_SPOSTA_TAVOLO_REQUEST = "SPOSTA_MOBI_REQUEST";
  public static final String SCK_UNISCI_TAVOLO_REQUEST = "UNISCI_MOBI_REQUEST";
  public static final String SCK_DIVIDI_TAVOLO_REQUEST = "DIVIDI_MOBI_REQUEST";
  public static final String SCK_PRINT_DATA_REQUEST="PRINTDATA_MOBI_REQUEST";
  public static final String SCK_POS_CONFIGURATION_REQUEST="POS_CONFIGURATION_MOBI_REQUEST";
  public static final String SCK_ANNULLA_COMANDA_REQUEST="ANNULLA_MOBI_REQUEST";
  public static final String SCK_ANNULLA_PIETANZA_REQUEST="ANNULLAPIETANZA_MOBI_REQUEST";
  public static final String SCK_SVUOTA_TAVOLO_REQUEST="SVUOTA_MOBI_REQUEST";
  public static final String SCK_RISTAMPA_COMANDA_REQUEST="RISTAMPACOMANDA_MOBI_REQUEST";
  /**
   * The value shortens TAVOLO to TAV and has no _MOBI_ part.
   */
  public static final String SCK_UPDATE_DESC_TAVOLO_REQUEST="UPDATE_DESC_TAV_REQUEST";
  public static final String SCK_PRINT_TURNO_REQUEST="PRINTTURNO_MOBI_REQUEST";
  public static final String SCK_PRINT_FISCALE_REQUEST="PRINT_FISCALE_MOBI_REQUEST";
  public static final String SCK_COMPLETE_PRINT_FISCALE_REQUEST="COMPLETE_PRINT_FISCALE_MOBI_REQUEST";
  public static final String SCK_PRINT_PRECONTO_REQUEST="PRINTPRECONTO_MOBI_REQUEST";
  public static final String SCK_ESISTENZA_PRODOTTO_REQUEST="ESISTENZAPRODOTTO_MOBI_REQUEST";
  /**
   * The constant name says PIN_SELFORDER, while the value contains only SELFORDER.
   */
  public static final String SCK_PIN_SELFORDER_REQUEST="SELFORDER_MOBI_REQUEST";
  public static final String SCK_SYNC_DATA_REQUEST="SYNCDATA_MOBI_REQUEST";
  public static final String SCK_PRINT_MESSAGE_REQUEST="PRINTMESSAGE_MOBI_REQUEST";
  /**
   * This value has no matching RESPONSE constant below.
   */
  public static final String SCK_AUTH_FAILED="SOCKET_AUTH_FAILED";
  public static final String SCK_CHANGE_BOOKING_REQUEST="CHANGE_BOOKING_REQUEST";
  public static final String SCK_UPDATE_BOOKING_REQUEST="UPDATE_BOOKING_MOBI_REQUEST";
  public static final String SCK_EDIT_PIETANZA_REQUEST="EDITPIETANZA_MOBI_REQUEST";

  /*----------------------RESPONSE----------------------------*/
  public static final String SCK_DISCOVERY_RESPONSE = "DISCOVERY_MOBI_RESPONSE";
  /**
   * The RESPONSE constants follow the REQUEST constants above in the same order and with the same
   * prefixes, apart from the authentication-failure value.
   */
  public static final String SCK_UPDATE_TAVOLI_RESPONSE = "UPDATETAVOLI_MOBI_RESPONSE";
  public static final String SCK_UPDATE_SALA_RESPONSE = "UPDATESALA_RESPONSE";
  public static final String SCK_UPDATE_TAVOLO_RESPONSE = "UPDATETAVOLO_MOBI_RESPONSE";
  public static final String SCK_ONLY_PRINT_RESPONSE = "ONLYPRINT_MOBI_RESPONSE";
  public static final String SCK_SPOSTA_TAVOLO_RESPONSE = "SPOSTA_MOBI_RESPONSE";
  public static final String SCK_UNISCI_TAVOLO_RESPONSE = "UNISCI_MOBI_RESPONSE";
  public static final String SCK_DIVIDI_TAVOLO_RESPONSE = "DIVIDI_MOBI_RESPONSE";
  public static final String SCK_PRINT_DATA_RESPONSE="PRINTDATA_MOBI_RESPONSE";
  public static final String SCK_POS_CONFIGURATION_RESPONSE="POS_CONFIGURATION_MOBI_RESPONSE";
  public static final String SCK_ANNULLA_COMANDA_RESPONSE="ANNULLA_MOBI_RESPONSE";
  public static final String SCK_ANNULLA_PIETANZA_RESPONSE="ANNULLAPIETANZA_MOBI_RESPONSE";
  public static final String SCK_SVUOTA_TAVOLO_RESPONSE="SVUOTA_MOBI_RESPONSE";
  public static final String SCK_RISTAMPA_COMANDA_RESPONSE="RISTAMPACOMANDA_MOBI_RESPONSE";
  public static final String SCK_UPDATE_DESC_TAVOLO_RESPONSE="UPDATE_DESC_TAV_RESPONSE";
  public static final String SCK_PRINT_TURNO_RESPONSE="PRINTTURNO_MOBI_RESPONSE";
  /**
   * This value and the one below are spelled REPONSE, so any text matching must use these
   * constants rather than a retyped RESPONSE string.
   */
  public static final String SCK_PRINT_FISCALE_RESPONSE="PRINT_FISCALE_MOBI_REPONSE";
  public static final String SCK_COMPLETE_PRINT_FISCALE_RESPONSE="COMPLETE_PRINT_FISCALE_MOBI_REPONSE";
  public static final String SCK_PRINT_PRECONTO_RESPONSE="PRINTPRECONTO_MOBI_RESPONSE";
  public static final String SCK_ESISTENZA_PRODOTTO_RESPONSE="ESISTENZAPRODOTTO_MOBI_RESPONSE";
  public static final String SCK_PIN_SELFORDER_RESPONSE="SELFORDER_MOBI_RESPONSE";
  public static final String SCK_SYNC_DATA_RESPONSE="SYNCDATA_MOBI_RESPONSE";
  public static final String SCK_PRINT_MESSAGE_RESPONSE="PRINTMESSAGE_MOBI_RESPONSE";
  public static final String SCK_CHANGE_BOOKING_RESPONSE="CHANGE_BOOKING_RESPONSE";
  public static final String SCK_UPDATE_BOOKING_RESPONSE="UPDATE_BOOKING_MOBI_RESPONSE";
  public static final String SCK_EDIT_PIETANZA_RESPONSE="EDITPIETANZA_MOBI_RESPONSE";


  /**
   * Returns a new object on each call, so a caller can add payload fields without affecting other
   * messages. For example, SCK_SYNC_DATA_REQUEST yields Header "SYNCDATA_MOBI_REQUEST" with Token
   * set to MTOKEN. The JSONException comes from put.
   */
  public static JSONObject createHeader(String type) throws JSONException {
    JSONObject header = new JSONObject();
    header.put("Header", type);
    header.put("Token", MTOKEN);
    return header;
  }
}
