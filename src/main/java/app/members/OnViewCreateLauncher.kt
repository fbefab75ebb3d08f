/*
 * Runs the presenter's view-creation setup on the main dispatcher, loading and filtering meets
 * before attaching the view.
 */
package app.members

import app.model2.UserBinder as Binder2
import com.belrazo.util.StringUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.onViewCreateLauncher(view: MemberListView?,presenter:MeetFlowEditPresenterImplNew) = launch(Dispatchers.Main) {
    view?.showLoading()
    if (presenter.mMeet.isRecurringMeet && StringUtils.isEmpty(presenter.ownerName)) {
        presenter.updateOriginalSessionKeyPreBridge(
            presenter.mMeet,
            presenter.mMeet.sessionKey
        )
    }
    // Any page size other than 30 attaches the view at once, leaving meets unloaded.
    if (presenter.pageSize != 30) {
        presenter.superAttachViewBridge(view)
        return@launch
    }
    val meets: Collection<Binder2>? = presenter.fetchAllMeetsBridge()
    // Meets are sorted by meetComparator and ended ones dropped; a null fetch leaves meets null.
    presenter.meets = meets?.toMutableList()?.sortedWith(presenter.meetComparator)?.filterTo(ArrayList()) {
        !it.isMeetEnded
    }
    presenter.meets?.forEach {
        // The last recurring meet whose session key equals its original key becomes mMeet.
        if (it.isRecurringMeet && it.sessionKey == it.getOriginalSessionKey()) {
            presenter.mMeet = it
        }
    }
    presenter.superAttachViewBridge(view)
}
