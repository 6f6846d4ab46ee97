/*
 * Shows the given menu sections as a vertical list with dividers and passes section clicks to the
 * ISezione callback supplied at construction. Both click handlers read the clicked view's tag as
 * an int index into sezioneMenus, which is the same list handed to AdapterSezione. A plain click
 * passes the section to UpdateSezione. The extra click opens MenuComposizioneExtraDialog and
 * reports the chosen extras only after the dialog is dismissed.
 */
package it.brasabex.mobipos_order.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.mobipos_order.adapters.AdapterSezione;
import it.brasabex.mobipos_order.dialogs.menu.MenuComposizioneExtraDialog;
import it.brasabex.mobipos_order.interfaces.ISezione;
import it.brasabex.mobipos_order.models.menu.SezioneMenu;
import it.brasabex.mobipos_order.models.menu.SezioneProdotto;

import java.util.ArrayList;

public class CMFgSezioni extends Fragment {
    /**
     * The handlers read the clicked view's tag as an index into this list, so its order must match
     * the order given to the adapter.
     */
    private final ArrayList<SezioneMenu> sezioneMenus;
    private final ISezione iSezione;

    public CMFgSezioni(ArrayList<SezioneMenu> sezioneMenus, ISezione iSezione) {
        this.sezioneMenus = sezioneMenus;
        this.iSezione = iSezione;
    }

    /**
     * Used when the fragment manager recreates the fragment. It shows no sections and has no
     * callback.
     */
    public CMFgSezioni() {
        this(new ArrayList<>(), null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cm_sezione_fragment, container, false);
        RecyclerView listSezioni = view.findViewById(R.id.listSezione);
        AdapterSezione adapterSezione = new AdapterSezione(getContext(), sezioneMenus);
        adapterSezione.setHandlerSezione(v -> {
            // A null entry is skipped instead of being forwarded, and an index outside the list
            // throws IndexOutOfBoundsException.
            SezioneMenu sezioneMenu = sezioneMenus.get((int) v.getTag());
            if (sezioneMenu != null) {
                iSezione.UpdateSezione(sezioneMenu);
            }
        });
        adapterSezione.setHandlerExtra(v -> {
            SezioneMenu sezioneMenu = sezioneMenus.get((int) v.getTag());
            if (sezioneMenu != null) {
                MenuComposizioneExtraDialog menuComposizioneExtraDialog = new MenuComposizioneExtraDialog(getContext(), sezioneMenu);
                // The dialog's result is read only in this dismiss listener. If isClose() is true
                // nothing is sent; otherwise each product from getExtraSelezionati() goes to
                // AddSezioneProdotto, one call each, in list order.
                menuComposizioneExtraDialog.setOnDismissListener(dialogInterface -> {
                    if (!menuComposizioneExtraDialog.isClose()) {
                        for (SezioneProdotto sezioneProdotto : menuComposizioneExtraDialog.getExtraSelezionati()) {
                            iSezione.AddSezioneProdotto(sezioneProdotto);
                        }
                    }
                });
                menuComposizioneExtraDialog.show();
            }
        });
        // Rows are laid out top to bottom with no reversed order, and a vertical divider separates
        // each row.
        listSezioni.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        listSezioni.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        listSezioni.setAdapter(adapterSezione);
        return view;
    }
}
