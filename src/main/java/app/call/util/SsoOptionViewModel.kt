package app.call.util

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.interactor.OrgMemberApi
import app.interactor.ResultCallback
import app.model2.SsoOption
import com.belrazo.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import datastore.SsoDataStore

class SsoOptionViewModel(
    application: Application,
    private val loginInteractor: OrgMemberApi,
    private val dataStore: SsoDataStore
) : AndroidViewModel(application) {
    /**
     * Holds the newest option seen so far. Both collectors replace it only when an incoming option
     * has a larger updateTime, so an older stored copy never overwrites a fresher one.
     */
    private val ssoOptionLiveData = MutableLiveData<SsoOption>()

    /**
     * The callback waiting for the next remote result, which may be a chain of several callbacks.
     * SsoResponseCallback answers it once and then clears it.
     */
    private val callbackRef = AtomicReference<ResultCallback<SsoOption>?>()
    /**
     * True from the moment the remote request is issued until its success or error callback runs.
     */
    private val fetchingFlag = AtomicReference<Boolean>(false)
    /**
     * Set once any remote option has passed through the fetch pipeline, and never reset.
     */
    private var optionsLoaded = false
    /**
     * Handle of the current remote collection, kept so that a new fetch can cancel the previous
     * one.
     */
    private var fetchJob: Job? = null

    fun getSsoOptionLiveData() = ssoOptionLiveData

    fun isOptionsLoaded() = optionsLoaded

    fun requestSsoOption(callback: ResultCallback<SsoOption>) {
        // Callbacks arriving while one is stored are chained to it, so each one is answered.
        val pending = callbackRef.get()
        if (pending != null) {
            callbackRef.set(chainCallbacks(pending, callback))
        } else {
            callbackRef.set(callback)
            // a running fetch will deliver its result to the stored callback
            if (!fetchingFlag.get()) {
                fetchSsoOption()
            }
        }
    }

    /**
     * Wraps two callbacks into one that forwards each result to first and then to second. Repeated
     * chaining nests the wrappers, so three waiting callers become chain(chain(a, b), c) and are
     * answered in the order a, b, c.
     */
    private fun chainCallbacks(
        first: ResultCallback<SsoOption>,
        second: ResultCallback<SsoOption>
    ): ResultCallback<SsoOption> = object : ResultCallback<SsoOption> {
        override fun onCompleted(response: SsoOption) {
            first.onCompleted(response)
            second.onCompleted(response)
        }

        override fun onError(errorCode: Int, message: String?) {
            first.onError(errorCode, message)
            second.onError(errorCode, message)
        }
    }

    /**
     * fetch a [SsoOption] from local dataStore
     */
    fun fetchLocalSsoOption() {
        viewModelScope.launch {
            Log.d(TAG, "fetchLocalSSOOption()")
            // The collection runs until viewModelScope is cancelled, so each later save to the
            // store is also offered to the live data.
            dataStore.observe().collect(LocalOptionCollector())
        }
    }

    /**
     * fetch a [SsoOption] remotely and save every received option to the local dataStore.
     * The live data is updated if an option is newer than the current one.
     */
    fun fetchSsoOption() {
        // Cancelling the earlier job also cancels its callbackFlow, which ends its awaitClose and
        // its store observation.
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            val remoteFlow = callbackFlow<SsoOption> {
                Log.d(TAG, "fetchSSSOOption()")
                fetchingFlag.set(true)
                // The response callback receives this producer scope so it can send the result
                // into the flow or close it.
                loginInteractor.fetchSsoOption(SsoResponseCallback(this))

                /* wait for flow closed */
                awaitClose()
            }.flowOn(Dispatchers.IO)
                .onEach {
                    // This runs for remote items only, because onEach is attached to remoteFlow
                    // before the merge.
                    optionsLoaded = true
                    // After a save, the store observer may emit the same option again, and the
                    // updateTime check then ignores it as not newer.
                    dataStore.save(it)
                }.flowOn(Dispatchers.Default)

            // Store and remote emissions are collected in arrival order. Because the store
            // observation does not end, this collection lasts until the job is cancelled.
            merge(dataStore.observe(), remoteFlow).collect(RemoteOptionCollector())
        }

    }

    private inner class LocalOptionCollector : FlowCollector<SsoOption?> {
        override suspend fun emit(value: SsoOption?) {
            // An empty store emits null, and the current live data is left as it is.
            if (value == null) return

            val lastValue = ssoOptionLiveData.value
            // Example: with a current updateTime of 100, an incoming 100 is ignored and an
            // incoming 120 replaces it. Equal times do not count as newer.
            if (lastValue == null || value.updateTime > lastValue.updateTime) {
                ssoOptionLiveData.value = value
            }
        }
    }

    /**
     * Applies the same newer-wins rule as the local collector, and logs every collected value.
     */
    private inner class RemoteOptionCollector : FlowCollector<SsoOption?> {
        override suspend fun emit(value: SsoOption?) {
            Log.d(TAG, "SSOOption collected, $value")

            if (value == null) return

            val lastValue = ssoOptionLiveData.value
            if (lastValue == null || value.updateTime > lastValue.updateTime) {
                Log.d(TAG, "SSO options updated")
                ssoOptionLiveData.value = value
            }
        }
    }

    private inner class SsoResponseCallback(
        val producer: ProducerScope<SsoOption>,
    ) : ResultCallback<SsoOption> {
        override fun onCompleted(response: SsoOption) {
            Log.d(TAG, "fetchSsoOption() onCompleted, response=$response")
            // The stored callback is answered before it is cleared.
            callbackRef.get()?.onCompleted(response)
            callbackRef.set(null)
            fetchingFlag.set(false)

            // After a success the channel is left open, so this collection keeps running until
            // the next fetch starts or viewModelScope is cancelled; only onError closes the remote flow.
            producer.trySend(response)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.i(TAG, "fetchSsoOption() onError, errorCode=$errorCode, message=$message")
            callbackRef.get()?.onError(errorCode, message)
            callbackRef.set(null)
            fetchingFlag.set(false)

            // Closing ends awaitClose and completes the remote flow, while the merged store
            // observation keeps the collection running.
            producer.close()
        }
    }

    companion object {
        private const val TAG = "M1SSOViewModel"
    }
}
