/*
 * Declares a ViewModel with no fields or methods for the customer order screen.
 */
package com.mileria.kassa.ui.customer_order

import androidx.lifecycle.ViewModel

class CustomerOrderViewModel : ViewModel()
