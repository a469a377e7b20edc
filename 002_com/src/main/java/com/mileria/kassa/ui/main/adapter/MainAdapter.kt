/*
 * Base adapter offering no-op reload and deselect hooks that subclasses override.
 */
package com.mileria.kassa.ui.main.adapter

import androidx.recyclerview.widget.RecyclerView

abstract class MainAdapter<T : RecyclerView.ViewHolder>: RecyclerView.Adapter<T>() {

    open fun loadItems() {}

    open fun deSelecktAll() {}

}
