/*
 * Fetches journal entries stored under the ROLLBACK ordinal, or null when there is no database.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes

suspend fun loadRollbackJournal() = MileRiaApplication.instance.database?.journalDao()?.getByType(DocTypes.ROLLBACK.ordinal)
