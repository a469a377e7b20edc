package com.mileria.kassa.ui.operation

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.MoySkladChequeItem
import com.mileria.kassa.domain.MoySklad
import org.json.JSONObject

/**
 * Throws if data lacks "chequeNumber" or "date". Nothing is inserted when the database is absent.
 */
internal suspend fun insertRollbackItem(data: JSONObject, originCheque: MoySkladChequeItem) {
    MileRiaApplication.instance.database?.moySkladDao()?.insert(
        MoySklad.rollbackItem(
            data.getString("chequeNumber"),
            MoySklad.fromSKODate(data.getString("date")),
            originCheque
        )
    )
}
