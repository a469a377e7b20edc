/*
 * Handles OK and Cancel from the input dialog that asks for the cati value. OK broadcasts the
 * fragment's zPos intent carrying sum, rrn and the entered number as "cati". Cancel clears the
 * fragment's uiLocked flag.
 */
package com.mileria.kassa.ui.close_bill

import com.mileria.kassa.ui.dialogs.InputDialog

class CloseBillCatiClickHandler(private val closeBillFragment: CloseBillFragment,
                                private val sum: Double,
                                private val rrn: String): InputDialog.ClickHandler
{
    override fun onOkClick(number: String)
    {
        closeBillFragment.activity?.sendBroadcast(closeBillFragment.zPosIntent().putExtra("sum", sum).putExtra("rrn", rrn).putExtra("cati", number))
    }

    override fun onCancelClick()
    {
        closeBillFragment.uiLocked = false
    }
}
