/*
 * Defines the int codes for money and percentage discounts; source retention limits IntDef
 * checking to compile time.
 */
package com.mileria.kassa.data

import androidx.annotation.IntDef

@IntDef(DiscountType.TYPE_MONEY,
        DiscountType.TYPE_PERCENTAGE)
@Retention(AnnotationRetention.SOURCE)
annotation class DiscountType {

    companion object {
        const val TYPE_MONEY = 0
        const val TYPE_PERCENTAGE = 1
    }
}
