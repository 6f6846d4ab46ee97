/*
 * Lets the user pick a server found on the local network and bind the device to it. A UDP
 * discovery request goes out on start, on swipe-to-refresh and from the toolbar refresh view, and
 * answers are collected until a receive timeout, then listed. Tapping an entry asks for
 * confirmation, then either stores the activation directly (when opened with FROM_GS) or first
 * registers the device with a web service. Both paths end in checkHaveConfPos, which either
 * fetches the server's POS configurations for the user to choose or goes straight to SplashScreen.
 * The list adapter is shared between the discovery results and the row click handler.
 */
package it.brasabex.mobipos_order.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos_order.BuildConfig;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.AdapterBasicString;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.configuration.ConfPosDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.ServerMobiPOS;
import it.brasabex.mobipos_order.models.configuration.pos.AbstractPosCF;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationActivity extends AbstractActivity {
    private RecyclerView listView;
    private TextView txtVers;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True when launched with the FROM_GS extra; it selects the direct activation path in the row
     * click handler.
     */
    private boolean comeFromGestioneSale;
    /**
     * Rebuilt after each discovery that finds servers; the click handler reads tapped rows from
     * it, so it is set before any row can be tapped.
     */
    private AdapterBasicString<ServerMobiPOS> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.configuration_layout);
        // The view fields are already set here because the two-argument onCreate has run bindView.
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        comeFromGestioneSale = getIntent().getBooleanExtra("FROM_GS", false);

        // Each refresh starts a new task with its own empty result lists, so earlier results are
        // replaced rather than merged.
        swipeRefreshLayout.setOnRefreshListener(
                () -> new DiscoveryServerService(this).execute()
        );

        txtVers.setText(getString(R.string.versName, BuildConfig.VERSION_NAME, BuildConfig.BUILD_TIME));

        new DiscoveryServerService(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_menu, menu);
        ImageView icon = (ImageView)menu.findItem(R.id.action_refresh).getActionView().findViewById(R.id.icon);
        icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_resync, getTheme()));
        // An item with a custom action view receives clicks on that view, so the listener is
        // attached there; onOptionsItemSelected only consumes the id.
        menu.findItem(R.id.action_refresh).getActionView().setOnClickListener(v -> new DiscoveryServerService(ConfigurationActivity.this).execute());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void bindView() {
        listView = (RecyclerView) findViewById(R.id.listView);
        txtVers = (TextView) findViewById(R.id.txtVers);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
    }

    /**
     * Runs one discovery round and returns 0 when the search ended by timeout,
     * CDC_CONNECTION_ERROR without connectivity, or CDC_EXCEPTION on any other error; the servers
     * found stay in discoveredServerAddress for onPostExecute.
     */
    private class DiscoveryServerService extends AsyncTask<Void, Integer, Integer> {
        private CustomProgressDialog pd;
        private final Context mContext;
        private final ArrayList<ServerMobiPOS> discoveredServerAddress;
        /**
         * Keys of the senders already added, used to drop repeat answers from the same sender.
         */
        private final ArrayList<String> addresses;

        public DiscoveryServerService(Context c) {
            mContext = c;
            discoveredServerAddress = new ArrayList<>();
            addresses = new ArrayList<>();
        }

        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.searchserver);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            DatagramSocket clientSocket = null;
            try {
                // Without connectivity no socket is opened and the task returns
                // CDC_CONNECTION_ERROR at once.
                if (Utils.checkConnectivity(mContext)) {
                    clientSocket = new DatagramSocket();
                    // Sending to the broadcast address (the DISCOVERY_ADDRESS setting can point the
                    // search at one host instead) needs this flag, or send fails.
                    clientSocket.setBroadcast(true);

                    // The request carries only the standard header, sent as UTF-8 JSON text.
                    JSONObject body = MobiRequest.createHeader("DISCOVERY_MOBI_REQUEST");

                    byte[] sendData = body.toString().getBytes(StandardCharsets.UTF_8);
                    // The target comes from the DISCOVERY_ADDRESS preference, with the broadcast
                    // address as default; the port is fixed at 8888.
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName((String) Utils.LoadPreferences("DISCOVERY_ADDRESS", mContext, "string", "255.255.255.255")), 8888);
                    clientSocket.send(sendPacket);
                    // Set after sending, so it governs each receive: the search keeps going while
                    // answers arrive and ends once 10 seconds pass without one.
                    clientSocket.setSoTimeout(10 * 1000);

                    // Collects answers until the receive timeout ends the search
                    while (true) {
                        // A fresh 16000-byte buffer for every packet; a longer datagram is
                        // truncated to this size.
                        byte[] receiveData = new byte[16000];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        clientSocket.receive(receivePacket);
                        DebugLogger.getInstance().write("Broadcast response", "Server : " + receivePacket.getAddress().getHostAddress());
                        if(receivePacket.getLength() != 0) {
                            String data = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
                            data = data.trim();
                            // Packets that are not a JSON object, fail to parse, carry another
                            // Header or lack EndPoint are skipped without ending the search.
                            if (!data.startsWith("{")) {
                                continue;
                            }
                            JSONObject serverObject;
                            try {
                                serverObject = new JSONObject(data);
                            } catch (JSONException e) {
                                MainLogger.getInstance(mContext).writeLog("Broadcast response Invalid discovery packet from " + receivePacket.getAddress().getHostAddress());
                                continue;
                            }
                            if (!serverObject.optString("Header", "").equalsIgnoreCase("DISCOVERY_MOBI_RESPONSE")) {
                                continue;
                            }
                            if (!serverObject.has("EndPoint")) {
                                continue;
                            }
                            if (receivePacket.getAddress().toString().startsWith("/")) {
                                String addr = receivePacket.getAddress().toString().replace("/", "");
                                // Body and AuthToken are read with getString, so an answer lacking
                                // either throws JSONException, which ends the whole search with
                                // CDC_EXCEPTION.
                                ServerMobiPOS item = new ServerMobiPOS(serverObject.getString("Body"), addr, serverObject.getString("AuthToken"), serverObject.getString("EndPoint"), serverObject.optBoolean("havePosOrder", false));
                                if (!addresses.contains(addr)) {
                                    addresses.add(addr);
                                    discoveredServerAddress.add(item);
                                }
                            } else {
                                ServerMobiPOS item = new ServerMobiPOS(serverObject.getString("Body"), receivePacket.getAddress().toString(), serverObject.getString("AuthToken"), serverObject.getString("EndPoint"), serverObject.optBoolean("havePosOrder", false));
                                if (!addresses.contains(receivePacket.getAddress().toString())) {
                                    addresses.add(receivePacket.getAddress().toString());
                                    discoveredServerAddress.add(item);
                                }
                            }
                        }
                    }
                } else {
                    return Parameters.CDC_CONNECTION_ERROR;
                }
            } catch (SocketTimeoutException e) {
                DebugLogger.getInstance().writeException(e);
                MainLogger.getInstance(mContext).writeLog("CONFIGURATION ACTIVITY - TIMEOUT - HOW MANY SERVER = " + discoveredServerAddress.size());
                return 0;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                MainLogger.getInstance(mContext).writeLog("CONFIGURATION ACTIVITY - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return Parameters.CDC_EXCEPTION;
            } finally {
                // Closed on every path, including the timeout that ends a normal search.
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            try {
                // The progress dialog is dismissed and the swipe spinner stopped whatever the
                // outcome.
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                swipeRefreshLayout.setRefreshing(false);
                if (integer == -19) {
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.timeout);
                }else if (integer == 0) {
                    // On 0, an empty result warns that no server answered; otherwise a new adapter
                    // replaces the list, each row labelled "pcName (hostAddress)".
                    if (discoveredServerAddress.isEmpty()) {
                        MessageController.generateMessage(mContext, DialogType.WARNING,R.string.noserver);
                    } else {
                        adapter = new AdapterBasicString<>(mContext, discoveredServerAddress, obj -> String.format("%s (%s)", obj.getPcName(),obj.getHostAddress()), handler);
                        listView.setAdapter(adapter);
                    }
                } else if (integer == Parameters.CDC_CONNECTION_ERROR) {
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.checkInternet);
                }else {
                    if (integer == Parameters.CDC_EXCEPTION) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.erroreException);
                    } else {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.erroreGenerico);
                    }
                }
            } catch (Exception ex) {
                DebugLogger.getInstance().writeException(ex);
            }
        }
    }

    /**
     * The row view's tag must hold the item's position as an Integer, since it is cast to int; a
     * null item shows no dialog.
     */
    private final View.OnClickListener handler = v -> {
        ServerMobiPOS pos = adapter.getItem((int) v.getTag());
        if (pos != null) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setIcon(R.drawable.ic_dialog_info);
            dialog.setTitle(getResources().getString(R.string.selectServer));
            dialog.setSubtitle(getResources().getString(R.string.selectedServerDefault, pos.getHostName()));
            dialog.setPositiveButton(getResources().getString(R.string.select), v1 -> {
                // From FROM_GS the activation is stored locally without calling the web service;
                // otherwise NewActivationWorker registers the device and stores the activation
                // only after a 200.
                if (comeFromGestioneSale) {
                    ActivationObject ao = new ActivationObject(pos.getHostAddress(), pos.getAuthToken(), pos.getEndPoint());
                    // A failed local save shows a generic error and leaves the user on this
                    // screen.
                    if (DBHandler.getInstance(ConfigurationActivity.this).newActivationObject(ao)) {
                        // The cached activation is reloaded: the terminal list is decrypted with the new server's token.
                        MobiOrderApp.resetAo(ConfigurationActivity.this);
                        checkHaveConfPos(pos, ao);
                    } else {
                        MessageController.generateMessage(ConfigurationActivity.this, DialogType.ERROR, R.string.warning, R.string.erroreGenerico);
                    }
                }else {
                    new NewActivationWorker(ConfigurationActivity.this, pos).execute();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
            dialog.show();
        }
    };

    /**
     * Common last step of both activation paths: servers flagged with POS configuration go through
     * RequestPosConfigurationWorker, the others go straight to SplashScreen and this activity
     * closes.
     */
    private void checkHaveConfPos(ServerMobiPOS pos, ActivationObject ao) {
        if (pos.isHaveConfPos()) {
            new RequestPosConfigurationWorker(ConfigurationActivity.this, ao).execute();
        } else {
            startActivity(new Intent(this, SplashScreen.class));
            finish();
        }
    }

    /**
     * Fetches the server's POS configurations over a socket connection built from the activation
     * and marks those already saved locally; it returns null on a null response or any exception,
     * and an empty list when offline.
     */
    private class RequestPosConfigurationWorker extends AsyncTask<Void, Void, ArrayList<AbstractPosCF>> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private final ArrayList<AbstractPosCF> alreadyConfigured;
        private final DBHandler dbHandler;
        private final ActivationObject ao;

        public RequestPosConfigurationWorker(Context c, ActivationObject ao) {
            mContext = c;
            alreadyConfigured = new ArrayList<>();
            dbHandler = DBHandler.getInstance(c);
            this.ao = ao;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.checkPosConfigurationloading);
            pd.show();
        }

        @Override
        protected ArrayList<AbstractPosCF> doInBackground(Void... voids) {
            SocketConnection connection = null;
            try {
                // Loaded first so that saved selections can be matched by id below.
                alreadyConfigured.addAll(dbHandler.getCfPos());
                ArrayList<AbstractPosCF> confPosOrder = new ArrayList<>();
                if (Utils.checkConnectivity(mContext)) {
                    connection = new SocketConnection(ao);
                    // The connection is opened before sendToServer; the finally block disconnects
                    // it on every path once it is created.
                    connection.connect();
                    JSONObject header = MobiRequest.createHeader("POS_CONFIGURATION_MOBI_REQUEST");
                    JSONObject response = connection.sendToServer(mContext, header);
                    if (response == null) {
                        return null;
                    }else {
                        JSONArray array = response.getJSONArray("ConfPosOrder");
                        for (int i = 0; i < array.length(); i++) {
                            // Entries that fromJson turns into null are dropped. Example: saved
                            // ids {3, 5} and a response with ids 3 and 4 give two entries, with
                            // only 3 preselected.
                            AbstractPosCF conf = AbstractPosCF.fromJson(mContext, array.getJSONObject(i));
                            if (conf != null) {
                                confPosOrder.add(conf);
                                int index = Utils.findItem(alreadyConfigured, pos -> pos.getId() == conf.getId());
                                if (index >= 0) {
                                    conf.setSelect(true);
                                }
                            }
                        }
                    }
                }
                // Without connectivity no request is made and this list is empty, which
                // onPostExecute treats the same as a server with no configurations.
                return confPosOrder;
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AbstractPosCF> result) {
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                // null shows an error and keeps the user here; an empty list warns and moves on to
                // SplashScreen once the message is acknowledged; otherwise the user picks
                // configurations in ConfPosDialog.
                if (result == null) {
                    MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.erroreException);
                } else {
                    if (result.isEmpty()) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.noConfPos, v-> {
                            startActivity(new Intent(mContext, SplashScreen.class));
                            finish();
                        });
                    } else {
                        ConfPosDialog dialog = new ConfPosDialog(mContext, result);
                        // The choice is saved when the dialog is dismissed; only a successful save
                        // leaves for SplashScreen, while a failed one shows an error and stays.
                        dialog.setOnDismissListener(dialog1 -> {
                            if (dbHandler.savePos(dialog.getPosActive())) {
                                startActivity(new Intent(mContext, SplashScreen.class));
                                finish();
                            }else {
                                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.confPosExceptionSave);
                            }
                        });
                        dialog.show();
                    }
                }
            } catch (Exception ex) {
                DebugLogger.getInstance().writeException(ex);
            }
        }
    }

    /**
     * Registers this device with the web service using the server's auth token, device ids and
     * host name, then stores the activation. Its result mimics HTTP codes: 200 only if the request
     * returned 200 and the local save succeeded, 500 if the save failed or anything threw, 502
     * when offline, otherwise the server's own code.
     */
    private class NewActivationWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private CustomProgressDialog pd;
        /**
         * Set only on the 200 path, so it is non-null whenever onPostExecute passes it to
         * checkHaveConfPos.
         */
        private ActivationObject ao;
        private final ServerMobiPOS serverMobiPOS;

        public NewActivationWorker(Context c, ServerMobiPOS serverMobiPOS) {
            mContext = c;
            this.serverMobiPOS = serverMobiPOS;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.wait);
            pd.setMessage(getResources().getString(R.string.activationLoading));
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                if(Utils.checkConnectivity(mContext)) {
                    JSONObject obj = new JSONObject();
                    obj.put("authcode", serverMobiPOS.getAuthToken());
                    obj.put("device_id", Utils.getDeviceId(mContext));
                    obj.put("old_device_id", Utils.getOldDeviceId(mContext));
                    obj.put("latest_punto_vendita", serverMobiPOS.getHostName());
                    HttpResponse response = HttpRequestMaker.getInstance(DebugLogger.getInstance()).makeJPostRequest("https://admin.vendor.example/api/web-service.php/presa-comanda/activation/new", obj, null);
                    if (response.getHttpCode() == 200) {
                        ao = new ActivationObject(serverMobiPOS.getHostAddress(), serverMobiPOS.getAuthToken(), serverMobiPOS.getEndPoint());
                        DBHandler dbHandler = DBHandler.getInstance(mContext);
                        return dbHandler.newActivationObject(ao) ? 200 : 500;
                    } else {
                        return response.getHttpCode();
                    }
                } else {
                    return 502;
                }
            } catch (Exception e) {
                DebugLogger.getInstance().writeException(e);
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // 403 and 422 share one message; codes without a case, including 500, fall through to
            // the generic exception message.
            switch (result) {
                case 200:
                    checkHaveConfPos(serverMobiPOS, ao);
                    break;
                case 429:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.erroreDispRaggiunti);
                    break;
                case 403:
                case 422:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.erroreAccountDisabilitato);
                    break;
                case 502:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorConnection);
                    break;
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.erroreException);
                    break;
            }
        }
    }
}
