/*
 * Callback that receives a view of type V together with a value of type T.
 */
package it.brasabex.mobipos_order.interfaces;

import android.view.View;

public interface CustomClickListner<V extends View,T> {

    void onClick(V view, T t);

}
