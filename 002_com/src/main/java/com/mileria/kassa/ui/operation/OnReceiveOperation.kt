/*
 * Runs card operation type 2 from a broadcast intent in stages. A missing RRN or CATI opens an
 * input dialog whose handler broadcasts the extras again with that value added, and only when both
 * are present does the call reach the zPOS library. That blocking call runs on the IO dispatcher
 * between the loading dialog calls, and its status array is reported by toast and log.
 */
package com.mileria.kassa.ui.operation

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.veldenia.zposapi.Operation
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.ui.dialogs.InputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OperationFragment.onReceiveOperation(intent: Intent?, context: Context) {
    intent ?: return
    // A missing sum extra becomes 0.0, and nothing rejects that value.
    val sum = intent.getDoubleExtra("sum", 0.0)
    var rrn = intent.getStringExtra("rrn") ?: ""
    if (rrn.isEmpty()) {
        InputDialog.newInstance(
            RrnInputHandler(this, sum), "", "RRN:"
        ).show(childFragmentManager, "QuestionDialog")
        return
    }

    var cati = intent.getStringExtra("cati") ?: ""
    if (cati.isEmpty()) {
        InputDialog.newInstance(
            CatiInputHandler(this, sum, rrn), "", "CATI:"
        ).show(childFragmentManager, "QuestionDialog")
        return
    }

    showLoadingDialog()
    val ctx = context
    val result: Array<String> = withContext(Dispatchers.IO) {
        Operation.INSTANCE.PassOperation(ctx, 2, sum, rrn, cati)
    }
    hideLoadingDialog()
    // Index 0 holds the status code, where "0" means success, and index 1 holds its description;
    // indexes 2 and 3 are read only on success.
    if (result[0] != "0") {
        Log.e(CardPaymentType.ZPOS.toString(), "OperationType: 2 " + "StatusCode: " + result[0] + " StatusDesc: " + result[1])
        Toast.makeText(context, CardPaymentType.ZPOS.toString() + ": " + result[1], Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, CardPaymentType.ZPOS.toString() + ": " + result[1], Toast.LENGTH_LONG).show()
        Log.d(CardPaymentType.ZPOS.toString(), "OperationType: 2 " + "StatusCode: " + result[0] + " StatusDesc: " + result[1] + " RRN: " + result[2] + " CATI: " + result[3])
    }
}
