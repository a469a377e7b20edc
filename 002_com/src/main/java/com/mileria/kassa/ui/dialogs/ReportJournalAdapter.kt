/*
 * Binds report journal documents to RecyclerView rows. setItems replaces the whole list and
 * redraws it, and each bind turns a document's type code, dates, delivery status and sum into
 * display text.
 */
package com.mileria.kassa.ui.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.R
import com.mileria.kassa.data.ecrs.ReportDocument
import java.util.ArrayList

class ReportJournalAdapter : RecyclerView.Adapter<ReportJournalAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<ReportDocument>()

    /**
     * The elements are copied, so later changes to the caller's list do not reach the adapter
     * until setItems is called again.
     */
    fun setItems(positions: ArrayList<ReportDocument>) {
        items.clear()
        items.addAll(positions)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val adapterLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.item_report_journal, parent, false)
        return ViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]

        // Codes without a label map to an empty string, so type 7 with doc_number 15 shows as " №
        // 15".
        val docType = when(item.type) {
            0 -> "Чек (продажа)"
            1 -> "Внесение денег"
            2 -> "Изъятие денег"
            3 -> "Возврат"
            4 -> "Аннулирование"
            20 -> "Смена"
            else -> ""
        }

        viewHolder.view.run {
            findViewById<TextView>(R.id.doc_name).text =  "$docType № " + item.doc_number
            // Replacing T turns an ISO-style date-time into a date and a time separated by a
            // space.
            findViewById<TextView>(R.id.doc_date).text =  "Дата док.: " + item.doc_date.replace("T", " ")
            findViewById<TextView>(R.id.receiving_date).text =  "Поступил: " + item.receiving_date.replace("T", " ")
            // A status_code of 0 shows the not-delivered text instead of answer_date.
            findViewById<TextView>(R.id.answer_date).text =  "Доставлен: " +
                    if (item.status_code == 0) "нет" else  item.answer_date.replace("T", " ")

            // The else branch makes the sum visible again because a recycled row may still have it
            // GONE from a type 20 row.
            if (item.type == 20) findViewById<TextView>(R.id.total_sum).visibility = View.GONE
            else findViewById<TextView>(R.id.total_sum).apply { visibility = View.VISIBLE }.text =  "Сумма: " + item.total_sum + " р."

            findViewById<TextView>(R.id.unique_code).text =  "УИ: " + item.unique_code

        }
    }

    override fun getItemCount() = items.size
}
