/*
 * Handles the input dialog that asks for the rrn. OK broadcasts the zPos intent with the stored
 * sum and the entered number as "rrn". Cancel clears uiLocked.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.ui.dialogs.InputDialog

class CloseBillRrnClickHandler(private val closeBillFragment: CloseBillFragment, private val sum: Double): InputDialog.ClickHandler
{
    override fun onOkClick(number: String)
    {
        closeBillFragment.activity?.sendBroadcast(closeBillFragment.zPosIntent().putExtra("sum", sum).putExtra("rrn", number))
    }

    override fun onCancelClick()
    {
        closeBillFragment.uiLocked = false
    }
}
