/*
 * Terminal configuration that exposes the base ip and port through the interface getters. It is
 * built either from a JSON object, where the copy count defaults to 1, or from an explicit copy
 * count with an empty parameter object.
 */
package it.brasabex.mobipos_order.models.configuration.pos;

import it.brasabex.eletronicpayment.paytef.models.PayTefConfiguration;
import it.brasabex.mobipos_order.models.model.ModelloPos;

import org.json.JSONObject;

public class PayTef extends AbstractPosCF implements PayTefConfiguration {

    public PayTef(int id, ModelloPos modello, String descrizione, String ip, int porta, JSONObject jspParm) {
        super(id, modello, descrizione, ip, porta, jspParm.optInt(JS_COPIE, 1), jspParm);
    }

    public PayTef(int id, ModelloPos modello, String descrizione, String ip, int porta, int copie) {
        super(id, modello, descrizione, ip, porta, copie, new JSONObject());
    }

    @Override
    public int getPort() {
        return getPorta();
    }

    @Override
    public String getIP() {
        return ip;
    }
}
