/*
 * Fetches the pending unprinted document, or null when the application database or its DAO is
 * unavailable.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.UnprintedDocument

internal suspend fun loadUnprintedDocument(): UnprintedDocument? {
    val database = MileRiaApplication.instance.database ?: return null
    return database.unprintedDocumentDao()?.getDocument()
}
