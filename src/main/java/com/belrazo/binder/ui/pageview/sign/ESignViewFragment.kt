/*
 * View-only PageViewFragment: once the view exists it reads the BinderFileVO parcel from its
 * arguments and calls finishSigning with the signature file built from it. Each page shows a
 * reset, view-only action panel, the options menu is cleared, and clearSignState does nothing.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import app.model2.BaseObject
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import org.parceler.Parcels

/**
 * An [PageViewFragment] subclass, use the [ESignViewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ESignViewFragment : PageViewFragment() {

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // finish signing
        val parcelable: Parcelable? = arguments?.let {
            // API 33 and above use the typed getParcelable; older versions use the untyped one,
            // which is deprecated and explains the suppression.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderFileVO")
            }
        }
        // Parcels.unwrap turns the wrapped parcel back into the BinderFileVO that ESignActivity's
        // factories stored under the same key.
        finishSigning(Parcels.unwrap<BinderFileVO>(parcelable).toSignatureFile())
    }

    override fun clearSignState() {}

    override fun checkButtons(page: BaseObject?) {
        // Runs for every page check, so the panel never shows signing actions, only the view-only
        // state.
        actionPanel.reset()
        actionPanel.setViewOnly(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after the parent call removes whatever the parent added, leaving no options on
        // this screen.
        menu.clear()
    }

    companion object {
        /**
         * Copies the extras into a new Bundle, matching ESignPrepareFragment.newInstance.
         */
        fun newInstance(bundle: Bundle?): ESignViewFragment {
            val args = Bundle()
            args.putAll(bundle)
            val fragment = ESignViewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
