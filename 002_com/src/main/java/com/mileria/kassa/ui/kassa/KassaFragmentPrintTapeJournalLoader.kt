/*
 * A suspend function object that returns all journal items from the database, or null when the
 * database or its DAO is null.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.JournalItem
import kotlinx.coroutines.CoroutineScope

internal class KassaFragmentPrintTapeJournalLoader : suspend (CoroutineScope) -> List<JournalItem>?
{
    override suspend fun invoke(scope: CoroutineScope) = MileRiaApplication.instance.database?.journalDao()?.getAll()
}
