/*
 * Answers the confirmation dialog on the bill-closing screen; both buttons unlock the fragment's
 * UI. When the screen came from the SDK, OK clears the current bill and broadcasts a cancelled
 * CheckResponse as JSON to sdkAction. Otherwise OK copies the card and other-sum fields into the
 * current order and returns to the main screen.
 */
package com.mileria.kassa.ui.close_bill

import android.content.Intent
import android.widget.EditText
import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.Statuses
import com.google.gson.Gson
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.ui.dialogs.QuestionDialog

class CloseBillQuestionHandler(private val owner: CloseBillFragment) : QuestionDialog.ClickHandler {
    override fun onOkClick() {
        owner.uiLocked = false
        if (owner.callFromSdk) {
            KassaOrdersKeeper.currentOrder.clearBill()
            // The check is reported with CANCELED status and all three amounts set to 0.0.
            val fis = Gson().toJson(
                CheckResponse(
                    DocResponse(BaseResponse(Statuses.CANCELED)),
                    0.0,
                    0.0,
                    0.0
                )
            )
            val answer = Intent(owner.sdkAction)
            answer.putExtra("titanSdkData", fis)
            owner.activity?.sendBroadcast(answer)
            // The activity is finished only when callByIntent is false.
            if (!owner.callByIntent) owner.activity?.finish()
        } else {
            // A field that parses to 0.0 is skipped, so the order keeps any cashless or other sum
            // it already held.
            if (owner.requireView().findViewById<EditText>(R.id.card).text.toString()
                    .toDoubleIgnoreComa() != 0.0
            ) {
                KassaOrdersKeeper.currentOrder.setCashlesSum(
                    owner.requireView().findViewById<EditText>(R.id.card).text.toString()
                        .toDoubleIgnoreComa())
            }
            if (owner.requireView().findViewById<EditText>(R.id.otherSum).text.toString()
                    .toDoubleIgnoreComa() != 0.0
            ) {
                KassaOrdersKeeper.currentOrder.setOtherSum(
                    owner.requireView().findViewById<EditText>(R.id.otherSum).text.toString()
                        .toDoubleIgnoreComa())
            }
            (owner.activity as MainActivity).openMainScreen()
        }
    }

    override fun onCancelClick() {
        owner.uiLocked = false
    }
}
