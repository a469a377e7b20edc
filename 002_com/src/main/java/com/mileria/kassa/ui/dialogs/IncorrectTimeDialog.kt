/*
 * Shows the current device time as HH:mm and asks the user to confirm or cancel, passing the
 * choice to a handler set through newInstance. The handler lives in the companion, so every
 * instance shares the one passed in most recently. Both buttons call it and then dismiss.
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
import java.text.SimpleDateFormat
import java.util.Calendar

class IncorrectTimeDialog : DialogFragment() {

    companion object {
        private lateinit var clickHandler: ClickHandler

        fun newInstance(clickHandler: ClickHandler): IncorrectTimeDialog {
            this.clickHandler = clickHandler
            return IncorrectTimeDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_incorrect_time, null)
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            clickHandler.onOkClick()
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            dismiss()
        }
        // The time is read once, when the dialog is built, and does not update while it stays
        // open.
        view.findViewById<TextView>(R.id.time).text = SimpleDateFormat("HH:mm").format(Calendar.getInstance().time)
        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return alertDialog
    }

    /**
     * Both methods default to doing nothing, so a host can override only the button it cares
     * about.
     */
    interface ClickHandler {
        fun onOkClick() {}
        fun onCancelClick() {}
    }
}
