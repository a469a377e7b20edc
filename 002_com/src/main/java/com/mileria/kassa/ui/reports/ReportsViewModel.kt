/*
 * An empty ViewModel for the reports screen that holds no state.
 */
package com.mileria.kassa.ui.reports

import androidx.lifecycle.ViewModel

class ReportsViewModel : ViewModel() {
}
