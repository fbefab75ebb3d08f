package speech

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import speechdata.SpeechResponse

/**
 * Stands in for the speech recognition service (a device/cloud service that is not part of this
 * project). It "hears" what was said into the microphone stand-in: the text given to [speak]
 * before a recording is what a recording made after it is recognized as, once. A recording with
 * nothing said, or a missing audio file, is not recognized (result code 1).
 */
object SpeechClient {
    @Volatile
    private var spoken: String? = null

    /** What the user says into the microphone (the device stand-in's input). */
    @JvmStatic
    fun speak(text: String?) {
        spoken = text
    }

    /** A token for one recognition. */
    suspend fun fetchToken(): String = withContext(Dispatchers.IO) { "stt-" + System.nanoTime() }

    suspend fun recognize(
        audioPath: String,
        token: String,
        language: String?,
        onCall: (Call<SpeechResponse>) -> Unit
    ): SpeechResponse? {
        val call = RecognizeCall(audioPath)
        onCall(call)
        return withContext(Dispatchers.IO) { call.execute().body() }
    }

    private class RecognizeCall(private val audioPath: String) : Call<SpeechResponse> {
        @Volatile
        private var canceled = false
        @Volatile
        private var executed = false

        override fun execute(): Response<SpeechResponse> {
            executed = true
            if (canceled) throw IOException("Canceled")
            val text = spoken
            spoken = null
            val heard = File(audioPath).exists() && !text.isNullOrEmpty()
            return Response.success(if (heard) SpeechResponse(0, text) else SpeechResponse(1, null))
        }

        override fun enqueue(callback: Callback<SpeechResponse>) {
            try {
                callback.onResponse(this, execute())
            } catch (e: IOException) {
                callback.onFailure(this, e)
            }
        }

        override fun isExecuted(): Boolean = executed

        override fun cancel() {
            canceled = true
        }

        override fun isCanceled(): Boolean = canceled

        override fun clone(): Call<SpeechResponse> = RecognizeCall(audioPath)

        override fun request(): Request = Request.Builder().url("http://127.0.0.1/speech").build()

        override fun timeout(): Timeout = Timeout.NONE
    }
}
