/*
 * Models one line of a sales order: the product, its quantity and prices, a type code, links to a
 * refunded document, and the menu section it belongs to. The type code in tipo drives the
 * classification predicates, each comparing it case-insensitively against the TIPO_ constants.
 * totale is rounded to two decimals half-up both in the constructor and in setTotale. updateQty
 * keeps it in step with a new quantity. idSezioneMenu also carries meaning when negative: together
 * with frazioneMix it marks mix and explosion rows and decides how the quantity is printed.
 */
package it.brasabex.mobipos_order.models;

import java.math.BigDecimal;

import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

public abstract class RigaVenditaAbstract {
    public static final String TIPO_ACCONTO = "AC";
    public static final String TIPO_COMMENTO = "C";
    public static final String TIPO_COPERTO = "O";
    public static final String TIPO_GIFT = "GF";
    public static final String TIPO_INGREDIENTE = "I";
    public static final String TIPO_MAG = "MG";
    public static final String TIPO_MENU = "ME";
    public static final String TIPO_MENU_RIGA = "MR";
    public static final String TIPO_PIETANZA = "P";
    public static final String TIPO_PREPAGATA = "PP";
    public static final String TIPO_PROMO = "PR";
    public static final String TIPO_RESO = "RE";
    public static final String TIPO_SCONTO = "SC";
    public static final String TIPO_SCONTO_GIFT = "SGF";
    public static final String TIPO_SCONTO_PREPAGATA = "SPP";
    public static final String TIPO_SERVIZIO = "SRV";
    public static final String TIPO_VARIANTE = "V";
    public static final String TIPO_VENDITA = "VE";
    public static final String TIPO_VEN_GIFT = "GVF";
    public static final String TIPO_VEN_PREPAGATA = "PVF";
    /**
     * Type codes listed here are the ones excluded from printing; the array is public and mutable,
     * so any caller can change it for all rows.
     */
    public static String[] TIPO_STP_NOT_PRINTABLE = new String[]{TIPO_SERVIZIO, TIPO_COPERTO, TIPO_GIFT, TIPO_PREPAGATA, TIPO_VEN_GIFT, TIPO_MENU, TIPO_SCONTO_GIFT, TIPO_SCONTO_PREPAGATA, TIPO_VEN_GIFT, TIPO_VEN_PREPAGATA};
    protected String descrizioneProdotto, descrizioneProdottoEcr, frazioneMix;
    protected double sconto, qty, prezzo, prezzoScontato, totale;
    protected long idProdotto, id;
    protected int idIva, idListino, idCassiere;
    protected String tipo, barcode, dataIns, dataVar;
    protected long riferimento;
    protected String matricolaReso;
    protected int zClosureReso;
    protected String dateReso;
    protected int numeroReso;
    protected long refundedVid;
    protected long idSezioneMenu;
    protected boolean isExtraMenu;
    protected boolean stampato;

    public RigaVenditaAbstract(String descrizioneProdotto, String descrizioneProdottoEcr, double sconto, double qty, double prezzo, double prezzoScontato, double total, long idProdotto, long id, int idIva, int idListino, int idCassiere, String tipo, String barcode, String dataIns, String dataVar, long riferimento, String matricolaReso, int zClosureReso, String dateReso, int numeroReso, long refundedVid, long idSezioneMenu, boolean isExtraMenu, int stp, String frazioneMix) {
        this.descrizioneProdotto = descrizioneProdotto;
        this.descrizioneProdottoEcr = descrizioneProdottoEcr;
        this.frazioneMix = frazioneMix;
        this.sconto = sconto;
        this.qty = qty;
        this.prezzo = prezzo;
        this.prezzoScontato = prezzoScontato;
        // The total is stored rounded to 2 decimals with ROUND_HALF_UP, the same rule setTotale
        // applies, so totale never keeps more than two decimals.
        this.totale = Precision.round(total, 2, BigDecimal.ROUND_HALF_UP);
        this.idProdotto = idProdotto;
        this.id = id;
        this.idIva = idIva;
        this.idListino = idListino;
        this.idCassiere = idCassiere;
        this.tipo = tipo;
        this.barcode = barcode;
        this.dataIns = dataIns;
        this.dataVar = dataVar;
        this.riferimento = riferimento;
        this.matricolaReso = matricolaReso;
        this.zClosureReso = zClosureReso;
        this.dateReso = dateReso;
        this.numeroReso = numeroReso;
        this.refundedVid = refundedVid;
        this.idSezioneMenu = idSezioneMenu;
        this.isExtraMenu = isExtraMenu;
        // stampato is true only for stp equal to 1; 0, 2 or any other value means not printed.
        this.stampato = stp == 1;
    }

    public boolean getStampato() {
        return stampato;
    }

    public void setIdSezioneMenu(long idSezioneMenu) {
        this.idSezioneMenu = idSezioneMenu;
    }

    public long getIdSezioneMenu() {
        return this.idSezioneMenu;
    }

    public boolean isExtraMenu() {
        return isExtraMenu;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public void setDescrizioneProdotto(String descrizioneProdotto) {
        this.descrizioneProdotto = descrizioneProdotto;
    }

    public String getDescrizioneProdottoEcr() {
        return descrizioneProdottoEcr;
    }

    public void setDescrizioneProdottoEcr(String descrizioneProdottoEcr) {
        this.descrizioneProdottoEcr = descrizioneProdottoEcr;
    }

    public double getSconto() {
        return sconto;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public void setPrezzoScontato(double prezzoScontato) {
        this.prezzoScontato = prezzoScontato;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        // Every write to totale goes through this rounding, so direct callers and updateQty get
        // the same two-decimal value.
        this.totale = Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Recomputes the total from the current discounted price, so prezzoScontato must already be
     * set before the quantity changes. setPrezzoScontato alone does not refresh totale. Example:
     * qty 3 at 0.333 gives 0.999, stored as 1.0. It always returns true.
     */
    public boolean updateQty(double qty) {
        setQty(qty);
        setTotale(qty * this.getPrezzoScontato());
        return true;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIdIva() {
        return idIva;
    }

    public int getIdListino() {
        return idListino;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public String getTipo() {
        return tipo;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDataIns() {
        return dataIns;
    }

    public String getDataVar() {
        return dataVar;
    }

    public long getRiferimento() {
        return riferimento;
    }

    public void setRiferimento(long riferimento) {
        this.riferimento = riferimento;
    }

    public String getMatricolaReso() {
        return this.matricolaReso;
    }

    public int getzClosureReso() {
        return this.zClosureReso;
    }

    public String getDateReso() {
        return this.dateReso;
    }

    public int getNumeroReso() {
        return this.numeroReso;
    }

    public long getRefundedVid() {
        return this.refundedVid;
    }

    /**
     * Counts pietanza, vendita, menu row, menu and promo as sale rows. tipo must be non-null or
     * every predicate here throws NullPointerException.
     */
    public boolean isRowVendita() {
        return getTipo().equalsIgnoreCase(TIPO_PIETANZA) || getTipo().equalsIgnoreCase(TIPO_VENDITA) || getTipo().equalsIgnoreCase(TIPO_MENU_RIGA) || getTipo().equalsIgnoreCase(TIPO_MENU) || getTipo().equalsIgnoreCase(TIPO_PROMO);
    }

    public boolean isRowMix() {
        // A mix row is a menu row with a negative section id and a non-empty fraction string.
        // frazioneMix must be non-null here.
        return tipo.equalsIgnoreCase(TIPO_MENU_RIGA) && idSezioneMenu < 0 && !getFrazioneMix().isEmpty();
    }

    public boolean isRowEsplosione() {
        // Unlike isRowMix this needs exactly -1 and an empty fraction. Because one requires an
        // empty string and the other a non-empty one, the two can never both be true.
        return tipo.equalsIgnoreCase(TIPO_MENU_RIGA) && idSezioneMenu == -1 && getFrazioneMix().isEmpty();
    }

    /**
     * Negative section with a fraction prints the fraction text as is. Otherwise whole quantities
     * print without decimals, so 2.0 becomes "2" and -1.0 becomes "-1". Fractional ones such as
     * 0.5 go through the three-decimal formatter.
     */
    public String getQtyToPrint() {
        if (idSezioneMenu < 0 && !getFrazioneMix().isEmpty())
            return getFrazioneMix();
        else {
            // qty % 1 is 0 only for whole numbers, including negative ones.
            if (getQty() % 1 == 0)
                return String.valueOf((int) getQty());
            return Utils.threeDecimalFormat(getQty());
        }
    }

    public String getFrazioneMix() {
        return frazioneMix;
    }

    public int getFrazionato() {
        // Returns the section id with its sign flipped, e.g. -3 gives 3. A non-negative id gives
        // zero or a negative result.
        return (int) (getIdSezioneMenu() * -1);
    }


    /**
     * Wider than isRowVendita: it adds coperto, servizio, reso, the discount, prepaid, gift, mag
     * and acconto codes. It leaves out menu rows, modifiers and the GVF/PVF sale codes.
     */
    public boolean isRowUpdateRif() {
        return getTipo().equalsIgnoreCase(TIPO_PIETANZA) || getTipo().equalsIgnoreCase(TIPO_VENDITA) ||
                getTipo().equalsIgnoreCase(TIPO_MENU) || getTipo().equalsIgnoreCase(TIPO_PROMO) ||
                getTipo().equalsIgnoreCase(TIPO_COPERTO) || getTipo().equalsIgnoreCase(TIPO_SERVIZIO) ||
                getTipo().equalsIgnoreCase(TIPO_RESO) || getTipo().equalsIgnoreCase(TIPO_SCONTO_PREPAGATA) ||
                getTipo().equalsIgnoreCase(TIPO_SCONTO_GIFT) || getTipo().equalsIgnoreCase(TIPO_SCONTO) ||
                getTipo().equalsIgnoreCase(TIPO_PREPAGATA) || getTipo().equalsIgnoreCase(TIPO_MAG) ||
                getTipo().equalsIgnoreCase(TIPO_GIFT) || getTipo().equalsIgnoreCase(TIPO_ACCONTO);
    }

    public boolean isModifierType() {
        // Variants, ingredients and comments are the modifier codes.
        return getTipo().equalsIgnoreCase(TIPO_VARIANTE) || getTipo().equalsIgnoreCase(TIPO_INGREDIENTE) || getTipo().equalsIgnoreCase(TIPO_COMMENTO);
    }
}
