/*
 * Shows a non-cancelable dialog with an error message and OK and Cancel buttons that forward to a
 * ClickHandler. newInstance stores the handler in a companion field shared by every instance and
 * puts the message in the fragment arguments. onCreateDialog later reads both, so newInstance must
 * run before the dialog is shown.
 */
package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mileria.kassa.R

class SkoNotConnectedDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_sko_not_coneckted, null)
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            // OK hands this fragment to the handler, while Cancel passes nothing.
            clickHandler.onOkClick(this)
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
        }
        val errorTV = view.findViewById<TextView>(R.id.time)
        // A missing argument leaves the label empty instead of failing.
        errorTV.text = arguments?.getString("message_error") ?: ""
        builder.setView(view)
        val dialog = builder.create()
        dialog.setCancelable(false)
        // A transparent window lets only the inflated layout's own background show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    companion object {
        /**
         * This field is shared by all instances, so the most recent newInstance call decides which
         * handler every open dialog uses.
         */
        private lateinit var clickHandler: ClickHandler

        fun newInstance(clickHandler: ClickHandler, errorMessage: String): SkoNotConnectedDialog {
            this.clickHandler =  clickHandler
            val fragment = SkoNotConnectedDialog()
            val args = Bundle()
            args.putString("message_error", errorMessage)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both methods have empty default bodies, so an implementer overrides only the ones it needs.
     */
    interface ClickHandler {
      fun onOkClick(dialog: SkoNotConnectedDialog){}
      fun onCancelClick(){}
    }

}
