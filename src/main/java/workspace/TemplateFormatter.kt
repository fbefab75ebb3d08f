package workspace

import android.content.Context
import androidx.annotation.DrawableRes
import com.belrazo.mepwl.R

/**
 * Texts and icon of a workspace template, from its workflow name.
 */
object TemplateFormatter {

    @JvmStatic
    fun formatTitle(name: String, context: Context): String {
        return name.trim()
    }

    /** The template's description, or its title when it has none. */
    @JvmStatic
    fun formatDescription(name: String, description: String, context: Context): String {
        return if (description.isBlank()) formatTitle(name, context) else description.trim()
    }

    /** The topic of a workspace made from the template. */
    @JvmStatic
    fun formatTopic(name: String, context: Context): String {
        return formatTitle(name, context)
    }

    @DrawableRes
    @JvmStatic
    fun templateIcon(name: String, context: Context): Int {
        return R.drawable.ic_flow_group
    }
}
