/*
 * Calls clear on the journal DAO, and does nothing when the database is null.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MileRiaApplication

suspend fun clearJournal() {
    MileRiaApplication.instance.database?.journalDao()?.clear()
}
