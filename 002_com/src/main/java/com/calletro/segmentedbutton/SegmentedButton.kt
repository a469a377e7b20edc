package com.calletro.segmentedbutton

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A horizontal row of labelled segments, exactly one of them selected. The labels come from the
 * function passed to setItems; a tap selects a segment and reports its position.
 */
class SegmentedButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Called with the position of a segment the user selects.
     */
    var onSelectedChanged: ((Int) -> Unit)? = null

    var selectedPosition: Int = 0
        set(value) {
            field = value
            updateSegments()
        }

    init {
        orientation = HORIZONTAL
    }

    fun setItems(items: (SegmentedButton) -> List<String>) {
        removeAllViews()
        items(this).forEachIndexed { index, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                val padding = 8f.toPx().toInt()
                setPadding(padding, padding, padding, padding)
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener {
                    if (selectedPosition != index) {
                        selectedPosition = index
                        onSelectedChanged?.invoke(index)
                    }
                }
            })
        }
        updateSegments()
    }

    private fun updateSegments() {
        for (i in 0 until childCount) {
            val segment = getChildAt(i) as TextView
            val selected = i == selectedPosition
            segment.isSelected = selected
            segment.setTextColor(if (selected) Color.WHITE else ACCENT)
            segment.background = GradientDrawable().apply {
                setColor(if (selected) ACCENT else Color.WHITE)
                setStroke(1f.toPx().toInt(), ACCENT)
                cornerRadius = 4f.toPx()
            }
        }
    }

    companion object {
        private val ACCENT = Color.parseColor("#1565C0")
    }
}
