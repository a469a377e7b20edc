/*
 * A ViewModel whose single method takes the pin string that its close-bill screen passes in.
 */
package com.mileria.kassa.ui.close_bill

import androidx.lifecycle.ViewModel

class CloseBillViewModel : ViewModel() {

    fun checkPin(pin: String) {
    }
}
