/*
 * Stores the journal entry fetched by number in the given reference; it becomes null without a
 * database.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.JournalItem
import kotlin.jvm.internal.Ref

internal suspend fun loadJournalItem(journalItem: Ref.ObjectRef<JournalItem?>, number: String) {
    journalItem.element = MileRiaApplication.instance.database?.journalDao()?.getOne(number)
}
