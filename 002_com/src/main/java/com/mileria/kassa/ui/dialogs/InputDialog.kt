package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mileria.kassa.R
import com.mileria.kassa.ui.dialogs.base.InputDialogFragment

/**
 * Dialog for entering one line of text (a cheque number, RRN, CATI, a licence key); the text is
 * handed to the handler as typed.
 */
class InputDialog : InputDialogFragment() {

    /**
     * Both callbacks default to no-ops; the text passed to onOkClick is neither trimmed nor
     * checked.
     */
    interface ClickHandler {
        fun onOkClick(number: String) {}
        fun onCancelClick() {}
    }

    companion object {
        private const val OK_LABEL = "ok_label"
        private const val TITLE = "title"
        private const val TEXT = "text"
        private const val IS_NUMERIC = "is_numeric"

        /**
         * Held in the companion like the other dialogs' handlers, so the latest newInstance call
         * serves every instance.
         */
        private lateinit var clickHandler: ClickHandler

        /**
         * Reading the lateinit before any newInstance call would throw, so a click then only
         * closes the dialog.
         */
        private fun handlerOrNull(): ClickHandler? =
            if (::clickHandler.isInitialized) clickHandler else null

        /**
         * An empty okLabel keeps the layout's button text; title is the label above the field and
         * text its starting value. isNumeric brings up the number keyboard.
         */
        fun newInstance(clickHandler: ClickHandler, okLabel: String, title: String, text: String = "",
                        isNumeric: Boolean = false): InputDialog {
            Companion.clickHandler = clickHandler
            val dialog = InputDialog()
            val args = Bundle()
            args.putString(OK_LABEL, okLabel)
            args.putString(TITLE, title)
            args.putString(TEXT, text)
            args.putBoolean(IS_NUMERIC, isNumeric)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_input, null)
        val editText = view.findViewById<EditText>(R.id.edit_text)

        // A missing label reads as empty and so also keeps the layout's text.
        val okLabel = requireArguments().getString(OK_LABEL) ?: ""
        if (okLabel.isNotEmpty())
            view.findViewById<TextView>(R.id.ok).text = okLabel
        view.findViewById<TextView>(R.id.title).text = requireArguments().getString(TITLE) ?: ""
        // TYPE_CLASS_NUMBER without flags offers only digits, with no sign or decimal point.
        if (requireArguments().getBoolean(IS_NUMERIC, false))
            editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.setText(requireArguments().getString(TEXT) ?: "")

        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            handlerOrNull()?.onOkClick(editText.text.toString())
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            handlerOrNull()?.onCancelClick()
            dismiss()
        }

        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Only OK or Cancel close the dialog, so the handler always gets one callback.
        isCancelable = false
        // Posted so it runs after the view is attached; the field takes focus first because the
        // keyboard opens only for the dialog's focused view.
        view.post {
            editText.selectAll()
            editText.requestFocus()
            keyboardHelper.open(requireContext())
        }
        return dialog
    }
}
