/*
 * Declares a ViewModel subclass with no state or methods of its own.
 */
package com.mileria.kassa.ui.sale

import androidx.lifecycle.ViewModel

class SaleViewModel: ViewModel()
