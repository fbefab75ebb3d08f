/*
 * Holds the stamp list and the LiveData results a stamp screen observes, and routes load, remove
 * and upload requests to a StampRepository. The view model registers as the repository's
 * ObjectListener, so loaded, created and deleted items arrive through the callbacks below, which
 * update stamps and then stampsState. uploadStamp saves whatever is in bitmap, which
 * makeBgTransparent fills in, so the image must be prepared first. onCleared detaches the listener
 * and releases the repository.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import core.AppContext
import app.interactor.AppSession
import app.interactor.ResultCallback
import app.model2.Stamp
import app.util2.FilePermissions
import app.util2.ImageUtils
import app.util2.TempFiles
import app.workspace.ObjectListener
import workspace.StampRepository
import com.belrazo.util.BitMapUtils
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StampViewModel : ViewModel(), ObjectListener<Stamp> {

    /**
     * Built once, for the user current when the view model is created, and released in onCleared.
     */
    private val stampRepository =
        StampRepository(AppContext.getBinderSdk(), AppSession.getInstance().currentUser)

    /**
     * Null until makeBgTransparent finishes or a caller sets it.
     */
    var bitmap: Bitmap? = null

    /**
     * Local mirror of the repository's items, kept in step only by the listener callbacks.
     */
    val stamps = mutableListOf<Stamp>()

    val uploadState = MutableLiveData<Result<Unit>>()
    val removeState = MutableLiveData<Result<Unit>>()
    val bgTransparentState = MutableLiveData<Result<Unit>>()
    val stampsState = MutableLiveData<Result<Unit>>()

    fun makeBgTransparent(bitmap: Bitmap?) {
        bitmap?.let {
            // Pixel work runs off the main thread, so the result is posted with postValue; a null
            // bitmap starts nothing and posts no state.
            viewModelScope.launch(Dispatchers.Default) {
                this@StampViewModel.bitmap = BitMapUtils.makeHighBrightnessPixelsTransparent(it)
                bgTransparentState.postValue(Result.Success())
            }
        }
    }

    fun removeStamp(stamp: Stamp) {
        removeState.value = Result.Loading
        stampRepository.deleteStamps(mutableListOf(stamp.sequence),
            object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    Log.d("SelectStampFragment", "remove stamp success")
                    // Setting value directly requires this callback to run on the main thread.
                    removeState.value = Result.Success()
                }

                override fun onError(code: Int, message: String?) {
                    Log.e(
                        "SelectStampFragment",
                        "remove stamp failed, errorCode=$code, message=$message"
                    )
                    // The failed stamp is carried in the error so the observer can tell which one
                    // failed.
                    removeState.value = Result.Error(code, message, stamp)
                }
            })
    }

    fun loadStamps() {
        stampsState.value = Result.Loading
        // No result comes back here; the list arrives later through onItemsLoaded.
        stampRepository.loadStamps(this)
    }

    fun uploadStamp(name: String) {
        uploadState.value = Result.Loading

        // The current bitmap is written to a new temp PNG, and that file is deleted once the upload
        // finishes, whether it succeeds or fails.
        val path = ImageUtils.saveBitmapToFile(
            bitmap,
            false,
            Bitmap.CompressFormat.PNG,
            TempFiles.createTempFile()
        )

        // Names come only from stamps already in the list, so nothing is compared if loading has
        // not finished.
        val existingResourceNames = stamps.map { it.resourceName }
        val newResourceName =
            FilePermissions.generateUniqueName(name, existingResourceNames)
        // The temp path goes to the callback so it can delete the file after the upload.
        stampRepository.upload(path, newResourceName, UploadCallback(path, this))
    }

    override fun onItemsCreated(items: MutableCollection<Stamp>?) {
        items?.let {
            // New items are appended without a duplicate check.
            stamps.addAll(it)
        }
        stampsState.value = Result.Success()
    }

    override fun onItemsUpdated(items: MutableCollection<Stamp>?) {
    }

    override fun onItemsDeleted(items: MutableCollection<Stamp>?) {
        // Unlike the other callbacks, a null collection emits no state.
        items?.let {
            stamps.removeAll(it)
            stampsState.value = Result.Success()
        }
    }

    override fun onItemsLoaded(items: MutableCollection<Stamp>?) {
        // Replaces the whole list, and a null collection leaves it empty.
        stamps.clear()
        items?.let {
            stamps.addAll(it)
        }
        stampsState.value = Result.Success()
    }

    override fun onCleared() {
        super.onCleared()
        // The listener is removed before release so no callback reaches a cleared view model.
        stampRepository.removeListener(this)
        stampRepository.release()
    }

    class UploadCallback(
        private val path: String,
        private val viewModel: StampViewModel,
    ) : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
            // The result of the delete is only logged and never acted on.
            Log.d("SelectStampFragment", "upload stamp success, deleted=${File(path).delete()}")
            viewModel.uploadState.value = Result.Success()
        }

        override fun onError(code: Int, message: String?) {
            Log.e(
                "SelectStampFragment",
                "upload stamp failed, errorCode=$code, message=$message"
            )
            File(path).delete()
            viewModel.uploadState.value = Result.Error(code, message)
        }
    }
}
