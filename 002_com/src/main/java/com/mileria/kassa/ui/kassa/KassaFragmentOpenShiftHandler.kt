/*
 * Reacts to the outcome of a shift-opening request made through SkoManager. When the fragment was
 * called from the SDK, the result goes back as an openShift broadcast, with the error as JSON or
 * an empty object. Otherwise the fragment's screen is refreshed. On success in the non-SDK path, a
 * nonzero sum also creates a money order, and opening the main screen is deferred to a finalizer.
 */
package com.mileria.kassa.ui.kassa

import android.content.Intent
import com.mileria.kassa.MainActivity
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.AppMode
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.toJsonString
import org.json.JSONObject

internal class KassaFragmentOpenShiftHandler(private val fragment: KassaFragment, private val sum: Double) : SkoManager.Handler
{
    override suspend fun onError(error: String)
    {
        fragment.hideLoadingDialog()
        if (fragment.callFromSdk)
        {
            fragment.activity?.sendBroadcast(Intent("by.calrimex.titansdk.openShift").also { it.putExtra("titanSdkData", error.toJsonString("error")) })
            // An SDK call that came by intent keeps the activity open; any other SDK call ends it
            // after the broadcast.
            if (!fragment.callByIntent)
                fragment.activity?.finish()
        }
        else
        {
            fragment.showSkoMessage(error)
            fragment.refreshShiftInfo()
            fragment.updateStatus()
            fragment.setupUI()
        }
    }

    override suspend fun onOk(data: JSONObject)
    {
        // Set before the branch, so both the SDK path and the UI path see the new state.
        MileRiaApplication.appState = 1
        if (fragment.callFromSdk)
        {
            fragment.activity?.sendBroadcast(Intent("by.calrimex.titansdk.openShift").also { it.putExtra("titanSdkData", "{}") })
            if (!fragment.callByIntent)
                fragment.activity?.finish()
        }
        else
        {
            if (MileRiaApplication.appMode == AppMode.POS_MOY_SKLAD)
                SkoManager.xReport(OpenShiftHandler(fragment))
            // With a zero sum there is no money order, so the main screen opens at once. For
            // example, 0.0 takes this branch, while 150.0 creates an order first.
            if (sum == .0)
            {
                fragment.hideLoadingDialog()
                (fragment.activity as MainActivity).openMainScreen()
            }
            else
            {
                fragment.setFinalizer(OpenMainScreenAction(fragment))
                fragment.createMoneyOrder(sum, true, true)
                fragment.refreshShiftInfo()
                fragment.updateStatus()
                fragment.setupUI()
            }
        }
    }
}
