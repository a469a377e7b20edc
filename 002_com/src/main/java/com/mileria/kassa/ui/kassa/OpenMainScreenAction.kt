/*
 * Callback that makes the fragment's MainActivity host open the main screen.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MainActivity

class OpenMainScreenAction(private val fragment: KassaFragment): () -> Unit {
    override fun invoke() {
        (fragment.activity as MainActivity).openMainScreen()
    }
}
