/*
 * Shows loading, runs deleteNormalMeetBridge on each binder in meets in turn (skipped when meets
 * is null), then re-enables editing and finishes the view.
 */
package app.members

import com.belrazo.util.Log

internal suspend inline fun MeetFlowEditPresenterImplNew.deleteAllMeets() {
    Log.d("MeetFlowEditPresenterImpl", "deleteAllMeet " + meets)
    view?.showLoading()
    meets?.let {
        for (binder in it) {
            deleteNormalMeetBridge(binder)
        }
    }
    view?.hideLoading()
    view?.setEditable(true)
    view?.finish()
}
