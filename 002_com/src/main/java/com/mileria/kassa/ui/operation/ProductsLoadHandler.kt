/*
 * Handles the result of a product load. Success launches a coroutine in the fragment that stores
 * the products, and failure only closes the loading dialog.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.data.moysklad.Product
import com.mileria.kassa.domain.MoySklad

import kotlinx.coroutines.launch

//Products load callback

class ProductsLoadHandler(private val fragment: OperationFragment) : MoySklad.ProductsHandler {
    override fun onOk(products: java.util.ArrayList<Product>) {
        fragment.launch {
            fragment.applyProducts(products)
        }
    }

    override fun onError() {
        fragment.hideLoadingDialog()
    }

}
