/*
 * Handles the outcome of a money order sent through SkoManager, for the sum and deposit flag given
 * at construction. A failure closes the loading dialog, then either broadcasts the error to the
 * SDK caller or shows it on screen. A success builds a MoneyOrder from the reply, saves it to the
 * journal tape, records and sends it in POS_MOY_SKLAD mode, and then starts PrintService.
 */
package com.mileria.kassa.ui.kassa

import android.content.Intent
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.models.DocumentHeader
import com.mileria.kassa.data.models.MoneyOrder
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toJsonString
import com.mileria.kassa.services.PrintService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class MoneyOrderHandler(
    private val fragment: KassaFragment,
    private val sum: Double,
    private val isDeposit: Boolean
) : SkoManager.Handler {

    override suspend fun onError(error: String) {
        fragment.hideLoadingDialog()
        if (fragment.callFromSdk) {
            val resultIntent = Intent(fragment.sdkAction)
            // The error text is wrapped as JSON under the key "error".
            resultIntent.putExtra("titanSdkData", error.toJsonString("error"))
            fragment.activity?.sendBroadcast(resultIntent)
            // Intent callers keep the activity open; other SDK callers have it finished once the
            // broadcast is sent.
            if (fragment.callByIntent)
                return
            fragment.activity?.finish()
        } else {
            fragment.showSkoMessage(error)
        }
    }

    override suspend fun onOk(data: JSONObject) {
        fragment.run {
            refreshShiftInfo()
            // getString throws if chequeNumber, uid or date is missing, so nothing is then saved,
            // sent or printed.
            val header = DocumentHeader(
                data.getString("chequeNumber"),
                data.getString("uid"),
                data.getString("date"),
                settingsKeeper.cashierName,
                sum
            )
            val moneyOrder = MoneyOrder(header, isDeposit)
            // The journal entry is keyed by cheque number and stores the whole order as Gson JSON.
            MileRiaApplication.instance.saveTotape(JournalItem(moneyOrder.header.chequeNumber, DocTypes.MONEY_ORDER, Gson().toJson(moneyOrder)))
            if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
                // The insert runs on the IO dispatcher and completes before sendDocument is
                // called.
                withContext(Dispatchers.IO) {
                    MileRiaApplication.instance.database?.moySkladDao()?.insert(MoySklad.moneyOrderItem(data.getString("chequeNumber"), MoySklad.fromSKODate(data.getString("date")), sum, isDeposit))
                }
                MoySklad.sendDocument(fragment.requireContext())
            }
            val intent = Intent(context, PrintService::class.java)
            intent.putExtra("action", "print_money_order")
            intent.putExtra("data", moneyOrder)
            context?.startService(intent)
        }
    }
}
