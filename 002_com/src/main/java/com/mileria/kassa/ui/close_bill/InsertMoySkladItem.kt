/*
 * Saves one MoySklad request to the local database; nothing happens while the database is null.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.MoySkladItem

fun insertMoySkladItem(moySkladItem: MoySkladItem) {
    MileRiaApplication.instance.database
        ?.moySkladDao()
        ?.insert(moySkladItem)
}
