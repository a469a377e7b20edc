/*
 * Exposes one static check for card payments, which always returns false.
 */
package com.mileria.kassa.utils

class BuildUtil {
    companion object {
        fun isCardPaymentsAllowed(): Boolean = false
    }
}
