/*
 * Shows a shift-closing dialog with the shift sum and reports that sum back on OK through a
 * ClickHandler kept in the companion object. newInstance stores the handler and puts the sum in
 * the arguments, which onCreateDialog then reads. The handler from the latest call serves every
 * instance.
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

class CloseShiftDialog : DialogFragment() {

    companion object {
        private const val SUMM = "summ_in_shift"

        private lateinit var clickHandler: ClickHandler

        fun newInstance(clickHandler: ClickHandler, summ: Double): CloseShiftDialog {
            Companion.clickHandler = clickHandler
            val dialog = CloseShiftDialog()
            val args = Bundle()
            args.putDouble(SUMM, summ)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)
        val inflater = activity!!.layoutInflater
        // Falls back to 0.0 when there are no arguments.
        val summ: Double = arguments?.getDouble(SUMM) ?: 0.0
        val view = inflater.inflate(R.layout.dialog_close_shift, null)

        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            clickHandler.onOkClick(summ)
            dismiss()
        }
        // Both labels round to two decimals in the default locale, so 12.5 becomes "12.50 BYN" and
        // "12.50".
        view.findViewById<TextView>(R.id.summ).text = String.format("%.2f BYN", summ)
        view.findViewById<TextView>(R.id.refound_summ).text = String.format("%.2f", summ)
        builder.setView(view)
        val dialog = builder.create()
        // The dialog stays cancelable, so a back press can close it without calling the handler.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    interface ClickHandler {
        fun onOkClick(refound: Double) {}
        fun onCancelClick() {}
    }
}
