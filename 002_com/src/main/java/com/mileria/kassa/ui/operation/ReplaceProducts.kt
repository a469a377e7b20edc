/*
 * Replaces every stored product with the given list. If the database is null, both the clear and
 * the insert are skipped.
 */
package com.mileria.kassa.ui.operation

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.moysklad.Product

suspend fun replaceProducts(products: java.util.ArrayList<Product>) {
    // clear old data
    MileRiaApplication.instance.database?.moySkladProductsDao()?.clear()
    MileRiaApplication.instance.database?.moySkladProductsDao()?.insertMany(products)
}
