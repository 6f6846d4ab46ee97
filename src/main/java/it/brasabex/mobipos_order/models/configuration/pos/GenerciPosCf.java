/*
 * Builds a placeholder terminal from a model alone: its id and description, empty IP, port 0 and
 * no receipt copies, so stampaRicevuta returns false.
 */
package it.brasabex.mobipos_order.models.configuration.pos;

import it.brasabex.mobipos_order.models.model.ModelloPos;

import org.json.JSONObject;

public class GenerciPosCf extends AbstractPosCF {

    public GenerciPosCf(ModelloPos modello) {
        super(modello.getId(), modello, modello.getDescrizione(), "", 0,0, new JSONObject());
    }
}
