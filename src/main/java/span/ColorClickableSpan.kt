package span

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable run of text drawn in the given colour, without underline; a click reaches onClick
 * with the widget and this span.
 */
class ColorClickableSpan(
    private val color: Int,
    private val onClick: (View?, ColorClickableSpan?) -> Unit
) : ClickableSpan() {

    override fun onClick(widget: View) {
        onClick(widget, this)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = false
    }
}
