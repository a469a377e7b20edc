/*
 * Completes a card payment from an Intent. It reads the sum, rrn and cati extras, runs the
 * terminal operation on the IO dispatcher, then adds the sum to the card field. When appState is 2
 * and a reference is missing, it opens an input dialog and stops, handing what it already has to
 * the dialog's handler. A 998 status leads to repeated CloseBillPassOperation calls, and after the
 * sum is recorded the bill may close itself.
 */
package com.mileria.kassa.ui.close_bill

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.ui.dialogs.InputDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CloseBillFragment.handleCloseBillIntent(intent: Intent?, context: Context) {
    intent ?: return
    // A missing "sum" extra becomes 0.0, which is still passed on and added.
    val sum = intent.getDoubleExtra("sum", 0.0)
    var rrn = intent.getStringExtra("rrn") ?: ""
    if (MileRiaApplication.appState == 2 && rrn.isEmpty()) {
        InputDialog
            .newInstance(
                CloseBillRrnClickHandler(this@handleCloseBillIntent, sum),
                "",
                "RRN:"
            )
            .show(childFragmentManager, "QuestionDialog")
        return
    }
    var cati = intent.getStringExtra("cati") ?: ""
    if (MileRiaApplication.appState == 2 && cati.isEmpty()) {
        InputDialog
            .newInstance(
                CloseBillCatiClickHandler(this@handleCloseBillIntent, sum, rrn),
                "",
                "CATI:"
            )
            .show(childFragmentManager, "QuestionDialog")
        return
    }
    showLoadingDialog()
    // In the result, index 0 holds the status code and index 1 the description; the success log
    // also reads rrn and cati from indexes 2 and 3.
    var result = withContext(Dispatchers.IO) {
        CloseBillOperationResult(context, sum, rrn, cati)()
    }

    // Code "0" shows the description and falls through to recording the sum.
    if (result[0] == "0") {
        Toast
            .makeText(
                context,
                "${CardPaymentType.ZPOS}: ${result[1]}",
                Toast.LENGTH_LONG
            )
            .show()
        // The logged operation type is 1 when appState is 1, and 3 for any other state.
        Log.d(CardPaymentType.ZPOS.toString(),
            "OperationType: ${if (MileRiaApplication.appState == 1) 1 else 3} StatusCode: ${result[0]} StatusDesc: ${result[1]} RRN: ${result[2]} CATI: ${result[3]}")
    } else {
        Log.e(CardPaymentType.ZPOS.toString(),
            "OperationType: ${if (MileRiaApplication.appState == 1) 1 else 3} StatusCode: ${result[0]} StatusDesc: ${result[1]}")
        // Any code other than 0 or 998 ends the flow: the dialog is hidden and nothing is added.
        if (result[0] != "998") {
            Toast
                .makeText(
                    context,
                    "${CardPaymentType.ZPOS}: ${result[1]}",
                    Toast.LENGTH_LONG
                )
                .show()
            hideLoadingDialog()
            return
        } else {
            Toast
                .makeText(
                    context,
                    "${CardPaymentType.ZPOS}: ${result[1]}",
                    Toast.LENGTH_LONG
                )
                .show()
            // status 998: repeat the follow-up operation until it no longer reports 998
            do {
                result = withContext(Dispatchers.IO) {
                    CloseBillPassOperation(context)()
                }
                // Each pass shows a toast only for a non-zero code; every pass is logged with
                // operation type 0.
                if (result[0] != "0") {
                    Toast
                        .makeText(
                            context,
                            "${CardPaymentType.ZPOS}: ${result[1]}",
                            Toast.LENGTH_LONG
                        )
                        .show()
                    Log.e(
                        CardPaymentType.ZPOS.toString(),
                        "OperationType: 0 StatusCode: ${result[0]} StatusDesc: ${result[1]}"
                    )
                } else {
                    Log.d(
                        CardPaymentType.ZPOS.toString(),
                        "OperationType: 0 StatusCode: ${result[0]} StatusDesc: ${result[1]}"
                    )
                }
            } while ((result[0] == "998"))
        }
    }
    // Reached after code "0", or once the 998 loop ends.
    addCardSum(sum)
    hideLoadingDialog()
    // Auto-close needs the setting on and an exact Double match, e.g. subTotalSum 12.5 against
    // card text "12.5" clicks close, but 12.49 does not.
    if (settingsKeeper.autoCloseCheque && subTotalSum == this@handleCloseBillIntent.requireView().findViewById<EditText>(R.id.card).text.toString()
            .toDoubleIgnoreComa()
    ) {
        this@handleCloseBillIntent.requireView().findViewById<TextView>(R.id.close).callOnClick()
    }
}
