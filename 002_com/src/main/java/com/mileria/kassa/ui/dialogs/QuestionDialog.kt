/*
 * Shows a modal question with OK and cancel buttons on an inflated custom layout, with the title,
 * question and button labels passed in fragment arguments by newInstance. newInstance also stores
 * the click handler in the companion object, so every instance shares it and the latest call
 * replaces it. onCreateDialog reads the arguments, sends button taps to that handler, and then
 * dismisses according to the two public flags. Those flags must be set before a button is tapped.
 */
package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mileria.kassa.R

class QuestionDialog : DialogFragment() {

    interface ClickHandler {
        fun onOkClick() {}
        fun onCancelClick() {}
    }

    /**
     * Both flags default to true; set one to false after newInstance to keep the dialog open after
     * that button's handler runs.
     */
    var dismissAfteOkHundler = true
    var dismissAfteCancelHundler = true

    companion object {
        /**
         * The handler is held in the companion rather than in arguments, so it is shared by all
         * instances and replaced on each newInstance call.
         */
        private lateinit var clickHandler: ClickHandler
        private const val TITLE = "title"
        private const val QUESTION = "question"
        private const val OK_LABEL = "ok_label"
        private const val CANCEL_LABEL = "cancel_label"
        private const val HIDE_CANCEL_BUTTON = "hide_cancel_button"

        fun newInstance(clickHandler: ClickHandler,
                        title: String,
                        question: String,
                        okLabel: String = "Да",
                        cancelLabel: String = "Нет",
                        hideCancelButton: Boolean = false
        ) : QuestionDialog {
            this.clickHandler = clickHandler
            val dialog = QuestionDialog()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(QUESTION, question)
            args.putString(OK_LABEL, okLabel)
            args.putString(CANCEL_LABEL, cancelLabel)
            args.putBoolean(HIDE_CANCEL_BUTTON, hideCancelButton)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_question, null)

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener{
            clickHandler.onOkClick()
            if (dismissAfteOkHundler) {
                dismiss()
            }
        }

        // A missing or empty label leaves the button text from the layout in place.
        var lbl = arguments?.getString(OK_LABEL) ?: ""
        if (lbl.isNotEmpty()) dialogView.findViewById<TextView>(R.id.ok).text = lbl

        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            if (dismissAfteCancelHundler) {
                dismiss()
            }
        }

        lbl = arguments?.getString(CANCEL_LABEL) ?: ""
        if (lbl.isNotEmpty()) dialogView.findViewById<TextView>(R.id.cancel).text = lbl

        // GONE also removes the cancel button's space from the layout, so OK stands alone.
        val hideCancelButton = arguments?.getBoolean(HIDE_CANCEL_BUTTON, false) ?: false
        if (hideCancelButton) {
            dialogView.findViewById<TextView>(R.id.cancel).visibility = View.GONE
        }

        lbl = arguments?.getString(QUESTION) ?: ""
        dialogView.findViewById<TextView>(R.id.question).text = lbl

        lbl = arguments?.getString(TITLE) ?: ""
        dialogView.findViewById<TextView>(R.id.title).text = lbl

        builder.setView(dialogView)

        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // DialogFragment applies its own cancelable flag to the dialog, so with both set to false
        // only the two buttons close it, not back or an outside tap.
        this.isCancelable = false

        return alertDialog
    }

}
