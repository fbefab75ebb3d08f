/*
 * Callbacks for a BrowserTab being added or removed.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.BrowserTab

interface TabListener {
    fun onTabAdded(tab: BrowserTab)

    fun onTabRemoved(tab: BrowserTab)
}
