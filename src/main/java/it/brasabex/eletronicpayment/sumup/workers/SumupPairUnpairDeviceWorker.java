/*
 * Runs a SumUp pair or unpair request off the main thread and reports the result to a handler. The
 * constructor builds a SumupController from the configuration and logger. doInBackground picks the
 * controller call, and turns a missing connection or any exception into a synthetic HttpResponse.
 * onPostExecute then sends that response, by its status code, to the handler's complete or error
 * callback.
 */
package it.brasabex.eletronicpayment.sumup.workers;

import android.os.AsyncTask;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.interfaces.SumupDeviceActionHandler;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

public class SumupPairUnpairDeviceWorker extends AsyncTask<Void, HttpResponse, HttpResponse> {

    protected final SumupDeviceActionHandler sumupDeviceActionHandler;
    protected final SumupDevice sumupDevice;
    protected final SumupController sumupController;
    protected final int action;

    public SumupPairUnpairDeviceWorker(SumupDeviceActionHandler sumupDeviceActionHandler, SumupConfiguration sumupConfiguration, SumupDevice sumupDevice, int action, LoggerDefault loggerDefault) {
        this.sumupDeviceActionHandler = sumupDeviceActionHandler;
        this.sumupDevice = sumupDevice;
        this.action = action;
        sumupController = new SumupController(sumupConfiguration, loggerDefault);
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            if (SumupController.hasInternet()) {
                // Only action 0 pairs; every other value unpairs.
                return action == 0 ?
                        sumupController.pairDevice(sumupDevice)
                        :
                        sumupController.unpairDevice(sumupDevice);
            } else {
                // A missing connection is reported as 408, so it reaches the handler's error path
                // like any other failure.
                return new HttpResponse(408, "Verificare la connessione ad internet e riprovare!");
            }
        } catch (Exception ex) {
            return new HttpResponse(500, "Exception " + ex.getMessage());
        }
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // Runs on the UI thread. Only 200 and 201 count as success, so the synthetic 408 and 500
        // responses above go to error.
        if (httpResponse.getHttpCode() != 200 && httpResponse.getHttpCode() != 201) {
            sumupDeviceActionHandler.error(httpResponse);
        } else {
            sumupDeviceActionHandler.complete(httpResponse);
        }
    }
}
