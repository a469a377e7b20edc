/*
 * Rounds doubles half-up to 2 decimals for money or 3 for weight.
 */
package com.mileria.kassa.helper

import java.math.BigDecimal

class RoundHelper {
    enum class RoundType {
        MONEY {
            override fun scale(): Int {
                return 2;
            }
        },
        WEIGHT {
            override fun scale(): Int {
                return 3;
            }
        },
        ;

        abstract fun scale(): Int;
    }

    companion object {
        fun round(roundType: RoundType, value: Double): Double {
            // Going through toString keeps the shown decimal, so 2.675 becomes 2.68 rather than
            // the 2.67 its binary value would give.
            return BigDecimal(value.toString()).setScale(roundType.scale(), BigDecimal.ROUND_HALF_UP).toDouble();
        }
    }
}
