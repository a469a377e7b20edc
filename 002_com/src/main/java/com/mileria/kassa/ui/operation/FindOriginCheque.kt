/*
 * Fetches the stored cheque matching the header's chequeNumber, yielding null when the database or
 * DAO is null.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.db.entity.MoySkladChequeItem

internal suspend fun findOriginCheque(check: Check): MoySkladChequeItem? {
    return MileRiaApplication.instance.database?.moySkladChequesDao()?.getByNumber(check.header.chequeNumber)
}
