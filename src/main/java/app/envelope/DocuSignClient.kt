/*
 * Calls the integration server's DocuSign endpoints through a Retrofit DocuSignApi that
 * DocuSignService supplies, and hands the results to caller callbacks, most of them launched in
 * the caller's CoroutineScope. Each request carries an Authorization header built from the SDK
 * user's object id and the envelope credentials. Downloaded documents and page images are streamed
 * into the cache under docusign/<folder>/<documentId>_<suffix or page>, where the folder is the
 * envelope or template id. Some paths enqueue calls with callback objects, and others wrap a call
 * in suspendCoroutine or suspendCancellableCoroutine and await the file. The in-memory isLoggedIn
 * flag is set only by authorize and is read by isAuthorized.
 */
package app.envelope

import android.text.TextUtils
import android.net.Uri
import app.interactor.ResultCallback
import com.belrazo.util.Log
import com.talmelor.central.auth.AuthConstants
import com.talmelor.central.auth.OAuthParams
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.interactor.MyProfileInteractorImpl
import files.FileUtils
import integration.model.EnvelopeParams
import integration.api.MediaTypeConstants
import integration.model.ViewResponse
import integration.api.DocuSignApi
import integration.model.EnvelopeModels
import integration.model.EnvelopeResult
import integration.model.RecipientViewResponse
import integration.model.SigningRequest
import integration.model.ZoomBaseResponse
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.client.SdkClient
import core.AppContext
import network.AccessTokenProvider
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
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

/**
 * Instances only carry the private download jobs; the companion creates a new one for each
 * download request, and all public entry points are in the companion.
 */
class DocuSignClient {

    /**
     * Downloads one envelope document as PDF and hands the response to
     * RecipientViewDocumentCallback, which streams it to disk. It returns once the call is
     * enqueued, and the result arrives later through onSuccess or onError launched in scope.
     */
    private suspend fun runRecipientViewDocumentJob(
        envelopeParams: EnvelopeParams?,
        folderId: String,
        documentId: String,
        suffix: String,
        scope: CoroutineScope,
        onSuccess: (File?) -> Unit,
        onError: (Int, String?) -> Unit
    ) {
        // The "token" put into every access_token field is the SDK user's object id, not an OAuth
        // token.
        val accessToken = instance.getToken()
        val api = createApi(instance)
        // The trailing if expression is the last operand of the concatenation. Example: token t,
        // authId a, baseUri b, creator c and profile user u give "Integration access_token=t,
        // auth_id=a, base_uri=b, creator_user_id=c". If the profile user is c, the creator_user_id
        // part is left out.
        val auth = "Integration access_token=" + accessToken +
            ", auth_id=" + envelopeParams?.authId +
            ", base_uri=" + envelopeParams?.baseUri +
            if (TextUtils.equals(MyProfileInteractorImpl.getInstance().organization.userId, envelopeParams?.creatorUserId)) {""} else {
                ", creator_user_id=" + envelopeParams?.creatorUserId
            }
        // The envelope id (folderId) and documentId pick the document on the server; the file's
        // suffix is used only locally.
        api
            .downloadDocument(
                auth, "application/pdf", envelopeParams?.accountId, folderId, documentId, MediaTypeConstants.DOCUMENT
            )
            .enqueue(RecipientViewDocumentCallback(folderId, documentId, suffix, scope, onSuccess, onError))
    }

    /**
     * Same flow as the recipient-view job, but it uses the template document endpoint and writes
     * through saveResponse instead of its own stream handling.
     */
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

        api
            .downloadTemplateDocument(
                auth, "application/pdf",
                envelopeParams?.accountId, folderId, documentId
            )
            .enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    // Each folder id gets its own directory under the cache. mkdirs must run
                    // before the sink opens the file, because opening a file in a missing
                    // directory throws. Its false result when the directory already exists is
                    // ignored.
                    val directory = FileUtils.child(instance.downloadDirectory, folderId)
                    directory.mkdirs()
                    // Example: documentId "1" with suffix "contract.pdf" gives "1_contract.pdf". A
                    // repeated download of the same document overwrites the file, because the okio
                    // file sink truncates it.
                    val file = FileUtils.child(directory, documentId + "_" + suffix)
                    // Retrofit leaves body() null for non-2xx answers, so an HTTP error reaches
                    // onError as 400 "Body is null" rather than as the server's code.
                    saveResponse(instance, scope, response, onSuccess, onError, file)
                }

                // Transport failures, such as no connection or a timeout, are reported as code 400
                // with the throwable's message.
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
     * Downloads one page of an envelope document as a PNG. The file is named by page number, so
     * documentId "7" and page 2 give "7_2" in the envelope's folder.
     */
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
                    // Template page images use the same naming, so envelope and template pages
                    // differ only by folder.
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
     * Maps a throwable to code 400 and calls onError directly on the current thread, not in a
     * scope.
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
     * Bridges a Retrofit call into a coroutine. Both an empty or non-2xx answer and a transport
     * failure resume with null, so the awaiting code never sees an exception from it.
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

    /**
     * Used by loadTemplateThumbnail to resume its suspended coroutine with the written page file.
     * Every failure, whether transport, missing body or write, resumes with null.
     */
    private class FileDownloadCallback(
        private val folderId: String,
        private val documentId: String,
        private val pageNumber: Int,
        private val continuation: CancellableContinuation<File?>
    ) : Callback<ResponseBody?> {
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            val directory = FileUtils.child(instance.downloadDirectory, folderId)
            directory.mkdirs()
            // Example: documentId "7" with pageNumber 3 is written to "7_3" in the template's
            // folder.
            val file = FileUtils.child(directory, documentId + "_" + pageNumber)
            continuation.resumeWith(Result.success(writeBody(instance, response, file)))
        }

        override fun onFailure(call: Call<ResponseBody?>, throwable: Throwable) {
            continuation.resumeWith(Result.success(null))
        }
    }

    /**
     * Writes the download itself with explicit source and sink handling, and reports every outcome
     * by launching the caller's callback in scope.
     */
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
            // A null body includes every non-2xx answer, because Retrofit only fills errorBody for
            // those.
            if (response.body() == null) {
                scope.launch {
                    onError(400, "Body is null")
                }
                return
            }
            // These are nullable vars declared outside the try so that finally can close whichever
            // of them was opened.
            var source: Source? = null
            var bufferedSink: BufferedSink? = null
            try {
                source = response.body()!!.source()
                bufferedSink = file.sink().buffer()
                bufferedSink.writeAll(source)
                // The sink is closed before onSuccess is launched so that buffered bytes reach the
                // file before anyone reads it.
                bufferedSink.close()
                scope.launch {
                    onSuccess(file)
                }
            } catch (throwable: Throwable) {
                // Any throwable, including an IO error while writing, becomes code 400. The partly
                // written file stays on disk.
                scope.launch {
                    onError(400, throwable.message)
                }
            } finally {
                // Closing the okio buffered sink again after the close in the try returns without
                // doing anything.
                try {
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

    /**
     * Continuation-based counterpart of RecipientViewDocumentCallback for document files. It
     * resumes with the written file, or with null on any failure.
     */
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
        /**
         * Builds the Retrofit interface from the provider's retrofit(); createApi reaches it
         * through service().
         */
        override fun createService(): DocuSignApi = retrofit().create(DocuSignApi::class.java)

        /**
         * Can be null, in which case the header carries the text "null" in access_token.
         */
        fun getToken(): String? = SdkClient.getInstance().getUserObjectId()

        /** A DocuSign account is connected for this user (as the last authorize found it). */
        @Volatile
        var isLoggedIn = false

        /**
         * This is recomputed on each access. Because it lives under cacheDir, Android may clear
         * the downloaded files whenever it needs space.
         */
        val downloadDirectory: File
            get() = File(AppContext.getContext().cacheDir, "docusign")
    }

    companion object {
        /**
         * Every request reaches DocuSignService through this alias.
         */
        internal val instance = DocuSignService

        /**
         * Reflects only the last authorize that got a token answer. It starts false in each
         * process and is not persisted.
         */
        @JvmStatic
        fun isAuthorized(): Boolean = instance.isLoggedIn

        /**
         * After the OAuth page returned (params: the grant it reported), checks with the integration
         * server that a DocuSign account is now connected for this user. None connected: error 2083.
         */
        @JvmStatic
        fun authorize(
            scope: CoroutineScope,
            params: OAuthParams?,
            onSuccess: () -> Unit,
            onError: (Int, String?) -> Unit
        ) {
            // params is only logged; the check itself asks for the DocuSign token from the token
            // provider.
            Log.d("DocuSignClient", "authorize: provider={}", params?.provider)
            // isLoggedIn is set before onSuccess or onError is launched, so isAuthorized already
            // reflects the answer when the callback runs. The error path leaves isLoggedIn
            // unchanged and maps a null code to 0.
            instance.tokenProvider.requestAccessToken(scope, AuthConstants.DOCUSIGN, { token ->
                instance.isLoggedIn = token != null
                scope.launch {
                    // A null token means no DocuSign account is connected for this user, which is
                    // reported as 2083.
                    if (token != null) onSuccess() else onError(2083, "DocuSign is not connected")
                }
            }, { code, message ->
                scope.launch { onError(code ?: 0, message) }
            })
        }

        /** The integration server's DocuSign sign-in start for this user (OAuthActivity opens it). */
        suspend fun fetchLoginUrl(): String {
            // Suspends until generateAccessToken answers. An error resumes with null, so the URL
            // is still built, just without the token.
            val userToken = suspendCoroutine<String?> { continuation ->
                MyProfileInteractorImpl.generateAccessToken(object : ResultCallback<String> {
                    override fun onSuccess(result: String?) {
                        continuation.resume(result)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        continuation.resume(null)
                    }
                })
            }
            // Example: base "X" becomes "X/" through integrationBase, so the start is
            // "X/integration/<DOCUSIGN>/authorize".
            val start = integrationBase() + "integration/" + AuthConstants.DOCUSIGN + "/authorize"
            // The token is percent-encoded with Uri.encode. A null or empty token leaves the URL
            // without a query.
            return if (userToken.isNullOrEmpty()) start else start + "?access_token=" + Uri.encode(userToken)
        }

        /** Where the sign-in page returns when it is done (the integration server's DocuSign callback). */
        @JvmStatic
        fun redirectUri(): String = integrationBase() + "integration/" + AuthConstants.DOCUSIGN + "/callback"

        /** Downloads a document of the envelope (PDF, kept as <documentId>_<name> in the envelope's folder). */
        @JvmStatic
        fun downloadEnvelopeDocument(
            scope: CoroutineScope, envelopeId: String, credentials: EnvelopeParams?, documentId: String, name: String,
            onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // The launched job only enqueues the call, so this coroutine finishes at once. The
            // wrapping lambda narrows File? to File for the caller.
            scope.launch {
                // The envelope id serves as the folder id, so the PDF lands in
                // docusign/<envelopeId>/<documentId>_<name>.
                DocuSignClient().runRecipientViewDocumentJob(credentials, envelopeId, documentId, name, scope,
                    { file -> if (file != null) onSuccess(file) else onFailure(400, "Body is null") }, onFailure)
            }
        }

        /** Downloads a document of a DocuSign template (PDF, kept as <documentId>_<name> in the template's folder). */
        @JvmStatic
        fun downloadTemplateDocument(
            scope: CoroutineScope, templateId: String, credentials: EnvelopeParams?, documentId: String, name: String,
            onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // Files go into a folder named by the template id, separate from envelope folders.
            scope.launch {
                DocuSignClient().runTemplateDocumentJob(credentials, templateId, documentId, name, scope,
                    { file -> if (file != null) onSuccess(file) else onFailure(400, "Body is null") }, onFailure)
            }
        }

        /** Downloads page [page] of an envelope's document as an image (kept as <documentId>_<page>). */
        @JvmStatic
        fun loadEnvelopeThumbnail(
            scope: CoroutineScope, envelopeId: String, credentials: EnvelopeParams?, documentId: String, name: String,
            page: Int, onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // The page image is cached as docusign/<envelopeId>/<documentId>_<page>.
            scope.launch {
                DocuSignClient().runThumbnailJob(credentials, envelopeId, documentId, page, scope,
                    { file -> if (file != null) onSuccess(file) else onFailure(400, "Body is null") }, onFailure)
            }
        }

        /** Downloads page [page] of a template's document as an image (kept as <documentId>_<page>). */
        @JvmStatic
        fun loadTemplateThumbnail(
            scope: CoroutineScope, templateId: String, credentials: EnvelopeParams?, documentId: String, name: String,
            page: Int, onSuccess: (File) -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            scope.launch {
                // This is the same header that authHeader builds: creator_user_id is added only
                // when the profile user is not the credentials' creator.
                val auth = "Integration access_token=" + instance.getToken() +
                    ", auth_id=" + credentials?.authId +
                    ", base_uri=" + credentials?.baseUri +
                    if (TextUtils.equals(MyProfileInteractorImpl.getInstance().organization.userId, credentials?.creatorUserId)) {""} else {
                        ", creator_user_id=" + credentials?.creatorUserId
                    }
                // Suspends this coroutine until FileDownloadCallback resumes it, either with the
                // written file or with null for any failure.
                val file = suspendCancellableCoroutine<File?> { continuation ->
                    createApi(instance)
                        .downloadTemplatePage(auth, "image/png", credentials?.accountId, templateId, documentId, page)
                        .enqueue(FileDownloadCallback(templateId, documentId, page, continuation))
                }
                // The callbacks run directly in the launched coroutine. Example: page 3 of "Lease"
                // failing gives 400 "Failed to load page 3 of Lease".
                if (file != null) onSuccess(file) else onFailure(400, "Failed to load page $page of $name")
            }
        }

        /** The signed-in user's token for the integration server. */
        @JvmStatic
        fun fetchToken(): String? = instance.getToken()

        /** Checks with the integration server that the credentials' DocuSign account is still connected (2083: not). */
        @JvmStatic
        fun validateAuth(
            scope: CoroutineScope, credentials: EnvelopeParams?,
            onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // Succeeds only on a 2xx answer with a body, and the body itself is discarded. Other
            // answers go through errorOf.
            createApi(instance).getAuth(authHeader(instance.getToken(), credentials), credentials?.accountId)
                .enqueue(ResultCallback2<ZoomBaseResponse>(scope, { onSuccess() }, onFailure))
        }

        /** Tells the integration server the DocuSign step of the transaction (board, sequence) is to start. */
        @JvmStatic
        fun emitStartEvent(
            scope: CoroutineScope, credentials: EnvelopeParams?, boardId: String?, transactionSequence: Long,
            onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // Android's JSONObject.put drops the key for a null value. So boardId "b1" with
            // sequence 5 gives {"board_id":"b1","transaction_sequence":5}, while a null boardId
            // gives {"transaction_sequence":5}.
            val body = JSONObject().put("board_id", boardId).put("transaction_sequence", transactionSequence)
            createApi(instance).startEvent(authHeader(instance.getToken(), credentials), jsonBody(body.toString()))
                .enqueue(ResultCallback2<ZoomBaseResponse>(scope, { onSuccess() }, onFailure))
        }

        /** The body of a new envelope made from a template: its signers, subject and message, and the transaction it serves. */
        @JvmStatic
        fun buildEnvelopePayload(
            templateId: String, signers: List<EnvelopeModels.Signer>, title: String, description: String,
            boardId: String, transactionSequence: Long
        ): String {
            // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are
            // put below.
            val payload = LinkedHashMap<String, Any?>()
            payload["template_id"] = templateId
            payload["signers"] = signers
            payload["email_subject"] = title
            payload["email_blurb"] = description
            payload["board_id"] = boardId
            payload["transaction_sequence"] = transactionSequence
            // Example: template "T1", title "Sign", description "Please", board "b1" and sequence
            // 5 give
            // {"template_id":"T1","signers":[…],"email_subject":"Sign","email_blurb":"Please","board_id":"b1","transaction_sequence":5}.
            // Each signer is serialized as Gson maps EnvelopeModels.Signer.
            return Gson().toJson(payload)
        }

        /** Creates the envelope (payload: buildEnvelopePayload) in the credentials' DocuSign account. */
        @JvmStatic
        fun createEnvelope(
            scope: CoroutineScope, credentials: EnvelopeParams?, templateId: String, payload: String,
            onSuccess: (EnvelopeResult?) -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // templateId is only logged here; the server receives it as template_id inside
            // payload.
            Log.d("DocuSignClient", "createEnvelope: template={}", templateId)
            createApi(instance).createEnvelope(authHeader(instance.getToken(), credentials), credentials?.accountId, jsonBody(payload))
                .enqueue(ResultCallback2<EnvelopeResult>(scope, onSuccess, onFailure))
        }

        /**
         * Creates an envelope for the binder's object with the given signers, subject and message
         * (token: the user's integration token, fetchToken).
         */
        @JvmStatic
        fun submitEnvelope(
            token: String?, binderId: String, objectId: String, cabinetId: Long, signers: List<EnvelopeModels.Signer>,
            emailSubject: String, emailMessage: String, credentials: EnvelopeParams,
            onSuccess: (EnvelopeResult) -> Unit, onFailure: (Int, String) -> Unit
        ) {
            // This payload names the binder object and cabinet instead of a template, and the
            // caller passes the token and non-null credentials explicitly.
            val payload = LinkedHashMap<String, Any?>()
            payload["board_id"] = binderId
            payload["object_id"] = objectId
            payload["cabinet_id"] = cabinetId
            payload["signers"] = signers
            payload["email_subject"] = emailSubject
            payload["email_blurb"] = emailMessage
            // No scope is given, so both callbacks below run on Retrofit's callback thread rather
            // than in a coroutine.
            createApi(instance).createEnvelope(authHeader(token, credentials), credentials.accountId, jsonBody(Gson().toJson(payload)))
                .enqueue(object : Callback<EnvelopeResult> {
                    override fun onResponse(call: Call<EnvelopeResult>, response: Response<EnvelopeResult>) {
                        val body = response.body()
                        // Converts a null message to "" because this onFailure takes a non-null
                        // String.
                        if (response.isSuccessful && body != null) onSuccess(body)
                        else errorOf(response).let { onFailure(it.first, it.second ?: "") }
                    }

                    override fun onFailure(call: Call<EnvelopeResult>, t: Throwable) {
                        // Transport failures are reported as 400, with "" when the throwable has
                        // no message.
                        onFailure(400, t.message ?: "")
                    }
                })
        }

        /** Deletes the envelope from the credentials' DocuSign account. */
        @JvmStatic
        fun deleteEnvelope(
            scope: CoroutineScope, credentials: EnvelopeParams?, envelopeId: String,
            onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // A 2xx answer without a body is also delivered to onFailure, as ResultCallback2
            // requires a body.
            createApi(instance).deleteEnvelope(authHeader(instance.getToken(), credentials), credentials?.accountId, envelopeId)
                .enqueue(ResultCallback2<ZoomBaseResponse>(scope, { onSuccess() }, onFailure))
        }

        /** The signing page of the envelope for the recipient in body (its url in the answer). */
        @JvmStatic
        fun requestRecipientView(
            scope: CoroutineScope, credentials: EnvelopeParams?, envelopeId: String, body: SigningRequest,
            onSuccess: (RecipientViewResponse?) -> Unit, onFailure: (Int, String?) -> Unit
        ) {
            // The SigningRequest is serialized with Gson and sent as the JSON body; the url to
            // open is in the RecipientViewResponse.
            createApi(instance).getRecipientView(authHeader(instance.getToken(), credentials), credentials?.accountId,
                envelopeId, jsonBody(Gson().toJson(body)))
                .enqueue(ResultCallback2<RecipientViewResponse>(scope, onSuccess, onFailure))
        }

        /** The Authorization header of the DocuSign calls (creator_user_id only when the user is not the creator). */
        private fun authHeader(token: String?, credentials: EnvelopeParams?): String =
            "Integration access_token=" + token +
                ", auth_id=" + credentials?.authId +
                ", base_uri=" + credentials?.baseUri +
                if (TextUtils.equals(MyProfileInteractorImpl.getInstance().organization.userId, credentials?.creatorUserId)) {""} else {
                    ", creator_user_id=" + credentials?.creatorUserId
                }

        /**
         * toRequestBody encodes the string as UTF-8, which matches the declared charset.
         */
        private fun jsonBody(json: String): RequestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        /** The code and message of a failed answer (the server's JSON "code"/"message", else the HTTP code). */
        private fun errorOf(response: Response<*>): Pair<Int, String?> {
            // Reading the error body consumes it. A read failure counts as no text.
            val text = try { response.errorBody()?.string() } catch (e: IOException) { null }
            // Any parse failure, such as an HTML error page, falls back to the HTTP status.
            val json = try { if (text.isNullOrEmpty()) null else JSONObject(text) } catch (e: Exception) { null }
            // Example: HTTP 409 with {"code":2083,"message":"x"} gives (2083,"x"). {"message":"y"}
            // gives (409,"y"). A non-JSON body gives (409, the HTTP reason phrase).
            return Pair(json?.optInt("code", response.code()) ?: response.code(), json?.optString("message", null) ?: response.message())
        }

        /** Delivers a call's answer (or its failure) in the scope. */
        private class ResultCallback2<T>(
            private val scope: CoroutineScope,
            private val onSuccess: (T) -> Unit,
            private val onFailure: (Int, String?) -> Unit
        ) : Callback<T> {
            /**
             * A success is delivered only for a 2xx answer with a non-null body. A 2xx answer
             * without a body, such as 204, goes to onFailure with its HTTP code.
             */
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    scope.launch { onSuccess(body) }
                } else {
                    // The error body is read on the callback thread before the launch, so only the
                    // finished pair is passed into the scope.
                    val error = errorOf(response)
                    scope.launch { onFailure(error.first, error.second) }
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Transport failures are reported as 400 with the throwable's message, which may
                // be null.
                scope.launch { onFailure(400, t.message) }
            }
        }

        /**
         * Ensures exactly one trailing slash before a path is appended: "X" becomes "X/", and "X/"
         * stays as it is.
         */
        private fun integrationBase(): String {
            val base = AccessTokenProvider.baseUrl()
            return if (base.endsWith("/")) base else "$base/"
        }

        /**
         * Every call gets its DocuSignApi from the service's provider through this method.
         */
        private fun createApi(service: DocuSignService): DocuSignApi = service.service()

        /** Writes the body of a successful download to the file; null when there is none or it fails. */
        private fun writeBody(service: DocuSignService, response: Response<ResponseBody?>, file: File): File? {
            // A null body, which includes any non-2xx answer, gives null without touching the
            // file.
            val body = response.body() ?: return null
            return try {
                // use closes both source and sink even when writeAll throws, and the sink is
                // flushed before the file is returned.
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
            // This check is made first so that a missing body ("Body is null") stays
            // distinguishable from a write failure, such as "Failed to write 7_2".
            if (response.body() == null) {
                scope.launch { onError(400, "Body is null") }
                return
            }
            // The write runs on the calling callback thread before the launch; only the outcome is
            // handed to scope.
            val saved = writeBody(service, response, file)
            scope.launch {
                if (saved != null) onSuccess(saved) else onError(400, "Failed to write " + file.name)
            }
        }
    }
}
