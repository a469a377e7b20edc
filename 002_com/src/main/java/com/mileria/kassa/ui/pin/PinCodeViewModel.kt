/*
 * Lifecycle-scoped ViewModel for the PIN code screen, with a checkPin method taking a PIN string.
 */
package com.mileria.kassa.ui.pin

import androidx.lifecycle.ViewModel

class PinCodeViewModel: ViewModel() {
    fun checkPin(pin: String) {

    }
}
