/*
 * Update-check callbacks used while closing a shift. An error, or any status other than NEWER,
 * lets the close go on at once. When a newer version is found, a dialog tells the user to install
 * it from Settings, and its OK handler resumes the close.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.domain.AppUpdater
import com.mileria.kassa.ui.dialogs.QuestionDialog

class CloseShiftUpdateCallbacks(private val fragment: KassaFragment): AppUpdater.Callbacks {

    override fun onError(error: String) {
        fragment.continueCloseShift()
    }

    override fun onCheckUpdateSuccess(fileName: String, updateStatus: AppUpdater.UpdateStatus) {
        // Only NEWER pauses the close; every other status continues straight away.
        when (updateStatus) {
            AppUpdater.UpdateStatus.NEWER -> QuestionDialog.newInstance(CloseShiftUpdateClickHandler(fragment), "Менеджер обновлений", "Найдена новая версия программы!\n" +
                "Для установки обновлений перейдите в \"Настройки\"", "OK", "", true)
                .show(fragment.childFragmentManager, "update_dialog")
            else -> fragment.continueCloseShift()
        }
    }
}
