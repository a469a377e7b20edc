/*
 * Shows the device's current time and asks the user to confirm it, reporting OK or Cancel through
 * a ClickHandler kept in the companion object. newInstance must run before the dialog is created,
 * because it sets the lateinit handler that all instances share.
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

class CurrentTimeDialog : DialogFragment() {

    companion object {

        private lateinit var clickHandler: ClickHandler

        fun newInstance(clickHandler: ClickHandler): CurrentTimeDialog {
            Companion.clickHandler = clickHandler
            return CurrentTimeDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_current_time, null)

        // Each button calls the handler before dismissing.
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            clickHandler.onOkClick()
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            dismiss()
        }
        // Formatted once when the dialog is built and never refreshed; 24-hour form with padding,
        // so 9:05 shows as "09:05".
        view.findViewById<TextView>(R.id.time).text = SimpleDateFormat("HH:mm").format(Calendar.getInstance().time)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    interface ClickHandler {
        fun onOkClick() {}
        fun onCancelClick() {}
    }
}
