/*
 * Starts a single-meet update on the main dispatcher within the caller's scope, passing the stored
 * presenter, meet info and member lists to a new NormalMeetInfoUpdateStep. The launched job is
 * neither returned nor awaited, so its cancellation follows the given scope.
 */
package app.members

import app.model2.BoardUser
import contact.ContactInfo
import contact.MeetInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NormalMeetInfoUpdater(
    private val presenter: MeetFlowEditPresenterImplNew,
    private val meetInfo: MeetInfo,
    private val memberList: List<ContactInfo<*>>,
    private val removeList: List<BoardUser>,
) {
    fun launchIn(scope: CoroutineScope) {
        scope.launch(Dispatchers.Main) {
            NormalMeetInfoUpdateStep(
                presenter,
                meetInfo,
                memberList,
                removeList,
            ).run()
        }
    }
}
