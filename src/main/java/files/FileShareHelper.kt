package files

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.interactor.BinderRepository
import app.interactor.CommentEvents
import app.model2.Document2
import com.belrazo.util.Log
import file.browser.ShareFileFolderCallback

/**
 * Shares a file's link through the system share sheet: the link is fetched from the file's binder.
 */
object FileShareHelper {
    private const val TAG = "FileShareHelper"

    /**
     * [useDownloadUrl] shares the download link, else the view link. [host] is the Fragment or
     * Context that starts the share sheet; a failure goes to [callback].
     */
    @JvmStatic
    fun shareFile(repository: BinderRepository, file: Document2, useDownloadUrl: Boolean, host: Any, callback: ShareFileFolderCallback?) {
        val resource = file.originalResource ?: return
        repository.fetchPublicViewUrls(resource, object : CommentEvents {
            override fun onCommentAdded(viewUrl: String?, pictureUrl: String?, downloadUrl: String?) {
                Log.d(TAG, "shareFile: viewUrl={}, downloadUrl={}", viewUrl, downloadUrl)
                val context = (host as? Fragment)?.context ?: host as? Context ?: return
                val name = resource.fullName
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, name)
                intent.putExtra(Intent.EXTRA_TEXT, if (useDownloadUrl) downloadUrl else viewUrl)
                val chooser = Intent.createChooser(intent, name)
                if (context !is android.app.Activity) {
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)
            }

            override fun onCommentError(errorCode: Int, message: String?) {
                Log.e(TAG, "shareFile: errorCode={}, message={}", errorCode, message)
                callback?.onShareError(errorCode, message)
            }
        })
    }
}
