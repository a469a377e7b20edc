/*
 * Copies the shift totals from an SKO reply into the shared SkoInfoKeeper.shiftInfo; errors are
 * ignored.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.extensions.getDoubleIfExist
import org.json.JSONObject

internal class KassaFragmentRefreshShiftInfoHandler : SkoManager.Handler
{
    override suspend fun onError(error: String)
    {
    }

    override suspend fun onOk(data: JSONObject)
    {
        // Each sum is replaced only when the reply contains its key, and a missing key keeps the
        // old value. For example, a reply holding only sumOfSales updates that sum and leaves the
        // other four untouched.
        SkoInfoKeeper.shiftInfo.sumOfSales = data.getDoubleIfExist("sumOfSales") ?: SkoInfoKeeper.shiftInfo.sumOfSales
        SkoInfoKeeper.shiftInfo.sumOfMoney = data.getDoubleIfExist("sumOfMoney") ?: SkoInfoKeeper.shiftInfo.sumOfMoney
        SkoInfoKeeper.shiftInfo.sumOfDeposit = data.getDoubleIfExist("sumOfDeposit") ?: SkoInfoKeeper.shiftInfo.sumOfDeposit
        SkoInfoKeeper.shiftInfo.sumOfReturns = data.getDoubleIfExist("sumOfReturns") ?: SkoInfoKeeper.shiftInfo.sumOfReturns
        SkoInfoKeeper.shiftInfo.sumOfWithdraws = data.getDoubleIfExist("sumOfWithdraws") ?: SkoInfoKeeper.shiftInfo.sumOfWithdraws
    }
}
