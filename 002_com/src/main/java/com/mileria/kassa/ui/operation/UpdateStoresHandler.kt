package com.mileria.kassa.ui.operation

import android.widget.Toast

import com.mileria.kassa.domain.MoySklad

/**
 * Handles the retail store settings refresh. Both outcomes close the loading dialog, and only
 * success also shows a confirmation toast.
 */
class UpdateStoresHandler(private val fragment: OperationFragment) : MoySklad.SimpleHandler {
    override fun onOk() {
        Toast.makeText(fragment.context, "Настройки торговой точки обновлены успешно!",
                Toast.LENGTH_LONG)
                .show()

        fragment.hideLoadingDialog()
    }

    override fun onError() {
        fragment.hideLoadingDialog()
    }

}
