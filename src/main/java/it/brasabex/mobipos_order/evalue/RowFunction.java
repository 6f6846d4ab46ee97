/*
 * Defines the actions offered on a MovimentoRisto row, each with an id, a fixed label, a localized
 * text resource and an icon, and builds the subset allowed for a given row and Cameriere.
 * getFunctionsBy looks up the row's Prodotto, picks actions by the row's tipo and transmitted
 * state, gates them on Cameriere flags, then appends delete and stock-check entries.
 * canUseFunction and createQuickActionBy both rebuild that list on every call, one to test
 * membership by id and one to fill a four-column QuickAction.
 */
package it.brasabex.mobipos_order.evalue;

import android.content.Context;

import androidx.core.content.ContextCompat;

import it.brasabex.guielementlibrary.QuickAction;
import it.brasabex.guielementlibrary.quickaction.ActionItem;
import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.Cameriere;
import it.brasabex.mobipos_order.models.MovimentoRisto;
import it.brasabex.mobipos_order.models.Prodotto;
import it.brasabex.mobipos_order.models.menu.MenuAbstract;

import java.util.ArrayList;

public enum RowFunction {
    /**
     * The first argument is the id the quick action reports back. Ids 5, 9, 10 and 14 are unused,
     * and QTY_L/QTY_P share one text resource, as do TURNO_L/TURNO_P, so only their icons tell
     * them apart.
     */
    NONE(0, "Nessuno", R.string.nessuno, R.drawable.ic_annulla_op),
    QTY_L(1, "Qtà - ", R.string.qta, R.drawable.ic_removeone),
    QTY_P(2, "Qtà + ", R.string.qta, R.drawable.ic_addone),
    EDIT(3, "Modifica", R.string.edit, R.drawable.ic_edit),
    DELETE(4, "Elimina", R.string.delete, R.drawable.ic_delete),
    TURNO_L(6, "Turno -", R.string.turno, R.drawable.ic_turno_dec),
    TURNO_P(7, "Turno+", R.string.turno, R.drawable.ic_turno_inc),
    MOVE_TURNO(8, "Sposta Turno", R.string.moveTurno, R.drawable.ic_turnox),
    TRANSMIT(11, "Invia", R.string.transmit, R.drawable.ic_menu_sync),
    VARIANT(12, "Variante", R.string.variante, R.drawable.ic_var_ingre),
    COMMENT(13, "Commento", R.string.commento, R.drawable.ic_commento),
    CHECK_ESISTENZA(15, "Esistenza", R.string.esistenza, R.drawable.ic_search);

    private final int actionId;
    private final int icon;
    private final String name;
    private final int resText;

    RowFunction(int actionId, String name, int resText, int icon) {
        this.actionId = actionId;
        this.icon = icon;
        this.name = name;
        this.resText = resText;
    }

    /**
     * Resolves text and drawable through the given context, and the id lets a selected item be
     * mapped back with getFunctionBy.
     */
    public ActionItem getActionItem(Context context) {
        return new ActionItem(getActionId(), ContextCompat.getString(context, resText), ContextCompat.getDrawable(context, getIcon()));
    }

    public int getActionId() {
        return actionId;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans every constant, and an unknown id such as 5 returns NONE rather than null.
     */
    public static RowFunction getFunctionBy(int actionId) {
        for (RowFunction r : RowFunction.values())
            if (r.getActionId() == actionId)
                return r;
        return RowFunction.NONE;
    }

    /**
     * Returns an empty list for a null row. Otherwise cameriere is read on every path through the
     * delete rule, so it must be non-null. List order is insertion order and becomes the order
     * shown in the grid.
     */
    public static ArrayList<RowFunction> getFunctionsBy(Context context, MovimentoRisto movimentoRisto, Cameriere cameriere) {
        ArrayList<RowFunction> rft = new ArrayList<>();

        if (movimentoRisto == null)
            return rft;

        // The product is resolved from the row's product id and listino id; the final stock-check
        // step is skipped when it is null.
        DBHandler db = DBHandler.getInstance(context);
        Prodotto prodotto = db.getProductById(movimentoRisto.getIdProdotto(), movimentoRisto.getIdListino());

        // Stays true for row types that never assign it, so for those rows only the transmitted
        // flag decides the delete branch below.
        boolean canRemove = true;

        switch (movimentoRisto.getTipo()) {
            case "P":
            case "PR":
            case "VE":
                // Quantity and edit actions need row-edit permission, and a transmitted row also
                // needs permission to modify transmitted rows.
                if (!movimentoRisto.getTrasmesso() || (movimentoRisto.getTrasmesso() && cameriere.getModRigaTrasmessa())) {
                    if (cameriere.getModificaRigo()) {
                        rft.add(QTY_L);
                        rft.add(QTY_P);
                        rft.add(EDIT);
                    }
                }

                if (!movimentoRisto.getTrasmesso()) {
                    if (cameriere.getGestioneCommenti())
                        rft.add(COMMENT);
                    if (cameriere.getGestioneVarianti())
                        rft.add(VARIANT);
                    if (cameriere.getGestioneTurni()) {
                        rft.add(TURNO_L);
                        rft.add(TURNO_P);
                        rft.add(MOVE_TURNO);
                    }
                    rft.add(TRANSMIT);
                }
                break;
            case "ME":
                // For ME rows the transmitted state comes from this database check rather than the
                // row's own flag, but the delete rule below still uses the row's flag.
                boolean transmit = db.checkMovimentoRistoIsTrasmit(movimentoRisto);

                if (!transmit || (transmit && cameriere.getModRigaTrasmessa()))
                    if (prodotto.getMenu().getTipoMenu() != MenuAbstract.MENU_COMPOSIZIONE_OSPITE) {
                        rft.add(QTY_L);
                        rft.add(QTY_P);
                    }

                if (!transmit) {
                    // Comments are skipped for MENU_MIX menus, and EDIT here is added without any
                    // permission check.
                    if (cameriere.getGestioneCommenti() && prodotto.getMenu().getTipoMenu() != MenuAbstract.MENU_MIX)
                        rft.add(COMMENT);

                    rft.add(EDIT);
                    if (cameriere.getGestioneTurni()) {
                        rft.add(TURNO_L);
                        rft.add(TURNO_P);
                        rft.add(MOVE_TURNO);
                    }
                    rft.add(TRANSMIT);
                }
                break;
            case "SRV":
            case "O":
                // Uses the same quantity and edit rule as the P group, but these rows never get
                // comment, variant, turn or transmit actions.
                if (!movimentoRisto.getTrasmesso() || (movimentoRisto.getTrasmesso() && cameriere.getModRigaTrasmessa()))
                    if (cameriere.getModificaRigo()) {
                        rft.add(QTY_L);
                        rft.add(QTY_P);
                        rft.add(EDIT);
                    }
                break;
            case "C":
                // C rows add no actions of their own. Direct deletion needs an untransmitted row,
                // delete permission and an empty fraction mix.
                canRemove = !movimentoRisto.getTrasmesso() && cameriere.getEliminaRigo() && movimentoRisto.getFrazioneMix().isEmpty();
                break;

            case "MR":
                // MR rows are directly removable, and get variants and comments, only when
                // isRowEsplosione is true; transmission is not checked here.
                canRemove = movimentoRisto.isRowEsplosione();
                if (movimentoRisto.isRowEsplosione() && cameriere.getGestioneVarianti())
                    rft.add(VARIANT);
                if (movimentoRisto.isRowEsplosione() && cameriere.getGestioneCommenti())
                    rft.add(COMMENT);
                break;

            case "I":
            case "V":
                if (!movimentoRisto.getTrasmesso() && (movimentoRisto.getFrazioneMix().isEmpty())) {
                    if (cameriere.getModificaRigo())
                        rft.add(EDIT);
                }
                canRemove = !movimentoRisto.getTrasmesso() && cameriere.getEliminaRigo() && movimentoRisto.getFrazioneMix().isEmpty();
                break;
        }
        // Removable untransmitted rows only need delete permission, otherwise cancel permission is required too
        if (canRemove && !movimentoRisto.getTrasmesso()) {
            if (cameriere.getEliminaRigo())
                rft.add(DELETE);
        } else {
            // A transmitted P row gets DELETE only if the Cameriere has both getAnnulloComanda and
            // getEliminaRigo. An untransmitted C row with a non-empty fraction mix also lands in
            // this branch.
            if (cameriere.getAnnulloComanda())
                if (cameriere.getEliminaRigo())
                    rft.add(DELETE);
        }

        // CHECK_ESISTENZA is always appended last, only for stock-tracked products and only when
        // the Cameriere flag allows it.
        if (prodotto != null) {
            if (prodotto.isMagazzino())
                if (cameriere.getCheckEsistenza())
                    rft.add(CHECK_ESISTENZA);
        }
        return rft;
    }

    /**
     * Rebuilds the full list, including its database lookups, on every call and compares by action
     * id. A null row is refused before that.
     */
    public static boolean canUseFunction(Context context, RowFunction rowFunction, MovimentoRisto movimentoRisto, Cameriere cameriere) {
        if (movimentoRisto == null)
            return false;

        ArrayList<RowFunction> functions = getFunctionsBy(context, movimentoRisto, cameriere);
        for (RowFunction rwf : functions) {
            if (rwf.getActionId() == rowFunction.getActionId())
                return true;
        }
        return false;
    }

    public static QuickAction createQuickActionBy(Context context, MovimentoRisto movimentoRisto, Cameriere cameriere) {
        // The grid is returned even when no action applies, so callers always get a QuickAction,
        // possibly empty, including for a null row.
        QuickAction quickAction = new QuickAction(context, QuickAction.GRID_X4);

        ArrayList<RowFunction> actions = getFunctionsBy(context, movimentoRisto, cameriere);
        if (!actions.isEmpty())
            for (RowFunction action : actions)
                quickAction.addActionItem(action.getActionItem(context));

        return quickAction;
    }
}
