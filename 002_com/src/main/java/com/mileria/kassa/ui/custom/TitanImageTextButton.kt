/*
 * Builds a compound button out of a ConstraintLayout. It inflates one child layout that holds an
 * image, a text and a background view, and fills the image and text from two styled XML
 * attributes. It then passes its enabled state and click listener on to those children, so the
 * inner views show the state and take the taps.
 */
package com.mileria.kassa.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.mileria.kassa.R

class TitanImageTextButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        // The layout is inflated with attachToRoot false and added by hand on the next lines, so
        // this view is its parent.
        val view = LayoutInflater.from(context).inflate(R.layout.custom_image_text_button, this, false)
        val constraints = ConstraintSet()
        addView(view)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.TitanImageTextButton)
        // The indices 0 and 1 are positions in the R.styleable.TitanImageTextButton array, so they
        // follow the order in which the attributes are declared there.
        findViewById<ImageView>(R.id.image).setImageDrawable(attributes.getDrawable(
            0
        ))
        findViewById<TextView>(R.id.text).text = attributes.getText(
            1
        )
        // Recycling returns the TypedArray to its pool, so it must come after both reads.
        attributes.recycle()
    }
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<ImageView>(R.id.image).isEnabled = enabled
        findViewById<TextView>(R.id.text).isEnabled = enabled
        findViewById<View>(R.id.background).isEnabled = enabled
    }
    fun setText(text: String) {
        findViewById<TextView>(R.id.text).setText(text)
    }
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // The background view gets the same listener as well, so a tap that this child handles
        // still reaches it.
        findViewById<View>(R.id.background).setOnClickListener(l)
    }
}
