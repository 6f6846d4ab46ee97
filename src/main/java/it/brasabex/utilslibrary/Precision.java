package it.brasabex.utilslibrary;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Precision {

    /**
     * Rounds through the decimal text of the value, so 2.675 with scale 2 and ROUND_HALF_UP (4)
     * gives 2.68, not the 2.67 that binary arithmetic would give. roundingMode takes the
     * BigDecimal.ROUND_* constants. NaN and infinite values come back unchanged.
     */
    public static double round(double value, int scale, int roundingMode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.valueOf(roundingMode)).doubleValue();
    }
}
