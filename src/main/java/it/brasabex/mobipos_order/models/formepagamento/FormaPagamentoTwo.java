/*
 * A secondary payment method that records the id and name of its parent primary method. The name
 * is returned by getFormaPagamentoPrimaria, so it appears in the base class's JSON. The parent id
 * is kept only for callers through its getter.
 */
package it.brasabex.mobipos_order.models.formepagamento;

@SuppressWarnings("unused")
public class FormaPagamentoTwo extends FormaPagamentoAbstract {
    private final int idFormaPagamentoPrimaria;
    private final String formaPagamentoPrimaria;

    public FormaPagamentoTwo(int id,int idFormaPagamentoPrimaria, String descrizione, int codiceEcr, int resto, int corrispettivoNonRiscosso, String formaPagamentoPrimaria, int tipoPagamento, double taglioMinimo, int qty, boolean escludiPe, boolean escludiCassettoAutomatico, int typeSatispay) {
        super(id, descrizione, codiceEcr, resto, corrispettivoNonRiscosso, tipoPagamento, taglioMinimo, qty, escludiPe, escludiCassettoAutomatico, typeSatispay);
        this.idFormaPagamentoPrimaria = idFormaPagamentoPrimaria;
        this.formaPagamentoPrimaria = formaPagamentoPrimaria;
    }

    @Override
    public String getFormaPagamentoPrimaria() {
        return formaPagamentoPrimaria;
    }

    public int getIdFormaPagamentoPrimaria(){
        return this.idFormaPagamentoPrimaria;
    }
}
