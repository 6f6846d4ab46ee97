package it.brasabex.mobipos_order.models.menu;

import android.content.Context;

import it.brasabex.mobipos_order.database.DBHandler;
import it.brasabex.mobipos_order.models.Prodotto;

import java.util.ArrayList;

public class MenuComposizioneGuidata extends MenuAbstract {

    /**
     * Identificativo multimax
     */
    private final boolean multimax;

    /**
     * Sezioni associate a questo tipo di menu
     */
    private final ArrayList<SezioneMenu> sezioni;

    /**
     * Tipo di calcolo dei max-minEntry delle sezioni
     */
    private final int calcQtaSezione;


    public MenuComposizioneGuidata(int tipoMenu, Prodotto prodotto, int idListino, boolean multimax, int calcQtaSezione) {
        super(tipoMenu, prodotto, idListino);
        this.multimax = multimax;
        this.sezioni = new ArrayList<>();
        this.calcQtaSezione = calcQtaSezione;
    }

    /**
     * @return True se il menu è multimax
     */
    public boolean isMultimax() {
        return multimax;
    }

    /**
     * @return Ritorna la lista di sezioni associate al menu di composizione
     */
    public ArrayList<SezioneMenu> getSezioni(Context context) {
        // The sections are loaded from the database on the first call. If that query returns
        // nothing, it is repeated on every call.
        if (sezioni.isEmpty())
            updateSezioni(DBHandler.getInstance(context).getSezioniMenuByIdMenu(getProdotto()));

        return sezioni;
    }

    /**
     * The contents are replaced in place, so references already taken to sezioni stay valid.
     */
    public void updateSezioni(ArrayList<SezioneMenu> buildInfoNoteList) {
        sezioni.clear();
        sezioni.addAll(buildInfoNoteList);
    }

    /**
     * Holds one of the MenuAbstract CALCOLO_* constants. It selects whether section limits count
     * quantities or rows.
     */
    public int getCalcQtaSezione() {
        return calcQtaSezione;
    }
}
