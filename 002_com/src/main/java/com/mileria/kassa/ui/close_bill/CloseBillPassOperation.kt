/*
 * Runs the zposapi pass operation with mode 0 only, passing no sum, rrn or cati.
 */
package com.mileria.kassa.ui.close_bill

import android.content.Context

import com.veldenia.zposapi.Operation

class CloseBillPassOperation(private val context: Context)
{
    suspend operator fun invoke() = Operation.INSTANCE.PassOperation(context, 0)
}
