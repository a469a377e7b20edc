/*
 * OK passes the entered number to the fragment's rollback; cancel just resets uiLocked to false
 * instead.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.ui.dialogs.InputDialog

internal class RollbackInputHandler(
    private val fragment: OperationFragment,
) : InputDialog.ClickHandler {
    override fun onOkClick(number: String) {
        fragment.rollback(number)
    }

    override fun onCancelClick() {
        fragment.uiLocked = false
    }
}
