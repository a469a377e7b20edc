/*
 * Shows a scrollable list of report documents in a custom dialog with a title and an OK button
 * that closes it. The list comes through setItems rather than arguments. onCreateDialog copies it
 * into the adapter once, so setItems has to be called before the dialog is shown.
 */
package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.R
import com.mileria.kassa.data.ecrs.ReportDocument
import java.util.ArrayList

class ReportJournalDialog : DialogFragment() {

    companion object {
        private const val TITLE = "TITLE"
        private const val TOTAL = "TOTAL"

        fun newInstance(title: String, total: String): ReportJournalDialog {
            val dialog = ReportJournalDialog()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putString(TOTAL, total)
            dialog.arguments = args
            return dialog
        }
    }

    private val adapter = ReportJournalAdapter()
    /**
     * The list is kept only in this instance and not in arguments, so a fragment recreated by the
     * system starts with an empty list.
     */
    private var items = listOf<ReportDocument>()

    /**
     * Only stores the list; it reaches the adapter when onCreateDialog runs.
     */
    fun setItems(list: List<ReportDocument>) {
        items = list
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_report_journal, null)

        builder.setView(dialogView)

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The adapter takes an ArrayList, so the list passed to setItems is copied into one.
        adapter.setItems(ArrayList(items))

        dialogView.findViewById<RecyclerView>(R.id.list_item).run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ReportJournalDialog.adapter
        }

        // A missing title shows as an empty label.
        val lbl = arguments?.getString(TITLE) ?: ""
        dialogView.findViewById<TextView>(R.id.lbl_title).text = lbl

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener {
            dismiss()
        }

        // Back and an outside tap also close this dialog.
        isCancelable = true

        return alertDialog
    }
}
