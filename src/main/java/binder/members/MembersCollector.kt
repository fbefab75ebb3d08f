/*
 * Appends each successful result to the given list and ignores errors, leaving the list as it was.
 */
package binder.members

import app.interactor.Callback
import app.model2.BoardUser

internal class MembersCollector(private val target: MutableList<BoardUser>) : Callback<List<BoardUser>> {
    public override fun onCompleted(response: List<BoardUser>) {
        target.addAll(response)
    }

    public override fun onError(errorCode: Int, message: String?) {
    }
}
