// Stands in for com.ismaeldivita.chipnavigation.ChipNavigationBar (chip-navigation-bar, not served):
// a horizontal bar whose child views, in order, are its items.
package com.ismaeldivita.chipnavigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ChipNavigationBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun interface OnItemSelectedListener {
        fun onItemSelected(id: Int)
    }

    private var listener: OnItemSelectedListener? = null

    /** Id of the selected item, or View.NO_ID when none is selected. */
    var selectedItemId: Int = View.NO_ID
        private set

    init {
        orientation = HORIZONTAL
    }

    // Every child added (from XML or in code) becomes an item: tapping it selects it.
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        child.setOnClickListener { setItemSelected(it.id, true) }
    }

    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    fun getViewById(id: Int): View = requireViewById(id)

    /**
     * Selecting an item that is not yet selected marks it alone as selected and calls the
     * listener, as a tap does; selecting the selected item again does nothing. Clearing the
     * selected item leaves none selected and calls no listener.
     */
    fun setItemSelected(id: Int, isSelected: Boolean) {
        if (isSelected == (id == selectedItemId)) return
        if (!isSelected) {
            selectedItemId = View.NO_ID
        } else {
            if (findViewById<View>(id)?.parent !== this) return
            selectedItemId = id
        }
        for (i in 0 until childCount) getChildAt(i).let { it.isSelected = it.id == selectedItemId }
        if (isSelected) listener?.onItemSelected(id)
    }
}
