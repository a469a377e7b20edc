/*
 * Answers the money-input dialog for a withdrawal: OK creates a money order in the fragment's
 * coroutine scope with false as its second argument.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.ui.dialogs.InputMoneyDialog
import kotlinx.coroutines.launch

class KassaWithdrawDialogHandler(private val fragment: KassaFragment): InputMoneyDialog.ClickHandler {
    override fun onOkClick(sum: Double) {
        fragment.launch {
            fragment.createMoneyOrder(sum, false)
        }
    }
    /**
     * Cancel only releases the UI lock.
     */
    override fun onCancelClick() {
        fragment.uiLocked = false
    }
}
