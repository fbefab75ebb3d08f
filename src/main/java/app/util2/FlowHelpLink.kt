/*
 * Wires a help link found in the given root view. The TextView takes its color from the theme and
 * shows the link string underlined from its first to its last character, and a click starts
 * FlowIllustrationActivity through the held context.
 */
package app.util2

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import app.color.ThemeColors
import app.res.ColorRes
import app.res.StringRes
import app.res.ViewIds2
import com.belrazo.binder.ui.flowlibrary.FlowIllustrationActivity

class FlowHelpLink(private val context: Context, root: View) {
    private fun openFlowIllustration(view: View?) {
        val intent = FlowIllustrationActivity.createIntent(context)
        context.startActivity(intent)
    }

    init {
        // findViewById returns null when root lacks this id, and the next line would then throw.
        val textView = root.findViewById<TextView>(ViewIds2.flow_illustration_link)
        textView.setTextColor(ThemeColors.getViewColor(textView, ColorRes.flow_illustration_link_color))
        textView.setOnClickListener { view: View? -> openFlowIllustration(view) }

        val spannableString = SpannableString(context.getString(StringRes.flow_illustration_link_text))
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        textView.text = spannableString
    }
}
