/*
 * An AndroidX ViewModel subclass that declares no members or state.
 */
package com.mileria.kassa.ui.kassa

import androidx.lifecycle.ViewModel

class KassaViewModel : ViewModel()
{

}
