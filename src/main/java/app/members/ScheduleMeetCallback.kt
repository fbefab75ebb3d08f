/*
 * Bridges scheduling to a coroutine waiting for the new Binder2, keeping the presenter only to
 * reach its view on error. Success resumes with the meet unchanged; on error the presenter's
 * current view, if any, is used.
 */
package app.members

import app.interactor.ResultCallback
import app.model2.UserBinder as Binder2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

internal class ScheduleMeetCallback(
    private val co: CancellableContinuation<Binder2?>,
    private val presenter: MeetFlowEditPresenterImplNew
) :
    ResultCallback<Binder2?> {
    override fun onCompleted(meet: Binder2?) {
        Log.i("MeetFlowEditPresenterImpl", "schedule onCompleted()")
        co.resume(meet, null)
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        Log.e("MeetFlowEditPresenterImpl", "schedule onError(), errorCode={}, message={}", errorCode, errorMsg)
        // Any error code hides the view's progress indicator and resumes with no meet.
        val view: MemberListView? = presenter.view
        view?.hideProgress()
        co.resume(null, null)
    }
}
