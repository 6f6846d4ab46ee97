/*
 * Runs a full-screen dialog that builds a mixed menu line, a parent MovimentoRisto made of
 * fractions of other products. AsyncLoadProdotti reads the parent's product, its menu products and
 * any saved child rows in the background. It then creates itemListaFrazione, which holds the
 * fraction denominator in use and the tree of rows, and wires both adapters. The user picks a
 * fraction in the radio group and taps a product to add a priced fractional row, and can then
 * attach comments or variants to a row through the quick action. Accept writes the parent, each
 * row and its children to the database, and isUpdate reports whether that happened. Until the load
 * finishes, itemListaFrazione, prodotto and the adapters are null.
 */
package it.brasabex.mobipos_order.dialogs.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.QuickAction;
import it.brasabex.guielementlibrary.quickaction.ActionItem;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.activities.MobiOrderApp;
import it.brasabex.mobipos_order.adapters.SpacesItemDecoration;
import it.brasabex.mobipos_order.adapters.menu.FrazioniMovimentiAdapter;
import it.brasabex.mobipos_order.adapters.menu.FrazioniProductAdapter;
import it.brasabex.mobipos_order.controllers.MessageController;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.dialogs.CommentiDialog;
import it.brasabex.mobipos_order.dialogs.custom.BasicDialog;
import it.brasabex.mobipos_order.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos_order.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos_order.dialogs.extra.VariantiDialog;
import it.brasabex.mobipos_order.evalue.DialogType;
import it.brasabex.mobipos_order.evalue.FractionType;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.Listino;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.configuration.Configurazione;
import it.brasabex.mobipos_order.models.menu.ItemCfFrazVar;
import it.brasabex.mobipos_order.models.menu.ItemListaFrazione;
import it.brasabex.mobipos_order.models.menu.MenuMix;
import it.brasabex.mobipos_order.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MenuMixDialog extends BasicDialog {

    private ImageButton btClose, btAccetta, btClear;
    private AppCompatTextView txtTitle, txtTotaleMenu;
    private RecyclerView gridProd, listInsert;
    /**
     * Parent row being composed: its quantity multiplies every child quantity, and its id decides
     * between inserting and updating on accept.
     */
    private final MovimentoRisto mrFrazione;
    private final Listino listino;
    private final Configurazione cf;
    private final Cameriere cameriere;
    private Prodotto prodotto;
    /**
     * Set to true only in writeMovimenti, after the database writes and just before dismiss; the
     * close button sets it to false.
     */
    private boolean update;
    private RadioGroup rdGroupFraz;
    private AppCompatEditText edtSearch;
    private ItemListaFrazione itemListaFrazione;
    /**
     * Current fraction choice, changed by the radio group listener and by updateShowRadio; the
     * grid click handler refuses to add while its denominator is 0.
     */
    private FractionType select;
    private RadioButton rgIntero, rg1Mezzo, rg1Terzo, rg2Terzi, rg1Quarto, rg3Quarti;
    private FrazioniProductAdapter frazioniProductAdapter;
    private FrazioniMovimentiAdapter movimentiAdapter;
    private QuickAction functionRow;

    public MenuMixDialog(Context context, MovimentoRisto frazione, Listino listino, Cameriere cameriere) {
        super(context);
        mrFrazione = frazione;
        this.listino = listino;
        cf = MobiOrderApp.getCf(context);
        this.cameriere = cameriere;
        // Starts with no fraction; updateShowRadio, run at the end of loading, chooses the first
        // default.
        select = FractionType.NESSUNO;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_mix);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // One listener serves the close, accept and clear buttons and tells them apart by view id.
        View.OnClickListener click = v -> {
            if (v.getId() == R.id.close) {
                update = false;
                dismiss();
            } else if (v.getId() == R.id.seleziona){
                // Saving is allowed only when itemListaFrazione reports the fractions complete;
                // otherwise a warning is shown and nothing is written.
                if(itemListaFrazione.isComplete())
                    writeMovimenti();
                else
                    MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.completeinsertProduct);
            } else if (v.getId() == R.id.buttonSvuotaContenuto) {
                // Clearing asks for confirmation, then empties all rows and refreshes the total
                // and the radio visibility, so every fraction can be chosen again.
                ConfirmDialog cd = new ConfirmDialog(getContext(), R.string.warning, R.string.secureRemoveAllProduct);
                cd.setPositiveButton(R.string.removeAll, v2 -> {
                    itemListaFrazione.emptyAll();
                    updateTotal();
                    updateShowRadio();
                });
                cd.setNegativeButton(R.string.cancel, null);
                cd.show();
            }
        };

        btClose.setOnClickListener(click);
        btClear.setOnClickListener(click);
        btAccetta.setOnClickListener(click);

        // Editing a saved line (id > 0) uses the f20 string in the title and a new line uses
        // "add", each followed by the product description.
        txtTitle.setText(String.format("%s %s", getString(mrFrazione.getId() > 0 ? R.string.f20 : R.string.add), mrFrazione.getDescrizioneProdotto()));
        gridProd.addItemDecoration(new SpacesItemDecoration(4));
        // Four columns, matching the cell width that onPostExecute computes as grid width / 4 - 4.
        gridProd.setLayoutManager(new GridLayoutManager(getContext(), 4));
        listInsert.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        listInsert.setLayoutManager(new LinearLayoutManager(getContext()));

        // Loading starts 100 ms later, through the grid's message queue; onPostExecute reads
        // gridProd.getWidth() to size the cells.
        gridProd.postDelayed(() -> new AsyncLoadProdotti().execute(), 100);

        // Deleting characters refilters at any length, but typing refilters only from 2 characters
        // on: typing "a" does nothing, "ab" filters, and deleting back to "a" or "" filters again.
        edtSearch.addTextChangedListener(new TextWatcher() {
            // Text before the edit, captured in beforeTextChanged so that onTextChanged can tell a
            // deletion from an insertion by comparing lengths.
            String oldString;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldString = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() < oldString.length()) {
                    frazioniProductAdapter.filterArray(s);
                    return;
                }

                if (s.length() >= 2) {
                    frazioniProductAdapter.filterArray(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Built once and shared by all rows; the row tap handler stores the tapped TreeNode as
        // custom data before showing it.
        creaQuickAction();

        // Maps the checked radio id to a FractionType; clearCheck reports id -1, which matches no
        // branch, so select keeps its previous value.
        rdGroupFraz.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rgIntero) {
                select = FractionType.INTERO;
            } else if (checkedId == R.id.rg1Mezzo)
                select = FractionType.MEZZO;
            else if (checkedId == R.id.rg1Terzo)
                select = FractionType.UNODI3;
            else if (checkedId == R.id.rg1Quarto)
                select = FractionType.UNODI4;
            else if (checkedId == R.id.rg2Terzi)
                select = FractionType.DUEDI3;
            else if (checkedId == R.id.rg3Quarti)
                select = FractionType.TREDI4;
        });
    }

    /**
     * Limits the fraction choices to those that fit the denominator already used by the rows, then
     * checks the only visible choice if exactly one is left.
     */
    private void updateShowRadio() {
        if (itemListaFrazione.isComplete()) {
            rg1Mezzo.setVisibility(View.INVISIBLE);
            rgIntero.setVisibility(View.INVISIBLE);
            rg1Terzo.setVisibility(View.INVISIBLE);
            rg2Terzi.setVisibility(View.INVISIBLE);
            rg1Quarto.setVisibility(View.INVISIBLE);
            rg3Quarti.setVisibility(View.INVISIBLE);
            // All choices are hidden once complete; select is left as it was because the listener
            // ignores the -1 from clearCheck.
            rdGroupFraz.clearCheck();
        } else {
            switch (itemListaFrazione.getFrazione()) {
                // Denominator 0 means no rows yet: every fraction is offered and a whole is
                // preselected.
                case 0: // Vuoto devo farle vedere tutte
                    rg1Mezzo.setVisibility(View.VISIBLE);
                    rgIntero.setVisibility(View.VISIBLE);
                    rg1Terzo.setVisibility(View.VISIBLE);
                    rg2Terzi.setVisibility(View.VISIBLE);
                    rg1Quarto.setVisibility(View.VISIBLE);
                    rg3Quarti.setVisibility(View.VISIBLE);
                    // setChecked also fires the group listener; the explicit assignment sets the
                    // same value directly.
                    rgIntero.setChecked(true);
                    select = FractionType.INTERO;
                    break;
                case 2: // USO LE MEZZE
                    rg1Mezzo.setVisibility(View.VISIBLE);
                    rgIntero.setVisibility(View.GONE);
                    rg1Terzo.setVisibility(View.GONE);
                    rg2Terzi.setVisibility(View.GONE);
                    rg1Quarto.setVisibility(View.GONE);
                    rg3Quarti.setVisibility(View.GONE);
                    break;
                case 3: // USO I TERZI
                    rg1Mezzo.setVisibility(View.GONE);
                    rgIntero.setVisibility(View.GONE);
                    rg1Quarto.setVisibility(View.GONE);
                    rg3Quarti.setVisibility(View.GONE);
                    rg1Terzo.setVisibility(View.VISIBLE);
                    // Two thirds is offered only when getFrazioniAggiunte() returns 1; otherwise
                    // only one third remains.
                    rg2Terzi.setVisibility(itemListaFrazione.getFrazioniAggiunte() == 1 ? View.VISIBLE : View.GONE);

                    rdGroupFraz.clearCheck();

                    rg1Terzo.setChecked(true);
                    select = FractionType.UNODI3;
                    break;
                case 4: // USO I QUARTI DI FRAZIONE
                    rg1Mezzo.setVisibility(View.GONE);
                    rgIntero.setVisibility(View.GONE);
                    rg1Quarto.setVisibility(View.VISIBLE);
                    // Three quarters is offered only when getFrazioniAggiunte() returns 1, the
                    // same rule as two thirds.
                    rg3Quarti.setVisibility(itemListaFrazione.getFrazioniAggiunte() == 1 ? View.VISIBLE : View.GONE);
                    rg1Terzo.setVisibility(View.GONE);
                    rg2Terzi.setVisibility(View.GONE);

                    // One quarter is forced only when getFrazioniAggiunte() is 3; otherwise the
                    // current check is kept.
                    if (itemListaFrazione.getFrazioniAggiunte() == 3) {
                        rdGroupFraz.clearCheck();

                        rg1Quarto.setChecked(true);
                        select = FractionType.UNODI4;
                    }
                    break;
                // Any other denominator checks a whole without changing which buttons are visible.
                default:
                    rgIntero.setChecked(true);
                    select = FractionType.INTERO;
                    break;
            }

            // Se resta visibile un solo radio button lo seleziono
            ArrayList<RadioButton> radioButtons = new ArrayList<>();
            // Each visible child of the group is cast to RadioButton, so the group must contain
            // only radio buttons.
            for (int i = 0; i < rdGroupFraz.getChildCount(); i++) {
                if (rdGroupFraz.getChildAt(i).getVisibility() == View.VISIBLE) {
                    radioButtons.add((RadioButton) rdGroupFraz.getChildAt(i));
                }
            }

            if (radioButtons.size() == 1) {
                // Checking fires the listener, which updates select; with halves, for example,
                // only rg1Mezzo is visible, so MEZZO becomes the choice.
                radioButtons.get(0).setChecked(true);
            }
        }
    }

    @Override
    protected void bindView() {
        btClose = findViewById(R.id.close);
        btAccetta = findViewById(R.id.seleziona);
        btClear = findViewById(R.id.buttonSvuotaContenuto);
        txtTitle = findViewById(R.id.title);
        gridProd = findViewById(R.id.gridProdMenu);
        listInsert = findViewById(R.id.listaMenu);
        rdGroupFraz = findViewById(R.id.rdGroupFraz);
        edtSearch = findViewById(R.id.edtSearch);
        rgIntero = findViewById(R.id.rgIntero);
        rg1Mezzo = findViewById(R.id.rg1Mezzo);
        rg1Terzo = findViewById(R.id.rg1Terzo);
        rg1Quarto = findViewById(R.id.rg1Quarto);
        txtTotaleMenu = findViewById(R.id.txtTotaleMenu);
        rg2Terzi = findViewById(R.id.rg2Terzi);
        rg3Quarti = findViewById(R.id.rg3Quarti);
    }

    @Override
    public void show() {
        // Window animation, full-screen flag, hidden keyboard and transparent background are all
        // set before super.show() displays the dialog.
        getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.show();
    }

    private void creaQuickAction() {
        // Action id 1 opens comments and id 2 opens variants; the click handler below branches on
        // these ids.
        functionRow = new QuickAction(getContext(), QuickAction.HORIZONTAL);
        functionRow.addActionItem(new ActionItem(1, getString(R.string.commento), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_commento, getTheme())));
        functionRow.addActionItem(new ActionItem(2, getString(R.string.variante), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_var_ingre, getTheme())));

        functionRow.setOnActionItemClickListener((quickAction, position, actionId) -> {
            TreeNode<MovimentoRisto> movimento = (TreeNode<MovimentoRisto>) functionRow.getCustomData();
            // The custom data stays null until a row has been tapped, so there is nothing to act
            // on.
            if (movimento == null)
                return;

            if (actionId == 1) {
                CommentiDialog cd = new CommentiDialog(getContext(), movimento.getValue(), cameriere, true);
                // Comments are read when the dialog closes; if there are any, checkMovimentiInser
                // scales their quantities without repricing (false), and they are attached as
                // children of the tapped row.
                cd.setOnDismissListener(dialog -> {
                    ArrayList<MovimentoRisto> comm = cd.getCommentiRisto();
                    if (!comm.isEmpty()) {
                        checkMovimentiInser(comm, movimento.getValue(), false);
                        movimento.addChild(comm);
                        updateTotal();
                    }
                });
                cd.show();
            } else if (actionId == 2) {
                // Passes the variant pricing mode, the rounding mode, the row's own fraction
                // numerator and the current menu denominator to the variants dialog, together with
                // the row's current total from calcTotaleRow.
                ItemCfFrazVar cfFrazVar = new ItemCfFrazVar(cf.getMenuMixVarianti(), cf.getMenuMixArrotondamento(), movimento.getValue().getFrazionato(), itemListaFrazione.getFrazione());
                VariantiDialog vd = new VariantiDialog(getMContext(), movimento.getValue(), calcTotaleRow(movimento), cameriere, cfFrazVar, true);
                vd.setOnDismissListener(dialog -> {
                    ArrayList<MovimentoRisto> varianti = vd.getVariantiSelected();
                    // Variants are applied only when the dialog reports them inserted and the list
                    // is non-empty; checkMovimentiInser reprices them (true) before they become
                    // children.
                    if (!varianti.isEmpty() && vd.isInserted()) {
                        checkMovimentiInser(varianti, movimento.getValue(), true);
                        movimento.addChild(varianti);
                        updateTotal();
                    }
                });
                vd.show();
            }
        });
    }

    /**
     * Adds the row's discounted price to the totals of its direct children, for example 4.00 +
     * 0.50 + 1.00 = 5.50.
     */
    private double calcTotaleRow(TreeNode<MovimentoRisto> treeNode) {
        double newPrezzo = treeNode.getValue().getPrezzoScontato();
        for (TreeNode<MovimentoRisto> child : treeNode.getChildren()) {
            newPrezzo += child.getValue().getTotale();
        }
        return newPrezzo;
    }

    /**
     * For each added row: points riferimento at rifProd's id, reprices it by the configured
     * variant mode when getLista is true, and always multiplies its quantity by the parent
     * quantity. writeMovimenti later overwrites riferimento with the id of the saved row.
     */
    private void checkMovimentiInser(ArrayList<MovimentoRisto> movimentoRistoArrayList, MovimentoRisto rifProd, boolean getLista) {
        for (MovimentoRisto mr : movimentoRistoArrayList) {
            // Computed from the original quantity before setQty changes it; the unit price
            // divisions below rely on this value.
            final double newQty = mrFrazione.getQty() * mr.getQty();
            mr.setRiferimento(rifProd.getId());

            if (getLista) {
                switch (cf.getMenuMixVarianti()) {
                    case 0: // Uguali al prezzo
                        // Mode 0: parent qty 2 and a variant of qty 1 at 0.50 give total 1.00 and
                        // newQty 2, so the unit price stays 0.50.
                        mr.setTotale(mrFrazione.getQty() * mr.getPrezzo());
                        mr.setPrezzoScontato(Precision.round(mr.getTotale()/newQty, 2, BigDecimal.ROUND_HALF_UP));
                        mr.setPrezzo(Precision.round(mr.getTotale()/newQty, 2, BigDecimal.ROUND_HALF_UP));
                        break;
                    case 1: // Prezzo in percentuale rispetto al prodotto Prodotto
                        // Mode 1 scales the price by the row's fraction: price 1.00 on a 1/2 row
                        // becomes 0.50, and with parent qty 2 the total is 1.00 and the unit price
                        // is 0.50.
                        double newPrezzo = calculatePrezzoByConf(mr.getPrezzo(), rifProd.getFrazionato());
                        mr.setTotale(mrFrazione.getQty() * newPrezzo);
                        mr.setPrezzoScontato(Precision.round(mr.getTotale()/newQty, 2, BigDecimal.ROUND_HALF_UP));
                        mr.setPrezzo(Precision.round(mr.getTotale()/newQty, 2, BigDecimal.ROUND_HALF_UP));
                        break;
                    case 2: // Un importo suplamentare da aggiungere al totale
                        // Mode 2 keeps the prices the variants dialog returned; only the quantity
                        // is scaled.
                        break;
                }
            }
            mr.setQty(newQty);
        }
    }

    private double calculatePrezzoByConf(double prezzoBase, long frazionato) {
        // The cast forces decimal division: frazionato 1 over denominator 3 gives 0.333 rather
        // than 0.
        double perc = ((double) frazionato / itemListaFrazione.getFrazione());
        // Rounding mode 1 keeps one decimal, mode 2 keeps whole numbers, and any other value keeps
        // two decimals; for example 10.00 at 1/3 gives 3.3, 3 and 3.33.
        switch (cf.getMenuMixArrotondamento()) {
            case 1: // Arrotondamento a 0.0
                return Precision.round(prezzoBase * perc, 1, BigDecimal.ROUND_HALF_UP);
            case 2: // Arrotondamento a 0 (Interi)
                return Precision.round(prezzoBase * perc, 0, BigDecimal.ROUND_HALF_UP);
            default: // Arrotondamento a 0.00
                return Precision.round(prezzoBase * perc, 2, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Refreshes the row list first, then shows the menu total taken from itemListaFrazione.
     */
    private void updateTotal() {
        movimentiAdapter.updateItems();
        txtTotaleMenu.setText(Utils.decimalFormat(itemListaFrazione.getTotaleMenu()));
    }

    private void writeMovimenti() {
        long idMov;
        // The parent stores the negated denominator, for example -3 when the menu uses thirds.
        mrFrazione.setIdSezioneMenu(-itemListaFrazione.getFrazione());
        if (mrFrazione.getId() > 0) {
            // An existing parent has its linked rows deleted and keeps its id; the rows are
            // rewritten below from the current tree.
            DBHandler.getInstance(getMContext()).deleteMovimentiRistoOnlyRiferimento(mrFrazione);
            idMov = mrFrazione.getId();
            DBHandler.getInstance(getMContext()).updateMovimentoRistoById(mrFrazione);
        } else {
            idMov = DBHandler.getInstance(getMContext()).newMovimentoRisto(mrFrazione);
            // If the parent insert returns -1, the method stops before writing any child row and
            // the dialog stays open.
            if (idMov == -1) return;
        }

        // Inserisco adesso i movimenti collegati
        boolean setZeroPrezzo = false;
        for (TreeNode<MovimentoRisto> node : itemListaFrazione.getMovimenti().getChildren()) {
            MovimentoRisto value = node.getValue();
            // With highest-value pricing, sale rows whose total is below getMaxPrezzo are set to
            // zero until the first row that is not below is reached. That row keeps its price, and
            // every later sale row is set to zero; for example totals 3, 5, 5 with a maximum of 5
            // become 0, 5, 0.
            if (((MenuMix) prodotto.getMenu()).getMenuValueType() == MenuMix.MIX_VALUE_HIGHEST && value.isRowVendita()) {
                // Se è di vendita setto il prezzo zero la quantita' resta
                if (!setZeroPrezzo) { // Ce ne è solo una.
                    if (Utils.substract(value.getTotale(), itemListaFrazione.getMaxPrezzo()) < 0.0d) {
                        value.setPrezzo(0);
                        value.setPrezzoScontato(0);
                        value.setTotale(0);
                    } else {
                        setZeroPrezzo = true;
                    }
                } else {
                    value.setPrezzo(0);
                    value.setPrezzoScontato(0);
                    value.setTotale(0);
                }
            }

            // Each row points to the parent id, and its children point to value.getId(), which is
            // read after the row is inserted.
            value.setRiferimento(idMov);
            DBHandler.getInstance(getMContext()).newMovimentoRisto(value);
            for (TreeNode<MovimentoRisto> child : node.getChildren()) {
                child.getValue().setRiferimento(value.getId());
                DBHandler.getInstance(getMContext()).newMovimentoRisto(child.getValue());
            }
        }
        // Set before dismiss, so a dismiss listener that calls isUpdate already sees true.
        update = true;
        dismiss();
    }

    public boolean isUpdate() {
        return update;
    }

    /**
     * doInBackground reads the database off the main thread; onPostExecute then builds every
     * handler, adapter and itemListaFrazione on the main thread while the progress dialog stays
     * open.
     */
    class AsyncLoadProdotti extends AsyncTask<Void, Prodotto, Void> {

        private ArrayList<Prodotto> itemMenu;
        private CustomProgressDialog pd;
        /**
         * Saved child rows of the parent, or an empty node when the parent is new.
         */
        private TreeNode<MovimentoRisto> movInsert;
        public AsyncLoadProdotti() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(getContext());
            pd.setTitle(R.string.wait);
            pd.setMessage(R.string.loadingProducts);
            pd.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Adds a fractional row for the tapped product. Example: parent qty 2, choice 1/3,
            // price 9.00 and discount 10% give a unit price of 8.10 and a quantity of 0.667.
            // Listino pricing turns 8.10 into 2.70, so prezzoReal is 5.40 and the stored unit
            // price is 5.40 / 0.667 ≈ 8.10.
            View.OnClickListener clickListener = view -> {
                Prodotto p = (Prodotto) view.getTag();
                int denMenu = select.getDenominatore();
                int numMenu = select.getNumeratore();

                // A complete menu is rejected before the fraction check, so it gets its own
                // message.
                if (itemListaFrazione.isComplete()) {
                    MessageController.generateMessage(getContext(), DialogType.INFO, R.string.cantAddProdcuts);
                    return;
                }

                if (denMenu == 0) {
                    MessageController.generateMessage(getContext(), DialogType.INFO, R.string.selectFraction);
                    return;
                }

                double prezzoUnitario = p.getPrice();

                if (mrFrazione.getSconto() > 0) {
                    prezzoUnitario = p.getPrice() - ((p.getPrice() * mrFrazione.getSconto()) / 100.0d);
                }

                // Must come before calculatePrezzoByConf, which divides by this denominator.
                itemListaFrazione.setFrazione(denMenu);

                // Quantity rounded to 3 decimals; prezzoUnitarioPrima is then rounded to the price
                // list's decimals, so quantity × unit price may differ slightly from the stored
                // total.
                double newQta = Precision.round(mrFrazione.getQty() * ((double) numMenu / denMenu), 3, BigDecimal.ROUND_HALF_UP);

                double newPrezzo = ((MenuMix) prodotto.getMenu()).getMenuValueType() == MenuMix.MIX_VALUE_LISTINO ? calculatePrezzoByConf(prezzoUnitario, numMenu) : prezzoUnitario;
                double prezzoReal = newPrezzo * mrFrazione.getQty();

                double prezzoUnitarioPrima = Precision.round(prezzoReal / newQta, listino.getDecimali(), BigDecimal.ROUND_HALF_UP);

               // The fraction text is built as numerator, one backslash and denominator ("\\" in
               // Java source), for example "1\3"; the negated numerator is also passed near the
               // end.
               itemListaFrazione.addLista(new MovimentoRisto(
                        0,
                        p.getId(),
                        p.getIdIva(),
                        0,
                        mrFrazione.getIdListino(),
                        cameriere.getId(),
                        0,
                        mrFrazione.getId(),
                        0,
                        mrFrazione.getIdTavolo(),
                        mrFrazione.getIdSala(),
                        "MR",
                        p.getDescrizione(),
                        p.getDescrizioneScontrino(),
                        p.getDescComanda(),
                        numMenu + "\\" + denMenu,
                        "",
                       mrFrazione.getSconto(),
                        newQta,
                        prezzoUnitarioPrima,
                        prezzoUnitarioPrima,
                        Precision.round(prezzoReal, 2, BigDecimal.ROUND_HALF_UP),
                        DateController.internToday(),
                        DateController.internToday(),
                        mrFrazione.getFidelity(),
                        mrFrazione.getnConto(),
                        mrFrazione.getnTurno(),
                        0,
                        -numMenu,
                        0,
                        0
                ));

                // The radios are refreshed before the total because the new row may narrow the
                // allowed fractions.
                updateShowRadio();
                updateTotal();
            };

            // Each cell is a quarter of the grid width minus 4, which fits the four columns and
            // the spacing decoration set in onCreate.
            frazioniProductAdapter = new FrazioniProductAdapter(getContext(), itemMenu, listino, gridProd.getWidth() / 4 - 4, clickListener);
            gridProd.setAdapter(frazioniProductAdapter);

            // Built from the parent's product id, row id, the menu value type and the parent
            // total; the denominator then starts from the parent's saved frazionato.
            itemListaFrazione = new ItemListaFrazione(mrFrazione.getIdProdotto(), mrFrazione.getId(), ((MenuMix) prodotto.getMenu()).getMenuValueType(), mrFrazione.getTotale());

            itemListaFrazione.setFrazione(mrFrazione.getFrazionato());
            // The delete button's tag holds the row index as an int; after confirmation the row is
            // removed and the total and radios are refreshed.
            View.OnClickListener onDelete = v -> {
                ConfirmDialog cd = new ConfirmDialog(getContext(), R.string.warning, R.string.secureDeleteRow);
                cd.setPositiveButton(R.string.yesDelete, v12 -> {
                    itemListaFrazione.delete((int) v.getTag());
                    updateTotal();
                    updateShowRadio();
                });
                cd.setNegativeButton(R.string.cancel, null);
                cd.show();
            };

            // A row's tag holds its TreeNode; it is stored in the quick action and the popup is
            // shown anchored on the tapped row.
            View.OnClickListener onClick = v -> {
                TreeNode<MovimentoRisto> movimentoRisto = (TreeNode<MovimentoRisto>) v.getTag();

                if (movimentoRisto != null) {
                    functionRow.setCustomData(movimentoRisto);
                    functionRow.show(v);
                    functionRow.setAnimStyle(QuickAction.ANIM_AUTO);
                }
            };


           // Saved rows replace the list only when there are any, so a new parent starts with the
           // empty list of itemListaFrazione.
           if (!movInsert.isEmpty()) {
               itemListaFrazione.setLista(movInsert);
           }

            // The adapter is given the menu value type and the row tree from itemListaFrazione;
            // updateTotal calls updateItems to redraw it.
            movimentiAdapter = new FrazioniMovimentiAdapter(getContext(), ((MenuMix) prodotto.getMenu()).getMenuValueType(), itemListaFrazione.getMovimenti());
            listInsert.setAdapter(movimentiAdapter);
            movimentiAdapter.setHandlerDelete(onDelete);
            movimentiAdapter.setHandlerMovimento(onClick);

            // The radios and the total are set up from the loaded rows before the progress dialog
            // is closed.
            updateShowRadio();
            updateTotal();
            pd.dismiss();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            prodotto = DBHandler.getInstance(getMContext()).getProductById(mrFrazione.getIdProdotto(), mrFrazione.getIdListino());
            itemMenu = ((MenuMix)prodotto.getMenu()).getMenuProdotti(getMContext());
            movInsert = mrFrazione.getId() == 0 ? new TreeNode<>() : DBHandler.getInstance(getMContext()).getMovimentBy(mrFrazione.getId());


            if (!movInsert.isEmpty()) {
                for (TreeNode<MovimentoRisto> node : movInsert.getChildren()) {
                    MovimentoRisto mr = node.getValue();
                    // With highest-value pricing, saved rows are repriced from the current product
                    // price: price 6.00 on qty 0.5 gives a unit price of 12.00 and a total of
                    // 6.00.
                    if (((MenuMix) prodotto.getMenu()).getMenuValueType() == MenuMix.MIX_VALUE_HIGHEST) {
                        Prodotto p = DBHandler.getInstance(getMContext()).getProductById(mr.getIdProdotto(), mrFrazione.getIdListino());
                        mr.setPrezzo(p.getPrice() / mr.getQty());
                        mr.setPrezzoScontato(p.getPrice() / mr.getQty());
                        mr.setTotale(Precision.round(p.getPrice(), 2, BigDecimal.ROUND_HALF_UP));
                    }
                }
            }
        return null;
        }
    }

}
