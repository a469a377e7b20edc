/*
 * Suspend wrapper that opens the fragment's loading dialog.
 */
package com.mileria.kassa.ui.operation

suspend fun OperationFragment.showLoading() {
    showLoadingDialog()
}
