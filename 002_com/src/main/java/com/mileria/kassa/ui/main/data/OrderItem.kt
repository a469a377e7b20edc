/*
 * Wraps a KassaOrder with a mutable selected flag.
 */
package com.mileria.kassa.ui.main.data

import com.mileria.kassa.data.KassaOrder

/**
 * Generated equality and hashCode include isSelected, so toggling it changes both.
 */
data class OrderItem(
    val kassaOrder: KassaOrder,
    var isSelected: Boolean
)
