/*
 * Handles the amount typed in the money dialog. Both OK and cancel unlock the UI, and a positive
 * sum starts the card operation chosen by the configured card payment type.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.domain.CardPaymentType
import com.mileria.kassa.ui.dialogs.InputDialog
import com.mileria.kassa.ui.dialogs.InputMoneyDialog

class MoneyInputHandler(private val fragment: OperationFragment) : InputMoneyDialog.ClickHandler {
    override fun onOkClick(sum: Double) {
        fragment.uiLocked = false

        // A zero or negative sum stops here, with the UI already unlocked.
        if (sum <= 0.0) {
            return
        }

        when(fragment.settingsKeeper.cardPaymentType) {
            CardPaymentType.ZPOS -> {
                fragment.activity?.sendBroadcast(fragment.zPosIntent().putExtra("sum", sum))
            }
            CardPaymentType.GTPOS -> {
                // For GTPOS, the handler first asks for the number of the receipt to cancel, and
                // ReversalHandler carries the sum on to the reversal.
                InputDialog.newInstance(ReversalHandler(sum, fragment), "", "Номер отменяемого чека", "", true)
                        .show(fragment.childFragmentManager, "card_number")
            }
            else -> {}
        }
    }

    override fun onCancelClick() {
        fragment.uiLocked = false
    }
}
