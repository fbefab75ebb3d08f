/*
 * Intercepts touches on the client group list so that rows which cannot be chosen explain why
 * instead of toggling. onInterceptTouchEvent claims the gesture when the row under the finger
 * fails either the member-limit check or the selectable-id check, so this listener handles it
 * through onTouchEvent and its gesture detector. A confirmed single tap then opens one of two
 * alerts, testing the selectable-id list first and then the member limit.
 */
package clientgroups

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.res.StringRes
import com.belrazo.util.Log
import dialog.AlertDialogBuilder

class ClientGroupsTouchListener(private val context: Context,
                                private val recyclerView: RecyclerView):
        RecyclerView.SimpleOnItemTouchListener() {


    private val gestureDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap on empty space shows nothing but is still reported as handled.
            val child = recyclerView.findChildViewUnder(e.x, e.y)
            if( child != null ) {
                val viewHolder = recyclerView.getChildViewHolder(child) as ClientGroupsAdapter.TeamViewHolder
                val key = viewHolder.getItemDetails().selectionKey ?: ""
                val adapter = recyclerView.adapter as ClientGroupsAdapter
                // The selectable-id check comes first, so a row failing both checks shows the
                // not-selectable message rather than the member-limit one.
                if(!adapter.isSelectable(key)) {
                    showSelectionDialog()
                } else if(!adapter.canSelectKey(key)) {
                    showUnableToSelectAlert()
                }
            }
            return true
        }
    })

    private fun showSelectionDialog() {
        AlertDialogBuilder(context)
                .setTitle(StringRes.unable_to_select)
                .setMessage(StringRes.group_not_selectable)
                .setNegativeButton(StringRes.ok, null)
                .show()
    }

    private fun showUnableToSelectAlert() {
        Log.d("ClientGroupsAdapter", "showUnableToSelectAlert: ")
        AlertDialogBuilder(context).setTitle(StringRes.unable_to_select)
                .setMessage(context.getString(StringRes.group_member_limit, 40, 40))
                .setNegativeButton(StringRes.ok, null)
                .show()
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val view = rv.findChildViewUnder(e.x, e.y)
        if(view != null) {
            val viewHolder = rv.getChildViewHolder(view) as ClientGroupsAdapter.TeamViewHolder
            val key = viewHolder.getItemDetails().selectionKey ?: ""
            val adapter = recyclerView.adapter as ClientGroupsAdapter
            // Rows that pass both checks fall through to the default, which does not intercept.
            if(!adapter.canSelectKey(key)) {
                return true
            } else if(!adapter.isSelectable(key)) {
                return true
            }
        }
        return super.onInterceptTouchEvent(rv, e)
    }

}
