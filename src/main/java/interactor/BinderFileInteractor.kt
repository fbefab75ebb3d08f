package interactor

import app.interactor.BinderFolderService
import app.interactor.ResultCallback
import app.model2.Binder2
import app.model2.Board
import app.model2.Document2
import app.model2.Folder
import upload.UploadManager

/**
 * The files of one binder, as a content library loads and copies them.
 */
interface BinderFileInteractor : BinderFolderService {

    /** Binds the binder of id [binderId] (a file's binder). */
    fun init(binderId: String?, folderListener: BinderFolderService.BinderFileFolderListener?,
             observer: BinderFolderService.FileFolderObserver?) {
        init(Board(binderId), folderListener, observer)
    }

    /** The binder's files in [folder] (the top level when null). */
    fun loadFiles(folder: Folder?, callback: ResultCallback<List<Document2>>?) {
        listFiles(folder, callback)
    }

    /** The binder's signature files. */
    fun loadSignFiles(callback: ResultCallback<List<Binder2>>?) {
        listFolders(callback)
    }

    /** The manager that follows the transfers this interactor sends. */
    fun setUploadManager(uploadManager: UploadManager?)

    /**
     * Copies [files] into [folder] (the top level when null) of the binder [toBinderId], each under
     * its name in [names]; [serviceOwner], [suppressFeed] and [extraParams] go with each request.
     */
    fun copyFiles(files: List<Document2>, toBinderId: String?, folder: Folder?, names: List<String>?,
                  serviceOwner: Boolean, suppressFeed: Boolean, extraParams: Map<String, Any?>?,
                  callback: ResultCallback<List<Document2>>?)
}
