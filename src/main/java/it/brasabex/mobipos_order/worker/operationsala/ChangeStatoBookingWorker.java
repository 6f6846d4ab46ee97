/*
 * Asks the server to move an online booking to a new external state after checking locally that
 * the move is allowed, then mirrors any bookings the server returns into the local database.
 * onPreExecute shows a progress dialog. doInBackground runs the check and the socket round trip
 * and returns an integer code, which onPostExecute hands to ISyncResult before closing the dialog.
 * The code is -11 for a refused transition, -6 when the server gives no reply, the server's
 * ServerError field on a reply, or a Parameters connection or exception code on failure.
 */
package it.brasabex.mobipos_order.worker.operationsala;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.controllers.MobiRequest;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.evalue.StatoExtBooking;
import it.brasabex.mobipos_order.interfaces.ISyncResult;
import it.brasabex.mobipos_order.logger.MainLogger;
import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.models.BookingOnline;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.socketconnection.SocketConnection;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.mobipos_order.utils.Parameters;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeStatoBookingWorker extends AsyncTask<Void, Integer, Integer> {

    private final ISyncResult iSyncResult;
    private final Context mContext;
    private final BookingOnline bookingOnline;
    /**
     * Target state as the raw int from StatoExtBooking.getVal(), compared below against those
     * values.
     */
    private final int statoBooking;
    private final Cameriere cameriere;
    private CustomProgressDialog pd;

    public ChangeStatoBookingWorker(Context mContext, Cameriere cameriere, BookingOnline bookingOnline, int statoBooking, ISyncResult iSyncResult) {
        this.mContext = mContext;
        this.bookingOnline = bookingOnline;
        this.statoBooking = statoBooking;
        this.cameriere = cameriere;
        this.iSyncResult = iSyncResult;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.wait);
        pd.setMessage(R.string.updateStatusBookingLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        SocketConnection socketConnection = null;
        try {
            // The transition check runs only after connectivity passes. An offline device
            // therefore gets the connection error code even for a move that would be refused.
            if (Utils.checkConnectivity(mContext)) {
                // reject state transitions not allowed from the current booking state
                switch (bookingOnline.getStatoExt()) {
                    case NO_CONFERMATO:
                        if (statoBooking != StatoExtBooking.CONFERMATO.getVal() && statoBooking != StatoExtBooking.RIGETTATO.getVal() && statoBooking != StatoExtBooking.ELIMINATO.getVal())
                            return -11;
                        break;
                    // For example, a CONFERMATO booking asked to go to CHIUSO fails this test and
                    // returns -11 without opening a socket.
                    case CONFERMATO:
                        if (statoBooking != StatoExtBooking.ARRIVATO.getVal() && statoBooking != StatoExtBooking.NO_ARRIVATO.getVal() && statoBooking != StatoExtBooking.ELIMINATO.getVal())
                            return -11;
                        break;
                    case ARRIVATO:
                        if (statoBooking != StatoExtBooking.ELIMINATO.getVal() && statoBooking != StatoExtBooking.CHIUSO.getVal())
                            return -11;
                        break;
                    case RIGETTATO:
                    case CHIUSO:
                    case NO_ARRIVATO:
                        if (statoBooking != StatoExtBooking.ELIMINATO.getVal())
                            return -11;
                        break;
                    // An eliminated booking is final, and every requested state is refused.
                    // ELIMINATO itself is reachable from every other state.
                    case ELIMINATO:
                        return -11;
                }

                // The socket is opened only after the check passes, so refused moves cost no
                // network round trip.
                ActivationObject ao = MobiOrderApp.getAo(mContext);
                socketConnection = new SocketConnection(ao);
                socketConnection.connect();

                JSONObject jo = MobiRequest.createHeader("CHANGE_BOOKING_REQUEST");
                jo.put("IdBooking", bookingOnline.getId());
                jo.put("stato", statoBooking);
                jo.put("IdCameriere", cameriere.getId());
                JSONObject obj = socketConnection.sendToServer(mContext, jo);
                if (obj != null) {
                    JSONArray bookings;
                    // A reply without Bookings is treated as an empty list, and the local resync
                    // is skipped.
                    if (obj.has("Bookings"))
                        bookings = obj.getJSONArray("Bookings");
                    else
                        bookings = new JSONArray();

                    if (bookings.length() > 0) {
                        DBHandler db = DBHandler.getInstance(mContext);
                        // Bookings sent back are resynced before the code is returned, so the
                        // local copy is updated even when ServerError is non-zero.
                        db.resyncBooking(bookings);
                    }

                    // getInt throws if ServerError is absent. That exception lands in the generic
                    // catch and returns CDC_EXCEPTION.
                    return obj.getInt("ServerError");
                }

                return -6;
            } else
                return Parameters.CDC_CONNECTION_ERROR;
        } catch (IOException io) {
            DebugLogger.getInstance().writeException(io);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + io.getMessage() + " - " + Arrays.toString(io.getStackTrace()));
            return Parameters.CDC_CONNECTION_ERROR;
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            MainLogger.getInstance(mContext).writeLog("MAIN SYNC - ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return Parameters.CDC_EXCEPTION;
        } finally {
            // Runs on every exit path, including the early -11 returns, where no socket exists yet
            // and the null check skips the disconnect.
            if (socketConnection != null)
                socketConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // The callback gets the code before the progress dialog is closed, and its second argument
        // is null here.
        iSyncResult.CompleteOperazione(integer, null);
        dismiss();
    }

    private void dismiss() {
        // Failures while closing the dialog are only logged, so they cannot escape onPostExecute.
        try {
            pd.dismiss();
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
        }
    }

}
