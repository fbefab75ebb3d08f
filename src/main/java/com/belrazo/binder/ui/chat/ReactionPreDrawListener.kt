/*
 * Runs once before the next draw of a MsgReactionView: it removes itself, clears the view's
 * pending flag and lays out its reactions; returning true lets that frame be drawn.
 */
package com.belrazo.binder.ui.chat

import android.view.ViewTreeObserver
import com.belrazo.util.Log

class ReactionPreDrawListener(private val view: MsgReactionView) :
    ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        Log.d(TAG, "onPreDraw: --- ")
        view.viewTreeObserver.removeOnPreDrawListener(this)
        view.setPending(false)
        view.layoutReactions()
        return true
    }

    companion object  {
        private const val TAG = "MsgReactionView"
    }
}
