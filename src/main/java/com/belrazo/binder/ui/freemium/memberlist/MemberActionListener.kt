package com.belrazo.binder.ui.freemium.memberlist

import android.view.View
import app.model2.BoardUser
import binder.members.MemberListener

/** A tap on an assigned member (row or avatar) opens the picker to hand their part to someone else. */
internal class MemberActionListener(private val fragment: MemberListFragment) : MemberListener {
    override fun onMemberClicked(user: BoardUser) {
        fragment.launchTeamPicker(user)
    }

    override fun onAvatarClicked(user: BoardUser) {
        fragment.launchTeamPicker(user)
    }

    // The member rows of this screen offer no more, action or options buttons.
    override fun onMoreClicked(anchorView: View) {
    }

    override fun onActionClicked(user: BoardUser) {
    }

    override fun onOptionsClicked(user: BoardUser) {
    }

    override fun onRemoveClicked(user: BoardUser) {
        fragment.viewModel.removeMember(user, null)
    }
}
