/*
 * Base for payment methods: it holds the configuration given at construction, a working amount and
 * an editable minimum denomination, and writes them to JSON. Subclasses supply
 * getFormaPagamentoPrimaria, which toJson includes. One-level methods report their own description
 * there and two-level ones their parent's name. The static factories build fixed one-level methods
 * with negative ids, names from string resources and a null secondary list. taglioMinimo can be
 * changed and later restored from the constructor value.
 */
package it.brasabex.mobipos_order.models.formepagamento;

import android.content.Context;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.evalue.SatisPayType;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class FormaPagamentoAbstract {
    //TIPO PAGAMENTO
    public static final int TipoPagamentoContanti = 0;
    /**
     * Codes for tipo, written out as tipoPagamento by toJson; the static factories use the first
     * three, with NonRiscosso for both cheques and credit.
     */
    public static final int TipoPagamentoElettronico = 1;
    public static final int TipoPagamentoNonRiscosso = 2;
    public static final int TipoPagamentoTicket = 3;
    public static final int TipoPagamentoSegueFattura = 4;
    public static final int TipoPagamentoScontoAPagare = 5;

    protected int id;
    protected String descrizione;
    protected int codiceEcr;
    protected int uiIndex;
    protected int resto;
    protected int corrispettivoNonRiscosso;
    protected int tipo;
    protected double taglioMinimo;
    protected double taglioMinimoDefault;
    protected int qty;
    protected boolean escludiPe;
    protected boolean escludiCassettoAutomatico;
    /**
     * Serves both as a flag, where any value above 0 means Satispay, and as an index into
     * SatisPayType.values().
     */
    protected int typeSatispay;
    protected double importo;
    //Forme Pagamento statiche
    public static final int CONTANTI = 1;
    /**
     * Together with CONTANTI above, these first four codes are passed as codiceEcr by the matching
     * factory methods at the end of the class.
     */
    public static final int CARTE = 2;
    public static final int ASSEGNI = 3;
    public static final int CREDITO = 4;
    public static final int MISTO = 11;
    public static final int ALTRO = 12;
    public static final int PAGAMENTO_FTPA = 13;

    public FormaPagamentoAbstract(int id, String descrizione, int codiceEcr, int resto, int corrispettivoNonRiscosso, int tipo, double taglioMinimo, int qty, boolean escludiPe, boolean escludiCassettoAutomatico, int typeSatispay) {
        this.id = id;
        this.descrizione = descrizione;
        this.codiceEcr = codiceEcr;
        // uiIndex always starts at 0 and changes only through setUiIndex.
        this.uiIndex = 0;
        this.resto = resto;
        this.corrispettivoNonRiscosso = corrispettivoNonRiscosso;
        this.tipo = tipo;
        this.taglioMinimo = taglioMinimo;
        // Copy of the constructor value, so resetTaglioMinimo can undo any setTaglioMinimo.
        this.taglioMinimoDefault = taglioMinimo;
        this.qty = qty;
        this.escludiPe = escludiPe;
        this.escludiCassettoAutomatico = escludiCassettoAutomatico;
        this.typeSatispay = typeSatispay;
        // The amount is not a constructor argument; it starts at 0 until a caller sets it.
        this.importo = 0.0D;
    }

    public abstract String getFormaPagamentoPrimaria();

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public boolean isEscludiCassettoAutomatico() {
        return escludiCassettoAutomatico;
    }

    public boolean isEscludiPe() {
        return escludiPe;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getCodiceEcr() {
        return codiceEcr;
    }

    public int getUiIndex() {
        return uiIndex;
    }

    public void setUiIndex(int uiIndex) {
        this.uiIndex = uiIndex;
    }

    public int getResto() {
        return resto;
    }

    public int getCorrispettivoNonRiscosso() {
        return corrispettivoNonRiscosso;
    }

    public int getTipo() {
        return tipo;
    }

    public double getTaglioMinimo() {
        return taglioMinimo;
    }

    public void setTaglioMinimo(double taglioMinimo) {
        this.taglioMinimo = taglioMinimo;
    }

    public double getTaglioMinimoDefault() {
        return taglioMinimoDefault;
    }

    public int getQty() {
        return qty;
    }

    public void resetTaglioMinimo() {
        this.taglioMinimo = taglioMinimoDefault;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public boolean isSatispay() {
        // Any positive typeSatispay counts as Satispay; 0 or a negative value does not.
        return typeSatispay > 0;
    }

    public SatisPayType getTypeSatispay() {
        // Uses typeSatispay as an ordinal, so 0 maps to the first SatisPayType constant and a
        // value outside the enum's range throws ArrayIndexOutOfBoundsException.
        return SatisPayType.values()[typeSatispay];
    }

    /**
     * Builds one flat object with fixed keys, taking formaPagamentoPrimaria from the subclass and
     * writing tipo under tipoPagamento. resto, uiIndex, escludiPe, escludiCassettoAutomatico and
     * typeSatispay are not included.
     */
    public JSONObject toJson() throws JSONException {
        //CREAZIONE OGGETTO
        JSONObject mJsonPrenOggPagam = new JSONObject();
        //Id forma di pagamento
        mJsonPrenOggPagam.put("id", this.getId());
        //Descrizione forma di pagamento
        mJsonPrenOggPagam.put("formaPagamento", this.getDescrizione());
        //Importo totale forma di pagamento
        mJsonPrenOggPagam.put("importo", this.getImporto());
        //Codice ECR
        mJsonPrenOggPagam.put("codiceEcr", this.getCodiceEcr());
        //Attributo formaPagamentoPrimaria della forma di pagamento
        mJsonPrenOggPagam.put("formaPagamentoPrimaria", this.getFormaPagamentoPrimaria());
        //Attributo corrispettivo non riscosso della forma di pagamento
        mJsonPrenOggPagam.put("corrispettivoNonRiscosso", this.getCorrispettivoNonRiscosso());
        //Attributo qty della forma di pagamento
        mJsonPrenOggPagam.put("qty", this.getQty());
        //Attributo taglio minimo della forma di pagamento
        mJsonPrenOggPagam.put("taglioMinimo", this.getTaglioMinimo());
        //Attributo tipo della forma di pagamento
        mJsonPrenOggPagam.put("tipoPagamento", this.tipo);
        return mJsonPrenOggPagam;
    }

    /**
     * Built-in cash method: id -1, name from resources, code CONTANTI, cash type, quantity 0 and a
     * null secondary list, so isPresentFormeSecondarie is false.
     */
    public static FormaPagamentoOne FP_CONTANTI(Context c){
        return new FormaPagamentoOne(-1, c.getString(R.string.contanti), CONTANTI,0,0, TipoPagamentoContanti,0,null, 0, false, false, 0);
    }

    /**
     * Same shape as cash, with id -2, code CARTE and the electronic type.
     */
    public static FormaPagamentoOne FP_CARTE(Context c){
        return new FormaPagamentoOne(-2, c.getString(R.string.carte), CARTE,0,0, TipoPagamentoElettronico,0,null, 0, false, false, 0);
    }

    /**
     * Id -3, code ASSEGNI, counted as not collected.
     */
    public static FormaPagamentoOne FP_ASSEGNI(Context c){
        return new FormaPagamentoOne(-3, c.getString(R.string.assegni), ASSEGNI,0,0, TipoPagamentoNonRiscosso,0,null, 0, false, false, 0);
    }

    /**
     * Id -4, also not collected, so credit and cheques share a tipo and differ only by id, name
     * and code.
     */
    public static FormaPagamentoOne FP_CREDITO(Context c){
        return new FormaPagamentoOne(-4, c.getString(R.string.credito), CREDITO,0,0, TipoPagamentoNonRiscosso,0,null, 0, false, false, 0);
    }
}
