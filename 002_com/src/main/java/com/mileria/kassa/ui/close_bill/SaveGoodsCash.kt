/*
 * Records each ordered good with its price and the current time in a local goods cache. It then
 * trims the cache to the size set in the fragment's settings by deleting the oldest rows.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.KassaOrder
import com.mileria.kassa.data.KassaOrderTypes
import com.mileria.kassa.data.Order
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.extensions.setIntParam
import java.util.Calendar

fun saveGoodsCash(fragment: CloseBillFragment, skoOrder: Order) {
    for (order: KassaOrder in skoOrder.kassaOrders) {
        MileRiaApplication.instance.database?.goodsCashDao()?.let { dao ->
            dao.save(
                GoodsCash(
                    order.name.setIntParam(
                        KassaOrderTypes::class.simpleName!!,
                        order.orderType.ordinal
                    ),
                    order.price,
                    Calendar.getInstance().timeInMillis.toString()
                )
            )
        }
    }
    // Drop the oldest entries once the cache exceeds the configured size
    val diff = MileRiaApplication.instance.database?.goodsCashDao()?.let { dao ->
        dao.count() - fragment.settingsKeeper.goodsCashSize
    } ?: 0
    if (diff > 0) {
        MileRiaApplication.instance.database?.goodsCashDao()
            ?.getOlders(diff)
            ?.forEach {
                MileRiaApplication.instance.database?.goodsCashDao()?.delete(it)
            }
    }
}
