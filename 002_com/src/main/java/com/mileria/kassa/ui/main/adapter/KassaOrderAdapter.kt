/*
 * Renders the lines of the current kassa order and manages a selection mode in which only one row
 * is selected. loadItems rebuilds OrderItem wrappers from KassaOrdersKeeper.currentOrder and
 * replaces the dataset in place, which clears every selection. A long press selects one row, shows
 * its edit and delete group and dims the other rows. selectModeListener tells the activity whether
 * selection mode is on. Deleting a row changes the shared currentOrder directly and then reloads,
 * so the adapter list is rebuilt from the keeper after each deletion.
 */
package com.mileria.kassa.ui.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.ui.main.data.OrderItem

/**
 * At runtime myDataset must be a java.util.ArrayList, because setList casts it in order to clear
 * and refill it in place.
 */
class KassaOrderAdapter(private val myDataset: List<OrderItem>,
                        val activity: MainActivity,
                        val itemDeleted:() -> Unit,
                        val selectModeListener: (change: Boolean) -> Unit) : MainAdapter<KassaOrderAdapter.MyViewHolder>() {
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view)


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kassa, parent, false)
        /**
         * Every row this adapter creates hides the quantity label and value.
         */
        view.findViewById<TextView>(R.id.quantity_label).visibility = View.GONE
        view.findViewById<TextView>(R.id.quantity).visibility = View.GONE

        return MyViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        val orderItem = myDataset[position]


        holder.view.findViewById<TextView>(R.id.name_good).text = orderItem.kassaOrder.name
        // The price is shown with two decimals and the count with three, so a price of 12.5 and a
        // count of 2 become "12.50 x 2.000". String.format uses the default locale, so the decimal
        // separator may be a comma.
        holder.view.findViewById<TextView>(R.id.price_and_count).text = "${String.format("%.2f", orderItem.kassaOrder.price)} x ${String.format("%.3f", orderItem.kassaOrder.count)}"
        holder.view.findViewById<TextView>(R.id.total_price).text = "${String.format("%.2f", orderItem.kassaOrder.subTotalSum())}"
        holder.view.findViewById<TextView>(R.id.total_sale).text = "${String.format("%.2f", orderItem.kassaOrder.discountSum())}"
        val saleTitle = holder.view.findViewById<TextView>(R.id.sale)
        val saleTotal = holder.view.findViewById<TextView>(R.id.total_sale)
        val foreground = holder.view.findViewById<View>(R.id.foreground)
        // Tapping the overlay on a dimmed row leaves selection mode and clears all selections.
        foreground.setOnClickListener {
            selectModeListener(false)
            deSelecktAll()
        }
        foreground.visibility = View.GONE
        // The selected row shows the bottom action group. Unselected rows get the overlay only
        // while some other row is selected.
        if (orderItem.isSelected) {


            holder.view.findViewById<Group>(R.id.bottom_group).visibility = View.VISIBLE
        } else {
            if (isInSelectMode()) {
                foreground.visibility = View.VISIBLE
            }
            holder.view.findViewById<Group>(R.id.bottom_group).visibility = View.GONE

        }
        // While any row is selected, unselected rows fade to 0.4 alpha; outside selection mode
        // every row stays fully opaque.
        holder.view.findViewById<Group>(R.id.common_group).setAlphaForAll(if (isInSelectMode() && !orderItem.isSelected) 0.4f else 1f)
        saleTitle.alpha = if (isInSelectMode() && !orderItem.isSelected) 0.4f else 1f
        saleTotal.alpha = if (isInSelectMode() && !orderItem.isSelected) 0.4f else 1f
        // minPrice wins over any discount: the label reads as no discount and the amount is
        // hidden. A discount of exactly 0.0 hides both views.
        if(orderItem.kassaOrder.minPrice) {
            saleTitle.text = "Без скидки"
            saleTitle.visibility = View.VISIBLE
            saleTotal.visibility = View.GONE
        } else if (orderItem.kassaOrder.discount.discount == 0.0) {
            saleTitle.visibility = View.GONE
            saleTotal.visibility = View.GONE
        } else {
            // Only discount type 1 puts the readable discount value in front of the type label.
            if (orderItem.kassaOrder.discount.type == 1) {
                saleTitle.text = "скидка ${orderItem.kassaOrder.discount.readableDiscountText}${orderItem.kassaOrder.discount.typeLabel}"
            } else {
                saleTitle.text = "скидка ${orderItem.kassaOrder.discount.typeLabel}"
            }
            saleTitle.visibility = View.VISIBLE
            saleTotal.visibility = View.VISIBLE
        }

        holder.view.findViewById<Button>(R.id.button_delete).setOnClickListener {
            // Uses the position captured when the row was bound and removes from the shared
            // currentOrder rather than from myDataset. loadItems below then rebuilds the adapter
            // list from that order.
            KassaOrdersKeeper.currentOrder.kassaOrders.removeAt(position)

            // When the last line is removed, the order's bill is cleared as well.
            if (KassaOrdersKeeper.currentOrder.kassaOrders.size == 0) {
                KassaOrdersKeeper.currentOrder.clearBill()
            }
            loadItems()
            itemDeleted()
            selectModeListener(false)
        }
        holder.view.findViewById<Button>(R.id.button_edit).setOnClickListener {
            activity.openEditScreen(position)
        }
        // A long press toggles selection: on a selected row it unselects and ends selection mode;
        // otherwise it makes this row the only selected one.
        holder.view.setOnLongClickListener {
            if (orderItem.isSelected) {
                orderItem.isSelected = false
                selectModeListener(false)

            } else {
                setSelecktedItem(position)
                selectModeListener(true)
            }
            notifyDataSetChanged()
            true
        }


    }

    override fun getItemCount() = myDataset.size

    private fun setList(dataset: List<OrderItem>) {
        // This smart cast throws ClassCastException if myDataset is not a java.util.ArrayList.
        // When it succeeds, it lets the read-only List be cleared and refilled.
        myDataset as java.util.ArrayList
        myDataset.also {
            it.clear()
            it.addAll(dataset)
        }
        notifyDataSetChanged()
    }

    private fun setSelecktedItem(selecktedItem: Int) {
        myDataset.forEach { it.isSelected = false }
        myDataset[selecktedItem].isSelected = true
        notifyDataSetChanged()
    }

    override fun deSelecktAll() {
        myDataset.forEach { it.isSelected = false }
        notifyDataSetChanged()
    }

    private fun isInSelectMode(): Boolean {
        // Selection mode is on whenever at least one item is flagged as selected.
        return myDataset.find{ it.isSelected} != null
    }

    override fun loadItems() {
        val listItems = mutableListOf<OrderItem>()
        // Rebuilds items from currentOrder, so every isSelected flag resets to false.
        KassaOrdersKeeper.currentOrder.kassaOrders.forEach { listItems.add(OrderItem(it, false)) }
        setList(listItems)
    }
}

/**
 * Applies the alpha to every view referenced by the Group, finding each id through the root view.
 */
fun Group.setAlphaForAll(alpha: Float) = referencedIds.forEach { rootView.findViewById<View>(it).alpha = alpha }
