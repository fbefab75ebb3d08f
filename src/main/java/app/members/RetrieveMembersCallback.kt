/*
 * Bridges a member-retrieval ResultCallback to a coroutine. On success the list is passed straight
 * through, null or not, so a caller sees null for both an error and an empty response.
 */
package app.members

import app.interactor.ResultCallback
import app.model2.BoardUser
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

internal class RetrieveMembersCallback(private val co: CancellableContinuation<List<BoardUser?>?>) :
    ResultCallback<List<BoardUser?>?> {
    override fun onCompleted(response: List<BoardUser?>?) {
        co.resume(response, null)
    }

    /**
     * Errors are logged and reported as a null member list.
     */
    override fun onError(errorCode: Int, errorMsg: String?) {
        Log.e(
            "MeetFlowEditPresenterImpl",
            "retrieveMembers errorCode={},message={]",
            errorCode, errorMsg
        )
        co.resume(null, null)
    }
}
