/*
 * Handles question dialog clicks: OK does nothing, and cancel calls the interface's onCancelClick.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.ui.dialogs.QuestionDialog

class CloseBillErrorClickHandler : QuestionDialog.ClickHandler {
    override fun onOkClick() {
    }

    override fun onCancelClick() {
        super.onCancelClick()
    }
}
