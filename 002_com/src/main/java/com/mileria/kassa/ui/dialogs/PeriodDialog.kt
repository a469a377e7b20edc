/*
 * Lets the user choose a start and end date with platform date pickers and hands them to a
 * ClickHandler as zero-padded year-month-day strings. Every opening resets the range to the first
 * of the current month through today, and each picker writes its choice into companion fields and
 * refreshes its TextView. On OK the range is checked, the day after the end date is computed, and
 * all three strings go to the handler. The selected dates, TextViews and handler live in the
 * companion, so all instances share them.
 */
package com.mileria.kassa.ui.dialogs

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.mileria.kassa.R

import java.util.Calendar

class PeriodDialog: DialogFragment() {

    interface ClickHandler {
        fun onOkClick(startDate: String, endDate: String, endOfPeriod: String) {}
        fun onCancelClick() {}
    }

    /**
     * Months here are zero-based, as Calendar returns them; dateToString adds one only when
     * formatting.
     */
    companion object {
        private var startYear = 0
        private var startMonth = 0
        private var startDay = 0
        private var endYear = 0
        private var endMonth = 0
        private var endDay = 0

        private lateinit var clickHandler: ClickHandler

        private lateinit var startDate: TextView
        private lateinit var endDate: TextView

        fun newInstance(clickHandler: ClickHandler): PeriodDialog {
            Companion.clickHandler = clickHandler
            return PeriodDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater

        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_input_period, null)

        val c = Calendar.getInstance()

        startYear = c.get(Calendar.YEAR)
        startMonth = c.get(Calendar.MONTH)
        startDay = 1

        endYear = c.get(Calendar.YEAR)
        endMonth = c.get(Calendar.MONTH)
        endDay = c.get(Calendar.DAY_OF_MONTH)

        // Each picker opens at the currently stored date, and its listener overwrites that date
        // and the shown text.
        startDate = dialogView.findViewById<TextView>(R.id.edit_startDate)!!
        startDate.setOnClickListener {
            DatePickerDialog(requireContext() ,
                OnDateSetListener { view, year, month, dayOfMonth ->
                    startYear = year
                    startMonth = month
                    startDay = dayOfMonth

                    startDate.text = dateToString(startYear, startMonth, startDay)
                }, startYear, startMonth, startDay).show()
        }
        startDate.text = dateToString(startYear, startMonth, startDay)

        endDate = dialogView.findViewById(R.id.edit_endDate)!!
        endDate.setOnClickListener {
            DatePickerDialog(requireContext() ,
                OnDateSetListener { view, year, month, dayOfMonth ->
                    endYear = year
                    endMonth = month
                    endDay = dayOfMonth

                    endDate.text = dateToString(endYear, endMonth, endDay)
                }, endYear, endMonth, endDay).show()
        }
        endDate.text = dateToString(endYear, endMonth, endDay)

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener {
            val start = Calendar.getInstance()
            start.set(startYear, startMonth, startDay)
            val end = Calendar.getInstance()
            end.set(endYear, endMonth, endDay)

            // Only a start later than the end is rejected; the toast is shown and the dialog stays
            // open, so equal dates pass.
            if (start.after(end)) {
                Toast.makeText(context, "Неверно задан период!", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // endOfPeriod is the day after the end date; Calendar rolls over, so day 31 of month
            // index 0 becomes day 1 of month index 1.
            end.add(Calendar.DAY_OF_MONTH, 1)

            clickHandler.onOkClick(
                dateToString(startYear, startMonth, startDay),
                dateToString(endYear, endMonth, endDay),
                dateToString(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH))
            )

            dismiss()
        }

        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            dismiss()
        }

        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isCancelable = false
        return dialog
    }

    /**
     * Prints the zero-based month as one-based and pads month and day to two digits: year y, month
     * 2, day 5 gives y-03-05.
     */
    private fun dateToString(year: Int, month: Int, day: Int): String {
        return String.format("%4d-%02d-%02d", year, month + 1, day)
    }
}
