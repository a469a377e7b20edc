/*
 * A suspend function object that calls PassOperation with the fragment's context and 5, and
 * returns the resulting string array.
 */
package com.mileria.kassa.ui.kassa

import com.veldenia.zposapi.Operation
import kotlinx.coroutines.CoroutineScope

internal class KassaFragmentOpenShiftOperationResult(private val fragment: KassaFragment) : suspend (CoroutineScope) -> Array<String>
{
    override suspend fun invoke(scope: CoroutineScope) = Operation.INSTANCE.PassOperation(fragment.context, 5)
}
