/*
 * Pulls a complete data snapshot from the server over a socket and rewrites the local database
 * tables from it in the background, while a progress dialog is shown. onPreExecute creates and
 * shows the dialog on the UI thread. doInBackground connects, sends one request and walks the
 * reply section by section, either resyncing a table from a non-empty array or clearing it.
 * onPostExecute passes the resulting status code and the dialog to the ISyncResult callback. The
 * socket is opened and closed within doInBackground, and the only state crossing threads is the
 * dialog field and the final code.
 */
package it.brasabex.mobipos_order.worker;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.interfaces.ISyncResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status codes delivered to the callback: 0 when every resync call returned true, -6 when at least
 * one returned false, Parameters.CDC_CONNECTION_ERROR for no connectivity or an IOException,
 * Parameters.CDC_EXCEPTION for any other exception, and -1 when the server reply is null.
 */
public class SyncDataWorker extends AsyncTask<Void, Integer, Integer> {

    /**
     * Receives the final status together with the progress dialog in onPostExecute; the dialog is
     * never dismissed in this class.
     */
    private final ISyncResult iSyncResult;
    /**
     * Fetched once at construction and used for every resync and delete in doInBackground.
     */
    private final DBHandler dbHandler;
    private final Context mContext;
    /**
     * Not final because it can only be built on the UI thread in onPreExecute; it is null until
     * then and is handed to the callback afterwards.
     */
    private CustomProgressDialog pd;

    public SyncDataWorker(Context ctx, ISyncResult iSyncResult) {
        this.mContext = ctx;
        this.iSyncResult = iSyncResult;

        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // network and database phase.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.syncLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Declared outside the try so the finally block can disconnect it even when connect or a
        // later step throws.
        SocketConnection sc = null;
        try {
            // Without connectivity no socket is opened and the method returns CDC_CONNECTION_ERROR
            // straight away.
            if (Utils.checkConnectivity(mContext)) {
                ActivationObject ao = MobiOrderApp.getAo(mContext);

                sc = new SocketConnection(ao);

                // An IOException thrown from here on goes to the IOException handler and yields
                // CDC_CONNECTION_ERROR rather than CDC_EXCEPTION.
                sc.connect();

                // A single header-only request is sent, and the one reply carries every section
                // processed below.
                JSONObject req = MobiRequest.createHeader("SYNCDATA_MOBI_REQUEST");

                JSONObject recData = sc.sendToServer(mContext, req);

                // A null reply skips all table work, and the method ends with -1 after the socket
                // is closed.
                if (recData != null) {
                    // An empty array from the server clears the corresponding local table
                    JSONArray jsArrayDataSales = recData.getJSONArray("Sale");
                    // Sale is read without a has check, so a reply lacking this key throws a
                    // JSONException and ends the sync with CDC_EXCEPTION before any table is
                    // touched.
                    int salesNumber = jsArrayDataSales.length();

                    // Only the Sale step sets result freely; every later step either keeps it or
                    // forces it to -6, so a failure sticks. Example: Sale succeeds giving 0,
                    // Tavoli fails giving -6, Conti then succeeds and result stays -6.
                    int result;

                    if (salesNumber > 0)
                        result = dbHandler.resyncSale(jsArrayDataSales) ? 0 : -6;
                    else {
                        // The table is emptied and this step counts as success.
                        dbHandler.deleteTable("tb_sale");
                        result = 0;
                    }

                    // The whole covers group, including translations and sale links, runs only
                    // when the reply has a Coperti key; without it those three tables keep their
                    // current rows, unlike most sections below, which are cleared when empty.
                    if(recData.has("Coperti")) {
                        JSONArray jsArrayDataCoperti = recData.has("Coperti") ? recData.getJSONArray("Coperti"): new JSONArray();
                        int copertiNumber = jsArrayDataCoperti.length();

                        if (copertiNumber > 0)
                            result = dbHandler.resyncCoperti(jsArrayDataCoperti) ? result : -6;
                        else
                            dbHandler.deleteTable("tb_coperti_servizio");

                        // Within the Coperti group, a missing CopertiTraduzione key is treated as
                        // an empty array, so the translation rows are deleted.
                        JSONArray jsArrayDataCopertiTraduzioni = recData.has("CopertiTraduzione") ? recData.getJSONArray("CopertiTraduzione"): new JSONArray();
                        int copTranslationNumber = jsArrayDataCopertiTraduzioni.length();

                        // Clearing here uses deleteTableBy with a row condition instead of
                        // deleteTable, so only rows matching id_cop_servi > 0 are removed; the
                        // same pattern recurs for tb_sale_coperti and the two variant link tables.
                        if (copTranslationNumber > 0)
                            result = dbHandler.resyncCopertiTraduzioni(jsArrayDataCopertiTraduzioni) ? result : -6;
                        else
                            dbHandler.deleteTableBy("tb_traduzioni_coperti_servizi", "id_cop_servi > 0");

                        JSONArray jsArrayDataCopertiSales = recData.has("CopertiSale")? recData.getJSONArray("CopertiSale"): new JSONArray();
                        int copertiSaleNumber = jsArrayDataCopertiSales.length();

                        if (copertiSaleNumber > 0)
                            result = dbHandler.resyncCopertiSale(jsArrayDataCopertiSales) ? result : -6;
                        else
                            dbHandler.deleteTableBy("tb_sale_coperti", "idCoperto > 0");
                    }

                    // Keys read without a has check (Tavoli through PulsantiProdotti, except
                    // VariantiPrezzi) must be present; a missing one throws and returns
                    // CDC_EXCEPTION, leaving the tables processed before it already rewritten.
                    JSONArray jsArrayDataTavoli = recData.getJSONArray("Tavoli");
                    int tavoliNumber = jsArrayDataTavoli.length();

                    if (tavoliNumber > 0)
                        result = dbHandler.resyncTavoli(jsArrayDataTavoli) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_tavoli");

                    JSONArray jsArrayDataConti = recData.getJSONArray("Conti");
                    int contiNumber = jsArrayDataConti.length();

                    if (contiNumber > 0)
                        result = dbHandler.resyncConti(jsArrayDataConti) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_tavolo_conti");

                    JSONArray jsArrayDataStp = recData.getJSONArray("StpComande");
                    int stpNumber = jsArrayDataStp.length();

                    if (stpNumber > 0)
                        result = dbHandler.resyncStpComande(jsArrayDataStp) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_stp_comande");

                    JSONArray jsArrayDataCamerieri = recData.getJSONArray("Camerieri");
                    int camNumber = jsArrayDataCamerieri.length();

                    if (camNumber > 0)
                        result = dbHandler.resyncCamerieri(jsArrayDataCamerieri) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_camerieri");

                    JSONArray jsArrayDataProdotti = recData.getJSONArray("Prodotti");
                    int prodNumber = jsArrayDataProdotti.length();

                    if (prodNumber > 0)
                        result = dbHandler.resyncProdotti(jsArrayDataProdotti) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_prodotti");

                    JSONArray jsArrayDataVarianti = recData.getJSONArray("Varianti");
                    int varNumber = jsArrayDataVarianti.length();

                    if (varNumber > 0)
                        result = dbHandler.resyncVarianti(jsArrayDataVarianti) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_varianti");

                    JSONArray jsArrayDataVariantiTipo = recData.getJSONArray("VariantiTipo");
                    int varTipoNumber = jsArrayDataVariantiTipo.length();

                    // Variant type rows are cleared by the condition id_variante > 0 rather than
                    // by emptying the table, and the next section does the same for variant
                    // product links.
                    if (varTipoNumber > 0)
                        result = dbHandler.resyncVariantiTipo(jsArrayDataVariantiTipo) ? result : -6;
                    else
                        dbHandler.deleteTableBy("tb_varianti_tipo", "id_variante > 0");

                    JSONArray jsArrayDataVariantiProdotti = recData.getJSONArray("VariantiProdotti");
                    int varProdNumber = jsArrayDataVariantiProdotti.length();

                    if (varProdNumber > 0)
                        result = dbHandler.resyncVariantiProdotti(jsArrayDataVariantiProdotti) ? result : -6;
                    else
                        dbHandler.deleteTableBy("tb_varianti_prodotti", "id_variante > 0");

                    // Optional key: its absence is treated as an empty array, and the price table
                    // is cleared.
                    JSONArray jsArrayDataVariantiPrezzi = recData.has("VariantiPrezzi") ? recData.getJSONArray("VariantiPrezzi") : new JSONArray();
                    int varPrezziNumber = jsArrayDataVariantiPrezzi.length();

                    if (varPrezziNumber > 0)
                        result = dbHandler.resyncVariantiPrezzi(jsArrayDataVariantiPrezzi) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_prezzi_varianti");

                    JSONArray jsArrayDataCommenti = recData.getJSONArray("Commenti");
                    int comNumber = jsArrayDataCommenti.length();

                    if (comNumber > 0)
                        result = dbHandler.resyncCommenti(jsArrayDataCommenti) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_commenti");

                    JSONArray jsArrayDataCategorie = recData.getJSONArray("Categorie");
                    int catNumber = jsArrayDataCategorie.length();

                    if (catNumber > 0)
                        result = dbHandler.resyncCategorie(jsArrayDataCategorie) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_categorie");

                    // Prices and the price bands that follow are written to cl_ tables rather than
                    // tb_ ones.
                    JSONArray jsArrayDataPrezziListini = recData.getJSONArray("Prezzi");
                    int clPrezziNumber = jsArrayDataPrezziListini.length();

                    if (clPrezziNumber > 0)
                        result = dbHandler.resyncPrezziListino(jsArrayDataPrezziListini) ? result : -6;
                    else
                        dbHandler.deleteTable("cl_prezzi");

                    JSONArray jsArrayDataFascePrezzi = recData.has("FascePrezzi") ? recData.getJSONArray("FascePrezzi") : new JSONArray();
                    int clFasceNumber = jsArrayDataFascePrezzi.length();

                    if (clFasceNumber > 0)
                        result = dbHandler.resyncFascePrezziListino(jsArrayDataFascePrezzi) ? result : -6;
                    else
                        dbHandler.deleteTable("cl_fasce_prezzi");

                    JSONArray jsArrayDataPulsantiProdotti = recData.getJSONArray("PulsantiProdotti");
                    int prodBtnNumber = jsArrayDataPulsantiProdotti.length();

                    if (prodBtnNumber > 0)
                        result = dbHandler.resyncPulsantiProdotto(jsArrayDataPulsantiProdotti) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_pulsanti_prodotti");

                    // From here every section is optional: a missing key becomes an empty array
                    // and its table is cleared, with Configurazione as the one exception.
                    JSONArray jsArrayDataSezioniMenu = recData.has("SezioneMenu") ? recData.getJSONArray("SezioneMenu") : new JSONArray();
                    int sezMenuNumber = jsArrayDataSezioniMenu.length();

                    if (sezMenuNumber > 0)
                        result = dbHandler.resyncSezioniMenu(jsArrayDataSezioniMenu) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_sezioni_menu");

                    JSONArray jsArrayDataSezioniMenuProdotti = recData.has("SezioneMenuProdotti") ? recData.getJSONArray("SezioneMenuProdotti") : new JSONArray();
                    int sezProdMenuNumber = jsArrayDataSezioniMenuProdotti.length();

                    if (sezProdMenuNumber > 0)
                        result = dbHandler.resyncSezioniMenuProdotti(jsArrayDataSezioniMenuProdotti) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_sezioni_prodotti_menu");

                    JSONArray jsArrayDataProdottiMenu = recData.has("ProdottiMenu") ? recData.getJSONArray("ProdottiMenu") : new JSONArray();
                    int prodMenuNumber = jsArrayDataProdottiMenu.length();

                    if (prodMenuNumber > 0)
                        result = dbHandler.resycMenuProdotti(jsArrayDataProdottiMenu) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_prodotti_menu");

                    // Configurazione is an object, not an array; when it is missing or has no keys
                    // nothing is changed, so stored configuration survives an empty reply.
                    JSONObject jsObjectConfig = recData.has("Configurazione") ? recData.getJSONObject("Configurazione") : new JSONObject();

                    if (jsObjectConfig.length() > 0)
                        result = dbHandler.resyncConfigurazioni(jsObjectConfig) ? result : -6;

                    JSONArray jsArrayDataFormePagamentoOne = recData.has("FormePagamentoOne") ? recData.getJSONArray("FormePagamentoOne") : new JSONArray();
                    int fpOneNumber = jsArrayDataFormePagamentoOne.length();

                    if (fpOneNumber > 0)
                        result = dbHandler.resyncFormePagamentoOne(jsArrayDataFormePagamentoOne) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_forme_pagamento_one");

                    JSONArray jsArrayDataFormePagamentoTwo = recData.has("FormePagamentoTwo") ? recData.getJSONArray("FormePagamentoTwo") : new JSONArray();
                    int fpTwoNumber = jsArrayDataFormePagamentoTwo.length();

                    if (fpTwoNumber > 0)
                        result = dbHandler.resyncFormePagamentoTwo(jsArrayDataFormePagamentoTwo) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_forme_pagamento_two");

                    JSONArray jsArrayDataPianificazioni = recData.has("Pianificazioni") ? recData.getJSONArray("Pianificazioni") : new JSONArray();
                    int pianNumber = jsArrayDataPianificazioni.length();

                    if (pianNumber > 0)
                        result = dbHandler.resyncPianificazione(jsArrayDataPianificazioni) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_pianificazione_listini");

                    JSONArray jsArrayDataPianificazioneFasce = recData.has("FascePianificazione") ? recData.getJSONArray("FascePianificazione") : new JSONArray();
                    int fascePianNumber = jsArrayDataPianificazioneFasce.length();

                    if (fascePianNumber > 0)
                        result = dbHandler.resyncPianificazioneFasce(jsArrayDataPianificazioneFasce) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_fasce_pianificazione_listini");

                    JSONArray jsArrayDataBookings = recData.has("Bookings") ? recData.getJSONArray("Bookings") : new JSONArray();
                    int bookingsNumber = jsArrayDataBookings.length();

                    // Bookings map to two tables: resyncBooking is the single call when data is
                    // present, but an empty list clears both tb_booking and tb_booking_tavoli.
                    if (bookingsNumber > 0)
                        result = dbHandler.resyncBooking(jsArrayDataBookings) ? result : -6;
                    else {
                        dbHandler.deleteTable("tb_booking");
                        dbHandler.deleteTable("tb_booking_tavoli");
                    }

                    JSONArray jsArrayDataListini = recData.has("Listini") ? recData.getJSONArray("Listini") : new JSONArray();
                    int listiniNumber = jsArrayDataListini.length();

                    if (listiniNumber > 0)
                        result = dbHandler.resyncListini(jsArrayDataListini) ? result : -6;
                    else
                        dbHandler.deleteTable("tb_listini");

                    // Reached only after every section was processed, so the value is either 0 or
                    // -6.
                    return result;
                }
            } else
                return Parameters.CDC_CONNECTION_ERROR;
        } catch (IOException ioe) {
            // The failure is written to both the debug logger and the main log, with message and
            // stack trace, before it is mapped to a status code.
            DebugLogger.getInstance().writeException(ioe);

            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + ioe.getMessage() + " - " + Arrays.toString(ioe.getStackTrace()));

            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            // Any other failure, including a JSONException from a missing required key or an
            // exception thrown by a resync call, maps to CDC_EXCEPTION.
            DebugLogger.getInstance().writeException(e);

            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));

            return Parameters.CDC_EXCEPTION;
        } finally {
            // Runs on every exit path; on the early connectivity return sc is still null, so
            // disconnect is skipped.
            if (sc != null)
                sc.disconnect();
        }

        // Reached only when the reply was null, because every other path returns inside the try or
        // a catch.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Runs on the UI thread; the dialog is passed on without being dismissed here, so the
        // callback decides when to close it.
        iSyncResult.CompleteOperazione(integer, pd);
    }
}
