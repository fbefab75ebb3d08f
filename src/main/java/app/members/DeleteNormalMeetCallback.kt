/*
 * Bridges a ResultCallback<Binder2?> to a Void continuation. The returned binder is discarded, and
 * both success and error resume with null, so the suspended caller cannot tell them apart; only
 * the debug log differs.
 */
package app.members

import app.interactor.ResultCallback
import app.model2.Binder2
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

internal class DeleteNormalMeetCallback(private val co: CancellableContinuation<Void?>) :
    ResultCallback<Binder2?> {
    override fun onCompleted(response: Binder2?) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
        co.resume(null, null)
    }

    override fun onError(errorCode: Int, errorMsg: String?) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", errorMsg)
        co.resume(null, null)
    }
}
