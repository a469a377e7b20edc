/*
 * Shows customer orders in a RecyclerView. setItems copies a list into the adapter's own storage,
 * and loadItems then signals a full refresh. Each bound row forwards a tap to the activity, which
 * opens that order. Because setItems sends no notification, callers must call loadItems afterwards
 * for the list to redraw.
 */
package com.mileria.kassa.ui.main.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.data.moysklad.CustomerOrder

class CustomerOrderListAdapter(val activity: MainActivity) : MainAdapter<CustomerOrderListAdapter.ViewHolder>() {

    private val customerOrders: MutableList<CustomerOrder> = mutableListOf()

    class ViewHolder(val view: View,
                     val orderNumber: TextView,
                     val orderAddress: TextView,
                     val customerName: TextView,
                     val customerPhone: TextView,
                     val orderDescription: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_customer_order, parent, false)
        // Views are looked up once per holder here rather than on every bind.
        val orderNumber = view.findViewById<TextView>(R.id.order_number)
        val orderAddress = view.findViewById<TextView>(R.id.order_address)
        val customerName = view.findViewById<TextView>(R.id.customer_name)
        val customerPhone = view.findViewById<TextView>(R.id.customer_phone)
        val orderDescription = view.findViewById<TextView>(R.id.order_description)
        return ViewHolder(view, orderNumber, orderAddress, customerName, customerPhone, orderDescription)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val customerOrder = customerOrders[position]

        // Keeps only the first 19 characters of the created string, so a created value shorter
        // than 19 characters throws StringIndexOutOfBoundsException during binding.
        holder.orderNumber.text = "${customerOrder.name} от ${customerOrder.created.substring(0, 19)}"
        holder.orderAddress.text = customerOrder.customer.actualAddress
        holder.customerName.text = customerOrder.customer.name
        holder.customerPhone.text = customerOrder.customer.phone
        holder.orderDescription.text = customerOrder.description
        // Hides the description view when the description is null or empty, so rows without one
        // take no space for it.
        holder.orderDescription.visibility = if (customerOrder.description.isNullOrEmpty()) View.GONE else View.VISIBLE

        holder.view.setOnClickListener { activity.openCustomerOrder(customerOrder) }
    }

    override fun getItemCount(): Int {
        return customerOrders.size
    }

    override fun loadItems() {
        notifyDataSetChanged()
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the passed list do not
     * affect it; no notify call is made here.
     */
    fun setItems(customerOrders: ArrayList<CustomerOrder>) {
        this.customerOrders.clear()
        this.customerOrders.addAll(customerOrders)
    }
}
