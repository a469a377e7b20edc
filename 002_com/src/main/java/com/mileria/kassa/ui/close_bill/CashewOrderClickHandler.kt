/*
 * Handles the QR code dialog's buttons for a Cashew order: OK locks the fragment's UI and waits
 * for payment, and cancel does nothing.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.ui.dialogs.QRCodeDialog
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CashewOrderClickHandler(
    private val fragment: CloseBillFragment,
    private val sum: Double,
    private val data: JSONObject,
) : QRCodeDialog.ClickHandler {
    override fun onOkClick() {
        fragment.uiLocked = true
        fragment.launch {
            fragment.showLoadingDialog()
        }
        fragment.launch {
            // A missing orderId in data makes getString throw JSONException inside this coroutine.
            fragment.waitCashewPayment(sum, data.getString("orderId"))
        }
    }

    override fun onCancelClick() { }
}
