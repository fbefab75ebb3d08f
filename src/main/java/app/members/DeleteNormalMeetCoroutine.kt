/*
 * Sets deleted, runs deleteNormalMeetBridge on mMeet while loading shows, then finishes the view.
 */
package app.members

internal suspend inline fun MeetFlowEditPresenterImplNew.deleteNormalMeet() {
    deleted = true
    view?.showLoading()
    deleteNormalMeetBridge(mMeet)
    view?.hideLoading()
    view?.setEditable(true)
    view?.finish()
}
