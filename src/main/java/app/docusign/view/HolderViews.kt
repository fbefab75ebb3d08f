package app.docusign.view

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.util.FragmentNavigator

/**
 * A line of text for a holder's button row (the hint shown where disabled actions would be), as
 * createActionButton makes a button: across the row's width (centred) or wrapped, bold or plain.
 */
internal fun ActionDetailsViewHolder.createTextView(fillWidth: Boolean, bold: Boolean): TextView {
    val context = itemView.context
    val textView = TextView(context)
    val space = FragmentNavigator.dip2px(context, 8f)
    val lparams = LinearLayout.LayoutParams(
        if (fillWidth) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)
    lparams.setMargins(space, space, space, space)
    textView.layoutParams = lparams
    if (fillWidth) {
        textView.gravity = Gravity.CENTER
    }
    if (bold) {
        textView.setTypeface(textView.typeface, Typeface.BOLD)
    }
    return textView
}
