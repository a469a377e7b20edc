/*
 * Holds a checkPin entry point that takes a PIN and performs no work.
 */
package com.mileria.kassa.ui.main

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {

    fun checkPin(pin: String) {

    }

}
