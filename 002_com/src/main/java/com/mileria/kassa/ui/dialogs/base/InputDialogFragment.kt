/*
 * Lets dialog subclasses show or hide the soft keyboard through keyboardHelper. open works only
 * while the dialog exists, so the dialogs here call it from view.post after requestFocus, once a
 * field holds focus.
 */
package com.mileria.kassa.ui.dialogs.base

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment

/**
 * Base of the dialogs that take typed input; keyboardHelper shows and hides the soft keyboard for
 * the dialog's focused field.
 */
abstract class InputDialogFragment : DialogFragment() {

    val keyboardHelper = KeyboardHelper()

    inner class KeyboardHelper {
        fun open(context: Context) {
            // The mode is set first, so the window still asks for the keyboard when no field has
            // focus yet and the return below is taken.
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            val focused = dialog?.currentFocus ?: return
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT)
        }

        fun close(activity: Activity) {
            // Falls back to the activity's focused view; with neither, nothing is hidden.
            val focused = dialog?.currentFocus ?: activity.currentFocus ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focused.windowToken, 0)
        }
    }
}
