/*
 * Prepare step of signing, built on SignatureFieldFragment: once views are set up it starts
 * prepare-and-sign on signatureFile, and dismissing clears the sign state and backs out through
 * the host activity. The sign menu item gets a "Next" text view whose click goes to the parent's
 * menu handling for that item.
 */
package com.belrazo.binder.ui.pageview.sign

import app.attachment.SignatureFieldFragment
import resources.R
import com.belrazo.binder.ui.widget.ActionTextView
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

class ESignPrepareFragment : SignatureFieldFragment() {

    override fun initViews() {
        prepareAndSign(signatureFile)
    }

    override fun dismissView(v: View?) {
        clearSignState()
        getHostActivity()?.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        setDoneMenuEnabled(true) // before the Next view is set: enabling clears the item's action view

        signMenuItem?.apply {
            val actionView = ActionTextView(requireContext()).apply {
                text = getString(R.string.Next)
                setOnClickListener { onNextClicked(it) }
            }
            setActionView(actionView)
        }
    }

    /**
     * Calls the parent's handler directly with signMenuItem, so tapping the custom action view
     * acts like selecting the menu item itself.
     */
    private fun onNextClicked(view: View?) {
        super.onOptionsItemSelected(signMenuItem)
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle?): ESignPrepareFragment {
            // Copies the caller's extras into a new Bundle, so later changes to the fragment's
            // arguments leave the caller's bundle unchanged.
            val args = Bundle()
            args.putAll(bundle)
            val fragment = ESignPrepareFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
