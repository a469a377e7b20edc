/*
 * Lifecycle-scoped ViewModel for the operation screen, with a checkPin method taking a PIN string.
 */
package com.mileria.kassa.ui.operation

import androidx.lifecycle.ViewModel

class OperationViewModel: ViewModel() {
    fun checkPin(pin: String) {

    }
}
