/*
 * Reacts to Cashew payment responses for a bill being closed, keeping the amount and order id so
 * each outcome can call back into CloseBillFragment. A "prepared" status asks the fragment to
 * confirm the order, and "confirmed" records the card sum. The "annulled", "canceled" and
 * "expired" statuses only show a toast and hide the loading dialog. Any other status, or a reply
 * without one, polls again through waitCashewPayment.
 */
package com.mileria.kassa.ui.close_bill

import android.widget.Toast
import com.mileria.kassa.domain.Cashew
import kotlinx.coroutines.launch
import org.json.JSONObject

class CloseBillCashewHandler(
    private val owner: CloseBillFragment,
    private val sum: Double,
    private val orderId: String
) : Cashew.Handler {
    override fun onError(error: String) {
        // Once the fragment has no context, all UI work is skipped and the loading dialog is left
        // as it is.
        if (owner.context == null) return
        Toast.makeText(owner.context, error, Toast.LENGTH_LONG)
            .show()
        owner.hideLoadingDialog()
    }

    override fun onOk(data: JSONObject) {
        if (owner.context == null) return
        if (data.has("status")) {
            data.getString("status")?.let { orderStatus ->
                when(orderStatus){
                    "prepared" -> {
                        owner.confirmCashewOrder(sum, orderId)
                        return
                    }
                    "confirmed" -> {
                        owner.addCardSum(sum)
                        Toast.makeText(owner.context, "Оплата подтверждена", Toast.LENGTH_LONG)
                            .show()
                        owner.hideLoadingDialog()
                        return
                    }
                    "annulled" -> {
                        Toast.makeText(owner.context, "Заявка на оплату аннулирована", Toast.LENGTH_LONG)
                            .show()
                        owner.hideLoadingDialog()
                        return
                    }
                    "canceled" -> {
                        Toast.makeText(owner.context, "Заявка на оплату отменена", Toast.LENGTH_LONG)
                            .show()
                        owner.hideLoadingDialog()
                        return
                    }
                    "expired" -> {
                        Toast.makeText(owner.context, "Время ожидания истекло", Toast.LENGTH_LONG)
                            .show()
                        owner.hideLoadingDialog()
                        return
                    }
                }
            }
        }
        // Reached only for an unknown status or a reply without "status", because every handled
        // branch returns; polling runs in the fragment's coroutine scope.
        owner.launch {
            owner.waitCashewPayment(sum, orderId)
        }
    }
}
