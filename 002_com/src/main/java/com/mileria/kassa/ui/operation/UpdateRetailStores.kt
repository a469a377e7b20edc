package com.mileria.kassa.ui.operation

import com.mileria.kassa.domain.MoySklad

//Refresh retail store settings from MoySklad

suspend fun OperationFragment.updateRetailStores() {
    // The handler closes the loading dialog whatever the outcome.
    MoySklad.updateRetailStores(requireContext(), UpdateStoresHandler(this))
}
