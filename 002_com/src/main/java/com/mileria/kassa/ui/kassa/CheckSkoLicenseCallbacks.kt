/*
 * Licensing callbacks for the fragment: success re-runs the license check, and an error shows the
 * message in a dialog whose OK press retries it.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.domain.AppLicenser
import com.mileria.kassa.ui.dialogs.QuestionDialog

class CheckSkoLicenseCallbacks(private val fragment: KassaFragment): AppLicenser.Callbacks {

    override fun onSuccess() {
        fragment.checkLicense()
    }

    override fun onError(error: String) {
        // The same fragment is passed on so that OK retries through it.
        QuestionDialog.newInstance(CheckSkoErrorClickHandler(fragment), "ВНИМАНИЕ!!!", error, "OK","", true)
            .show(fragment.childFragmentManager, "QuestionDialog")
    }

}
