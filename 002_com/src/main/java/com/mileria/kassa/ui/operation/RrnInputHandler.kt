/*
 * First prompt of the type 2 flow: OK broadcasts a fresh zPosIntent carrying the sum and the
 * entered RRN, still without a CATI.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.ui.dialogs.InputDialog

internal class RrnInputHandler(
    private val fragment: OperationFragment,
    private val sum: Double,
) : InputDialog.ClickHandler {
    override fun onOkClick(number: String) {
        fragment.activity?.sendBroadcast(
            fragment.zPosIntent().putExtra("sum", sum).putExtra("rrn", number)
        )
    }
}
