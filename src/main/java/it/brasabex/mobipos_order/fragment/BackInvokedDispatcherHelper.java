/*
 * Returns the system back dispatcher of either of two activities, one overload per activity type.
 * Each calls the activity's getOnBackInvokedDispatcher(), which the platform provides only from
 * API 33.
 */
package it.brasabex.mobipos_order.fragment;

import android.window.OnBackInvokedDispatcher;

import it.brasabex.mobipos_order.activities.GestioneSaleActivity;
import it.brasabex.mobipos_order.activities.TavoloActivity;

final class BackInvokedDispatcherHelper {
    static OnBackInvokedDispatcher dispatcherOf(
            GestioneSaleActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    static OnBackInvokedDispatcher dispatcherOf(
            TavoloActivity tavoloActivity) {
        return tavoloActivity.getOnBackInvokedDispatcher();
    }
}
