/*
 * Dialog click handler whose OK press re-runs the fragment's license check.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.ui.dialogs.QuestionDialog

class CheckSkoErrorClickHandler(private val fragment: KassaFragment): QuestionDialog.ClickHandler {
    override fun onOkClick() {
        fragment.checkLicense()
    }
}
