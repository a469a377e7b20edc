/*
 * Completes the second prompt of the type 2 operation: OK broadcasts a fresh zPosIntent carrying
 * the stored sum and RRN plus the entered CATI.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.ui.dialogs.InputDialog

internal class CatiInputHandler(
    private val fragment: OperationFragment,
    private val sum: Double,
    private val rrn: String,
) : InputDialog.ClickHandler {
    override fun onOkClick(number: String) {
        fragment.activity?.sendBroadcast(
            fragment.zPosIntent()
                .putExtra("sum", sum)
                .putExtra("rrn", rrn)
                .putExtra("cati", number)
        )
    }
}
