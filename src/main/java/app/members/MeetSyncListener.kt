/*
 * Implements BinderRepository.BinderEventListener so a coroutine can wait for a repository to
 * become up to date. Every event is ignored except onUpToDateChanged, which resumes the
 * continuation with the repository itself. Neither the argument-less onUpToDate nor any failure
 * callback resumes, so a waiting coroutine stays suspended until the repository becomes up to date
 * or the coroutine is cancelled.
 */
package app.members

import app.interactor.BinderRepository
import app.model2.BoardUser
import kotlinx.coroutines.CancellableContinuation

internal class MeetSyncListener(
    val co: CancellableContinuation<BinderRepository?>,
    val repository: BinderRepository
) :
    BinderRepository.BinderEventListener {
    override fun onThumbnailUpdated() {}
    override fun onDeleted() {}
    override fun onRsvpUpdated() {}
    override fun onStatusChanged(status: Int) {}
    override fun onUpToDate() {}
    override fun onMemberChanged(member: BinderRepository.BinderMember?) {}
    override fun onUpToDateChanged(upToDate: Boolean) {
        // Only a change to up-to-date resumes, and a continuation can be resumed only once.
        if (upToDate && co.isActive) {
            co.resume(repository, null)
        }
    }

    override fun onFailed(errorCode: Int, message: String?) {}
    override fun onMembersUpdated(members: List<BoardUser?>?) {}
    override fun onMembersAdded(members: List<BoardUser?>?) {}
    override fun onMembersRemoved(members: List<BoardUser?>?) {}
    override fun onCleared() {}
    override fun onUpdateFailed(errorCode: Int, message: String?) {}
    override fun onErrorReceived(errorCode: Int, message: String?) {}
    override fun onSessionsUpdated() {}
    override fun onTyping(user: BoardUser?, timestamp: Long) {}
    override fun onRoutingUpdated() {}
}
