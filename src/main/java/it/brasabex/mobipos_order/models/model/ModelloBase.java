/*
 * Contract for device models, each with an id, a description and a port, plus three shared string
 * constants.
 */
package it.brasabex.mobipos_order.models.model;

public interface ModelloBase {

    String PROGRESSIVO_BP = "PROG_BP_ARGENTEA";
    String POS_STATE = "ACTIVE_POS";
    String CONTATORE_COMANDE = "ContatoreComande";

    static ModelloBase getModelloByID(int id) { return null; }

    int getId();

    String getDescrizione();

    int getPorta();
}
