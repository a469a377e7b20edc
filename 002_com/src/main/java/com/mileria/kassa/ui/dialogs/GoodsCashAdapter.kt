/*
 * Lists goods as rows of name and price in a RecyclerView and passes the tapped item to the
 * itemClicked callback. Data enters only through setItems, which replaces the whole list.
 */
package com.mileria.kassa.ui.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mileria.kassa.R
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.extensions.removeParams

class GoodsCashAdapter(val itemClicked: (GoodsCash) -> Unit) :
    RecyclerView.Adapter<GoodsCashAdapter.ViewHolder>() {
    private val items = ArrayList<GoodsCash>()

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not appear. notifyDataSetChanged then rebinds every row.
     */
    fun setItems(positions: ArrayList<GoodsCash>) {
        items.clear()
        items.addAll(positions)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_goods_cash, parent, false)
        val name = view.findViewById<TextView>(R.id.name)
        val price = view.findViewById<TextView>(R.id.price)
        return ViewHolder(view, name, price)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name.removeParams()
        // Two decimals, so 3.5 shows as "3.50".
        holder.price.text = String.format("%.2f", item.price)
        // The listener captures the item bound at this position and is replaced on each rebind.
        holder.view.setOnClickListener {
            itemClicked(item)
        }
    }

    class ViewHolder(val view: View, val name: TextView, val price: TextView) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return items.size
    }
}
