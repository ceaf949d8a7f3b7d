/*
 * Binds a fixed list of FAQ entries to rows that each show a title and a body text. The adapter
 * reads the list by position and does not change it.
 */
package app.fenrelin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.fenrelin.R
import app.fenrelin.model.FaqItemModal.FaqItem

class ItemFaqAdapter(
    private val act: Activity,
    private val dataSet: List<FaqItem>
) :
    RecyclerView.Adapter<ItemFaqAdapter.ViewHolder>() {
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val text: TextView = view.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.title.text = dataSet[position].title
        viewHolder.text.text = dataSet[position].text
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView never reuses a
     * holder from one row for another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
