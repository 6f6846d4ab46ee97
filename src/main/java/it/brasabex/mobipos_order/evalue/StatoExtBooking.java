/*
 * Maps integer status codes, read per SorgeteBooking, to named statuses and to localized labels.
 * Every constant is tied to PLATEFORM, getStato decodes codes only for that source, and getDesc
 * picks a label by declaration position.
 */
package it.brasabex.mobipos_order.evalue;

import android.content.Context;

import it.brasabex.mobipos_order.R;

public enum StatoExtBooking {
    NO_CONFERMATO(SorgeteBooking.PLATEFORM, 0),
    CONFERMATO(SorgeteBooking.PLATEFORM, 1),
    RIGETTATO(SorgeteBooking.PLATEFORM, 2),
    ARRIVATO(SorgeteBooking.PLATEFORM, 6),
    NO_ARRIVATO(SorgeteBooking.PLATEFORM, 7),
    ELIMINATO(SorgeteBooking.PLATEFORM, 8),
    CHIUSO(SorgeteBooking.PLATEFORM, 9);

    private final int val;
    private final SorgeteBooking sorgeteBooking;

    StatoExtBooking(SorgeteBooking sorgeteBooking, int val) {
        this.val = val;
        this.sorgeteBooking = sorgeteBooking;
    }

    public int getVal() {
        return val;
    }

    public SorgeteBooking getSorgeteBooking() {
        return sorgeteBooking;
    }

    /**
     * Codes 0, 3, 4, 5 and any unknown value, as well as every source other than PLATEFORM, fall
     * back to NO_CONFERMATO. For example, getStato(7, PLATEFORM) returns NO_ARRIVATO.
     */
    public static StatoExtBooking getStato(int val, SorgeteBooking sorgeteBooking) {
        return switch (sorgeteBooking) {
            case PLATEFORM -> {
                yield switch (val) {
                    case 1 -> CONFERMATO;
                    case 2 -> RIGETTATO;
                    case 6 -> ARRIVATO;
                    case 7 -> NO_ARRIVATO;
                    case 8 -> ELIMINATO;
                    case 9 -> CHIUSO;
                    default -> NO_CONFERMATO;
                };
            }
            default -> NO_CONFERMATO;
        };
    }

    public String getDesc(Context context) {
        // Indexes the string array by ordinal, so the array must hold at least seven labels in
        // declaration order. Reordering or inserting constants shifts every label after that
        // point.
        return context.getResources().getStringArray(R.array.spnTipoCambiaStatoBookingPlatformComplete)[ordinal()];
    }
}
