/*
 * Reads the journal rows of the REFUND document type, or yields null when the database or its
 * journal DAO is null.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.db.entity.JournalItem

internal fun KassaFragment.loadRefundJournal(): List<JournalItem>? {
    return MileRiaApplication.instance.database?.journalDao()
        ?.getByType(DocTypes.REFUND.ordinal)

}
