/*
 * Shows a modal dialog for entering a non-negative amount, prefilled with a given sum, and reports
 * the parsed value or a cancel to a ClickHandler. newInstance stores the handler in companion
 * state shared by all instances and packs the other options into the fragment arguments.
 * onCreateDialog reads those arguments back to format the text, bound the input and decide when OK
 * is enabled.
 */
package com.mileria.kassa.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mileria.kassa.R
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.ui.dialogs.base.InputDialogFragment
import com.mileria.kassa.ui.dialogs.utils.InputFilterMinMax

class InputMoneyDialog: InputDialogFragment() {

    interface ClickHandler {
        fun onOkClick(refound: Double) {}
        fun onCancelClick() {}
    }

    companion object {
        private const val SUM = "sum"
        private const val TITLE = "title"
        private const val LABEL = "label"
        private const val ENABLE_EMPTY_SUM = "enable_empty_sum"
        private const val IS_MONEY_DIALOG = "is_money_dialog"
        private const val SUM_IS_MAX_SUM = "sum_is_max_sum"

        /**
         * Not part of the arguments Bundle and assigned only in newInstance, so newInstance must
         * run before any button is clicked; the latest call decides which handler gets results.
         */
        private lateinit var clickHandler: ClickHandler

        /**
         * An empty btnLabel keeps the layout's own OK text; sumIsMaxSum turns the starting sum
         * into the upper limit of the input.
         */
        fun newInstance(clickHandler: ClickHandler, sum: Double, title: String, btnLabel: String = "",
                        enableEmptySum: Boolean = false, isMoneyDialog: Boolean = true,
                        sumIsMaxSum: Boolean = false): InputMoneyDialog {
            Companion.clickHandler = clickHandler
            val dialog = InputMoneyDialog()

            val bundle = Bundle()
            bundle.putDouble(SUM, sum)
            bundle.putString(TITLE, title)
            bundle.putString(LABEL, btnLabel)
            bundle.putBoolean(ENABLE_EMPTY_SUM, enableEmptySum)
            bundle.putBoolean(IS_MONEY_DIALOG, isMoneyDialog)
            bundle.putBoolean(SUM_IS_MAX_SUM, sumIsMaxSum)
            dialog.arguments = bundle

            return dialog
        }
    }

    @SuppressLint("MissingInflatedId")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_input_money, null)

        val enableEmptySum = requireArguments().getBoolean(ENABLE_EMPTY_SUM, false)
        val isMoneyDialog = requireArguments().getBoolean(IS_MONEY_DIALOG, true)

        dialogView.findViewById<TextView>(R.id.byn).visibility = if (isMoneyDialog) View.VISIBLE else View.GONE

        val btnOkLabel = requireArguments().getString(LABEL) ?: ""
        if (btnOkLabel.isNotEmpty())
            dialogView.findViewById<TextView>(R.id.ok).text = btnOkLabel

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener {
            val sumString = dialogView.findViewById<EditText>(R.id.edit_sum).text.toString()
            // An empty field gives 0.0, which can reach the handler only when enableEmptySum kept
            // OK enabled, since the prefilled text is never empty.
            val sum = if (sumString.isNotEmpty()) sumString.toDoubleIgnoreComa() else 0.0
            clickHandler.onOkClick(sum)
            dismiss()
        }

        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            dismiss()
        }

        val inputSum = requireArguments().getDouble(SUM)
        // Money uses two decimals and other quantities three, so 12.5 becomes 12.50 or 12.500,
        // formatted in the default locale.
        dialogView.findViewById<EditText>(R.id.edit_sum).setText(String.format("%.${if (isMoneyDialog) 2 else 3}f", inputSum))
        // The upper bound is the preset sum when SUM_IS_MAX_SUM is set, otherwise
        // Double.MAX_VALUE; the last argument repeats the 2 or 3 digit choice used for the initial
        // text.
        dialogView.findViewById<EditText>(R.id.edit_sum).filters = arrayOf(
            InputFilterMinMax(0.0,
                if (requireArguments().getBoolean(SUM_IS_MAX_SUM, false)) inputSum else Double.MAX_VALUE,
                if (isMoneyDialog) 2 else 3)
        )

        // Added after setText, so the prefill does not fire it; the initial OK state is set
        // separately below.
        dialogView.findViewById<TextView>(R.id.edit_sum).addTextChangedListener(
            object: TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val sumString = s.toString()
                    // Without enableEmptySum, OK needs a positive value, so clearing the field or
                    // typing 0 disables it; with enableEmptySum it is always enabled.
                    dialogView.findViewById<TextView>(R.id.ok).isEnabled = enableEmptySum || (sumString.isNotEmpty() && sumString.toDoubleIgnoreComa() > 0)
                }
            })
        dialogView.findViewById<TextView>(R.id.ok).isEnabled = (inputSum > 0 || enableEmptySum)

        dialogView.findViewById<TextView>(R.id.title).text = requireArguments().getString(TITLE) ?: ""

        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps don't close the dialog, so it ends through the OK or
        // Cancel listeners, which call the handler first.
        isCancelable = false
        // Queued on the view so focus and keyboard come after onCreateDialog returns; selecting
        // all lets the first keystroke replace the prefilled sum.
        dialogView.post {
            dialogView.findViewById<EditText>(R.id.edit_sum).selectAll()
            dialogView.findViewById<EditText>(R.id.edit_sum).requestFocus()
            keyboardHelper.open(requireContext())
        }
        return dialog
    }
}
