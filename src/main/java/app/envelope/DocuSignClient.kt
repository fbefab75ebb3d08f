package app.envelope

import android.text.TextUtils
import app.interactor.MyProfileInteractorImpl
import files.FileUtils
import integration.model.EnvelopeParams
import integration.api.MediaTypeConstants
import integration.model.ViewResponse
import integration.api.DocuSignApi
import app.client.SdkClient
import core.AppContext
import network.AccessTokenProvider
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.Source
import okio.buffer
import okio.sink
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation

class DocuSignClient {

    private suspend fun runRecipientViewDocumentJob(
        envelopeParams: EnvelopeParams?,
        folderId: String,
        documentId: String,
        suffix: String,
        scope: CoroutineScope,
        onSuccess: (File?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val accessToken = instance.getToken()
        val api = createApi(instance)
        // creator_user_id is sent only when the signed-in user is not the envelope's creator.
        // TextUtils.equals counts two nulls as equal, so a null creator on both sides omits it
        // too.
        val auth = "Integration access_token=" + accessToken +
            ", auth_id=" + envelopeParams?.authId +
            ", base_uri=" + envelopeParams?.baseUri +
            if (TextUtils.equals(MyProfileInteractorImpl.getInstance().organization.userId, envelopeParams?.creatorUserId)) {""} else {
                ", creator_user_id=" + envelopeParams?.creatorUserId
            }
        // This returns once the call is enqueued. The file or error arrives later through
        // onSuccess or onError, not as this function's result.
        api
            .downloadDocument(
                auth, "application/pdf", envelopeParams?.accountId, folderId, documentId, MediaTypeConstants.DOCUMENT
            )
            .enqueue(RecipientViewDocumentCallback(folderId, documentId, suffix, scope, onSuccess, onError))
    }

    private suspend fun runTemplateDocumentJob(
        envelopeParams: EnvelopeParams?,
        folderId: String,
        documentId: String,
        suffix: String,
        scope: CoroutineScope,
        onSuccess: (File?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val accessToken = instance.getToken()
        val api = createApi(instance)
        val auth = "Integration access_token=" + accessToken +
            ", auth_id=" + envelopeParams?.authId +
            ", base_uri=" + envelopeParams?.baseUri +
            if (TextUtils.equals(MyProfileInteractorImpl.getInstance().organization.userId, envelopeParams?.creatorUserId)) {""} else {
                ", creator_user_id=" + envelopeParams?.creatorUserId
            }

        // The Accept value here is a PDF, while the page download below asks for a PNG.
        api
            .downloadTemplateDocument(
                auth, "application/pdf",
                envelopeParams?.accountId, folderId, documentId
            )
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    val directory = FileUtils.child(instance.downloadDirectory, folderId)
                    // The folder must exist before the sink opens the file. mkdirs returns false
                    // when it already exists, and that result is not checked.
                    directory.mkdirs()
                    // The file name is documentId, an underscore and the suffix. For example, "42"
                    // with suffix "signed" gives "42_signed".
                    val file = FileUtils.child(directory, documentId + "_" + suffix)
                    saveResponse(instance, scope, response, onSuccess, onError, file)
                }

                override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {
                    // Every failure is reported as code 400, whatever the real cause. The message
                    // is the only thing that tells failures apart.
                    scope.launch {
                        onError(
                            400,
                            throwable.message
                        )
                    }
                }
            })
    }

    private suspend fun runThumbnailJob(
        envelopeParams: EnvelopeParams?,
        folderId: String,
        documentId: String,
        page: Int,
        scope: CoroutineScope,
        onSuccess: (File?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        val accessToken = instance.getToken()

        val api = createApi(instance)
        val auth = "Integration access_token=" + accessToken +
                ", auth_id=" + envelopeParams?.authId +
                ", base_uri=" + envelopeParams?.baseUri +
                if (TextUtils.equals(MyProfileInteractorImpl.getInstance().organization.userId, envelopeParams?.creatorUserId)) {""} else {
                    ", creator_user_id=" + envelopeParams?.creatorUserId
                }

        api
            .downloadPage(
                auth, "image/png",
                envelopeParams?.accountId, folderId, documentId, page
            )
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    val directory = FileUtils.child(instance.downloadDirectory, folderId)
                    directory.mkdirs()
                    // A page number stands in for the suffix. Page 3 of document "42" is saved as
                    // "42_3".
                    val file = FileUtils.child(directory, documentId + "_" + page)
                    saveResponse(instance, scope, response, onSuccess, onError, file)
                }

                override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {
                    scope.launch {
                        onError(
                            400,
                            throwable.message
                        )
                    }
                }
            })
    }

    /**
     * Unlike the other error paths, this calls onError directly on the current thread rather than
     * launching it in a scope.
     */
    private fun reportThumbnailTemplateFailure(
        onError: (Int, String?) -> Unit,
        throwable: Throwable
    ) {
        onError(
            400,
            throwable.message
        )
    }

    /**
     * A network failure resumes with null instead of an exception. So does a non-2xx response,
     * whose body() is null in Retrofit. Callers see all three cases as null.
     */
    private class TokenResponseCallback internal constructor(
        private val continuation: Continuation<ViewResponse?>
    ) : Callback<ViewResponse?> {
        override fun onResponse(call: Call<ViewResponse?>, response: Response<ViewResponse?>) {
            continuation.resumeWith(Result.success(response.body()))
        }

        override fun onFailure(call: Call<ViewResponse?>, throwable: Throwable) {
            continuation.resumeWith(Result.success(null))
        }
    }

    private class FileDownloadCallback(
        private val folderId: String,
        private val documentId: String,
        private val pageNumber: Int,
        private val continuation: CancellableContinuation<File?>
    ) : Callback<ResponseBody?> {
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            val directory = FileUtils.child(instance.downloadDirectory, folderId)
            directory.mkdirs()
            val file = FileUtils.child(directory, documentId + "_" + pageNumber)
            // The continuation resumes exactly once per call, with whatever writeBody returns for
            // this response.
            continuation.resumeWith(Result.success(writeBody(instance, response, file)))
        }

        override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {
            // If the continuation was already cancelled, a resume is ignored.
            continuation.resumeWith(Result.success(null))
        }
    }

    private class RecipientViewDocumentCallback internal constructor(
        private val folderId: String,
        private val documentId: String,
        private val suffix: String,
        private val scope: CoroutineScope,
        private val onSuccess: (file: File?) -> Unit,
        private val onError: (Int, String?) -> Unit
    ) : Callback<ResponseBody?> {

        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            val directory = FileUtils.child(instance.downloadDirectory, folderId)
            directory.mkdirs()
            val file = FileUtils.child(directory, documentId + "_" + suffix)
            // Retrofit leaves body() null for non-2xx responses, so HTTP errors end up here as
            // "Body is null".
            if (response.body() == null) {
                scope.launch {
                    onError(400, "Body is null")
                }
                return
            }
            var source: Source? = null
            var bufferedSink: BufferedSink? = null
            try {
                source = response.body()!!.source()
                bufferedSink = file.sink().buffer()
                // writeAll streams the body straight into the file without holding it all in
                // memory. onSuccess is launched only after the whole body has been written.
                bufferedSink.writeAll(source)
                // The result is delivered through the scope, so the callback runs on the scope's
                // dispatcher rather than Retrofit's callback thread.
                scope.launch {
                    onSuccess(file)
                }
            } catch (throwable: Throwable) {
                scope.launch {
                    onError(400, throwable.message)
                }
            } finally {
                try {
                    // The source is closed before the sink.
                    source?.close()
                    bufferedSink?.close()
                } catch (e: IOException) {
                    scope.launch {
                        onError(400, e.message)
                    }
                }

            }
        }

        override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {
            scope.launch {
                onError(400, throwable.message)
            }

        }
    }

    private class DocumentFileCallback(
        private val folderId: String,
        private val documentId: String,
        private val suffix: String,
        private val continuation: Continuation<File?>
    ) : Callback<ResponseBody?> {
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            val directory = FileUtils.child(instance.downloadDirectory, folderId)
            directory.mkdirs()
            val file = FileUtils.child(directory, documentId + "_" + suffix)
            continuation.resumeWith(Result.success(writeBody(instance, response, file)))
        }

        override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {
            continuation.resumeWith(Result.success(null))
        }
    }

    /**
     * The integration server the DocuSign calls go to (AccessTokenProvider's address), the token
     * they are authorized with (the signed-in user's), and where downloaded documents are kept.
     */
    internal object DocuSignService : AccessTokenProvider<DocuSignApi>() {
        override fun createService(): DocuSignApi = retrofit().create(DocuSignApi::class.java)

        fun getToken(): String? = SdkClient.getInstance().getAccessToken()

        val downloadDirectory: File
            get() = File(AppContext.getContext().cacheDir, "docusign")
    }

    companion object {
        private val instance = DocuSignService

        private fun createApi(service: DocuSignService): DocuSignApi = service.service()

        /** Writes the body of a successful download to the file; null when there is none or it fails. */
        private fun writeBody(service: DocuSignService, response: Response<ResponseBody?>, file: File): File? {
            val body = response.body() ?: return null
            return try {
                body.source().use { source ->
                    file.sink().buffer().use { sink -> sink.writeAll(source) }
                }
                file
            } catch (e: IOException) {
                null
            }
        }

        /** Like writeBody, with the result (or the failure, as code 400) delivered in the scope. */
        private fun saveResponse(
            service: DocuSignService,
            scope: CoroutineScope,
            response: Response<ResponseBody?>,
            onSuccess: (File?) -> Unit,
            onError: (Int, String?) -> Unit,
            file: File
        ) {
            if (response.body() == null) {
                scope.launch { onError(400, "Body is null") }
                return
            }
            val saved = writeBody(service, response, file)
            scope.launch {
                if (saved != null) onSuccess(saved) else onError(400, "Failed to write " + file.name)
            }
        }
    }
}
