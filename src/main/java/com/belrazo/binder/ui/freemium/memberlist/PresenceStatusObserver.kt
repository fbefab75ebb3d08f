package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import app.res.PluralsRes
import binder.members.PresenceStatus

/**
 * A new split of the binder's people fills the assigned and the other members sections, and the
 * toolbar counts them all.
 */
internal class PresenceStatusObserver(private val toolbar: Toolbar, private val fragment: MemberListFragment) : Observer<PresenceStatus> {
    @SuppressLint("NotifyDataSetChanged")
    override fun onChanged(value: PresenceStatus) {
        fragment.assigneeMembersAdapter.setMembers(value.members)
        fragment.assigneeMembersAdapter.notifyDataSetChanged()
        fragment.viewerMembersAdapter.setMembers(value.nonMembers)
        fragment.viewerMembersAdapter.notifyDataSetChanged()
        val count = value.memberCount + value.nonMemberCount
        toolbar.subtitle = toolbar.resources.getQuantityString(PluralsRes.members_count, count, count)
    }
}
