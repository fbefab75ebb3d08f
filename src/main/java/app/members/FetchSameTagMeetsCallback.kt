/*
 * Bridges a ResultCallback holding a collection of Binder2 to a coroutine. Success passes the
 * response through as given, possibly null, and any error logs and resumes with null, so null
 * covers both cases.
 */
package app.members

import app.interactor.ResultCallback
import app.model2.Binder2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

internal class FetchSameTagMeetsCallback(private val co: CancellableContinuation<Collection<Binder2>?>) :
    ResultCallback<Collection<Binder2>?> {
    override fun onCompleted(response: Collection<Binder2>?) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onCompleted")
        co.resume(response, null)
    }

    override fun onError(errCode: Int, errorMessage: String?) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onError{}", errorMessage)
        co.resume(null, null)
    }
}
