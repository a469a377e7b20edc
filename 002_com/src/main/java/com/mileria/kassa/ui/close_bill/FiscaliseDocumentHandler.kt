/*
 * Receives the SKO manager's result for the bill being closed. On error it hides the loading
 * dialog, then either returns a SKOERROR response to the SDK caller or shows the message on
 * screen. On success it reads the cheque number, date and uid from the JSON and, in MoySklad mode,
 * stores and sends the MoySklad records. It then builds a Check from the order and the payment
 * fields on screen, writes it to the journal and attaches it to closeCheckData. It may also cache
 * the goods, and it prints the document last.
 */
package com.mileria.kassa.ui.close_bill

import android.content.Intent
import android.widget.EditText
import android.widget.TextView

import by.calrimex.titansdk.response.BaseResponse
import by.calrimex.titansdk.response.CheckResponse
import by.calrimex.titansdk.response.DocResponse
import by.calrimex.titansdk.response.Statuses

import com.google.gson.Gson
import com.mileria.kassa.R
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.Order
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.CheckLine
import com.mileria.kassa.data.models.DocumentHeader
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toDoubleIgnoreComa

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class FiscaliseDocumentHandler(private val closeBillFragment: CloseBillFragment, private val skoOrder: Ref.ObjectRef<Order>): SkoManager.Handler
{
    override suspend fun onError(error: String)
    {
        closeBillFragment.hideLoadingDialog()

        if (closeBillFragment.callFromSdk)
        {
            // The three numeric fields of the error response are sent as 0.0.
            val sdkResponse = Gson().toJson(CheckResponse(DocResponse(BaseResponse(Statuses.SKOERROR, error)), 0.0, 0.0, 0.0))
            closeBillFragment.activity?.sendBroadcast(Intent(closeBillFragment.sdkAction).putExtra("titanSdkData", sdkResponse))
            // With callFromSdk set, the activity is finished after the broadcast only when
            // callByIntent is false.
            if (!closeBillFragment.callByIntent)
                closeBillFragment.activity?.finish()
        }
        else
            closeBillFragment.showSkoMessage(error)
    }

    override suspend fun onOk(json: JSONObject)
    {
        // getLong and getString throw JSONException when a key is missing, so a response without
        // chequeNumber, date or uid stops onOk before anything is saved or printed.
        val checkNo = json.getLong("chequeNumber")
        val regTime = json.getString("date")
        val shiftNo = json.getString("uid")

        if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD)
        {
            val checkNoStr = json.getLong("chequeNumber").toString()
            val regTimeStr = json.getString("date")
            // The boolean argument is true whenever appState is not 1, the same rule used for
            // isRefund below.
            val checkItem = MoySklad.chequeItem(checkNoStr, MoySklad.fromSKODate(regTimeStr), MileRiaApplication.appState != 1, KassaOrdersKeeper.currentOrder)
            withContext(Dispatchers.IO) {insertMoySkladItem(checkItem)}
            // The cheque record is inserted only when appState is 1, while the item is inserted in
            // every state.
            if (MileRiaApplication.appState == 1)
                withContext(Dispatchers.IO) {insertMoySkladCheque(json, checkItem)}

            // withContext suspends until the inserts finish, so sendDocument runs only after both
            // writes are done.
            MoySklad.sendDocument(closeBillFragment.requireContext())
        }

        val docHeader = DocumentHeader(checkNo.toString(), shiftNo, regTime, closeBillFragment.settingsKeeper.cashierName, skoOrder.element.totalPrice())
        // Net cash is the entered cash minus the displayed change, e.g. 50 entered with 12.30
        // change gives 37.70.
        var cash = closeBillFragment.requireView().findViewById<EditText>(R.id.cash).text.toString().toDoubleIgnoreComa() -
                closeBillFragment.requireView().findViewById<TextView>(R.id.sdacha).text.toString().toDoubleIgnoreComa()
        // Double subtraction can leave tails such as 37.6999…, so the value is rounded to 2
        // decimals with HALF_EVEN.
        cash = BigDecimal(cash).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        val card = closeBillFragment.requireView().findViewById<EditText>(R.id.card).text.toString().toDoubleIgnoreComa()
        val otherPayment = KassaOrdersKeeper.currentOrder.otherSum.toDouble()
        val onlineAmount = closeBillFragment.onlineSum
        val change = closeBillFragment.requireView().findViewById<TextView>(R.id.sdacha).text.toString().toDoubleIgnoreComa()
        val discount = skoOrder.element.totalDiscount.toDouble()
        val orderDiscountLabel = skoOrder.element.orderDiscount.label
        val isRefund = MileRiaApplication.appState != 1
        val fiscalcheck = Check(docHeader, isRefund, cash, card, otherPayment, onlineAmount, change, discount, orderDiscountLabel)
        // A fallback label is built from currentOrder's discount text and type label only when the
        // order discount has no label and its type is 1.
        if (fiscalcheck.discountLabel.isNullOrEmpty() && skoOrder.element.orderDiscount.type == 1)
            fiscalcheck.discountLabel = "Доп. скидка ${KassaOrdersKeeper.currentOrder.orderDiscount.readableDiscountText}${KassaOrdersKeeper.currentOrder.orderDiscount.typeLabel}"
        for (order in skoOrder.element.kassaOrders)
            // Each kassa order becomes one check line with an empty first field and its orderType
            // ordinal as the last argument.
            fiscalcheck.lines.add(CheckLine("", order.name, order.price, order.count, order.totalSum(), order.discountSum(), order.discountLabel(), order.orderType.ordinal))
        val checkJson = Gson().toJson(fiscalcheck)

        // appState 1 (a sale) maps to CHECK, any other state to REFUND.
        val docType = if (MileRiaApplication.appState == 1) DocTypes.CHECK else DocTypes.REFUND
        val journalItem = JournalItem(checkNo.toString(), docType, checkJson)
        MileRiaApplication.instance.saveTotape(journalItem)

        // The !! throws if closeCheckData has not been set by the time the SKO result arrives.
        closeBillFragment.closeCheckData!!.fiscalCheck = fiscalcheck

        // Goods are cached only outside MoySklad mode, when appState is 1 and goodsCashSize is
        // positive. The work runs on the IO dispatcher.
        if (MileRiaApplication.appMode != AppMode.POS_MOY_SKLAD && MileRiaApplication.appState == 1 && closeBillFragment.settingsKeeper.goodsCashSize > 0)
        {
            withContext(Dispatchers.IO) {
                saveGoodsCash(closeBillFragment, skoOrder.element)
            }
        }

        // Printing comes after the journal entry is saved and closeCheckData holds the fiscal
        // check.
        closeBillFragment.printDocument()
    }
}
