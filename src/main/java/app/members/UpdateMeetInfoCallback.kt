/*
 * Bridges a meet-info update to a Void continuation, discarding the returned Binder2. Success and
 * error both log at debug level and resume with null, so the caller learns only that the call
 * finished.
 */
package app.members

import app.interactor.ResultCallback
import app.model2.Binder2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

internal class UpdateMeetInfoCallback(private val co: CancellableContinuation<Void?>) :
    ResultCallback<Binder2?> {
    override fun onCompleted(response: Binder2?) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onCompleted")
        co.resume(null, null)
    }

    override fun onError(errorCode: Int, errMsg: String?) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onError {}", errMsg)
        co.resume(null, null)
    }
}
