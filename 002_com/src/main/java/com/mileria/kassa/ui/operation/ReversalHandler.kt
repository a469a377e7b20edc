/*
 * Takes the receipt number typed for a GTPOS reversal and builds a reversal order from that number
 * and the sum entered earlier. It then starts the GT POS app's launch activity with that order for
 * a result, and shows an error toast if the app cannot be found or started.
 */
package com.mileria.kassa.ui.operation

import android.content.Intent
import android.widget.Toast

import com.mileria.kassa.ui.dialogs.InputDialog


import mdd.libs.gtpos.connect.GTConnectOrder

//GT POS reversal callback

class ReversalHandler(private val sum: Double, private val fragment: OperationFragment): InputDialog.ClickHandler {
    override fun onOkClick(number: String) {
        val orderData = HashMap<String, String>().apply {
            put("OperationType", "Reversal")
            // The amount is sent without a separator, so 12.5 becomes "12.50" and then "1250".
            // Removing the comma covers locales that format the decimal with a comma.
            put("Amount", String.format("%.2f", sum).replace(",", "").replace(".", ""))
            put("OriginalCode", number)
            put("Currency", "BYN")
        }

        val componentName = fragment.activity?.packageManager
                ?.getLaunchIntentForPackage("by.a3c.gtpos")?.component
        // A null component means the app is not installed or has no launch intent.
        if (componentName == null) {
            Toast.makeText(fragment.context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG)
                    .show()
            return
        }

        val intent = Intent().apply {
            setClassName("by.a3c.gtpos", componentName.className)
            putExtra("GTConnectOrder", GTConnectOrder(orderData))
        }

        try {
            fragment.startActivityForResult(intent, 200)
        } catch (e: Exception) {
            Toast.makeText(fragment.context, "Ошибка запуска ПО для оплаты картой", Toast.LENGTH_LONG)
                    .show()
        }
    }

}
