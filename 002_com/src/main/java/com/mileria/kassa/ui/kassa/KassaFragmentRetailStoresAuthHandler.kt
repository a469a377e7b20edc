/*
 * On success calls the fragment's getMoneyAndOpenShift; on error it just hides the loading dialog.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.domain.MoySklad

class KassaFragmentRetailStoresAuthHandler(private val fragment: KassaFragment) : MoySklad.SimpleHandler
{
    override fun onOk()
    {
        fragment.getMoneyAndOpenShift()
    }

    override fun onError()
    {
        fragment.hideLoadingDialog()
    }
}
