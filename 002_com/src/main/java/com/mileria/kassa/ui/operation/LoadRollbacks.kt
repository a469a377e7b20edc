/*
 * Fills the reference with journal entries whose type equals ROLLBACK's ordinal, so the query
 * depends on DocTypes order; null without a database.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.db.entity.JournalItem
import kotlin.jvm.internal.Ref

internal suspend fun loadRollbacks(rollbacks: Ref.ObjectRef<List<JournalItem>?>) {
    rollbacks.element = MileRiaApplication.instance.database?.journalDao()?.getByType(DocTypes.ROLLBACK.ordinal)
}
