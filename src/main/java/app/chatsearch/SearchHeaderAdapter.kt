/*
 * A RecyclerView adapter that always holds exactly one row: a search field plus an optional filter
 * control. Text changes go straight to the caller's query listener. The typed query survives the
 * row being detached: onViewDetachedFromWindow saves it into pendingQuery, and
 * onViewAttachedToWindow posts restoreSearchState to put it back. While the row is detached,
 * getSearchQuery returns that saved text. Whether the filter control appears as an icon or as a
 * counted button is decided only during binding.
 */
package app.chatsearch

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import app.color.ThemeColors
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import com.google.android.material.elevation.SurfaceColors

internal class SearchHeaderAdapter(
    private val context: Context,
    private val queryListener: SearchView.OnQueryTextListener,
    private val filterClickListener: View.OnClickListener? = null
) : RecyclerView.Adapter<SearchViewHolder>() {
    /**
     * Holder currently attached to the window; null while detached, so clearSearchQuery and
     * clearSearchFocus do nothing to any view then.
     */
    private var attachedHolder: SearchViewHolder? = null
    /**
     * Query saved at detach and re-applied at the next attach; empty until the first detach or
     * after clearSearchQuery.
     */
    private var pendingQuery: String = ""
    private var badgeCount = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val itemView = LayoutInflater.from(context).inflate(LayoutRes.itemSearch, parent, false)
        return SearchViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: SearchViewHolder, position: Int) {
        // The item layout's background must be a GradientDrawable, or this cast throws.
        val background = viewHolder.searchLayout.background as GradientDrawable
        background.setColor(SurfaceColors.SURFACE_2.getColor(context))

        val searchView = viewHolder.searchView
        val hint = SpannableString(context.getString(StringRes.searchHint))
        // The span runs from 0 to the hint's length, so the whole hint takes the themed hint
        // color.
        hint.setSpan(
            ForegroundColorSpan(
                ThemeColors.getThemeColor(
                    context,
                    ColorRes.hintColor, 0
                )
            ), 0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        searchView.queryHint = hint

        viewHolder.searchView.setOnQueryTextListener(queryListener)
        viewHolder.searchView.setOnQueryTextFocusChangeListener { view, hasFocus ->
            onSearchFocusChanged(view, hasFocus)
        }
        // Without a filter listener the row has no filter control at all. With one, a count of 3
        // shows the button with text "3" and hides the icon, while 0 or less shows the icon and
        // hides the button.
        if (filterClickListener == null) {
            viewHolder.filterIcon.visibility = View.GONE
            viewHolder.filterButton.visibility = View.GONE
        } else {
            if (badgeCount > 0) {
                viewHolder.filterButton.visibility = View.VISIBLE
                viewHolder.filterButton.text = badgeCount.toString()
                viewHolder.filterIcon.visibility = View.GONE
            } else {
                viewHolder.filterIcon.visibility = View.VISIBLE
                viewHolder.filterButton.visibility = View.GONE
            }

            viewHolder.filterIcon.setOnClickListener(filterClickListener)
            viewHolder.filterButton.setOnClickListener(filterClickListener)
        }
    }

    /**
     * Only stores the value; the view changes when onBindViewHolder next runs.
     */
    fun setBadgeCount(badgeCount: Int) {
        this.badgeCount = badgeCount
    }

    /**
     * Uses the live view text while attached, otherwise the text saved at the last detach.
     */
    fun getSearchQuery(): String {
        return attachedHolder?.searchView?.query?.toString() ?: pendingQuery
    }

    fun clearSearchQuery() {
        attachedHolder?.searchView?.setQuery("", false)
        // Also reset the saved text so a later attach does not restore the old query.
        pendingQuery = ""
    }

    fun clearSearchFocus() {
        attachedHolder?.searchView?.clearFocus()
    }

    override fun getItemCount(): Int {
        return 1
    }

    override fun onViewAttachedToWindow(holder: SearchViewHolder) {
        super.onViewAttachedToWindow(holder)
        attachedHolder = holder
        holder.searchView.apply {
            // Posted so the restore runs after the attach callback returns, not during it.
            post { restoreSearchState(this) }
        }
    }

    override fun onViewDetachedFromWindow(holder: SearchViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Saved before attachedHolder is dropped so getSearchQuery keeps returning it while
        // detached.
        pendingQuery = holder.searchView.query?.toString() ?: ""
        attachedHolder = null
        holder.searchView.apply {
            // Focus stays disabled while detached; restoreSearchState turns it back on after the
            // next attach.
            isFocusableInTouchMode = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusable = View.NOT_FOCUSABLE
            }
        }
    }

    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Logged each time the field gains focus; losing focus logs nothing.
            Analytics.getInstance().logEvent("timeline", "filter_conversation")
        }
    }

    private fun restoreSearchState(searchView: SearchView) {
        searchView.setQuery(pendingQuery, false)
        searchView.isFocusableInTouchMode = true
        // FOCUSABLE_AUTO exists only from API 26; older versions rely on isFocusableInTouchMode
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchView.focusable = View.FOCUSABLE_AUTO
        }
    }
}
