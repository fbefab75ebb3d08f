/*
 * Turns a recorded audio file into text for the chat input and keeps the typed draft. toText sets
 * textResult to REQUESTING, then on viewModelScope fetches a token and sends the file with the
 * device language to SpeechClient. The Call handed back by recognize is kept, so
 * cancelRecognizing, which onCleared also calls, can cancel it. A result code of 0 gives COMPLETED
 * with trimmed text; any other outcome gives FAILED with a numeric code.
 */
package com.belrazo.binder.ui.chat

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.res.MepClientInternal
import com.belrazo.util.Log
import java.net.ConnectException
import kotlinx.coroutines.launch
import resource.Resource
import retrofit2.Call
import speech.SpeechClient
import speechdata.SpeechResponse

class ChatViewModel : ViewModel() { 
    // STT call result
    val textResult: MutableLiveData<Resource<String>?> = MutableLiveData(null)
    
    /**
     * Starts at STT_IDLE; currentSttState also falls back to STT_IDLE if the value is ever null.
     */
    val sttState = MutableLiveData(SttState.STT_IDLE)

    private val sttText = MutableLiveData<Resource<String>?>(null)

    /**
     * Set from inside recognize through its callback and cleared by cancelRecognizing.
     */
    private var ongoingCall: Call<SpeechResponse>? = null

    /**
     * Public, so the page can read back the last draft after its view is recreated.
     */
    var pendingText: String? = null

    /** Keeps the text being typed, so it outlives the page's view. */
    fun updateDraft(text: String) {
        pendingText = text
    }

    /**
     * Cancels recognizing request if request exists.
     */
    fun cancelRecognizing() {
        Log.d(TAG, "cancelRecognizing: ")
        ongoingCall?.cancel()
        ongoingCall = null
    }

    fun currentSttState(): SttState {
        return sttState.value ?: SttState.STT_IDLE
    }

    fun toText(audioPath: String) {
        // Set before the coroutine starts, so observers see REQUESTING even if the request fails
        // at once.
        textResult.value = Resource(Resource.ResourceStatus.REQUESTING)
        // viewModelScope runs on the main dispatcher, which is what the setValue calls below need.
        viewModelScope.launch {
            try {
                val token = SpeechClient.fetchToken()
                val response = SpeechClient.recognize(
                    audioPath,
                    token, MepClientInternal.getDeviceLanguage()
                ) { call ->
                    Log.d(TAG, "toText: ongoing request -> $call")
                    ongoingCall = call
                }
                Log.d(TAG, "toText: response content=$response")
                // Only a result code of 0 counts as success; a null response or a null code goes
                // to the failure branch.
                if (response?.resultCode()?.toInt() == 0) {
                    var content = response.resultText()
                    if (content == null) {
                        content = ""
                    } else {
                        // trim the blank space from the text
                        content = content.trim()

                        // remove the line break at the end
                        content = content.replace("(\\r\\n|\\r|\\n)$".toRegex(), "")
                    }
                    textResult.setValue(
                        Resource(
                            content,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                } else {
                    // A non-zero server code is passed through as is; a null response or code is
                    // reported as 3.
                    val errCode = response?.resultCode()?.toInt() ?: 3
                    textResult.setValue(Resource(Resource.ResourceStatus.FAILED, errCode))
                }
            } catch (e: ConnectException) {
                //Can't connect to the server.
                textResult.setValue(
                    Resource(
                        Resource.ResourceStatus.FAILED,
                        3000
                    )
                )
            } catch (e: Throwable) {
                Log.e(TAG, "toText: e: $e")
                textResult.setValue(
                    Resource(
                        Resource.ResourceStatus.FAILED,
                        3
                    )
                )
            }
        }
    }

    override fun onCleared() {
        // The pending call is cancelled before the scope is torn down.
        cancelRecognizing()
        super.onCleared()
    }

    companion object {
        private const val TAG = "ChatViewModel"
    }
}
