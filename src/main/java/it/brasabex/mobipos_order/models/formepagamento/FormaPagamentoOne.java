/*
 * A top-level payment method that may own a list of secondary methods. It reports its own
 * description as the primary method name, which the base class writes to JSON.
 */
package it.brasabex.mobipos_order.models.formepagamento;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class FormaPagamentoOne extends FormaPagamentoAbstract {
    private final ArrayList<FormaPagamentoTwo> formePagamentoSecondarie;

    public FormaPagamentoOne(String descrizione, int codiceEcr, int resto, int tipoPagamento) {
        // Gives id 0, zero for the other numbers, false flags and an empty list, whereas the
        // static factories in the base class pass null for the list.
        this(0, descrizione, codiceEcr, resto, 0, tipoPagamento, 0, new ArrayList<>(), 0, false, false, 0);
    }
    public FormaPagamentoOne(int id, String descrizione, int codiceEcr, int resto, int corrispettivoNonRiscosso, int tipoPagamento, double taglioMinimo,ArrayList<FormaPagamentoTwo> formePagamentoSecondarie, int qty, boolean escludiPe, boolean escludiCassettoAutomatico, int typeSatispay) {
        super(id, descrizione, codiceEcr, resto, corrispettivoNonRiscosso, tipoPagamento, taglioMinimo, qty, escludiPe, escludiCassettoAutomatico, typeSatispay);
        this.formePagamentoSecondarie = formePagamentoSecondarie;
    }

    public ArrayList<FormaPagamentoTwo> getFormePagamentoSecondarie() {
        return formePagamentoSecondarie;
    }

    public boolean isPresentFormeSecondarie() {
        // Returns false both for the null list the factories pass and for an empty one.
        return formePagamentoSecondarie != null && !formePagamentoSecondarie.isEmpty();
    }

    @Override
    public String getFormaPagamentoPrimaria() {
        return descrizione;
    }
}
