/*
 * Opens TimelineFilterFragment inside MXStackActivity, passing the current ChatFilter under
 * "filter_data", and reads the edited filter back. Any cancelled result or missing intent yields
 * null, so callers keep their old filter.
 */
package app.chatsearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import com.belrazo.binder.ui.common.MXStackActivity

class FilterContract :
    ActivityResultContract<ChatFilter, ChatFilter?>() {

    override fun createIntent(context: Context, input: ChatFilter): Intent {
        // The host activity reads which fragment to show and its arguments from these two extras.
        val intent = Intent(context, MXStackActivity::class.java)
        intent.putExtra(
            "primary_fragment_clazz",
            TimelineFilterFragment::class.java.name
        )
        intent.putExtra(
            "primary_fragment_args",
            bundleOf("filter_data" to input)
        )
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ChatFilter? {
        return if (resultCode == Activity.RESULT_OK && intent != null) {
            // From API 33 the typed getParcelableExtra is used; older versions get an untyped
            // Parcelable and a safe cast, which gives null if the type does not match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    "filter_data",
                    ChatFilter::class.java
                )
            } else {
                intent.getParcelableExtra<Parcelable>("filter_data") as? ChatFilter
            }
        } else {
            null
        }
    }
}
