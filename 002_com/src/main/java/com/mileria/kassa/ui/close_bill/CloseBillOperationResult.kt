/*
 * Runs the zposapi pass operation with the stored sum, rrn and cati. The mode argument is 1 when
 * MileRiaApplication.appState is 1, and 3 for any other state.
 */
package com.mileria.kassa.ui.close_bill

import android.content.Context

import com.veldenia.zposapi.Operation
import com.mileria.kassa.MileRiaApplication

class CloseBillOperationResult(
    private val context: Context,
    private val sum: Double,
    private val rrn: String,
    private val cati: String
)
{
    suspend operator fun invoke() = Operation.INSTANCE.PassOperation(context, if (MileRiaApplication.appState == 1) 1 else 3, sum, rrn, cati)
}
