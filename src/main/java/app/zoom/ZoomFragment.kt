/*
 * Shows the connected Zoom account and, for a new meeting, a disconnect button, in a layout built
 * in code. The account comes from an access-token request tied to the view's lifecycle. The button
 * stays disabled until a token arrives and then passes that token to the activity-scoped
 * ZoomMeetViewModel, whose disconnect state either pops this page or shows an alert.
 */
package app.zoom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.res.StringRes
import com.belrazo.binder.ui.util.AndroidUtils
import resource.Resource.ResourceStatus
import zoom.ZoomMeetViewModel
import zoomapi.AccessTokenResponse.Token

/**
 * The connected Zoom account of the meet editor: its name and, unless an existing meeting is being
 * edited ("isEditMeet"), a button that disconnects it (through the editor's ZoomMeetViewModel, whose
 * observer then refreshes the editor). The page closes once disconnected.
 */
class ZoomFragment : Fragment() {
    private var token: Token? = null
    private lateinit var accountText: TextView
    private lateinit var disconnectButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16 dp to pixels: at a density of 2.0 the padding is 32 px on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        // A clickable root consumes taps, so they do not reach views under this page.
        root.isClickable = true
        val title = TextView(context)
        title.setText(StringRes.Zoom_Meeting)
        accountText = TextView(context)
        disconnectButton = Button(context)
        disconnectButton.setText(StringRes.Disconnect)
        disconnectButton.isEnabled = false
        root.addView(title)
        root.addView(accountText)
        root.addView(disconnectButton)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editing = arguments?.getBoolean("isEditMeet", false) ?: false
        disconnectButton.visibility = if (editing) View.GONE else View.VISIBLE
        // Scoped to the activity, so this page shares the view model and its disconnect state with
        // the editor instead of holding its own.
        val viewModel = ViewModelProvider(requireActivity())[ZoomMeetViewModel::class.java]
        viewModel.getDisconnectState().observe(viewLifecycleOwner) { r ->
            if (r.getStatus() == ResourceStatus.COMPLETED) {
                parentFragmentManager.popBackStack()
            } else if (r.getStatus() == ResourceStatus.FAILED) {
                AndroidUtils.showUnavailableAlert(requireContext())
            }
        }
        // Reads token at click time, which is the value the token callback stored last.
        disconnectButton.setOnClickListener { viewModel.disconnect(token) }
        ZoomClient.tokenProvider.requestAccessToken(viewLifecycleOwner.lifecycleScope, "zoom",
            { t: Token? ->
                token = t
                accountText.text = t?.getAccountName() ?: ""
                // A null token leaves the account blank and the button disabled, so a disconnect
                // cannot be requested without a token.
                disconnectButton.isEnabled = t != null
            },
            { _: Int?, _: String? ->
                AndroidUtils.showUnavailableAlert(requireContext())
            })
    }
}
