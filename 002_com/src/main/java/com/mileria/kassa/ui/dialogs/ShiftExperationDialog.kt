/*
 * Asks for a refund amount, bounded by a sum passed in, and shows that sum both as a label and
 * prefilled in the input field. newInstance stores the click handler in the companion object and
 * the sum in arguments. The OK button parses the field, passes the value to the handler and then
 * dismisses.
 */
package com.mileria.kassa.ui.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mileria.kassa.R
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.ui.dialogs.utils.InputFilterMinMax
import android.app.Dialog

class ShiftExperationDialog : DialogFragment() {

    interface ClickHandler {
        fun onOkClick(refound: Double) {}
        fun onCancelClick() {}
    }

    companion object {
        private lateinit var clickHandler: ClickHandler

        /**
         * Returns null instead of throwing when no handler was ever set, so OK still dismisses the
         * dialog.
         */
        private fun handlerOrNull(): ClickHandler? =
            if (::clickHandler.isInitialized) clickHandler else null

        private const val SUMM = "summ_in_shift"

        fun newInstance(clickHandler: ClickHandler, summ: Double) : ShiftExperationDialog {
            ShiftExperationDialog.clickHandler = clickHandler
            val dialog = ShiftExperationDialog()
            val args = Bundle()
            args.putDouble(SUMM, summ)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)
        val inflater = activity!!.layoutInflater
        // Without arguments the sum falls back to 0.0.
        val summ = arguments?.getDouble(SUMM) ?: 0.0
        val dialogView = inflater.inflate(R.layout.dialog_shift_exp, null)

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener{
            var refound = 0.0
            val sumString = dialogView.findViewById<EditText>(R.id.refound_summ).text.toString()
            if (sumString.isNotEmpty()) refound = sumString.toDoubleIgnoreComa()
            handlerOrNull()?.onOkClick(refound)
            dismiss()
        }

        // String.format uses the default locale, so a sum of 12.5 shows as "12.50 BYN" and may use
        // a comma as the decimal separator.
        dialogView.findViewById<TextView>(R.id.summ).text = String.format("%.2f BYN", summ)

        dialogView.findViewById<EditText>(R.id.refound_summ).setText(String.format("%.2f", summ))

        // The filter is given the range 0.0 to the shift sum, so with a sum of 12.5 the upper
        // bound is 12.5.
        dialogView.findViewById<EditText>(R.id.refound_summ).filters = arrayOf<InputFilter>(InputFilterMinMax(0.0, summ))

        builder.setView(dialogView)

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return alertDialog
    }

}
