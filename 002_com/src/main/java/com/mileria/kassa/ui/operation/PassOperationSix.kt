/*
 * Sends zPOS operation type 6 with only the context, running the blocking call on the IO
 * dispatcher. The toast with the status description appears either way; only the log level
 * changes: error when the code at index 0 differs from "0", debug otherwise.
 */
package com.mileria.kassa.ui.operation

import android.util.Log
import android.widget.Toast
import com.veldenia.zposapi.Operation
import com.mileria.kassa.domain.CardPaymentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OperationFragment.passOperationSix() {
    val result = withContext(Dispatchers.IO) {
        Operation.INSTANCE.PassOperation(context, 6)
    }
    if (result[0] != "0") {
        Log.e(CardPaymentType.ZPOS.toString(), "OperationType: 6 " + "StatusCode: " + result[0] + " StatusDesc: " + result[1])
        Toast.makeText(context, CardPaymentType.ZPOS.toString() + ": " + result[1], Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, CardPaymentType.ZPOS.toString() + ": " + result[1], Toast.LENGTH_LONG).show()
        Log.d(CardPaymentType.ZPOS.toString(), "OperationType: 6 " + "StatusCode: " + result[0] + " StatusDesc: " + result[1])
    }
}
