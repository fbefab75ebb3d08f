package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model2.UserBinder
import app.res.LayoutRes
import app.util2.BinderUtil
import com.belrazo.mepsdk.calendar.EventViewHolder
import contact.MeetSlot
import java.util.Date

/**
 * The meets of the chosen day in the project's meet list (allMeets, sorted by start), one
 * EventViewHolder row each. meets holds those of them that may be started again: their rows
 * offer the restart action. Row clicks go to clickListener.
 */
class MeetsAdapter(
    private val context: Context,
    private val clickListener: View.OnClickListener
) : RecyclerView.Adapter<EventViewHolder>() {

    /** The day's meets as shown. */
    inner class MeetList {
        val items = ArrayList<UserBinder>()

        fun submit(list: List<UserBinder>?) {
            items.clear()
            if (list != null) {
                items.addAll(list)
            }
            notifyDataSetChanged()
        }
    }

    val meets = ArrayList<UserBinder>()
    val allMeets = MeetList()

    override fun getItemCount(): Int = allMeets.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutRes.eventItem, parent, false)
        return EventViewHolder(context, view, clickListener)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val meet = allMeets.items[position]
        holder.bind(MeetSlot(Date(BinderUtil.getMeetSortTime(meet)), null, meet), meets.contains(meet))
    }

    companion object {
        /** Earliest first (BinderUtil.getMeetSortTime). */
        val comparator: Comparator<UserBinder> = Comparator { a, b ->
            BinderUtil.getMeetSortTime(a).compareTo(BinderUtil.getMeetSortTime(b))
        }
    }
}
