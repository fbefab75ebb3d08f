package span

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * A flow variable chip (VariableSpan) in an editable rich text field, drawn at the field's
 * textSize; a null bgColor draws no fill.
 */
class DdrRichTextSpan(
    bgColor: Int?,
    textColor: Int,
    contentWidth: Int,
    title: String?,
    body: String?,
    src: String?,
    strokeColor: Int? = null,
    private val textSize: Float = 0f,
    context: Context
) : VariableSpan(bgColor ?: Color.TRANSPARENT, textColor, contentWidth, title, body, src, strokeColor, 0f, context) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (textSize > 0) paint.textSize = textSize
        return super.getSize(paint, text, start, end, fm)
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        if (textSize > 0) paint.textSize = textSize
        super.draw(canvas, text, start, end, x, top, y, bottom, paint)
    }
}
