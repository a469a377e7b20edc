/*
 * OK hands the entered number to printCheckCopy; cancel only clears the fragment's uiLocked flag,
 * with nothing printed.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.ui.dialogs.InputDialog

internal class PrintCheckCopyInputHandler(
    private val fragment: OperationFragment,
) : InputDialog.ClickHandler {
    override fun onOkClick(number: String) {
        fragment.printCheckCopy(number)
    }

    override fun onCancelClick() {
        fragment.uiLocked = false
    }
}
