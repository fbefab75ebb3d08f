package app.members

import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

/**
 * Turns member removal into a resumed coroutine, where success resumes with null and errors are
 * logged and also resume with null.
 */
internal class RemoveMemberCallback(private val co: CancellableContinuation<Void?>) :
    ResultCallback<Void?> {
    override fun onCompleted(response: Void?) {
        co.resume(null, null)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "MeetFlowEditPresenterImpl",
            "removeMember errorCode{} message{}",
            errorCode, message
        )
        co.resume(null, null)
    }
}
