package network

import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import zoomapi.AccessTokenResponse
import zoomapi.AccessTokenResponse.Token

/**
 * Base of an integration REST client: builds its Retrofit service against the integration server
 * (address: the "integration.base.url" setting, 127.0.0.1 by default) and, through tokenProvider,
 * hands out the integration token of a connected outside account (null when none is connected).
 */
abstract class AccessTokenProvider<T> {
    private var cachedService: T? = null
    /** The address cachedService was built for: a changed setting builds it again. */
    private var cachedBaseUrl: String? = null

    val tokenProvider = TokenProvider()

    abstract fun createService(): T

    fun service(): T {
        val base = baseUrl()
        return cachedService?.takeIf { cachedBaseUrl == base } ?: createService().also {
            cachedService = it
            cachedBaseUrl = base
        }
    }

    fun retrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    interface TokenApi {
        @GET("integration/{service}/token")
        fun getToken(@Header("Authorization") auth: String, @Path("service") service: String): Call<AccessTokenResponse>
    }

    inner class TokenProvider {
        /**
         * Gets this user's access token from the app's server, then the integration token of the
         * named outside service; onSuccess gets null when no account of that service is connected.
         */
        fun requestAccessToken(
            scope: CoroutineScope,
            service: String,
            onSuccess: (Token?) -> Unit,
            onFailure: (Int?, String?) -> Unit
        ) {
            scope.launch {
                val userToken = suspendCoroutine<String?> { continuation ->
                    MyProfileInteractorImpl.generateAccessToken(object : ResultCallback<String> {
                        override fun onSuccess(result: String?) {
                            continuation.resume(result)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            Log.w("AccessTokenProvider", "requestAccessToken: errorCode={}, message={}", errorCode, message)
                            continuation.resume(null)
                        }
                    })
                }
                if (userToken == null) {
                    onFailure(null, "no access token")
                    return@launch
                }
                val api = retrofit().create(TokenApi::class.java)
                api.getToken("Integration access_token=$userToken", service).enqueue(object : Callback<AccessTokenResponse> {
                    override fun onResponse(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>) {
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            body.data?.accessToken = userToken
                            onSuccess(body.data)
                        } else {
                            onFailure(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<AccessTokenResponse>, t: Throwable) {
                        onFailure(null, t.message)
                    }
                })
            }
        }
    }

    companion object {
        fun baseUrl(): String = System.getProperty("integration.base.url", "http://127.0.0.1:8089/")!!
    }
}
