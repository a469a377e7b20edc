/*
 * Links the money input dialog to the fragment: a confirmed sum starts payCashew, and cancelling
 * unlocks the UI.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.ui.dialogs.InputMoneyDialog

class CloseBillMoneyHandler(private val owner: CloseBillFragment) : InputMoneyDialog.ClickHandler {
    override fun onOkClick(sum: Double) {
        owner.payCashew(sum)
    }

    override fun onCancelClick() {
        owner.uiLocked = false
    }
}
