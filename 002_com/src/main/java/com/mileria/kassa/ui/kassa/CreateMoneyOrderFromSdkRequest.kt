/*
 * Starts a money order with the sum and deposit flag from sdkMoneyOrderRequest.
 */
package com.mileria.kassa.ui.kassa

internal suspend fun KassaFragment.createMoneyOrderFromSdkRequest() {
    createMoneyOrder(
        sdkMoneyOrderRequest.totalSum,
        sdkMoneyOrderRequest.isDeposit
    )
}
