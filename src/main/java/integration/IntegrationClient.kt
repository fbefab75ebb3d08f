package integration

import app.client.SdkClient
import integration.api.FrameworkApi
import integration.model.IntegrationEvents
import integration.model.ZoomBaseResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Calls of an integration app action (the integration framework on the integration server): the
 * connection check and the app's action endpoint, whose answer is read as commands to carry out.
 */
object IntegrationClient : AccessTokenProvider<FrameworkApi>() {
    override fun createService(): FrameworkApi = retrofit().create(FrameworkApi::class.java)

    /** What an action endpoint answered: form data (forms to fill, commands to carry out) and an alert to show. */
    class ActionResult(val data: FormData?, val alert: Alert?)

    class FormData(val forms: List<Any>?, val commands: List<Command>?)

    /** A command of the answer: its type ("open_url") and its params (url, target). */
    class Command(val type: String?, val params: IntegrationEvents.Params)

    class Alert(val title: String?, val message: String?)

    /** Runs the action endpoint of the integration app appId with the payload. */
    fun callEndpoint(
        scope: CoroutineScope, appId: String, payload: JSONObject,
        onSuccess: (ActionResult?) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        service().invokeAction(auth(null), appId, payload.toString().toRequestBody(JSON))
            .enqueue(ScopedCallback<IntegrationEvents>(scope, { events ->
                val commands = events.data?.map { Command(it.action, it.params ?: IntegrationEvents.Params()) }
                onSuccess(ActionResult(FormData(events.forms, commands), events.alert?.let { Alert(it.title, it.message) }))
            }, onFailure))
    }

    /** Checks that the connected account (its auth id) of the service is still connected (2083: not). */
    fun validateConnection(
        scope: CoroutineScope, serviceId: String, accountId: String,
        onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        service().getConnection(auth(accountId), accountId)
            .enqueue(ScopedCallback<ZoomBaseResponse>(scope, { onSuccess() }, onFailure))
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private fun auth(authId: String?): String =
        "Integration access_token=" + SdkClient.getInstance().getUserObjectId() + if (authId.isNullOrEmpty()) "" else ", auth_id=$authId"

    /**
     * Delivers a call's answer in the scope; a failed one as the server's JSON code and message
     * (else the HTTP code), a call that could not be made as 400.
     */
    class ScopedCallback<T>(
        private val scope: CoroutineScope,
        private val onSuccess: (T) -> Unit,
        private val onFailure: (Int, String?) -> Unit
    ) : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) {
                scope.launch { onSuccess(body) }
                return
            }
            val text = try { response.errorBody()?.string() } catch (e: Exception) { null }
            val json = try { if (text.isNullOrEmpty()) null else JSONObject(text) } catch (e: Exception) { null }
            val code = json?.optInt("code", response.code()) ?: response.code()
            val message = json?.optString("message", null) ?: response.message()
            scope.launch { onFailure(code, message) }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            scope.launch { onFailure(400, t.message) }
        }
    }
}
