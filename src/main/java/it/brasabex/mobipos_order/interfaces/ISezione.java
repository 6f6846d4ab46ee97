/*
 * Contract over SezioneProdotto and SezioneMenu objects: adding, counting, updating and deleting
 * entries, changing an int turn value, and reporting a double menu total. Mutating methods and
 * queries are mixed, so implementers hold the selection state that these calls read and change.
 */
package it.brasabex.mobipos_order.interfaces;

import androidx.annotation.NonNull;

import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;

public interface ISezione {

    long AddSezioneProdotto(@NonNull SezioneProdotto sezioneProdotto);

    long GetCountSezione(@NonNull SezioneMenu sezioneMenu);

    long UpdateQty(int qty);

    int getTurno();

    boolean incrementaTurno(SezioneProdotto sp);

    boolean decrementaTurno(SezioneProdotto sp);

    /**
     * Besides the item, muoviTurno takes a newMax value, and like the increment and decrement
     * calls it answers with a boolean.
     */
    boolean muoviTurno(SezioneProdotto sp, int newMax);

    void UpdateChanges();

    void DeleteSezione(SezioneProdotto sezioneProdotto);

    void UpdateSezione(SezioneMenu sezione);

    void DeleteAllProdottoSezione(SezioneProdotto sezioneProdotto);

    double GetTotaleMenu();

    boolean isProductAdded(SezioneProdotto prodotto);

    boolean isNotMaxLimitSezione(SezioneProdotto prodotto);

}
