package com.mileria.kassa.ui.kassa

import com.mileria.kassa.ui.dialogs.InputMoneyDialog
import kotlinx.coroutines.launch

/**
 * Same as KassaWithdrawDialogHandler except the money order is created as a deposit (isDeposit true).
 */
class KassaDepositDialogHandler(private val fragment: KassaFragment): InputMoneyDialog.ClickHandler {
    override fun onOkClick(sum: Double) {
        // createMoneyOrder is started in the fragment's coroutine scope, so the dialog click
        // returns at once.
        fragment.launch {
            fragment.createMoneyOrder(sum, true)
        }
    }

    /**
     * No order is created on cancel, so the UI must be unlocked here.
     */
    override fun onCancelClick() {
        fragment.uiLocked = false
    }

}
