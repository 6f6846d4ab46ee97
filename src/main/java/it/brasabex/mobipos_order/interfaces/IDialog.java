/*
 * Extends DialogInterface with a visibility query and access to the root view.
 */
package it.brasabex.mobipos_order.interfaces;

import android.content.DialogInterface;
import android.view.View;

public interface IDialog extends DialogInterface {

    boolean isShowing();

    View getRootView();

}
