/*
 * Calls clear on the cheques DAO, and does nothing when the database is null.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MileRiaApplication

suspend fun clearMoySkladCheques() {
    MileRiaApplication.instance.database?.moySkladChequesDao()?.clear()
}
