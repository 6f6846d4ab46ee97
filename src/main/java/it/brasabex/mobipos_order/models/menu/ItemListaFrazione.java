/*
 * Tracks the items chosen for a fractioned menu slot and prices them. Movements live as children
 * of a TreeNode. Every change through addLista, setLista or delete recomputes the priciest sale
 * row and the sum of the children's getFrazionato values; emptyAll zeroes the price and recounts.
 * isComplete compares that sum with the target frazione. The slot total is the menu price plus
 * either every movement or, in other confValore modes, the priciest sale row plus all non-sale
 * rows.
 */
package it.brasabex.mobipos_order.models.menu;

import java.math.BigDecimal;

import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;

public class ItemListaFrazione {
    private final double prezzoMenu;
    private final long idMenu;
    private final int confValore;
    private int frazione;
    private final long rifMov;
    /**
     * Highest sale-row total and the id of its movement, both set by calculateMax.
     */
    private double maxPrezzo;
    private long idPrezzoMax;
    private int frazioniAggiunte;
    private TreeNode<MovimentoRisto> movimenti;

    public ItemListaFrazione(long idMenu,long rifMov, int confValore, double prezzoMenu) {
        this.prezzoMenu = prezzoMenu;
        this.idMenu = idMenu;
        this.confValore = confValore;
        this.frazione = 0;
        this.rifMov = rifMov;
        this.maxPrezzo = 0;
        this.idPrezzoMax = 0;
        this.frazioniAggiunte = 0;
        this.movimenti = new TreeNode<>();
    }

    public double getTotaleMenu(){
        // Rounds half-up to two decimals here only; getTotaleFrazione returns an unrounded sum.
        // E.g. a menu of 10.00 with fractions of 6.50 gives 16.50.
        return Precision.round((this.getPrezzoMenu()+this.getTotaleFrazione()), 2, BigDecimal.ROUND_HALF_UP);
    }

    public double getMaxPrezzo() {
        return maxPrezzo;
    }

    public double getTotaleFrazione(){
        // Listino and zero modes sum every movement, e.g. rows of 3.00 and 1.50 give 4.50.
        if(this.confValore == MenuMix.MIX_VALUE_LISTINO || this.confValore == MenuMix.MIX_VALUE_ZERO){
            double sum = 0;
            for(MovimentoRisto movRist : this.movimenti.toValueList())
                sum += movRist.getTotale();
            return sum;
        }else{
            // Other modes charge only the priciest sale row plus every non-sale row, e.g. sale
            // rows of 4.00 and 6.00 and an extra of 0.50 give 6.50.
            double totale = maxPrezzo;
            for(MovimentoRisto movRist : this.movimenti.toValueList()){
                if(!movRist.isRowVendita()){
                    totale += movRist.getTotale();
                }
            }
            return totale;
        }
    }

    public void emptyAll(){
        // Clears the tree and zeroes maxPrezzo directly. If the tree then reports empty,
        // updateFrazione also sets frazione to 0.
        this.movimenti.resetTree(new TreeNode<>());
        this.maxPrezzo = 0;
        this.updateFrazione();
    }

    public void setFrazione(int frazione) {
        this.frazione = frazione;
    }

    public void calculateMax(){
        // Starts from 0, so with no sale rows maxPrezzo stays 0; on a tie the first row found is
        // kept, because the comparison is strict.
        this.maxPrezzo = 0;
        for(MovimentoRisto movimentoRisto : this.movimenti.toValueList()){
            if(movimentoRisto.isRowVendita()){
                if(this.maxPrezzo < movimentoRisto.getTotale()){
                    this.maxPrezzo = movimentoRisto.getTotale();
                    this.idPrezzoMax = movimentoRisto.getId();
                }
            }
        }
    }

    public int getFrazioniAggiunte() {
        return frazioniAggiunte;
    }

    public void addLista(MovimentoRisto movimentoRisto) {
        // Each mutator recomputes the maximum and then the fraction count, so both stay in step
        // with the list.
        this.movimenti.addChild(movimentoRisto);
        this.calculateMax();
        this.updateFrazione();
    }

    public void setLista(TreeNode<MovimentoRisto> movimenti) {
        this.movimenti = movimenti;
        this.calculateMax();
        this.updateFrazione();
    }

    public TreeNode<MovimentoRisto> getMovimenti() {
        return movimenti;
    }

    private void updateFrazione() {
        // An empty list also clears the target frazione, so isComplete stays false until
        // setFrazione is called again. Only direct children are counted.
        this.frazioniAggiunte = 0;
        if(this.movimenti.isEmpty()){
            this.frazione = 0;
        }
        for(TreeNode<MovimentoRisto> movimentoRisto : this.movimenti.getChildren()){
            this.frazioniAggiunte += movimentoRisto.getValue().getFrazionato();
        }
    }

    public void delete(int pos){
        this.movimenti.removeNodeByPosition(pos);
        this.calculateMax();
        this.updateFrazione();
    }

    public double getPrezzoMenu() {
        return prezzoMenu;
    }

    public long getIdMenu() {
        return idMenu;
    }

    public int getFrazione() {
        return frazione;
    }

    public boolean isComplete(){
        // A target of 0 is never complete. E.g. frazione 2 with two children of frazionato 1 is
        // complete, while three such children are not.
        return frazione > 0 && frazione == frazioniAggiunte;
    }
}
