/*
 * Generic base for the app's lists. Each subclass supplies a binding inflater and a bind method.
 * The three typed bases fix which row layout a list uses, and the helpers set texts so that empty
 * values hide their views.
 */
package com.dramerel.app.adepters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.dramerel.app.databinding.RowCellBinding
import com.dramerel.app.databinding.RowHistoryBinding
import com.dramerel.app.databinding.RowMarketBinding

/** Base of the list adapters: one row binding per item, bound by [bind]. */
abstract class RowAdapter<T, B : ViewBinding>(val list: List<T>, private val make: (LayoutInflater, ViewGroup?, Boolean) -> B) :
    RecyclerView.Adapter<RowAdapter.Holder<B>>() {
    class Holder<B : ViewBinding>(val b: B) : RecyclerView.ViewHolder(b.root)
    override fun getItemCount() = list.size
    /**
     * RecyclerView attaches the row itself, hence false for attachToParent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(make(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: Holder<B>, position: Int) = bind(holder.b, list[position], position)
    abstract fun bind(b: B, item: T, position: Int)
}

abstract class HistoryAdapter<T>(list: List<T>) : RowAdapter<T, RowHistoryBinding>(list, RowHistoryBinding::inflate)
abstract class CellAdapter<T>(list: List<T>) : RowAdapter<T, RowCellBinding>(list, RowCellBinding::inflate)
abstract class MarketRowAdapter<T>(list: List<T>) : RowAdapter<T, RowMarketBinding>(list, RowMarketBinding::inflate)

/** Sets a text, hiding the view when it is empty. */
fun TextView.show(s: String) { text = s; visibility = if (s.isEmpty()) View.GONE else View.VISIBLE }

/** "Label: value" pairs with a value, joined on one line. */
fun kv(vararg p: Pair<String, String>) = p.filter { it.second.isNotEmpty() }.joinToString("   ") { "${it.first}: ${it.second}" }

fun RowHistoryBinding.show(title: String, sub: String, info: String, amount: String, date: String) {
    // The amount and date are set even when empty and are never hidden.
    tvTitle.show(title); tvSub.show(sub); tvInfo.show(info); tvAmount.text = amount; tvDate.text = date
}
