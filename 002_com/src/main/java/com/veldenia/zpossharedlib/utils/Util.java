package com.veldenia.zpossharedlib.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Util {

    /**
     * Money amount rounded half-up to 2 decimal places.
     */
    public static BigDecimal getRoundedAmount(BigDecimal amount) {
        return getRoundedAmount(amount, 2);
    }

    /**
     * Amount rounded half-up to the given number of decimal places; an unset (null) amount stays
     * null.
     */
    public static BigDecimal getRoundedAmount(BigDecimal amount, int scale) {
        if (amount == null)
            return null;
        // HALF_UP rounds ties away from zero: 2.345 gives 2.35, -2.345 gives -2.35; 2.5 at scale 2
        // becomes 2.50.
        return amount.setScale(scale, RoundingMode.HALF_UP);
    }
}
