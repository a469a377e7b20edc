/*
 * Requests shift info, and CloseBillShiftHandler decides whether the fragment fiscalises.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.domain.SkoManager

internal suspend fun CloseBillFragment.checkShiftInfo() {
    SkoManager.shiftInfo(CloseBillShiftHandler(this@checkShiftInfo))
}
