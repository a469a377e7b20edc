/*
 * Reads the journal entry with key "0". When its decoded document is non-empty, it parses the
 * document into a ZReport and stores it in the shared reference.
 */
package com.mileria.kassa.ui.kassa

import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.ZReport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class KassaFragmentPrintZReportLoader(private val zReport: Ref.ObjectRef<ZReport>) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        MileRiaApplication.instance.database?.journalDao()?.getOne("0")?.also {
            // An empty document leaves zReport.element unchanged.
            if (it.decodeDocument().isNotEmpty())
                zReport.element = Gson().fromJson(it.decodeDocument(), ZReport::class.java)
        }
    }
}
