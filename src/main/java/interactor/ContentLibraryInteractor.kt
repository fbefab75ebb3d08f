package interactor

import app.interactor.BinderTransactionService
import app.interactor.ResultCallback
import app.model2.Board

/**
 * The binders a content library lists (READ_CONTENT_LIBRARY_BOARDS of the organization).
 */
interface ContentLibraryInteractor : BinderTransactionService {

    /**
     * The binders of [orgId] under [parentBoardId] (the top level, with the default binders, when
     * null): the file binders when [file], the action binders when [action]; [folder] filters the
     * client resources.
     */
    fun loadBinders(orgId: String?, parentBoardId: String?, file: Boolean, action: Boolean, folder: Boolean,
                    callback: ResultCallback<List<Board>>?) {
        retrieveContentLibraryBinders2(orgId, parentBoardId, file, action, folder, callback)
    }

    fun cleanup() {
        release()
    }
}
