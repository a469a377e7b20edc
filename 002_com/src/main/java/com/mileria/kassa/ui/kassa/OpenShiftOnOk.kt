package com.mileria.kassa.ui.kassa

/**
 * Opens the shift with the given sum by delegating to openShift.
 */
internal suspend fun KassaFragment.openShiftOnOk(sum: Double) {
    openShift(sum)
}
