/*
 * Reacts to the register's reply when the given Check is rolled back. Errors go back to the SDK
 * caller by broadcast or are shown on screen. On success it journals a Rollback built from the
 * reply and the original check, syncs it in MoySklad mode, then asks PrintService to print it.
 */
package com.mileria.kassa.ui.operation

import android.content.Intent
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.DocTypes
import com.mileria.kassa.data.models.Check
import com.mileria.kassa.data.models.DocumentHeader
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.db.entity.MoySkladChequeItem
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toJsonString
import com.mileria.kassa.services.PrintService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class OperationFragmentRollbackHandler(private val mFragment: OperationFragment,
                                                private val mCheck: Check): SkoManager.Handler {
    override suspend fun onError(error: String) {
        mFragment.hideLoadingDialog()
        if (mFragment.callFromSdk) {
            mFragment.activity?.sendBroadcast(Intent("by.calrimex.titansdk.rollback").putExtra("titanSdkData", error.toJsonString("error")))
            // The activity is closed only for SDK calls not made by intent; intent callers keep it
            // open.
            if (!mFragment.callByIntent) mFragment.activity?.finish()
        }
        else mFragment.showSkoMessage(error)
    }

    override suspend fun onOk(data: JSONObject) {
        // The new document number, uid and date come from the reply, while the total is the
        // original check's.
        val header = DocumentHeader(data.getString("chequeNumber"),
            data.getString("uid"), data.getString("date"),
            mFragment.settingsKeeper.cashierName, mCheck.header.totalSum)
        // Links the rollback to the original cheque number and copies the original check's cash,
        // cashless and other sums.
        val rollback = Rollback(header, mCheck.header.chequeNumber, mCheck.cashSum,
            mCheck.cashlessSum, mCheck.otherSum)
        MileRiaApplication.instance.saveTotape(JournalItem(data.getString("chequeNumber"),
            DocTypes.ROLLBACK, Gson().toJson(rollback)))
        if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD) {
            val originCheque: MoySkladChequeItem? = withContext(Dispatchers.IO) {
                findOriginCheque(mCheck)
            }
            // If no original cheque is found, no rollback item is inserted, but sendDocument still
            // runs.
            if (originCheque != null) {
                withContext(Dispatchers.IO) {
                    insertRollbackItem(data, originCheque)
                }
            }
            MoySklad.sendDocument(mFragment.requireContext())
        }
        // Printing comes last, and the Rollback is passed as the data extra.
        val intentService = Intent(mFragment.context, PrintService::class.java)
        intentService.putExtra("action", "print_rollback")
        intentService.putExtra("data", rollback)
        mFragment.context?.startService(intentService)
    }
}
