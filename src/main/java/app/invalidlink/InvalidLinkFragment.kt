/*
 * Shows the invalid-link screen inflated from fragment_invalid_link and wires its two controls.
 * The toolbar's navigation button finishes the host activity. The contact button opens an email
 * composer addressed to the support address read from the group manager's available options. Both
 * handlers read the activity at click time and do nothing when the fragment is detached.
 */
package app.invalidlink

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.res.R
import app.workspace.MepCoreManager
import com.belrazo.binder.ui.util.FragmentNavigator

class InvalidLinkFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invalid_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.invalid_link_toolbar)
        toolbar.setNavigationOnClickListener(::onNavigateBack)
        val contactButton = view.findViewById<Button>(R.id.invalid_link_contact_support)
        contactButton.setOnClickListener(::onContactSupport)
    }

    private fun onNavigateBack(v: View?) {
        val activity = this.activity
        // A detached fragment has no activity, so the click is ignored.
        activity?.finish()
    }

    private fun onContactSupport(v: View) {
        val activity = this.activity
        if (activity != null) {
            val mepCoreManager = MepCoreManager.getInstance()
            val emailAddress = mepCoreManager.groupManager.availableOptions.supportEmail
            // A null or empty address skips the email, and isIntentAvailable keeps startActivity
            // from running when no app handles the mailto intent.
            if (!TextUtils.isEmpty(emailAddress)) {
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:$emailAddress")
                if (FragmentNavigator.isIntentAvailable(activity, emailIntent)) {
                    startActivity(emailIntent)
                }
            }
        }
    }
}
