/*
 * Shows a customer order's positions as read-only rows, with their price, quantity and discount. A
 * long press on a row changes its shipped amount and then calls back to the owner. The owner can
 * sum the order at any time with getOrderSum.
 */
package com.mileria.kassa.ui.customer_order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.data.moysklad.Position
import com.mileria.kassa.ui.dialogs.InputMoneyDialog
import java.math.BigDecimal
import java.math.RoundingMode

class CustomerOrderAdapter(
    val activity: MainActivity,
    val quantityChanged: () -> Unit,
    val childFragmentManager: FragmentManager
) : RecyclerView.Adapter<CustomerOrderAdapter.ViewHolder>() {

    /**
     * The rows the adapter shows, in order; onBindViewHolder and getItemCount both read it.
     */
    val items = ArrayList<Position>()

    /**
     * Replaces the whole list and redraws every row, so the caller's list is copied into items
     * rather than kept.
     */
    fun setItems(positions: ArrayList<Position>) {
        items.clear()
        items.addAll(positions)
        notifyDataSetChanged()
    }

    /**
     * Rounds the running total to two decimals, half-even, after each position, so float noise
     * does not pile up. For example 0.1 + 0.2 gives 0.30000000000000004, which becomes 0.30. An
     * empty order returns 0.0.
     */
    fun getOrderSum(): Double {
        var sum = 0.0
        for (item in items) {
            sum = BigDecimal(sum + item.totalSum()).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        }
        return sum
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kassa, parent, false)
        // The item_kassa layout is shared, so its edit, reduce and delete controls, bottom group
        // and foreground are hidden here to leave the rows display-only.
        view.findViewById<View>(R.id.actions_background).visibility = View.GONE
        view.findViewById<Button>(R.id.button_edit).visibility = View.GONE
        view.findViewById<View>(R.id.button_reduce).visibility  = View.GONE
        view.findViewById<Button>(R.id.button_delete).visibility  = View.GONE
        view.findViewById<Group>(R.id.bottom_group).visibility = View.GONE
        view.findViewById<View>(R.id.foreground).visibility = View.GONE
        return ViewHolder(
            view,
            view.findViewById(R.id.name_good),
            view.findViewById(R.id.quantity),
            view.findViewById(R.id.price_and_count),
            view.findViewById(R.id.total_price),
            view.findViewById(R.id.sale),
            view.findViewById(R.id.total_sale)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]
        viewHolder.name.text = item.product!!.name
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        viewHolder.quantity.text = "%.3f".format(item.quantity)
        viewHolder.price_and_count.text = "%.2f".format(item.price) + " x " + "%.3f".format(item.shipped)
        viewHolder.price_total.text = "%.2f".format(item.subTotalSum())
        // Only a discount of exactly 0.0 hides the two discount views; any other value, even a
        // tiny one, shows them.
        if (item.discount == 0.0) {
            viewHolder.sale.visibility = View.GONE
            viewHolder.sale_total.visibility = View.GONE
        } else {
            viewHolder.sale.visibility = View.VISIBLE
            viewHolder.sale_total.visibility = View.VISIBLE
            viewHolder.sale_total.text = "-%.2f".format(item.discountSum())
        }
        // A long press edits the shipped quantity, capped at its current value. After the change
        // every row is redrawn and the owner is told so it can recount the total.
        viewHolder.view.setOnLongClickListener {
            InputMoneyDialog.newInstance(object : InputMoneyDialog.ClickHandler {
                override fun onOkClick(sum: Double) {
                    item.shipped = sum
                    notifyDataSetChanged()
                    quantityChanged.invoke()
                }

                override fun onCancelClick() {
                }

            },
                item.shipped,
                "Фактическое количество",
                "Изменить",
                sumIsMaxSum = true
            ).show(childFragmentManager, "InputMoneyDialog")
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
    /**
     * Holds the row's views, found once in onCreateViewHolder, so binding does not search the
     * layout again.
     */
    class ViewHolder(
        val view: View,
        val name: TextView,
        val quantity: TextView,
        val price_and_count: TextView,
        val price_total: TextView,
        val sale: TextView,
        val sale_total: TextView
    ): RecyclerView.ViewHolder(view)
}
