/*
 * Declares a ViewModel subclass that adds no fields or behaviour to ViewModel.
 */
package com.mileria.kassa.ui.settings

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel()
