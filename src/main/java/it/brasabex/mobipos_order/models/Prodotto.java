/*
 * Holds one product's catalogue data: codes, descriptions, VAT and category ids, stock figures,
 * selling limits and display settings. Two constructors fill it from raw values, turning each int
 * flag into a boolean that is true only for 1. The first also attaches a PulsanteProdotto and
 * fixes qty at 1; the second takes qty and leaves the button unset. Price, priceDetails, the
 * attached MenuAbstract and the button stay mutable so they can be set after construction, while
 * every other field is final.
 */
package it.brasabex.mobipos_order.models;

import it.brasabex.mobipos_order.evalue.VenditaProdottoType;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;

public class Prodotto {

    /**
     * Three distinct int codes for barcode kinds; tipoCodiceBilancia is stored as a raw int and
     * nothing in this class checks it against them.
     */
    public static final int WEIGHT_BARCODE = 1;
    public static final int PRICE_BARCODE = 2;
    public static final int PIECE_BARCODE = 3;


    private final int id;
    private final String codice;
    private final String descrizione;
    private final String descrizioneScontrino;
    private final int idIva;
    private final int idCategoria;
    private final int idUm;
    private final boolean escludiFiscale;
    private final boolean abilitato;
    private final double scortaMin;
    private final double scortaMax;
    private final double esistenza;
    private final double pezziXconf;
    private final double peso;
    private final String note;
    /**
     * Optional band pricing, null until setPriceDetails is called and independent of the plain
     * price field.
     */
    private PriceListino priceDetails;
    private final boolean showAsButton;
    /**
     * Set to 1 by the first constructor and taken from the argument only by the second.
     */
    private final double qty;
    private final int idCategoria1;
    private final int idCategoria2;
    private final int idCategoria3;
    private final int idCategoria4;
    private final int idCategoria5;
    private final String imageButton;
    /**
     * Raw code; getTipoDiVendita converts it to VenditaProdottoType on each call.
     */
    private final int tipoDiVendita;
    /**
     * Only the flag from the constructor; the matching MenuAbstract is attached separately and may
     * be null even when this is true.
     */
    private final boolean menu;
    private final boolean turnoImmediato;
    private final boolean checkChiusura;
    /**
     * Arrives as a boolean already, unlike the other flags, which arrive as ints.
     */
    private final boolean outOfStock;
    private final String outOfStockModified;
    private final int qtaMinVendita;
    private final int qtaMulty;
    private final double importoMinVendita;
    private final String descComanda;
    private final boolean magazzino;
    private final int tipoCodiceBilancia;

    /**
     * Plain price, mutable through setPrice and kept apart from priceDetails.
     */
    private double price;
    /**
     * Attached after construction through setMenu; stays null for products that never get one.
     */
    private MenuAbstract menuAbstract = null;
    /**
     * Set by the first constructor or by setPulsanteProdottos; the second constructor leaves it
     * null.
     */
    private PulsanteProdotto pulsanteProdottos;

    /**
     * Takes the button and price but no quantity; priceDetails is not assigned here, so it keeps
     * its default null.
     */
    public Prodotto(int id, String codice, String descrizione, String descrizioneScontrino, int idIva, int idCategoria, int idUm,
                    int escludiFiscale, int abilitato, double scortaMin, double scortaMax, double esistenza, double pezziXconf,
                    double peso, String note, int showAsButton, int idCategoria1, int idCategoria2, int idCategoria3,
                    int idCategoria4, int idCategoria5, String imageButton, int tipoDiVendita,
                    int menu, int checkChiusura, int turnoImmediato, PulsanteProdotto pulsanteProdottos, double price,
                    boolean outOfStock, String outOfStockModified, int qtaMinVendita, double importoMinVendita, int qtaMulty,
                    String descComanda, int magazzino, int tipoCodiceBilancia) {
        this.id = id;
        this.codice = codice;
        this.descrizione = descrizione;
        this.descrizioneScontrino = descrizioneScontrino;
        this.idIva = idIva;
        this.idCategoria = idCategoria;
        this.idUm = idUm;
        // Only 1 counts as true; 0, 2 or -1 all give false. The same rule applies to every int
        // flag in both constructors.
        this.escludiFiscale = escludiFiscale == 1;
        this.abilitato = abilitato == 1;
        this.scortaMin = scortaMin;
        this.scortaMax = scortaMax;
        this.esistenza = esistenza;
        this.pezziXconf = pezziXconf;
        this.peso = peso;
        this.note = note;
        this.showAsButton = showAsButton == 1;
        // Fixed to 1 because this constructor has no qty parameter.
        this.qty = 1;
        this.idCategoria1 = idCategoria1;
        this.idCategoria2 = idCategoria2;
        this.idCategoria3 = idCategoria3;
        this.idCategoria4 = idCategoria4;
        this.idCategoria5 = idCategoria5;
        this.imageButton = imageButton;
        this.tipoDiVendita = tipoDiVendita;
        this.menu = menu == 1;
        this.price = price;
        this.turnoImmediato = turnoImmediato == 1;
        this.checkChiusura = checkChiusura == 1;
        this.pulsanteProdottos = pulsanteProdottos;
        this.outOfStock = outOfStock;
        this.outOfStockModified = outOfStockModified;
        this.qtaMinVendita = qtaMinVendita;
        this.qtaMulty = qtaMulty;
        this.importoMinVendita = importoMinVendita;
        this.descComanda = descComanda;
        this.magazzino = magazzino == 1;
        this.tipoCodiceBilancia = tipoCodiceBilancia;
    }

    /**
     * Takes qty in place of the PulsanteProdotto; the button stays null until setPulsanteProdottos
     * is called.
     */
    public Prodotto(int id, String codice, String descrizione, String descrizioneScontrino, int idIva, int idCategoria, int idUm,
                    int escludiFiscale, int abilitato, double scortaMin, double scortaMax, double esistenza, double pezziXconf,
                    double peso, String note, int showAsButton, double qty, int idCategoria1, int idCategoria2, int idCategoria3,
                    int idCategoria4, int idCategoria5, String imageButton, int tipoDiVendita,
                    int menu, int checkChiusura, int turnoImmediato, double price,
                    boolean outOfStock, String outOfStockModified, int qtaMinVendita, double importoMinVendita, int qtaMulty,
                    String descComanda, int magazzino, int tipoCodiceBilancia) {

        this.id = id;
        this.codice = codice;
        this.descrizione = descrizione;
        this.descrizioneScontrino = descrizioneScontrino;
        this.idIva = idIva;
        this.idCategoria = idCategoria;
        this.idUm = idUm;
        this.escludiFiscale = escludiFiscale == 1;
        this.abilitato = abilitato == 1;
        this.scortaMin = scortaMin;
        this.scortaMax = scortaMax;
        this.esistenza = esistenza;
        this.pezziXconf = pezziXconf;
        this.peso = peso;
        this.note = note;
        // A field already starts as null, so this only makes the starting state explicit;
        // setPriceDetails fills it later.
        this.priceDetails = null;
        this.showAsButton = showAsButton == 1;
        this.qty = qty;
        this.idCategoria1 = idCategoria1;
        this.idCategoria2 = idCategoria2;
        this.idCategoria3 = idCategoria3;
        this.idCategoria4 = idCategoria4;
        this.idCategoria5 = idCategoria5;
        this.imageButton = imageButton;
        this.tipoDiVendita = tipoDiVendita;
        this.menu = menu == 1;
        this.turnoImmediato = turnoImmediato == 1;
        this.checkChiusura = checkChiusura == 1;
        this.price = price;
        this.outOfStock = outOfStock;
        this.qtaMinVendita = qtaMinVendita;
        this.qtaMulty = qtaMulty;
        this.importoMinVendita = importoMinVendita;
        this.outOfStockModified = outOfStockModified;
        this.descComanda = descComanda;
        this.magazzino = magazzino == 1;
        this.tipoCodiceBilancia = tipoCodiceBilancia;
    }

    public PriceListino getPriceDetails() {
        return priceDetails;
    }

    public void setPriceDetails(PriceListino priceDetails) {
        this.priceDetails = priceDetails;
    }

    /**
     * Returns the attached MenuAbstract, not the isMenu flag; null until setMenu is called.
     */
    public MenuAbstract getMenu() {
        return menuAbstract;
    }

    public void setMenu(MenuAbstract menu) {
        this.menuAbstract = menu;
    }

    public boolean isOutOfStock() {
        return this.outOfStock;
    }

    public String getOutOfStockModified(){
        return this.outOfStockModified;
    }

    public int getId() {
        return id;
    }

    public int getIdIva() {
        return idIva;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public int getTipoCodiceBilancia() {
        return tipoCodiceBilancia;
    }

    public int getIdUm() {
        return idUm;
    }

    public boolean isEscludiFiscale() {
        return escludiFiscale;
    }

    public boolean isAbilitato() {
        return abilitato;
    }

    /**
     * Returns the flag converted from the constructor's showAsButton int, where only 1 gives true.
     */
    public boolean showAsButton() {
        return showAsButton;
    }

    public int getIdCategoria1() {
        return idCategoria1;
    }

    public int getIdCategoria2() {
        return idCategoria2;
    }

    public int getIdCategoria3() {
        return idCategoria3;
    }

    public int getIdCategoria4() {
        return idCategoria4;
    }

    public int getIdCategoria5() {
        return idCategoria5;
    }

    /**
     * Raw int as stored; getTipoDiVendita gives the enum form.
     */
    public int getTipoDiVenditaInt() {
        return tipoDiVendita;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizioneScontrino() {
        return descrizioneScontrino;
    }

    public String getNote() {
        return note;
    }

    public String getImageButton() {
        return imageButton;
    }

    public double getScortaMin() {
        return scortaMin;
    }

    public double getScortaMax() {
        return scortaMax;
    }

    public double getEsistenza() {
        return esistenza;
    }

    public double getPezziXconf() {
        return pezziXconf;
    }

    public double getPeso() {
        return peso;
    }

    public double getQty() {
        return qty;
    }

    public boolean isMenu() {
        return menu;
    }

    /**
     * Returns the plain price field only; band prices in priceDetails are not consulted.
     */
    public double getPrice() {
        return this.price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public PulsanteProdotto getPulsanteProdotto() {
        return pulsanteProdottos;
    }

    public void setPulsanteProdottos(PulsanteProdotto pulsanteProdottos) {
        this.pulsanteProdottos = pulsanteProdottos;
    }

    public boolean isCheckChiusura() { return checkChiusura; }

    public boolean isTurnoImmediato() {
        return this.turnoImmediato;
    }

    public int getQtaMinVendita() {
        return qtaMinVendita;
    }

    public int getQtaMulty() {
        return qtaMulty;
    }

    public double getImportoMinVendita() {
        return importoMinVendita;
    }

    /**
     * True only when the converted sale type equals VenditaProdottoType.PESO; it goes through
     * getTipoDiVendita, so each call converts the raw code again.
     */
    public boolean getaPeso(){
        return this.getTipoDiVendita().equals(VenditaProdottoType.PESO);
    }

    /**
     * Converts through VenditaProdottoType.fromInt on every call rather than storing the enum.
     */
    public VenditaProdottoType getTipoDiVendita() {
        return VenditaProdottoType.fromInt(getTipoDiVenditaInt());
    }

    public String getDescComanda() {
        return this.descComanda;
    }

    public boolean isMagazzino() {
        return magazzino;
    }
}
