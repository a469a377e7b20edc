/*
 * Decides after a shift-info request whether the bill can be fiscalised. An error still
 * fiscalises, while a reply is first checked for enough cash to pay the change.
 */
package com.mileria.kassa.ui.close_bill

import android.widget.Toast
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.getDoubleIfExist
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import org.json.JSONObject

class CloseBillShiftHandler(private val owner: CloseBillFragment) : SkoManager.Handler {
    override suspend fun onError(error: String) {
        owner.fiscaliseDocument()
    }

    override suspend fun onOk(data: JSONObject) {
        var sum= 0.0
        // The let block yields Unit, so run executes only when sumOfMoney is absent. For example,
        // 50.0 in cash against surrender "70.5" blocks fiscalisation.
        data.getDoubleIfExist("sumOfMoney")?.let {
            sum = it
        }?: run {
            sum = SkoInfoKeeper.shiftInfo.sumOfSales
        }
        if(sum < KassaOrdersKeeper.currentOrder.surrender.toDoubleIgnoreComa()){
            Toast.makeText(owner.context,"В кассе недостаточно средств для выдачи сдачи",Toast.LENGTH_LONG).show()
            owner.hideLoadingDialog()
        }else{
            owner.fiscaliseDocument()
        }
    }
}
