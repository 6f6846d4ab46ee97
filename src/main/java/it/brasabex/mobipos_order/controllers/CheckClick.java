/*
 * Debounces taps: isClickEvent accepts at most one click per type in each 1000 ms window, using
 * type as the index into CLICK_TIME and CLICKS_DELAY.
 */
package it.brasabex.mobipos_order.controllers;

public class CheckClick {
    public static final int TYPE_SALE = 0;
    private static final long[] CLICKS_DELAY = new long[] { 1000 };
    private static final long[] CLICK_TIME = new long[] { 0 };

    public static boolean isClickEvent(int type) {
        long now = System.currentTimeMillis();
        // A rejected tap leaves CLICK_TIME unchanged, so the window still counts from the last
        // accepted click.
        if (now - CLICK_TIME[type] < CLICKS_DELAY[type])
            return false;
        CLICK_TIME[type] = now;
        return true;
    }
}
