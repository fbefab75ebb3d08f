package jumio

import app.client.SdkClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import envelope.JumioTokenParams
import integration.IntegrationClient
import integration.api.JumioApi
import integration.model.JumioTransactionResponse
import kotlinx.coroutines.CoroutineScope
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Starts Jumio identity verifications through the integration server. */
object JumioClient : AccessTokenProvider<JumioApi>() {
    override fun createService(): JumioApi = retrofit().create(JumioApi::class.java)

    /** A started verification: its id and the page where the user verifies. */
    class VerificationToken(val transaction_id: String?, val url: String?)

    /** Starts a verification for the step action; the answer lists its pages (the first is opened). */
    fun createToken(
        scope: CoroutineScope, params: JumioTokenParams,
        onSuccess: (List<VerificationToken>?) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        val body = JSONObject()
            .put("inputs", params.inputs)
            .put("board_id", params.boardId)
            .put("transaction_sequence", params.transactionSequence)
            .put("step_sequence", params.stepSequence)
            .put("action_id", params.actionId)
        service().invokeTransactionApi(
            "Integration access_token=" + SdkClient.getInstance().getUserObjectId(),
            body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        ).enqueue(IntegrationClient.ScopedCallback<JumioTransactionResponse>(scope, { response ->
            val data = response.data
            onSuccess(if (data == null || !data.isJsonArray) null
                      else Gson().fromJson(data, object : TypeToken<List<VerificationToken>>() {}.type))
        }, onFailure))
    }
}
