package interactor

import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.Document2
import app.model2.Folder
import app.model2.UserBinder

/**
 * Copies files of one chat (the binder it is initialized with) into another chat's folder, each
 * copy under the new name given for it (names taken by files already there are avoided by the
 * caller). The server's copy does not take the feed flags, so suppressFeedNew/suppressFeed only
 * document what the caller asked for.
 */
class FileCopyInteractor : AttachmentManagerImpl() {

    /** Brings the source chat up to date before its files are copied. */
    fun syncBinder(binderId: String?, callback: ResultCallback<Void>?) {
        if (binderId.isNullOrEmpty()) {
            callback?.onError(400, "no binder")
            return
        }
        BinderController(Board(binderId)).refresh(callback ?: object : ResultCallback<Void> {})
    }

    fun copyFiles(
        files: List<Document2>,
        toBinderId: String,
        toFolder: Folder?,
        newFileNames: List<String>?,
        suppressFeedNew: Boolean,
        suppressFeed: Boolean,
        tag: Any?,
        callback: ResultCallback<List<Document2>>
    ) {
        val target = object : UserBinder() {
            override fun getBoardId(): String = toBinderId
        }
        copyFiles(files, target, toFolder, object : ResultCallback<List<Document2>> {
            override fun onSuccess(response: List<Document2>?) {
                val copies = response.orEmpty()
                copies.forEachIndexed { index, copy ->
                    val name = newFileNames?.getOrNull(index)
                    if (!name.isNullOrEmpty()) {
                        renameFile(copy, name, object : ResultCallback<Void> {})
                    }
                }
                callback.onSuccess(copies)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        })
    }
}
