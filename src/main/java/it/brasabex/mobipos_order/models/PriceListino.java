/*
 * Maps minimum-quantity thresholds to prices for one Listino. A listino that is not scalare uses
 * only the 0.0 entry as a flat price; a scalare one prices by the band with the highest threshold
 * not above the quantity.
 */
package it.brasabex.mobipos_order.models;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PriceListino {

    private final Listino listino;
    /**
     * Key is the qta_min threshold, value the price; getFasceQta sorts the keys, so insertion
     * order does not affect lookup.
     */
    private final LinkedHashMap<Double, Double> prezziFasce;

    public PriceListino(Listino listino) {
        this.listino = listino;
        this.prezziFasce = new LinkedHashMap<>();
    }

    public PriceListino(Listino listino, double prezzo) {
        this.listino = listino;
        this.prezziFasce = new LinkedHashMap<>();
        prezziFasce.put(0.0, prezzo);
    }

    /**
     * A repeated qta_min overwrites the earlier entry; a missing key throws JSONException.
     */
    public PriceListino(Listino listinoId, JSONArray jsonArray) throws JSONException {
        this.listino = listinoId;
        prezziFasce = new LinkedHashMap<>();
        for(int i = 0; i < jsonArray.length(); i++)
            prezziFasce.put(jsonArray.getJSONObject(i).getDouble("qta_min"), jsonArray.getJSONObject(i).getDouble("importo"));
    }

    public Listino getListino() {
        return listino;
    }

    public double getPrezzo() {
        // Scalare lists have no flat price, so 0.0 is returned here and setPrezzo ignores the
        // call.
        if(listino.isScalare())
            return 0.0;
        return (prezziFasce.containsKey(0.0) && prezziFasce.get(0.0)!=null)? prezziFasce.get(0.0) : 0.0;
    }

    public void setPrezzo(double prezzo){
        if(listino.isScalare())
            return;
        prezziFasce.put(0.0, prezzo);
    }

    /**
     * Example: bands {0:10, 5:8, 10:6} and qta 7 give sorted thresholds [0, 5, 10]; the loop
     * breaks at 10 with max = 1, so the price is 8. A quantity below every threshold leaves max at
     * 0 and takes the lowest band; no bands gives 0.0.
     */
    public double getPrezzo(double qta){
        if(!listino.isScalare())
            return getPrezzo();
        int max = 0;
        Double[] kFasce = getFasceQta();
        for(int i = 0; i < kFasce.length; i++){
            if(kFasce[i] <= qta)
                max = i;
            else
                break;
        }
        return (kFasce.length > 0 && prezziFasce.containsKey(kFasce[max]) && prezziFasce.get(kFasce[max])!=null)? prezziFasce.get(kFasce[max]) : 0.0;
    }

    public Double[] getFasceQta(){
        Double[] fasce = new Double[prezziFasce.keySet().size()];
        int i = 0;
        for (Double t : prezziFasce.keySet()) {
            fasce[i] = t;
            i++;
        }
        Arrays.sort(fasce);
        return fasce;
    }

    public LinkedHashMap<Double, Double> getPrezziFasce() {
        return prezziFasce;
    }

    /**
     * Refills the existing map rather than replacing it, so a reference taken from getPrezziFasce
     * sees the new bands.
     */
    public void setFasce(LinkedHashMap<Double, Double> fasce) {
        this.prezziFasce.clear();
        this.prezziFasce.putAll(fasce);
    }
}
