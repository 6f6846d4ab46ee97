/*
 * Maps numeric result codes to named outcomes, and byVal turns a received code back into its
 * constant by scanning all constants.
 */
package it.brasabex.mobipos_order.evalue;

public enum ComandaResponse {
    Success(0),
    UnAuthorized(-1),
    ConnectionError(-3),
    Exception(-2),
    NotFound(-4),
    KitchenMonitorError(-22),
    ErrorLoadNumber(-19),
    GenericError(-6),
    CoverRollPaperError(-14),
    noMovSynOrNotAssociated(-9999);

    private final int value;

    ComandaResponse(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * An unknown code falls back to GenericError, never null, so byVal(-5) returns GenericError.
     */
    public static ComandaResponse byVal(int value) {
        for (ComandaResponse mc : ComandaResponse.values())
            if (mc.getValue() == value)
                return mc;
        return ComandaResponse.GenericError;
    }
}
