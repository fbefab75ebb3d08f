package com.belrazo.mepsdk.timeline

import android.content.Context
import app.interactor.MyProfileInteractorImpl
import app.model2.UserBinder
import app.res.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ChatUtils {
    /**
     * Returns true when at least 5 chats are group chats.
     */
    @JvmStatic
    fun hasAtLeastFiveGroupChats(): Boolean {
        // Counts group chats across everything ChatRepository.allChats() returns.
        val groupChats = ChatRepository.allChats().filter { it.isGroupChat }
        return groupChats.size >= 5
    }

    /**
     * Returns true when the current user qualifies and the binder is a relation, a conversation
     * or a board, and is not archived.
     */
    @JvmStatic
    fun canShowBinder(binder: UserBinder?): Boolean {
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        // A null binder yields false; the user check comes first.
        return currentUser.isInternalUser && binder != null &&
            (binder.isRelation || binder.isConversation || binder.isBoardType100 || binder.isRegularBoard) &&
            !binder.isArchive
    }

    /** The binder may be pinned (ConversationSettings' pin switch). */
    @JvmStatic
    fun canPin(binder: UserBinder?): Boolean = canShowBinder(binder)

    @JvmStatic
    fun isChatEnabled(binder: UserBinder?): Boolean = canShowBinder(binder)

    /** Pinning stops at five group chats. */
    @JvmStatic
    fun isPinLimitReached(): Boolean = hasAtLeastFiveGroupChats()

    @JvmStatic
    fun showPinLimitDialog(ctx: Context) = showAlert(ctx)

    @JvmStatic
    fun showAlert(ctx: Context) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        MaterialAlertDialogBuilder(ctx).setMessage(StringRes.dialogMessage).setPositiveButton(StringRes.ok, null).show()
    }
}
