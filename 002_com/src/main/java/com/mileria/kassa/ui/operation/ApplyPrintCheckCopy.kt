/*
 * Shows the loading dialog, then runs the "print_check_copy" check step for the given check.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.models.Check

internal suspend fun OperationFragment.applyPrintCheckCopy(check: Check) {
    showLoadingDialog()
    applyCheckStep(CloseCheckData(check, null, false, false), "print_check_copy")
}
