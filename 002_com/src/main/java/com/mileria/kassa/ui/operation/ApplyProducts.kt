/*
 * Saves freshly loaded products off the main thread, then confirms with a toast and closes the
 * loading dialog.
 */
package com.mileria.kassa.ui.operation

import android.widget.Toast

import com.mileria.kassa.data.moysklad.Product

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OperationFragment.applyProducts(products: java.util.ArrayList<Product>) {
    // The database work runs on IO, and the toast and dialog calls after it run back in the
    // caller's context.
    withContext(Dispatchers.IO) {
        replaceProducts(products)
    }

    Toast.makeText(context, "Товары успешно загружены!", Toast.LENGTH_LONG)
            .show()

    hideLoadingDialog()
}
