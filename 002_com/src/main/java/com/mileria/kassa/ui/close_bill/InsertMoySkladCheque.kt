/*
 * Stores a pending MoySklad request in the local database, keyed by the cheque number read from
 * the JSON.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.MoySkladChequeItem
import com.mileria.kassa.db.entity.MoySkladItem
import org.json.JSONObject

fun insertMoySkladCheque(json: JSONObject, moySkladItem: MoySkladItem) {
    MileRiaApplication.instance.database
        ?.moySkladChequesDao()
        ?.insert(
            MoySkladChequeItem(
                json.getLong("chequeNumber").toString(),
                moySkladItem.method,
                moySkladItem.url,
                moySkladItem.body
            )
        )
}
