/*
 * Handler for the update notice, where OK resumes closing the shift.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.ui.dialogs.QuestionDialog

class CloseShiftUpdateClickHandler(private val fragment: KassaFragment): QuestionDialog.ClickHandler {
    override fun onOkClick() {
        fragment.continueCloseShift()
    }
}
