/*
 * Calls PassOperation on the Operation singleton with the fragment's context and 4.
 */
package com.mileria.kassa.ui.kassa

import com.veldenia.zposapi.Operation

suspend fun passOperationResult(fragment: KassaFragment) = Operation.INSTANCE.PassOperation(fragment.context, 4)
