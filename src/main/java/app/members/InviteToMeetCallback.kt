/*
 * Bridges an invite ResultCallback to a Void continuation. Success resumes silently, errors log
 * code and message at error level, and both resume with null.
 */
package app.members

import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

internal class InviteToMeetCallback(private val co: CancellableContinuation<Void?>) :
    ResultCallback<Void?> {
    override fun onCompleted(response: Void?) {
        co.resume(null, null)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "MeetFlowEditPresenterImpl",
            "inviteToMeet errorCode{} message{}",
            errorCode, message
        )
        co.resume(null, null)
    }
}
