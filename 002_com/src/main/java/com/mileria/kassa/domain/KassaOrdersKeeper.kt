/*
 * Process-wide current and previous Order, both starting as empty Order() objects.
 */
package com.mileria.kassa.domain

import com.mileria.kassa.data.Order

class KassaOrdersKeeper {
    companion object {
        var previousOrder: Order = Order()
        var currentOrder = Order()
    }
}
